/*
 * Shows a three-page swipe tutorial in a ViewPager with page indicators and a skip/done control.
 * onCreate builds everything in order: a spacer sized to the status bar, the orientation, the
 * click targets, the pages, the indicator bitmaps, then the pager with SafTutorialPageListener.
 * updateProgressIndicator highlights the indicator for a page and swaps the skip label for "done"
 * on the last page. Tapping the text records the request through
 * SafStorageHelper.markSdPermissionAsked and finishes with RESULT_OK. Tapping the arrow moves
 * forward one page.
 */
package com.teltario.sharerim.Utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.sharerim.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SafTutorialActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout skipContainer;
    private TextView skipText;
    private ImageView skipImage;

    /**
     * Four slots but only three pages, so the fourth indicator is hidden in onCreate.
     */
    private ImageView[] progressIndicators;
    private ViewPager viewPager;
    private ViewListPagerAdapter pagerAdapter;
    private List<View> pageViews;
    /**
     * Index 0 holds the "off" image and index 1 the "on" image. An entry stays null if decoding
     * failed.
     */
    private Bitmap[] indicatorBitmaps;

    public SafTutorialActivity() {
        super();
        this.pageViews = new ArrayList<>();
    }

    /**
     * Example: position 1 turns indicator 1 on and the others off, and keeps "skip" with the
     * arrow. Position 2, the last of 3 pages, shows "done" and hides the arrow. The loop also
     * updates the hidden fourth indicator. Nothing happens before onCreate has filled the
     * indicator array.
     */
    final void updateProgressIndicator(int position) {
        if(this.progressIndicators != null) {
            for(int i=0; i<this.progressIndicators.length; i++) {
                this.progressIndicators[i].setImageBitmap(position == i ? this.indicatorBitmaps[1] : this.indicatorBitmaps[0]);
            }

            // The last-page test depends on pageViews being filled before this is called.
            if(position == this.pageViews.size() - 1) {
                this.skipText.setText(R.string.sharerim_tutorial_button_done);
                this.skipImage.setVisibility(View.INVISIBLE);
            }
            else {
                this.skipText.setText(R.string.sharerim_tutorial_button_skip);
                this.skipImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.skip_text: {
                SafStorageHelper.markSdPermissionAsked(this);
                this.setResult(Activity.RESULT_OK);
                this.finish();
                return;
            }
            case R.id.skip_image: {
                // Moves forward one page. ViewPager clamps the index to the last page, and on that
                // page the arrow is hidden anyway.
                this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() + 1);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int topPadding;
        ActionBar actionBar;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.saf_tutorial_activity);
        TextView tv = (TextView)this.findViewById(R.id.textViewColorful);
        tv.setVisibility(View.VISIBLE);
        Display display = this.getWindowManager().getDefaultDisplay();
        topPadding = 0;
        // Only the default display with a translucent status bar needs room for the status bar
        if(display != null && display.getDisplayId() != 0) {
        }
        else {
            // This checks only that the platform defines the attribute, not whether the current
            // theme turns it on.
            boolean res = this.getResources().getIdentifier("windowTranslucentStatus", "attr", "android") != 0;
            if(res) {
                int statusBarHeightId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if(statusBarHeightId > 0) {
                    topPadding = this.getResources().getDimensionPixelSize(statusBarHeightId);
                }
            }
        }

        topPadding += 0;
        // The TextView works as a spacer behind the status bar. Its height is 0 when no status bar
        // height was found or on a non-default display.
        tv.setHeight(topPadding);
        tv.setBackgroundColor(this.getResources().getColor(R.color.tutorial_statusbar_background));
        actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

        if(LayoutUtils.getScreenMode(this.getApplicationContext()) == 1002) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        this.skipContainer = (RelativeLayout)this.findViewById(R.id.skip_container);
        this.skipContainer.setOnClickListener(this);
        this.skipText = (TextView)this.findViewById(R.id.skip_text);
        this.skipText.setOnClickListener(this);
        this.skipImage = (ImageView)this.findViewById(R.id.skip_image);
        this.skipImage.setOnClickListener(this);
        int indicatorCount = 4;
        this.progressIndicators = new ImageView[indicatorCount];
        this.progressIndicators[0] = (ImageView)this.findViewById(R.id.progress_image1);
        this.progressIndicators[1] = (ImageView)this.findViewById(R.id.progress_image2);
        this.progressIndicators[2] = (ImageView)this.findViewById(R.id.progress_image3);
        this.progressIndicators[3] = (ImageView)this.findViewById(R.id.progress_image4);
        this.getIntent();
        LayoutInflater inflater = this.getLayoutInflater();
        this.pageViews.add(inflater.inflate(R.layout.sd_tutorial_viewpager_1, null));
        this.pageViews.add(inflater.inflate(R.layout.sd_tutorial_viewpager_2, null));
        this.pageViews.add(inflater.inflate(R.layout.sd_tutorial_viewpager_3, null));
        this.progressIndicators[0].setVisibility(View.VISIBLE);
        this.progressIndicators[1].setVisibility(View.VISIBLE);
        this.progressIndicators[2].setVisibility(View.VISIBLE);
        this.progressIndicators[3].setVisibility(View.GONE);
        // RGB_565 uses two bytes per pixel instead of four, which is enough for indicator dots
        // without transparency.
        this.indicatorBitmaps = new Bitmap[2];
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        InputStream is = null;
        try {
            is = this.getResources().openRawResource(R.drawable.asus_tutorial_indicator_off);
            this.indicatorBitmaps[0] = BitmapFactory.decodeStream(is, null, opts);
            // The first stream is closed before the variable is reused. The finally block closes
            // whichever stream is still held, including the first one if its decode threw.
            is.close();
            is = this.getResources().openRawResource(R.drawable.asus_tutorial_indicator_on);
            this.indicatorBitmaps[1] = BitmapFactory.decodeStream(is, null, opts);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if(is != null) {
                try {
                    is.close();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // This must come after the indicators, pages, bitmaps and skip views are set, because the
        // method reads all of them. It runs before the pager exists, so the first page is drawn
        // correctly from the start.
        this.updateProgressIndicator(0);
        this.pagerAdapter = new ViewListPagerAdapter(this.pageViews);
        this.viewPager = (ViewPager)this.findViewById(R.id.tutorial_viewpager);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(new SafTutorialPageListener(this));
    }
}
