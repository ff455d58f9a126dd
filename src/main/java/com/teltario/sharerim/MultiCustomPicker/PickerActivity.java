/*
 * Hosts a tabbed content picker in a swipeable pager above a sliding bottom panel that lists the
 * current selection, and on Send hands that selection to the send screen. Tab fragments report
 * picks through the selection callbacks, which add or remove entries in selectedAdapter, adjust
 * per-tab counts pushed to pagerAdapter, and refresh the selected-count text and Send button. The
 * pager and fragments registry are static, so getCurrentPage and getFragment work without an
 * instance but only after onCreate has built them. Back first collapses an expanded panel; Back
 * and Up then leave any sub-view a tab has opened, and only at a tab's top level ask whether to
 * stop sending.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.LayoutUtils;
import com.teltario.sharerim.Utils.MyViewPager;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.Utils.SlidingTabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PickerActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, SelectionListener2, SelectedItemCallback, TouchStateListener {
	
    /** The pager widget, which handles animation and allows swiping horizontally between the picker tabs. */
    private static MyViewPager pager;
    /**
     * Maps pager positions to fragments for getFragment; onCreate replaces it and onDestroy clears
     * and nulls it, so it must not be read after onDestroy.
     */
    static SparseArray<android.support.v4.app.Fragment> fragments = new SparseArray();
    
    private SlidingTabLayout tabLayout;
    private TextView selectedCountText;
    /**
     * Running selection count per pager position, in the order getTabTypeName uses.
     */
    private int[] selectedCounts = {0, 0, 0, 0, 0};
    
    GlobalVariable globalVariable;
    private Button sendButton;
    private Button addButton;
    
    /**
     * Returns null for a position with no fragment stored, as SparseArray.get does for a missing
     * key.
     */
    static Fragment getFragment(int pagerPosition) {
        return (Fragment)fragments.get(pagerPosition);
    }
    
    private PickerPagerAdapter pagerAdapter;

    HashMap<String, String> sizeInfo;
    
    // sliding layout
    private SlidingUpPanelLayout slidingPanel;
    LinearLayout collapsedPanel;
	LinearLayout expandedPanel;
    
    SelectedItemAdapter selectedAdapter;
    
    // Type name of the content shown on a pager position
    String getTabTypeName(int position) {
    	String name;
    	switch (position) {
    	case 0:
    		name = "APK";
    		break;
    	case 1:
    		name = "AUDIO";
    		break;
    	case 2:
    		name = "IMAGE";
    		break;
    	case 3:
    		name = "VIDEO";
    		break;
    	case 4:
    		name = "FILE";
    		break;
    	// Positions outside 0 to 4 yield "NULL".
    	default:
    		name = "NULL";
    		break;
    	}
    	return name;
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    /**
     * updateSelectedCount needs pagerAdapter, tabLayout, selectedCountText and selectedAdapter,
     * which setUpPager and initBottomPanel set here before any selection can arrive.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.custompicker);
        globalVariable = (GlobalVariable) getApplicationContext();
        fragments = new SparseArray<android.support.v4.app.Fragment>();
    	setUpPager();
        initBottomPanel();
        
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	ab.show();
        	ab.setHomeAsUpIndicator(R.drawable.asus_ic_ab_back_light);
        	// Actionbar
    		ab.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    		// A transparent colour as the icon keeps the bar free of a visible logo.
    		ab.setIcon(android.R.color.transparent);
        	ab.setDisplayHomeAsUpEnabled(true);
        }
        
        TextView colorfulText = (TextView) findViewById(R.id.textViewColorful);
        // status bar height
        int navigationHeight = 0;
        // The status bar height is added only when the platform defines windowTranslucentStatus;
        // otherwise the spacer is as tall as the action bar.
        if (getResources().getIdentifier("windowTranslucentStatus", "attr", "android") != 0) {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				navigationHeight = getResources().getDimensionPixelSize(resourceId);
			}
        }

        // For example, a 24px status bar and a 56px action bar give an 80px spacer under the
        // transparent action bar.
        colorfulText.setHeight(navigationHeight + getActionBarHeight());
        
        colorfulText.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		
		// fixed screen orientation
		if (LayoutUtils.getScreenMode(getApplicationContext()) == 1002) {
			// Screen mode 1002 locks portrait; any other mode leaves orientation to the system.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
    }
    
    protected void onDestroy() {
    	// The registry is emptied and dropped; the next onCreate makes a fresh one.
    	fragments.clear();
    	fragments = null;
    	super.onDestroy();
    }
    
    /**
     * Builds the pager and tab strip; onCreate calls it before initBottomPanel.
     */
    private void setUpPager() {
        pagerAdapter = new PickerPagerAdapter(this, getSupportFragmentManager());
        pager = (MyViewPager)findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Four pages on each side of the current one stay alive, which covers positions 0 to 4
        // from any page, so tab fragments keep their selection state while swiping.
        pager.setOffscreenPageLimit(4);
        // Opens on position 2, named "IMAGE" by getTabTypeName.
        pager.setCurrentItem(2);
        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setViewPager(pager);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.white));

        // The tab strip is 50dp tall in screen mode 1002 and 60dp otherwise.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ShareUtils2.dpToPx(
        		LayoutUtils.getScreenMode(getApplicationContext()) == 1002 ? 50 : 60, this));
        tabLayout.setLayoutParams(layoutParams);

        tabLayout.setOnPageChangeListener(new PickerPageChangeListener(this));
    }
    
    /**
     * Reads the static pager, so setUpPager must have run in some instance first.
     */
    public static int getCurrentPage() {
    	return pager.getCurrentItem();
    }
    
    /**
     * The drag title strip and the collapsed panel height both equal the action bar height, so a
     * collapsed panel shows exactly that strip.
     */
    void initBottomPanel() {
    	int actionbar_height = getActionBarHeight();
    	LinearLayout abl = (LinearLayout) findViewById(R.id.slidinguppanel_title);
    	abl.getLayoutParams().height = actionbar_height;

    	// collapsed view
    	collapsedPanel = (LinearLayout) findViewById(R.id.slidinguppanel_collapsed);

    	// expanded view
    	expandedPanel = (LinearLayout) findViewById(R.id.slidinguppanel_expanded);

    	slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

    	slidingPanel.setDragView(R.id.slidinguppanel_title);
    	slidingPanel.setPanelHeight(actionbar_height);
    	slidingPanel.setShadowHeight(0);
    	slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// Cross-fade by slide offset. At 0 collapsedPanel is opaque and expandedPanel
				// transparent, and at 1 the reverse. Visibility is only switched once a state settles.
				collapsedPanel.setAlpha(1 - slideOffset);
				expandedPanel.setAlpha(slideOffset);
			}

			public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
				if (newState == PanelState.COLLAPSED) {
					expandedPanel.setVisibility(View.GONE);
					collapsedPanel.setVisibility(View.VISIBLE);
				}
				else if (newState == PanelState.EXPANDED) {
					collapsedPanel.setVisibility(View.GONE);
					expandedPanel.setVisibility(View.VISIBLE);
				}
			}});
    	
    	// find select count text view
    	selectedCountText = (TextView) findViewById(R.id.tv_selected_count);
    	// Starts at 0; later updates take the total from selectedAdapter, not from selectedCounts.
    	selectedCountText.setText(String.format(getString(R.string.share_selected), 0));
    	// find send button
    	sendButton = (Button) findViewById(R.id.btn_send);
    	sendButton.setOnClickListener(this);
    	// find add button
    	addButton = (Button) findViewById(R.id.btn_add);
    	addButton.setOnClickListener(this);
    	ListView selectedListView = (ListView) findViewById(R.id.lv_selected_items);
		// The list shows the android.R.id.empty view whenever the adapter has no entries.
		selectedListView.setEmptyView(findViewById(android.R.id.empty));
		selectedAdapter = new SelectedItemAdapter(this);
		selectedAdapter.setSelectionListener(this);
		
		selectedListView.setAdapter(selectedAdapter);
    }
    
    /**
     * Resolves the theme's actionBarSize to pixels, or 0 when the theme lacks it, which would
     * leave the panel height 0 and the spacer only as tall as the status bar.
     */
    private int getActionBarHeight() {
		TypedValue typedValue = new TypedValue();
		int height = 0;
		if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true))
			height = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
		return height;
	}

    
    /**
     * Content ids map to tab slots 40→0, 10→1, 20→2, 30→3 and 0→4; any other id changes nothing.
     * For id 20 and value 1 the count at slot 2 rises by one, the counts are passed to
     * pagerAdapter, and the tab strip is bound to the pager again. The footer shows
     * selectedAdapter's total rather than the sum of selectedCounts.
     */
    public final void updateSelectedCount(int id, int value) {
    	int index = -1;
    	switch (id) {
    	case 40:
    		index = 0;
    		break;
    	case 10:
    		index = 1;
    		break;
    	case 20:
    		index = 2;
    		break;
    	case 30:
    		index = 3;
    		break;
    	case 0:
    		index = 4;
    		break;
    	}
    	
    	if (-1 != index) {
    		selectedCounts[index] += value;
            pagerAdapter.setCounts(selectedCounts);
            tabLayout.setViewPager(pager);
            // update selected count text
    		selectedCountText.setText(String.format(getString(R.string.share_selected), selectedAdapter.getCount()));
    	}
    }
    
    @Override
	public final void onSelectionChanged(SelectedItemInfo info, boolean selected) {
		if (selected) {
			if (!selectedAdapter.isSelected(info)) {
				selectedAdapter.addItem(info);
				updateSelectedCount(info.getIndex(), 1);
			}
		}
		else {
			if (selectedAdapter.isSelected(info)) {
				selectedAdapter.removeItem(info);
				updateSelectedCount(info.getIndex(), -1);
			}
		}
		
		// (ContentManager.setContentType / newAddOriginal thread left out: another version's, nothing reads it)
		
		selectedAdapter.notifyDataSetChanged();
		onEvent(info);
	}
    
    @Override
	public final void onSelectionChanged(List<SelectedItemInfo> infos, boolean selected) {
		int change = 0;
		for (SelectedItemInfo info : infos) {
			if (selected) {
				if (!selectedAdapter.isSelected(info)) {
					selectedAdapter.addItem(info);
					change ++;
				}
			}
			else {
				if (selectedAdapter.isSelected(info)) {
					selectedAdapter.removeItem(info);
					change --;
				}
			}
		}
		updateSelectedCount(infos.get(0).getIndex(), change);
		selectedAdapter.notifyDataSetChanged();
		onEvent(infos.get(0));
	}
    
    @Override
	public final void onItemRemoved(Uri uri) {
		if (uri != null) {
			List<SelectedItemInfo> selectedItems = selectedAdapter.getSelectedItems();
			synchronized (selectedItems) {
				if (selectedItems.size() != 0) {
					Iterator<SelectedItemInfo> iterator = selectedItems.iterator();
					while (iterator.hasNext()) {
						SelectedItemInfo info = iterator.next();
						if (info.getUri().equals(uri)) {
							iterator.remove();
							updateSelectedCount(info.getIndex(), -1);
							de.greenrobot.event.EventBus.getDefault().post(info);
							break;
						}
					}
					// The edited list is handed back to the adapter once iteration is done.
					selectedAdapter.setSelectedItems(selectedItems);
				}
			}
			selectedAdapter.notifyDataSetChanged();
		}
	}
    
    /**
     * Reached directly after every selection callback and through the EventBus while resumed; the
     * divider and Send button disappear whenever nothing is selected.
     */
    public void onEvent(SelectedItemInfo info) {
		ImageView divider = (ImageView)findViewById(R.id.btn_divider);
		divider.setVisibility(selectedAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
		Button sendBtn  = (Button) findViewById(R.id.btn_send);
		sendBtn.setVisibility(selectedAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
	}
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add: {
			if (slidingPanel.getPanelState() == PanelState.EXPANDED) {
				slidingPanel.setPanelState(PanelState.COLLAPSED);
			}
			break;
		}
		case R.id.btn_send: {
			selectedAdapter.copyToGlobalVariable((GlobalVariable)getApplicationContext());
			
			// Explicit action and class name, with extras that mark the launch as coming from the
			// main flow with the dialog already shown.
			Intent intent = new Intent("sharerim.action.send.multiple.type");
			intent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Send.SendActivity");
			intent.putExtra("intent.key.from.main", true);
			intent.putExtra("intent.key.cta.dialog.showed", true);
			startActivity(intent);
			PickerActivity.this.finish();
			break;
		}
		}
	}
    
    public void onResume() {
    	super.onResume();
    	de.greenrobot.event.EventBus.getDefault().register(this);
    }
    
    public void onPause() {
    	com.nostra13.universalimageloader.core.ImageLoader.getInstance().stop();
    	de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onPause();
    }
    
    /**
     * On positions 2 and 3, a fragment showing a folder's or bucket's contents (isFolder false) is
     * switched back to its list and reloaded with "-1", and Up is consumed. Only at the list
     * level, or on other tabs, is the stop dialog shown and the default Up handling run.
     */
    @Override
    public final boolean onSupportNavigateUp() {
    	boolean success;
    	switch (pager.getCurrentItem()) {
    	case 2: {
    		ImageFragment imageFragment = (ImageFragment) getFragment(pager.getCurrentItem());
    		if (imageFragment.isFolder) {
    			// force to quit
    			showStopSendDialog();
    			success = super.onSupportNavigateUp();
    		}
    		else {
    			imageFragment.isFolder = true;
        		imageFragment.loadFolder("-1");
    			success = true;
    		}
    		break;
    	}
    	case 3: {
    		MultiPickerFragment fileFragment = (MultiPickerFragment) getFragment(pager.getCurrentItem());
    		if (fileFragment.isFolder) {
    			// force to quit
    			showStopSendDialog();
    			success = super.onSupportNavigateUp();
    		}
    		else {
    			fileFragment.isFolder = true;
    			fileFragment.loadBucket("-1");
    			success = true;
    		}
    		break;
    	}
    	default: {
        	showStopSendDialog();
        	success = super.onSupportNavigateUp();
    		break;
    	}
    	}
    	return success;
    }

    /**
     * Back unwinds one level per press: an expanded panel collapses; otherwise positions 2 and 3
     * return to their lists as in onSupportNavigateUp, position 4 asks its fragment to goBack, and
     * only when nothing is left is the stop dialog shown and the default handling run. Other keys
     * go straight to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean success=true;
    	switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			{
				if (slidingPanel.getPanelState() == PanelState.EXPANDED) {
					slidingPanel.setPanelState(PanelState.COLLAPSED);
				}
				else {
		        	switch (pager.getCurrentItem()) {
		            case 2: {
		            		ImageFragment imageFragment = (ImageFragment) getFragment(pager.getCurrentItem());
		            		if (imageFragment.isFolder) {
		            			// force to quit
		            	        showStopSendDialog();
		                	success = super.onKeyDown(keyCode, event);
		            		}
		            		else {
		            			imageFragment.isFolder = true;
		                		imageFragment.loadFolder("-1");
		                		success = true;
		            		}
		                    break;
		                }
		            case 3: {
	            			MultiPickerFragment fileFragment = (MultiPickerFragment) getFragment(pager.getCurrentItem());
		            		if (fileFragment.isFolder) {
		            			// force to quit
		                    	showStopSendDialog();
		                    	success = super.onKeyDown(keyCode, event);
		            		}
		            		else {
		            			fileFragment.isFolder = true;
		            			fileFragment.loadBucket("-1");
		                		success = true;
		            		}
		                    break;
		                }
		            case 4:{
			            	FilePickerFragment fileFragment = (FilePickerFragment) getFragment(pager.getCurrentItem());
			            	// A true result means the fragment stepped back itself, so success
			            	// stays true and the key is consumed.
			            	if(!fileFragment.goBack()){
			                	showStopSendDialog();
			                	success=super.onKeyDown(keyCode, event);
		            		}
			            	
			            	break;
	                }
		        	default: {
						showStopSendDialog();
		                success=super.onKeyDown(keyCode, event);
						break;
					}
				}
				}
			}
			break;
		default: {
			success=super.onKeyDown(keyCode, event);
			break;
			}
		}
    	
        return success;
    }
    
    @Override
    public final void onTouchStart() {
        // Moves forward one page with animation, staying on 4, the last position.
        PickerActivity.pager.setCurrentItem(pager.getCurrentItem()==4?PickerActivity.pager.getCurrentItem() : PickerActivity.pager.getCurrentItem() + 1, true );
    }

    @Override
    public final void onTouchEnd() {
        // Moves back one page with animation, staying on 0.
        PickerActivity.pager.setCurrentItem(pager.getCurrentItem() ==0?PickerActivity.pager.getCurrentItem() : PickerActivity.pager.getCurrentItem() - 1, true);
    }
    
    /**
     * Skipped while the activity is finishing. Yes finishes the activity; No or cancelling only
     * dismisses the dialog.
     */
    private void showStopSendDialog() {
        if (!isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.ShareLinkAlertDialogTheme)
            		.setCancelable(true)
            		.setTitle(R.string.app_name)
            		.setMessage(R.string.sharerim_dialog_stop_send)
            		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int id) {
		                        finish();
		                    }
		                })
		                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int id) {
		                    }
		                }).create();
            // Shown before tinting, since an AlertDialog builds its views when it is first shown.
            dialog.show();
            
            // tint the title divider and the title text
            if (dialog != null) {
    			// The framework's title divider and title text are found by resource identifier
    			// and recoloured only when the lookups succeed.
    			View titleDivider = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
    			if (titleDivider != null)
    				titleDivider.setBackgroundColor(getResources().getColor(R.color.app_bg));

    			int textViewId = getResources().getIdentifier("android:id/alertTitle", null, null);

    			if (textViewId != 0) {
    				TextView tv = (TextView) dialog.findViewById(textViewId);
    				tv.setTextColor(Color.BLACK);
    			}
    		}
        }
    }
}
