/*
 * Shows one of two license texts in a scrolling text view, chosen by the "infoType" int extra of
 * the starting intent. The text gets tappable web and email links. The action bar is shown with a
 * back arrow. A coloured view at the top is sized to cover the status bar and action bar. Tapping
 * home pops a fragment back stack entry if there is one, or else closes the screen.
 */
package com.teltario.sharerim;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.sharerim.Utils.LayoutUtils;

public class ShareRimEULATemplActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LinearLayout layout;
        TextView text_info = null;
        String information = "";
        String title = "";
        int dialogIntFromIntentCall = 0;

        super.onCreate(savedInstanceState);

        // Defaults to 0 when the extra is absent, so the attribution notice is shown.
        dialogIntFromIntentCall = getIntent().getIntExtra("infoType", 0);

        // 1 selects the EULA text; 0 and any other value fall back to the attribution notice.
        switch(dialogIntFromIntentCall) {
        case 0:
            information = getResources().getString(R.string.attribution_notice_content);
            title = getResources().getString(R.string.attribution_notice);
            break;
        case 1:
            information = getResources().getString(R.string.eula_content_description);
            title = getResources().getString(R.string.eula_content_title);
            break;
        default:
            information = getResources().getString(R.string.attribution_notice_content);
            title = getResources().getString(R.string.attribution_notice);
            break;
        }

        layout = (LinearLayout) View.inflate(this, R.layout.license_dialog, null);

        text_info = (TextView) layout.findViewById(R.id.wvAttributionNotice);
        // Title and body are separated by a blank line, with one leading newline above the title.
        text_info.setText("\n" + title + "\n\n" + information);
        text_info.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        // LinkMovementMethod is needed for the spans made by the auto-link mask to react to taps.
        text_info.setMovementMethod(LinkMovementMethod.getInstance());

        setContentView(layout);

        // Lock to portrait for screen mode 1002
        if (LayoutUtils.getScreenMode(getApplicationContext()) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setHomeAsUpIndicator(R.drawable.asus_ic_ab_back_light);
            // The title is the open-source license string whichever text was chosen.
            actionBar.setTitle(getString(R.string.open_source_license_title));
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        int y = 0;
        int statusBarHeight = 0;

        Display display = getWindowManager().getDefaultDisplay();
        // On a secondary display no status bar offset is added.
        if (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY) {
            y = 0;
        } else {
            // add the status bar height when a translucent status bar is available
            boolean translucentStatusBar = false;
            int id = getResources().getIdentifier(
                    "windowTranslucentStatus", "attr", "android");
            // Only checks that the platform defines the windowTranslucentStatus attribute, not
            // whether the theme turns it on.
            if (id != 0) {
                translucentStatusBar = true;
            } else {
                translucentStatusBar = false;
            }

            if (translucentStatusBar) {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            }
        }
        y += statusBarHeight;
        TextView textViewBlack = (TextView) findViewById(R.id.textViewColorful);
        int height = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            height = TypedValue.complexToDimensionPixelSize(tv.data, getResources()
                    .getDisplayMetrics());
        }
        // Height is the status bar plus action bar size, e.g. 72 + 168 = 240 px; either part stays
        // 0 when its resource is not found.
        textViewBlack.setHeight(y + height);
        textViewBlack.setBackgroundColor(getResources().getColor(R.color.record_title_bg));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Back stack entries are popped one per tap before the activity itself is finished.
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                finish();
            }
            result = true;
            break;
        default:
            break;
        }

        return result;
    }
}
