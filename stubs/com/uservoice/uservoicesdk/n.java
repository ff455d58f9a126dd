// Stand-in for the UserVoice feedback SDK's entry point (com.uservoice.uservoicesdk.n): instead of
// the vendor's feedback service it offers an e-mail draft through ACTION_SEND; nothing remote.
package com.uservoice.uservoicesdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public final class n {

    /**
     * Configuration set by the last a call (topic and forum ids, color and attachment).
     */
    public static b_2 config;
    /**
     * Attachment collected by the last D call (the config's eD()), kept on the device.
     */
    public static String lastAttachment;

    /**
     * Sets the configuration the next D call uses.
     */
    public static void a(b_2 newConfig, Context context) {
        config = newConfig;
    }

    /**
     * Opens the feedback screen: collects the config's attachment, then starts an e-mail draft
     * with it attached.
     */
    public static void D(Context context) {
        lastAttachment = config == null ? null : config.eD();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        if (lastAttachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(lastAttachment)));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("UserVoice", "no app takes feedback");
        }
    }
}
