/*
 * Runs a bound background service that finds nearby receivers, sends files to one of them through
 * the ShareWrapper singleton, and reports progress to a client Messenger and to an ongoing
 * notification. A client registers with message 0, then sends the items (3), their type labels
 * (11) and flags (12, 13, 8) to IncomingHandler on its own handler thread. Scan results, a
 * receiver coming online and transfer events arrive through three listeners that ShareWrapperTask
 * registers. The online event triggers sendData, and the send listener drives the counters, the
 * notification and the history rows. After the last file's result the service disconnects, sends
 * message 4 to the client and stops itself, and onDestroy tears the wrapper down in the
 * background.
 */
package com.teltario.sharerim.Send;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.teltario.sharerim.DataStructure.SendingItems;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.History.HistoryDB;
import com.teltario.sharerim.Main;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.WifiConfigurationUtils;
import com.lenovo.channel.IShareSendListener;
import com.lenovo.channel.IUserListener;
import com.lenovo.channel.ShareRecord;
import com.lenovo.channel.UserInfo;
import com.lenovo.channel.exception.TransmitException;
import com.lenovo.content.base.ContentType;
import com.lenovo.discovery.AbstractClientListener;
import com.lenovo.discovery.Device;
import com.lenovo.discovery.INetworkStatusListener;
import com.lenovo.sharesdk.ShareWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SendService extends Service {
    private static final String TAG  = "SendService";

    /**
     * Reply channel taken from the replyTo of message 0; while it is null, every status update is
     * silently dropped.
     */
    private Messenger                mClient;
    /**
     * Wraps IncomingHandler; its binder is what onBind hands to clients, so it must exist before
     * any bind succeeds.
     */
    private Messenger                mMessenger;
    private GlobalVariable           mGlobalVariable;
    private ArrayList<String>        serverNicknameList;
    private List<Device>             mReceivers;
    private String                   mReceiverName;
    private SendingItems             mSendingItems;
    private List<String>             mSendType;
    private List<ShareRecord.ItemShareRecord>  mShareRecords;
    /**
     * Operation codes passed to ShareWrapperTask.execute and switched on in doInBackground.
     */
    private static final int DEINITSHAREWRAPPER  = 1;
    private static final int INITSHAREWRAPPER    = 0;
    private HandlerThread            mthread;
    private static final String      HANDLERTHREADNAME = "SendServiceThread";

    /**
     * Per-transfer counters, reset in onSent: file counts drive the multi-file notification and
     * the finish check, and the byte sizes drive the percentages. mCurrentTransSize holds the last
     * progress reading of the file in flight.
     */
    private int mTotalFiles;
    private int mStartedFiles;
    private int mCompleteFiles;
    private double mTotalTransSize;
    private double mCompleteTransSize;
    private double mCurrentTransSize;

    private PowerManager.WakeLock mPowWakeLock;
    private WifiManager.WifiLock mWiFiWakeLock;

    private ShareWrapper mShareWrapper;
    /**
     * Set only when initShareWrapper had to create the singleton itself, so deinit destroys it
     * only in that case.
     */
    private boolean bCreateShareWrapperFromSendService = false;
    /**
     * Set by message 12; tells deinitShareWrapper to restore the Wi-Fi configuration.
     */
    private boolean bRestoreWIFIConfig = false;
    /**
     * Set by message 13; suppresses error states sent to the client and, in message 8, resetting
     * the connection tag.
     */
    private boolean bStopBtnClicked= false;
    private HistoryDB shareRecordsDB;

    private NotificationManager notificationManager;
    private Notification.Builder builder ;

    @Override
    public void onCreate() {

        super.onCreate();
        Log.e(TAG, " < onCreate >");
        mGlobalVariable = (GlobalVariable)getApplicationContext();

        // Marks a connection as active for Main; transferFinish and message 8 switch it back to
        // false.
        Main.switchConnectionTag(getApplicationContext(),true);

        // Incoming messages are handled on this thread, not the main thread, so handler code may
        // block without freezing the UI.
        mthread = new HandlerThread(HANDLERTHREADNAME);
        mthread.start();

        mMessenger = new Messenger(new IncomingHandler(mthread.getLooper()));
        serverNicknameList = new ArrayList<String>();
        mReceivers = new ArrayList<Device>();
        mSendingItems = new SendingItems();
        mSendType= new ArrayList<String>();

        // The wrapper is created asynchronously, so mShareWrapper stays null until the task
        // finishes; message 3 or 8 arriving earlier sees no wrapper.
        new ShareWrapperTask().execute(INITSHAREWRAPPER);

        shareRecordsDB = new HistoryDB(getApplicationContext());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mPowWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,getClass().getName());
        // Not reference counted, so one release frees the lock however many times onSent acquired
        // it.
        mPowWakeLock.setReferenceCounted(false);

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWiFiWakeLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,getClass().getName());
        mWiFiWakeLock.setReferenceCounted(false);
    }

    @Override
    public void onDestroy() {
        // Deinit runs on a background thread and may still be working after the handler thread and
        // fields below are cleared.
        new ShareWrapperTask().execute(DEINITSHAREWRAPPER);

        if(mthread != null){
            mthread.quit();
            mthread = null;
        }
        mMessenger = null;
        mClient = null;
        mReceivers.clear();
        mReceivers = null;
        serverNicknameList.clear();
        serverNicknameList = null;
        mSendingItems =  null;
        removeNotification();

        if (mPowWakeLock != null) {
            if (mPowWakeLock.isHeld()) {
                mPowWakeLock.release();
            }
            mPowWakeLock = null;
            Log.i(TAG, "release mPowWakeLock");
        }
        if (mWiFiWakeLock != null) {
            if (mWiFiWakeLock.isHeld()) {
                mWiFiWakeLock.release();
            }
            mWiFiWakeLock = null;
            Log.i(TAG, "release mWiFiWakeLock");
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it; it lives through binding.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.i(TAG, " < onBind >");
        IBinder mBinder = null;
        // Returns null when the messenger was cleared, which makes the bind fail on the client
        // side.
        if (mMessenger != null) {
            mBinder = mMessenger.getBinder();
        } else {
            Log.e(TAG, " < onBind >, no Send Service can bind!!");
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, " < onUnbind >");
        return super.onUnbind(intent);
    }

    /**
     * Sends message 1 with the deduplicated receiver list as obj and a waiting-for-scan string id.
     */
    private void updateScanningView() throws RemoteException {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = mReceivers;
        msg.arg1 = R.string.waiting_for_scanning;
        if (mClient != null)
        {
            mClient.send(msg);
        }
    }

    /**
     * Sends message 2 with overall percent complete in arg2, e.g. 4000 of 8000 bytes gives 50.
     */
    private void updateStatusView(int completeness) throws RemoteException {

        Message msg = Message.obtain();
        msg.what = 2;
        msg.arg1 = R.string.send_description;
        msg.arg2 = completeness;
        if (mClient != null)
        {
            mClient.send(msg);
        }
    }

    /**
     * Sends message 10 with an error state in arg2: 7 for error code 7 and 0 for other errors; the
     * completeness argument is not put in the message.
     */
    private void updateStatusView(int completeness,int state) throws RemoteException {

        Message msg = Message.obtain();
        msg.what = 10;
        msg.arg1 = R.string.send_description;
        msg.arg2 = state;
        if (mClient != null)
        {
            mClient.send(msg);
        }
    }
    /**
     * Sends message 4, disconnects, clears the connection tag and stops the service, which leads
     * to onDestroy and wrapper deinit.
     */
    private void transferFinish() throws RemoteException {
        Message msg = Message.obtain();
        msg.what = 4;
        if (mClient != null)
        {
            mClient.send(msg);
        }
        mShareWrapper.disconnect();
        Main.switchConnectionTag(getApplicationContext(), false);
        stopSelf();
    }

    /**
     * Posts an indeterminate ongoing notification when sending begins; updateNotification later
     * replaces it under the same tag and id.
     */
    private void addNotification() {
        Context mContext = getApplicationContext();
        builder = new Notification.Builder(mContext);
        notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent(this, Main.class);
        i.addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent for both the initial
        // and the updated notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.drawable.sharerim_noti_app_ico)
               .setContentTitle(getApplicationContext().getText(R.string.app_name))
               .setContentIntent(pendingIntent)
               .setProgress(0, 0, true)
               .setOngoing(true)
               .setAutoCancel(true);

        notificationManager.notify("SharerimSending",1, builder.build());
    }

    private void updateNotification(double alreadyComplete, String recordname) {

        // Progress can arrive after removeNotification cleared the builder; returning here stops a
        // cleared notification from being posted again.
        if((null == builder) || (null == notificationManager)) {
            return;
        }
        Intent i = new Intent(this, Main.class);
        i.addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.drawable.sharerim_noti_app_ico)
               .setContentTitle(getApplicationContext().getText(R.string.app_name))
               .setContentIntent(pendingIntent)
                       .setContentText("To " + mReceiverName)
               .setOngoing(true);

        // A single file shows byte progress and a percent, e.g. 3000 of 12000 bytes shows 25%;
        // several files show started over total, e.g. 2/5. Sizes are cast to int for setProgress.
        if(1 == mTotalFiles){
            builder.setProgress((int)mTotalTransSize, (int)(alreadyComplete), false);
            builder.setContentInfo((int)(((alreadyComplete) / mTotalTransSize) * 100) + "%");
        }else{
            builder.setProgress(mTotalFiles, mStartedFiles, false);
            builder.setContentInfo(mStartedFiles + "/" + mTotalFiles);
        }

        notificationManager.notify("SharerimSending",1, builder.build());
    }

    private void removeNotification() {
        if (notificationManager != null) {
            // Tag and id must match those used in notify, or the notification stays visible.
            notificationManager.cancel("SharerimSending",1);
        }
        builder = null;
    }

    class IncomingHandler extends Handler {

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Calling getData unparcels the bundle; its result is unused.
            msg.getData();

            switch (msg.what) {
                case 0:
                    Log.i(TAG, "Bind new Client: " + msg.replyTo);
                    // Later status messages go to this Messenger; a new message 0 replaces the
                    // previous client.
                    mClient = msg.replyTo;
                    break;
                case 3:
                    // Stores what to send, then connects to the chosen device; the transfer itself
                    // starts only when that user comes online and sendData runs.
                    mSendingItems = (SendingItems) msg.obj;
                    mShareWrapper.connect(mSendingItems.receiverDevice.getId());
                    break;

                case 11:
                    mSendType = (List<String>)msg.obj;
                    break;

                case 12:
                    bRestoreWIFIConfig = true;
                    break;

                case 13:
                    bStopBtnClicked = true;
                    break;

                case 8:
                    // Stops the service only if no receiver has come online yet, because
                    // mReceiverName is set just in the online callback.
                    if(mReceiverName == null){

                        if(mShareWrapper != null){
                            mShareWrapper.disconnect();
                        }
                        if(!bStopBtnClicked){
                            Main.switchConnectionTag(getApplicationContext(), false);
                        }
                        stopSelf();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Gets discovery callbacks from ShareWrapper; only scan results reach the client.
     */
    private INetworkStatusListener mApClientListener = new AbstractClientListener() {
        @Override
        public void onClientStatusChanged(boolean connected) {
            Log.d(TAG, "onWifiConnected: " + connected);
        }

        @Override
        public void onScanResult(List<Device> receivers) {
            Log.i(TAG, "onScanResult: receivers.size: " + receivers.size());
            if (mReceivers != null)
            {
                // Each scan result replaces the whole list rather than merging with earlier scans.
                if (!mReceivers.isEmpty())
                {
                    mReceivers.clear();
                }
                boolean isFindSame = false;

                // Adds each device unless one with the same id and the same nickname is already in
                // the list, so a device repeated within one scan shows once, while the same id
                // under another nickname shows twice.
                for (Device rd : receivers)
                {
                    isFindSame = false;
                    for (int i = 0; i < mReceivers.size(); i++)
                    {
                        if ( (mReceivers.get(i).getId().compareTo(rd.getId()) == 0) &&
                            (mReceivers.get(i).getNickname().compareTo(rd.getNickname()) == 0))
                        {
                            isFindSame = true;
                            break;
                        }
                    }

                    if (!isFindSame)
                    {
                        mReceivers.add(rd);
                    }
                }

                Log.d(TAG, "onScanResult: mReceivers.size(): " + mReceivers.size());

                try
                {
                    updateScanningView();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onScanFailed() {
            Log.e(TAG, "onScanFailed");
        }
    };

    private IUserListener mUserListener = new IUserListener() {
        @Override
        public void onLocalUserChanged(UserEventType eventType, UserInfo userInfo) {
            Log.d(TAG, "on local user change -> " + userInfo.name + ", type = " + eventType);
        }

        @Override
        public void onRemoteUserChanged(UserEventType eventType, UserInfo userInfo) {
            // Only the ONLINE event of the remote user starts the transfer; OFFLINE is just
            // logged.
            if (eventType == UserEventType.OFFLINE)
            {
                Log.d(TAG, userInfo.name + " offline");
            }
            else if (eventType == UserEventType.ONLINE)
            {
                Log.d(TAG, userInfo.name + " online: user icon:" + userInfo.icon);
                // Sends everything stored from message 3 before telling the client that sending
                // started with 0 percent.
                sendData();

                try
                {
                    updateStatusView(0);
                    // Set after the status message, so if sending it throws, the name stays null
                    // and message 8 can still stop the service.
                    mReceiverName = userInfo.name;
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    private IShareSendListener mShareSendListener = new IShareSendListener() {

        // Called once with all records of a send, before per-file events; totals computed here are
        // the denominators of every later percentage.
        @Override
        public void onSent(Collection<ShareRecord> records) {

            Log.d(TAG, " -> File onSent");

            mTotalTransSize = 0;
            mCompleteTransSize = 0;
            mTotalFiles = 0;
            mStartedFiles = 0;
            mCompleteFiles = 0;

            for(ShareRecord sr : records){
                // Sums all sizes, e.g. files of 5000 and 3000 bytes give 8000 with two files.
                mTotalTransSize += sr.getSize();
                mTotalFiles ++;
            }
            if (mPowWakeLock != null) {
                // Keeps screen and Wi-Fi awake for the transfer; both locks are released only in
                // onDestroy.
                mPowWakeLock.acquire();
            }
            if (mWiFiWakeLock != null) {
                mWiFiWakeLock.acquire();
            }
            addNotification();
        }


        @Override
        public void onStarted(ShareRecord record, long total) {
            mStartedFiles++;
        }


        @Override
        public void onProgress(ShareRecord record, long total, long completed) {

            Log.d(TAG, "onProgress, total=" + total + ", completed=" + completed);

            // Only readings for records still PROCESSING move the progress display.
            if (ShareRecord.Status.PROCESSING == record.getStatus()) {

                mCurrentTransSize = completed;
                // Adds the current file's bytes to those of finished files, e.g. 5000 done plus
                // 1000 of the second file gives 6000 of 8000, 75 percent.
                double alreadyComplete = mCompleteTransSize + mCurrentTransSize;

                switch (record.getRecordType()) {
                    case ITEM:
                        updateNotification(alreadyComplete,record.getItem().getName());
                        break;
                    case COLLECTION:
                        updateNotification(alreadyComplete,record.getCollection().getPath());
                        break;
                    default:
                        break;
                }

                try {
                    updateStatusView((int)((alreadyComplete / mTotalTransSize) * 100));
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onResult(ShareRecord record, boolean successful, TransmitException err) {

            Log.d(TAG, "Send onResult() Id= " + record.getShareId() + ", succeed=" + successful + ", err= "+ err+ ", status= "+record.getStatus());
            // A successful COMPLETED record counts its full size even if the last progress reading
            // was lower.
            if (successful && (record.getStatus().compareTo(ShareRecord.Status.COMPLETED) == 0)) {

                mCurrentTransSize = record.getSize();
            }

            if (successful) {
                // The outcome is written to the record and stored in history before the byte
                // counters are updated.
                record.setStatus(ShareRecord.Status.COMPLETED);
            }
            else {
                record.setStatus(ShareRecord.Status.ERROR);
            }
            shareRecordsDB.updateHistory(record);

            mCompleteFiles++;

            if(err != null){
                // Error code 8 adds the record's full size to the finished bytes, as if it had
                // gone through; other errors add only what the last progress reading reached.
                if(err.getCode() == 8){
                    mCompleteTransSize += record.getSize();

                }else{
                    mCompleteTransSize += mCurrentTransSize;
                }
            }else{
                mCompleteTransSize += mCurrentTransSize;
            }

            try {
                updateStatusView((int)((mCompleteTransSize / mTotalTransSize) * 100));

                // Error code 8 and a user stop send no error state to the client; code 7 gets its
                // own state.
                if((!bStopBtnClicked) &&(null!=err) && (err.getCode() != 8)) {
                    if(err.getCode() == 7){
                        updateStatusView(-1,7);
                    }else{
                        updateStatusView(-1,0);
                    }
                }

            }catch (RemoteException e) {
                Log.d(TAG, "updateStatusView exception");
                e.printStackTrace();
            }

            // Finishing waits until every file reported a result, whatever the outcome.
            if(mCompleteFiles == mTotalFiles){
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mShareWrapper.disconnect();
                            transferFinish();
                            removeNotification();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                try {
                    // Sleeps this callback's thread for three seconds before the finishing thread
                    // starts, holding up the listener meanwhile.
                    Thread.sleep(3000);
                    t.start();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Runs wrapper setup and teardown off the main thread, selected by the integer code passed to
     * execute.
     */
    private class ShareWrapperTask extends AsyncTask<Integer, Void, Void>
    {
        private void initShareWrapper()
        {
            Log.d(TAG, "Init local mShareWrapper start");
            if (null == ShareWrapper.getInstance())
            {
                Log.e(TAG, "InitLocalShareWrapper(), null == ShareWrapper.getInstance()");
                ShareWrapper.enableAnalytics(false);
                // Creates the singleton when no other component did, with analytics turned off
                // first, and records that this service owns it.
                ShareWrapper.createInstance(getApplicationContext(), mGlobalVariable.mUserName, 3, true);
                bCreateShareWrapperFromSendService = true;
            }
            mShareWrapper = ShareWrapper.getInstance();
            mShareWrapper.setLocalUser(mGlobalVariable.mUserName, 3);
            // Registers the three listeners that drive scanning, the online trigger and transfer
            // progress, then starts a scan.
            mShareWrapper.addNetworkStatusListener(mApClientListener);
            mShareWrapper.addUserListener(mUserListener);
            mShareWrapper.addSendListener(mShareSendListener);
            mShareWrapper.setDiscoveryParams(false);
            mShareWrapper.startScan(false);
            Log.d(TAG, "Init local mShareWrapper complete");
        }

        private void deinitShareWrapper() {

            Log.d(TAG, "Deinit local mShareWrapper start");
            if (null == mShareWrapper)
            {
                Log.e(TAG, "DeinitLocalShareWrapper(), null == mShareWrapper");
            }
            else
            {
                if (mShareRecords != null)
                {
                    // Cancels each record of the last send in case teardown happens mid-transfer.
                    for (ShareRecord.ItemShareRecord sr : mShareRecords)
                    {
                        mShareWrapper.cancelShareRecord(sr.getDeviceId(), sr.getShareId());
                    }
                }
                mShareWrapper.disconnect();
                mShareWrapper.stopScan();
                // Removes exactly the listeners added in initShareWrapper so the shared singleton
                // stops calling into this service.
                mShareWrapper.removeNetworkStatusListener(mApClientListener);
                mShareWrapper.removeUserListener(mUserListener);
                mShareWrapper.removeSendListener(mShareSendListener);
            }
            // destroy only when this class initialize ShareWrapper
            if (bCreateShareWrapperFromSendService)
            {
                if (null != ShareWrapper.getInstance()){
                    ShareWrapper.destroyInstance();
                }
            }

            if(bRestoreWIFIConfig){
                WifiConfigurationUtils.restoreWifiConfigurationSleep(SendService.this, mGlobalVariable);
            }
            Log.d(TAG, "Deinit local mShareWrapper complete");
        }

        @Override
        protected Void doInBackground(Integer... type) {
            // Gives the worker thread a Looper for wrapper calls that may need one, and quits it
            // after the work is done.
            if(Looper.myLooper() == null){
                Looper.prepare();
            }
            switch (type[0]){
                case INITSHAREWRAPPER:
                    initShareWrapper();
                    break;
                case DEINITSHAREWRAPPER:
                    deinitShareWrapper();
                    break;
                default:
                    break;
            }
            Looper.myLooper().quitSafely();
            return null;
        }
    }

    /**
     * Builds the content list, hands it to ShareWrapper, then writes one history row per created
     * record; needs messages 3 and 11 processed first.
     */
    private void sendData() {

        if(mShareRecords != null){
            mShareRecords.clear();
        }

        List<Pair<ContentType, String>> items = new ArrayList<Pair<ContentType, String>>();
        Iterator it = mSendingItems.itemPathList.iterator();
        while (it.hasNext()) {

            String it_path = (String) it.next();
            // The type comes from typeList at the path's first index, so the two lists must be
            // parallel, and a path listed twice takes the type of its first occurrence.
            int position = mSendingItems.itemPathList.indexOf(it_path);
            int type = mSendingItems.typeList.get(position);

            // Codes 13, 12, 14, 10 and 11 map to photo, music, video, app and file; any other code
            // skips the item without notice.
            switch (type) {
                case 13:
                    Log.d(TAG, "TYPE_IMAGE, item=\"" + it_path + "\"");

                    try {
                        items.add(new Pair<ContentType, String>(ContentType.PHOTO, it_path));
                    }
                    catch (Exception e) {
                        Log.d(TAG, "", e);
                    }
                    break;
                case 12:
                    Log.d(TAG, "TYPE_AUDIO, item=\"" + it_path + "\"");

                    try {
                        items.add(new Pair<ContentType, String>(ContentType.MUSIC, it_path));
                    }
                    catch (Exception e) {
                        Log.d(TAG, "", e);
                    }
                    break;
                case 14:
                    Log.d(TAG, "TYPE_IMAGE, item=\"" + it_path + "\"");

                    try {
                        items.add(new Pair<ContentType, String>(ContentType.VIDEO, it_path));
                    }
                    catch (Exception e) {
                        Log.d(TAG, "", e);
                    }
                    break;
                case 10:
                    Log.d(TAG, "TYPE_APK, item=\"" + it_path + "\"");

                    try {
                        items.add(new Pair<ContentType, String>(ContentType.APP, it_path));
                    }
                    catch (Exception e) {
                        Log.d(TAG, "", e);
                    }
                    break;
                case 11:
                    Log.d(TAG, "TYPE_FILE, item=\"" + it_path + "\"");

                    try {
                        items.add(new Pair<ContentType, String>(ContentType.FILE, it_path));
                    }
                    catch (Exception e) {
                        Log.d(TAG, "", e);
                    }
                    break;
                default:
                    break;
            }
        }

        // Records are created from the built list, so a skipped item has no record, and the shared
        // send records are replaced.
        mShareRecords = ShareWrapper.getInstance().createShareRecords(items);
        mShareWrapper.sendItems(mShareRecords, mSendingItems.receiverDevice.getId());

        int index = 0;
        for(ShareRecord.ItemShareRecord sr: mShareRecords) {
            // The count is queried again for each record, so the check sees the rows this loop
            // already inserted.
            Cursor all = shareRecordsDB.getAll();
            int count = all.getCount();
            all.close();
            Log.d(TAG, "---> count = " + count + ", sr: " + sr);

            // keep the history table from growing past 50 entries
            if (count > 50) {
                shareRecordsDB.deleteData(0);
            }

            // Labels pair with records by position, so mSendType needs at least as many entries as
            // records were created, or get throws.
            shareRecordsDB.insertData(getApplicationContext(), sr, mSendType.get(index));

            index++;
        }
    }
}
