/*
 * Picker page that lists installed non-system apps with checkboxes. onCreateView builds the list
 * with an empty adapter. onActivityCreated starts AppLoadTask on a new thread, which fills
 * allPackages and selectedItemInfos and posts item snapshots to UpdateHandler. Row toggles reach
 * onItemChanged through ApkCheckedChangeListener and ApkItemChangeListener. The fragment keeps its
 * own selectedPackages list, copies it into the adapter, reports each change to
 * itemSelectedListener and updates the select-all state.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.ConstantValue.ContentType;
import com.teltario.sharerim.DataStructure.DisplayItem;
import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.MySpinnerAdapter;
import com.teltario.sharerim.Utils.ViewAnimationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApkPickerFragment extends AbstractPickerFragment implements
        AdapterView.OnItemClickListener {
    final static String TAG = ApkPickerFragment.class
            .getSimpleName();
    ApkPickerAdapter adapter;
    View rootView;

    private ListView listView;
    /**
     * UpdateHandler is built with no looper argument, so it binds to the looper of the thread that
     * constructs the fragment; AppLoadTask's messages are handled there.
     */
    private Handler mHandler = new UpdateHandler(this);
    /**
     * Package names this fragment treats as selected; copied into the adapter after each change.
     */
    private List<String> selectedPackages = new ArrayList<String>();
    
    /**
     * Filled from the loader thread while the main thread may iterate it; copy-on-write lists
     * allow iteration during concurrent adds.
     */
    List<String> allPackages = new CopyOnWriteArrayList<String>();
    /**
     * One entry per app whose APK file was readable at load time; sent as a whole on select-all
     * and deselect-all.
     */
    List<SelectedItemInfo> selectedItemInfos = new CopyOnWriteArrayList<SelectedItemInfo>();  

    public ApkPickerFragment(Context context, int type) {
        // The type argument is not used; the fixed 40 is also stamped on every SelectedItemInfo
        // built here and checked in onEvent.
        super(context, 40);
    }

    @Override
    public final int selectAllItems() {
        // Acts only when some loaded package is missing. Example: allPackages {a,b,c} with {a}
        // selected adds b and c, reports all of selectedItemInfos as selected and returns 3.
        if (!selectedPackages.containsAll(allPackages)) {
            for (final String pkg : allPackages) {
                if (!(selectedPackages.contains(pkg))){
                    selectedPackages.add(pkg);
                }
            }
            itemSelectedListener.onSelectionChanged(selectedItemInfos, true);
            adapter.setSelectedPackages(selectedPackages);
            adapter.notifyDataSetChanged();
        }
        return countSelected();
    }

    @Override
    public final void deselectAllItems() {
        // Removes only names that are in allPackages and notifies only if the count actually
        // dropped.
        if (selectedPackages.size() != 0) {
            int oldCount = selectedPackages.size();
            for (final String pkg : allPackages) {
                if (selectedPackages.contains(pkg)) {
                    selectedPackages.remove(pkg);
                }
            }
            if (oldCount != selectedPackages.size()) {
                itemSelectedListener.onSelectionChanged(selectedItemInfos, false);
                adapter.setSelectedPackages(selectedPackages);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final int countSelected() {
        return selectedPackages.size();
    }

    /**
     * Looks up the package's APK path. When that file is readable, it reports a SelectedItemInfo
     * with the adapter's state, which the checkbox listener has already updated, and toggles the
     * name in selectedPackages. When the file is unreadable or the package is not found,
     * selectedPackages is unchanged and is still copied into the adapter, undoing the adapter's
     * toggle for that package.
     */
    public final void onItemChanged(int position, boolean selected) {
        DisplayItem info = (DisplayItem) adapter.getItem(position);
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo packageInfo = pm
                    .getPackageInfo(info.getLabel(), 0);
            String sourceDir = packageInfo.applicationInfo.sourceDir;
            File file = new File(sourceDir);
            if (file.canRead()) {
                SelectedItemInfo selectedItem = new SelectedItemInfo(ConstantValue.ContentType.TYPE_APK,
                        40, info.getIcon(), info.getLabel(), info.getName(), Uri.fromFile(file), null);
                
                itemSelectedListener.onSelectionChanged(selectedItem, adapter
                        .isPackageSelected(info.getLabel()));
                // This toggles rather than sets, so it depends on this list agreeing with the
                // adapter before the click.
                if (selectedPackages.contains(info.getLabel())) {
                    selectedPackages.remove(info.getLabel());
                } else {
                    selectedPackages.add(info.getLabel());
                }
            }
            adapter.setSelectedPackages(selectedPackages);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            adapter.setSelectedPackages(selectedPackages);
        }
        
        // STATE_SELECT_ALL when every loaded package is in the adapter's selection; otherwise
        // STATE_SELECT_ANY, including when nothing is selected.
        MySpinnerAdapter.SelectState p_select_state = adapter.containsAllSelected(allPackages)? 
        			MySpinnerAdapter.SelectState.STATE_SELECT_ALL: MySpinnerAdapter.SelectState.STATE_SELECT_ANY;		
        this.updateSelectState(p_select_state, countSelected(), 0);
        this.getActivity().invalidateOptionsMenu();
        if (selected) {
        	try
        	{
        		// getChildAt takes an index among visible children, so the first visible position
        		// is subtracted: position 12 with first visible 10 gives child 2. A row off screen
        		// yields null, and the resulting exception is caught.
        		int position2 = position - listView.getFirstVisiblePosition();
        		View itemView = listView.getChildAt(position2);
        		ImageView icon = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
        		ViewAnimationHelper.animateViewToTarget(mContext, contentView, icon, this);
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // load the installed apps on a background thread
        Thread mLoadTread = new Thread(new AppLoadTask(this, this, mHandler));
        mLoadTread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multiple_picker_listview, container,
                false);

        listView = (ListView) view.findViewById(R.id.listview);

        // The adapter starts empty; UpdateHandler fills it as AppLoadTask posts snapshots.
        adapter = new ApkPickerAdapter(mContext, new ArrayList<DisplayItem>(),
                new ApkItemChangeListener(this));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        listView.setOnTouchListener(new ApkListTouchListener(this, mContext));

        rootView = view;
        // The loading indicator stays up until UpdateHandler handles the first message from the
        // loader.
        setLoadingVisible(rootView, true);

        return view;
    }

    @Override
    public void onDestroy() {
        // After this, UpdateHandler sees a null adapter and skips updating it for messages that
        // arrive late.
        adapter = null;
        super.onDestroy();
    }

    @Override
    public void onEvent(SelectedItemInfo event) {
        // Only events carrying this fragment's index 40 are handled. A matching name is dropped
        // from the selection, and the select-all state is recomputed either way.
        if (40 == event.getIndex()) {
            if(selectedPackages.contains(event.getDisplayName())) {
                selectedPackages.remove(event.getDisplayName());
                adapter.setSelectedPackages(selectedPackages);
                adapter.notifyDataSetChanged();
            }
            
            MySpinnerAdapter.SelectState p_select_state = adapter.containsAllSelected(allPackages)? 
        			MySpinnerAdapter.SelectState.STATE_SELECT_ALL: MySpinnerAdapter.SelectState.STATE_SELECT_ANY;
            this.updateSelectState(p_select_state, countSelected(), 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
    	// Clicking a row flips its checkbox, which then follows the same path as tapping the box.
    	// If the child view is not found, the NullPointerException is caught and nothing changes.
    	View itemView = listView != null ? listView.getChildAt(position-listView.getFirstVisiblePosition()) : null;
    	try {
            CheckBox checkView = (CheckBox) itemView.findViewById(R.id.checkbox);
            checkView.setChecked(!checkView.isChecked());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
