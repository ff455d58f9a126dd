/*
 * Base for picker pages that keeps selection state and swaps the support action bar between the
 * app title and a selection spinner. Subclasses call updateSelectState, which stores the state and
 * count and, for the current page, calls setSpinnerVisible. That method pushes the state into the
 * static spinner adapter and rebuilds or resets the action bar only when the mode or page changed.
 * The host activity must implement TouchStateListener and SelectedItemCallback, and EventBus can
 * reach onEvent only between onResume and onPause.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.MySpinner;
import com.teltario.sharerim.Utils.MySpinnerAdapter;
import com.teltario.sharerim.Utils.MySpinnerAdapter.SelectState;
import com.teltario.sharerim.Utils.OnViewAnimationListener;

public abstract class AbstractPickerFragment extends Fragment implements OnViewAnimationListener {
	final String TAG = AbstractPickerFragment.class.getSimpleName();
	protected int pickerType = -1;
	/**
	 * Static and shared by all picker pages: it holds the page that last built the spinner, and
	 * setSpinnerVisible compares it with the current page to force a rebuild after a page switch.
	 */
	protected static int pickerId;
	protected Context mContext;
	protected boolean isFolder = true;
	protected ViewGroup contentView;
	protected boolean selectionMode = false;
	/**
	 * Both are static, so all pages share one adapter and one shown flag, and each constructor
	 * call replaces the adapter.
	 */
	protected static MySpinnerAdapter spinnerAdapter;
	protected static boolean spinnerShown = false;
	protected boolean customViewEnabled = true;
	protected String selectedId = "-1";
	/**
	 * These are the last values passed to updateSelectState, and every setSpinnerVisible call
	 * copies them into the spinner adapter.
	 */
	protected SelectState selectState = SelectState.STATE_SELECT_ANY;
	protected int selectCount = 0;
	
	protected abstract int selectAllItems();
	protected abstract void deselectAllItems();
	protected abstract int countSelected();
	public abstract void onEvent(SelectedItemInfo itemInfo);
	

	public AbstractPickerFragment(Context context, int type) {
		
		Log.i(TAG, "pickerType = " + type);
		mContext = context;
		pickerType = type;
		spinnerAdapter = new MySpinnerAdapter(mContext);
	}

	/**
	 * Clears the title, records the current page and installs selection_spinner as the action
	 * bar's custom view, wired to the shared adapter. The host must be an AppCompatActivity, and
	 * the view appears only once custom display is enabled at the end.
	 */
	private void initSelectSpinner() {
		ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity())
				.getSupportActionBar();
		actionBar.setTitle("");
		Log.d(TAG, "initSelectSpinner");
		pickerId = PickerActivity.getCurrentPage();
		LayoutInflater inflator = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = inflator.inflate(R.layout.selection_spinner, null);
		((android.support.v7.app.AppCompatActivity) getActivity())
				.getSupportActionBar().setCustomView(customView);
		customViewEnabled = true;
		MySpinner spinner = (MySpinner) customView.findViewById(R.id.selection_spinner);
		spinner.setAdapter(spinnerAdapter);
		SpinnerItemSelectedListener spinnerItemSelectedListener = new SpinnerItemSelectedListener(this);
		spinner.setOnItemSelectedListener(spinnerItemSelectedListener);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void resetSelectSpinner() {
		ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity())
				.getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.app_name));
		actionBar.setDisplayShowCustomEnabled(false);
	}

	/**
	 * The action bar changes only when the given type equals PickerActivity's current page. Then a
	 * count of 0 hides the spinner and any other count shows it; e.g. count 3 shows it and a later
	 * 0 restores the title.
	 */
	protected final void updateSelectState(SelectState state, int count, int type)
	{
		selectState = state;
		selectCount = count;
		if(PickerActivity.getCurrentPage() == type)
		{
			setSpinnerVisible(count != 0);
		}
	}
	
	// Switches the action bar between the selection spinner and the app title,
	// unless the state and the current page are unchanged.
	private void setSpinnerVisible(final boolean visible)
	{
		// Another page's onDestroy may have cleared the shared adapter, so it is rebuilt before
		// use.
		if (spinnerAdapter == null) {
			spinnerAdapter = new MySpinnerAdapter(mContext);
		}
		spinnerAdapter.setSelectState(selectState, selectCount);
		// After a page switch pickerId still names the old page, so the spinner is rebuilt even
		// when visible was already true.
		if(selectionMode != visible || spinnerShown != visible || pickerId != PickerActivity.getCurrentPage())
		{
			selectionMode = visible;
			spinnerShown = visible;
		} else
		{
			return ;
		}
		if (visible) {
				initSelectSpinner();
		}else
		{
			resetSelectSpinner();
		}
	}
	
	@Override
	public final void onViewAnimationFinished(View sender) {
			// Defers the follow-up to contentView's message queue; contentView is set in
			// onActivityCreated, so this must not run before that.
			contentView.post(new FragmentViewRunnable(this, sender));
	}

	public final void setLoadingVisible(View main, boolean visible) {

		View loadingView = main.findViewById(R.id.loading);

		// A layout without R.id.loading only logs an error.
		if (loadingView == null) {
			Log.e(TAG, "LoadingView is NULL");
		} else {
			loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		contentView = (ViewGroup) getActivity()
				.findViewById(R.id.main_content);

		// Reads back the key that onSaveInstanceState writes, defaulting to true when it is
		// absent.
		if (savedInstanceState != null) {
			isFolder = savedInstanceState.getBoolean("save.data.is.folder",
					true);
		}
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// Fails at attach time with a ClassCastException naming the activity when either listener
		// interface is missing.
		try {
			swipeListener = (TouchStateListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSwipeListener");
		}
		try {
			itemSelectedListener = (SelectedItemCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected final void refreshSpinner() {
		// A zero count forces selection mode off so the spinner is hidden; otherwise the current
		// mode is reapplied with fresh state.
		if (selectCount == 0)
			selectionMode = false;
		setSpinnerVisible(selectionMode);
	}
	
	@Override
	public void onDestroy() {
		selectedId = null;
		super.onDestroy();
		// The adapter is static, so clearing it here clears it for every picker page until another
		// picker is constructed or a remaining page recreates it in setSpinnerVisible.
		spinnerAdapter = null;
	}

	@Override
	public void onPause() {
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("save.data.is.folder", isFolder);

	}

	/**
	 * Both hold the attached activity, cast in onAttach.
	 */
	protected TouchStateListener swipeListener;
	protected SelectedItemCallback itemSelectedListener;

}
