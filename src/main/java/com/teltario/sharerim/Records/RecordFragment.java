/*
 * Shows the list of transfer records and keeps it in step with events. While resumed, the fragment
 * is registered on the default EventBus and asks its RecordFragmentHandler (message 1) to reload
 * the list from the host activity. The handler then hands those items to a ShareItemDispatcher
 * thread that feeds them back one by one. Per-item ShareItem events update the matching adapter
 * entry on the main thread, and tapping a completed record opens it.
 */
package com.teltario.sharerim.Records;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltario.sharerim.DataStructure.CancelEvt;
import com.teltario.sharerim.DataStructure.ReceivingSessionEvt;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.ShareUtils2;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class RecordFragment extends Fragment implements AdapterView.OnItemClickListener {

    ShareItemAdapter adapter;
    RecordFragmentListener listener;
    RecordFragmentHandler uiHandler;

    private ListView listView;
    private Boolean loaded = false;
    private HashMap<String, String> analyticsParams;



    /* (non-Javadoc)
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The handler calls getShareItems on this listener for every reload, so attaching to
            // an activity that does not implement RecordFragmentListener fails here with a
            // ClassCastException.
            listener = (RecordFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRecordFragmentListener");
        }
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the main thread with the default looper, so its messages, including those
        // sent from the dispatcher thread, run on the main thread.
        uiHandler = new RecordFragmentHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are delivered only between onResume and onPause. The reload request right after
        // registering picks up changes made while the fragment was paused.
        EventBus.getDefault().register(this);

        Message msg = Message.obtain();
        msg.what = 1;
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_records, container,
                false);
        // With the instance retained across configuration changes, the adapter field survives and
        // onViewCreated reattaches it instead of making a new one.
        setRetainInstance(true);
        return view;
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        if (adapter == null) {
            adapter = new ShareItemAdapter(getActivity());
        }

        listView = (ListView) v.findViewById(R.id.list_record);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }



    /* (non-Javadoc)
     * @see android.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        // After this point anything that still reaches uiHandler or adapter finds null; a reload
        // still queued would find no activity for its adapter, so it is dropped.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;
        adapter = null;

        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * EventBus calls onEvent on the posting thread, so the reload is routed through uiHandler to
     * run on the main thread.
     */
    public void onEvent(ReceivingSessionEvt event) {
        Log.d("RecordFragment", "on send / receive something");

        Message msg = Message.obtain();
        msg.what = 1;
        uiHandler.sendMessage(msg);
    }

    /**
     * An unknown id adds the event object itself as the list entry, so later events with that id
     * update this same instance. The event's own state picks the action: CANCELED and ERRORS both
     * go through setError, which leaves the stored item in ERRORS, and STATE_INIT changes nothing.
     */
    public void onEventMainThread(ShareItem event) {
        ShareItem item = adapter.findItem(event.getId());
        if (null == item) {
            adapter.addItem(event);
            adapter.notifyDataSetChanged();
            item = event;
        }
        switch (event.getState()) {
            case PROCESSING:
                Log.d("ShareItemEvt", event.getId() + " event: PROCESSING");
                item.onProgress(event.getTotalSize(), event.getProgress());
                break;
            case COMPLETED:
                Log.d("ShareItemEvt", event.getId() + " event: COMPLETED");
                item.onCompleted(event.getUriString(), false);
                break;
            case CANCELED:
                Log.d("ShareItemEvt", event.getId() + " event: CANCELED");
                item.setError(false, event.getErrorCode());
                break;
            case ERRORS:
                Log.d("ShareItemEvt", event.getId() + " event: ERRORS");
                item.setError(false, event.getErrorCode());
                break;
            default:
                break;
        }
    }

    /**
     * The event's reason is used as the item id. setState(CANCELED) sets error code 108, then
     * setError keeps that code, switches the state to ERRORS and notifies observers with ERROR.
     */
    public void onEventMainThread(CancelEvt event) {
        ShareItem item = adapter.findItem(event.reason);
        if (null != item) {
            item.setState(ShareItem.ShareItemState.CANCELED);
            item.setError(false, item.getErrorCode());
        }
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The position is checked against the adapter count before getItem, because getItem
        // indexes the adapter's order list directly.
        if ((null != getActivity().getApplicationContext())
                && (null != parent.getAdapter())
                && (parent.getAdapter().getCount() > position)) {
            Object obj = parent.getAdapter().getItem(position);
            if (obj instanceof ShareItem) {
                analyticsParams = new HashMap<>();
                analyticsParams.put("id", "Open file from receive page");
                ((GlobalVariable) getActivity().getApplicationContext()).logFlurryEventWithParams("ReceiveActivity - Click btn", analyticsParams);
                ShareItem item = (ShareItem) obj;
                // The click is logged for any record, but only a COMPLETED one is opened, using
                // its content type, URI, MIME type and thumbnail flag.
                if ((null != item)
                        && (ShareItem.ShareItemState.COMPLETED == item.getState())) {
                    ShareUtils2.openItem(getActivity(), item.getContentType(), item.getUriString(), item.getMimeType(), item.isThumbnail());
                }
            } else {
                Log.e("RecordFragment",
                        "Transmission of this file is not completed yet !");
            }
        } else {
            Log.e("RecordFragment", "mContext, adapter, must not be null, " +
                    "and adapter cound should never be less than pos!");
        }
    }

}
