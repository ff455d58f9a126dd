/*
 * Shows four tutorial pages in a ViewPager, each page inflated from its own layout and given
 * previous and next button listeners. The last page gets a done listener and every other page a
 * skip listener. onCreate first sets the first tutorial layout only to size its top spacer to the
 * status bar, then replaces the content with the pager view. The current page index is saved under
 * a bundle key and read back into currentPage.
 */
package com.teltario.sharerim;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.sharerim.Utils.LayoutUtils;
import com.teltario.sharerim.Utils.ReflectionUtils;

import java.util.ArrayList;

public class ShareRimTutorialActivity extends android.support.v7.app.AppCompatActivity {
    public int currentPage = 0;
    TutorialPagerAdapter mTutorialAdapter;
    ViewPager viewPager;
    
    private ArrayList<View> pageViews;  
    /**
     * Page order in the pager; the last entry is the page that gets the done listener.
     */
    public int[] pageLayouts = new int[] {
            R.layout.sharerim_tutorial01,
            R.layout.sharerim_tutorial02,
            R.layout.sharerim_tutorial03,
            R.layout.sharerim_tutorial04
    };
    
    /**
     * Item the pager shows first.
     */
    public int startPage = 0;
    
    View.OnClickListener skipListener = new TutorialFinishClickListener(this);
    View.OnClickListener downListener = new TutorialDoneClickListener(this);
    View.OnClickListener leftListener = new TutorialPrevClickListener(this);
    View.OnClickListener rightListener = new TutorialNextClickListener(this);
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Temporary content used only to reach textViewColorful; setContentView with the pager
        // view replaces it later.
        setContentView(R.layout.sharerim_tutorial01);
        
        
        int y = 0;
        int statusBarHeight = 0;
        
        TextView textViewColorful = null;
        textViewColorful = (TextView) findViewById(R.id.textViewColorful);
        textViewColorful.setVisibility(View.VISIBLE);
        
        Display display = getWindowManager().getDefaultDisplay();
        if (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY) {
            y = 0;
        } else {
            // add the status bar height when a translucent status bar is available
            boolean translucentStatusBar = false;
            int id = getResources().getIdentifier(
                    "windowTranslucentStatus", "attr", "android");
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
        // Only the status bar height is used, since the action bar is hidden below.
        textViewColorful.setHeight(y);
        textViewColorful.setBackgroundColor(getResources().getColor(R.color.tutorial_statusbar_background));

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Lock to portrait for screen mode 1002
        if (LayoutUtils.getScreenMode(getApplicationContext()) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        pageViews = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();

        int index = 0;
        while(index < pageLayouts.length) {
            // index is incremented inside the call, so after inflating the fourth page it equals
            // pageLayouts.length and that page takes the done branch.
            View tutoView = inflater.inflate(pageLayouts[index++], null, false);

            if(index == pageLayouts.length) {
                TextView tv_down = (TextView) tutoView.findViewById(R.id.downtext);
                tv_down.setOnClickListener(downListener);
            }else {
                TextView tv_skip = (TextView) tutoView.findViewById(R.id.skiptext);
                tv_skip.setOnClickListener(skipListener);
            }

            ReflectionUtils.getSystemProperty("persist.sys.cta.security");
            ReflectionUtils.getSystemProperty("ro.product.name");

            Button btn_left = (Button) tutoView.findViewById(R.id.imv_left);
            btn_left.setOnClickListener(leftListener);
            Button btn_right = (Button) tutoView.findViewById(R.id.imv_right);
            btn_right.setOnClickListener(rightListener);

            pageViews.add(tutoView);
        }
        
      if(savedInstanceState == null){
      ((GlobalVariable)getApplicationContext()).setAnalyticsEnabled(true, this);
      }
        
        TutorialKeyListener keyListener = new TutorialKeyListener(this);
        mTutorialAdapter = new TutorialPagerAdapter(this, pageViews);
        
        View viewPagerView = inflater.inflate(R.layout.tutorial_viewpager, null);  
        viewPager = (ViewPager)viewPagerView.findViewById(R.id.pager);
        viewPager.setAdapter(mTutorialAdapter);
        viewPager.setCurrentItem(startPage);
        // The key listener goes on the pager's root view rather than on the pages.
        viewPagerView.setOnKeyListener(keyListener);
        setContentView(viewPagerView);

        ((GlobalVariable) getApplicationContext()).logFlurryEvent(String.format("ShareRimTutorialActivity - %s", "View Tutorial"));
    }
    @Override
    protected void onDestroy() {
        // Adapter cleanup runs before the page list is cleared and before the superclass call.
        mTutorialAdapter.destroy();
        
        pageViews.clear();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        
        if (isFinishing()) {
            ((GlobalVariable)getApplicationContext()).setAnalyticsEnabled(false, this);
        }
    }

    /**
     * Returns 0 while no pager exists, i.e. before onCreate has built it.
     */
    public final int getCurrentPage() {
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        }
        return 0;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to 0 when the key is absent.
        currentPage = savedInstanceState.getInt("RECORD_CURRENT_DISPLAY_TUTORIAL", 0);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the live pager position so the saved value matches the page on screen.
        currentPage = getCurrentPage();
        outState.putInt("RECORD_CURRENT_DISPLAY_TUTORIAL", currentPage);
    }
}
