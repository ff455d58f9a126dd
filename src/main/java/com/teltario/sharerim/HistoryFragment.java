/*
 * Shows share history as a list and opens finished transfers when tapped. onViewCreated builds the
 * RecordAdapter and the ListView. onActivityCreated then reads the record list held by the
 * GlobalVariable application and posts it to mHandler, which inserts at the top each record the
 * adapter does not yet hold. Because rows are prepended, the list shows mRecordList in reverse
 * order, and onItemClick relies on that to map a row back to its record.
 */
package com.teltario.sharerim;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.teltario.sharerim.Records.RecordAdapter;
import com.teltario.sharerim.Records.ShareItem;
import com.teltario.sharerim.Utils.FileUtils;
import com.lenovo.channel.ShareRecord;

import java.io.File;
import java.util.ArrayList;

public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "HistoryFragment";
    private static final int MSG_UPDATE_UI = 1;

    private Context mContext;

    private ListView mRecords;
    private RecordAdapter mAdapter;

    private GlobalVariable mGlobalVariable;

    private double mTotalTransSize;
    private ArrayList<String> mPaths;

    /**
     * Created with the default constructor, so it delivers messages on the Looper of the thread
     * that builds the fragment. Adapter changes happen inside handleMessage rather than in the
     * caller.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_UPDATE_UI:
                    ArrayList<ShareRecord> records = (ArrayList<ShareRecord>) msg.obj;
                    for (ShareRecord sr : records) {
                        // Records the adapter already holds are skipped; each new one goes to row
                        // 0, so a list [A, B, C] is displayed as C, B, A.
                        if (mAdapter.getItem(sr) == null ) {
                            mAdapter.addItem(0, new ShareItem(sr));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_records, container, false);
        return v;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // onViewCreated runs before onActivityCreated, so mAdapter already exists when the first
        // update message is handled.
        mAdapter = new RecordAdapter(getActivity());

        mRecords = (ListView) view.findViewById(R.id.list_record);
        mRecords.setAdapter(mAdapter);
        mRecords.setOnItemClickListener(this);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();

        mPaths = new ArrayList<String>();

        // Assumes the application object is a GlobalVariable; when its record list is null nothing
        // is posted and the list stays empty.
        mGlobalVariable = ((GlobalVariable) getActivity().getApplicationContext());
        if(mGlobalVariable.mRecordList != null) {
            onSendOrReceived(mGlobalVariable.mRecordList);
        } else {
            Log.d("ShareRimHistoryActivity", "HistoryFragment onActivityCreated() mRecordList is null");
        }


    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = null;

        // Adapter rows are in reverse order of mRecordList, so the tapped position is mirrored
        // into an index into mRecordList. Positions past its end are only logged.
        position = mGlobalVariable.mRecordList.size() - 1 - position;
        // With 3 records, row 0 maps to index 2 and row 2 maps to index 0. A row position of 3 or
        // more gives a negative index and lands in the final else.
        if(position >= 0) {
            switch (mGlobalVariable.mRecordList.get(position).getRecordType()) {
                case ITEM:
                    path = mGlobalVariable.mRecordList.get(position).getItem().getFilePath();
                    break;
                case COLLECTION:
                    path = mGlobalVariable.mRecordList.get(position).getCollection().getPath();
                    break;
                default:
                    break;
            }

            // Only COMPLETED records are opened; taps on other records do nothing.
            if(ShareRecord.Status.COMPLETED == mGlobalVariable.mRecordList.get(position).getStatus()) {
                File f = new File(path);
                if (mContext != null) {
                    String mimetype = FileUtils.parseMimetype(mContext, path);

                    if (mimetype != null && mimetype.compareTo("*/*") != 0) {

                        try {
                            // Asks an installed app to view the file by its file Uri and type; if
                            // none can, ActivityNotFoundException is caught and the same toast is
                            // shown.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(f), mimetype);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mContext, getString(R.string.open_fail), Toast.LENGTH_SHORT).show();
                            Log.w(TAG, "ActivityNotFoundException");
                        }

                    } else {
                        Toast.makeText(mContext, getString(R.string.open_fail), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e(TAG, "mContext is null !");
                }
            }
        } else {
            Log.e(TAG, "This file is not translating complete yet !");
        }
    }

    private void onSendOrReceived(ArrayList<ShareRecord> records) {
        Log.d(TAG, "on send / receive something");

        // The list is handed over by reference in msg.obj and processed later in handleMessage,
        // not during this call.
        Message msg = Message.obtain();
        msg.what = MSG_UPDATE_UI;
        msg.obj = records;
        mHandler.sendMessage(msg);
    }

}
