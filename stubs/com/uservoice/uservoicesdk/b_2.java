// Stand-in for the UserVoice feedback SDK's configuration class (com.uservoice.uservoicesdk.b_2):
// the app subclasses it to hand over the log attachment, the feedback topic and forum ids and the screen color.
package com.uservoice.uservoicesdk;

public abstract class b_2 {

    /**
     * Path of a file to attach to the feedback; none by default.
     */
    public String eD() {
        return null;
    }

    public abstract int et();

    public abstract int eu();

    public abstract int getPrimaryColor();
}
