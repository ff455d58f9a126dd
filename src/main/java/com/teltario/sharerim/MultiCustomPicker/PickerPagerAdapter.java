/*
 * Supplies the picker tabs to a ViewPager. getItem builds a fragment for each position with its
 * mode number. instantiateItem and destroyItem mirror the live fragments into the static
 * PickerActivity.fragments map. getPageTitle appends each tab's count from the counts array.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ViewGroup;

import com.teltario.sharerim.R;

import java.lang.ref.WeakReference;

/**
 * Five fixed tabs. The tab order in getItem(), getPageTitle() and the counts array must match.
 */
final class PickerPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{
    final android.support.v4.app.FragmentActivity activity;
    WeakReference<android.support.v4.app.FragmentActivity> activityRef;
    /**
     * One count per tab, in tab order; all start at 0, so each title ends in (0) until setCounts
     * is called.
     */
    private int[] counts = {0, 0, 0, 0, 0};
    private String[] titles;
    
    public PickerPagerAdapter(android.support.v4.app.FragmentActivity activity, android.support.v4.app.FragmentManager fragmentManager)
    {
        super(fragmentManager);
        activityRef = new WeakReference<>(activity);
        this.activity = activityRef.get();
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns the existing fragment when the manager already has one, so the map always
        // holds the instance that is live at that position.
        Fragment frag = (Fragment)super.instantiateItem(container,position);
        PickerActivity.fragments.put(position,frag);
        return frag;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the fragment is detached, so the map has no entry for a page the pager
        // has destroyed.
        PickerActivity.fragments.remove(position);
        super.destroyItem(container, position, object);
    }
    
    /**
     * Keeps the caller's array. It needs at least five entries, and later changes to it show on
     * the next getPageTitle() call.
     */
    public void setCounts(int[] counts) {
        this.counts = counts;
    }
    
    @Override
    public int getCount()
    {
        // Fixed at five, so the pager asks only for positions 0 to 4.
        return 5;
    }
    
    @Override
    public Fragment getItem(int position)
    {
        
        Fragment frag = null;
        
        // The second argument is a mode number; tabs 1 to 3 use 10, 20 and 30, the same values
        // MediaStorePickerAdapter uses. Any other position returns null after logging an error.
        switch(position)
        {
        
            case 0:
                frag = new ApkPickerFragment(this.activity, 40);
                break;
            case 1:
                frag = new MultiPickerFragment2(this.activity, 10);
                break;
            case 2:
                frag = new ImageFragment(this.activity, 20);
                break;
            case 3:
                frag = new MultiPickerFragment(this.activity, 30);
                break;
            case 4:
                frag = new FilePickerFragment(this.activity, 0);
                break;
            default:
                Log.e("Main", "Can not inflate suitable fragment !!!");
                break;
        }
        return frag;
    }
    
    @Override
    public CharSequence getPageTitle(int position)
    {
        // Rebuilt on every call so the current counts show. For example, counts[2] of 7 gives the
        // image_picker string followed by (7); a position outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        titles = new String[] { this.activity.getString(R.string.apk_picker) + " (" + counts[0]+ ")",
                                this.activity.getString(R.string.audio_picker) + " (" + counts[1]+ ")", 
                                this.activity.getString(R.string.image_picker) + " (" + counts[2]+ ")",
                                this.activity.getString(R.string.video_picker) + " (" + counts[3]+ ")",
                                this.activity.getString(R.string.file_picker) + " (" + counts[4]+ ")"};
        return titles[position];
    }
    
}
