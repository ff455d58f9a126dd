/*
 * Receives files shared by remote devices through the ShareWrapper SDK, tracks transfer progress,
 * records each transfer in the history database and reports to a bound client, to broadcasts and
 * to a status-bar notification. onCreate starts a handler thread that serves the Messenger, then
 * runs an AsyncTask that gets or creates the wrapper and registers the user and receive listeners;
 * onDestroy queues the matching deinit task. The user listener accepts pending users who come
 * online and stops the service once no accepted user remains while the activity is in the
 * background. The receive listener sums totals in onReceived, refreshes the notification and
 * client in onProgress, and advances the shared counters and history in onResult.
 */
package com.teltario.sharerim.Receive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.History.HistoryDB;
import com.teltario.sharerim.Main;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.WifiConfigurationUtils;
import com.lenovo.channel.IShareReceiveListener;
import com.lenovo.channel.IUserListener;
import com.lenovo.channel.ShareRecord;
import com.lenovo.channel.UserInfo;
import com.lenovo.channel.exception.TransmitException;
import com.lenovo.sharesdk.ShareWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ReceiveService extends Service {

	private static final String TAG = "ReceiveService";
	private GlobalVariable mGlobalVariable = null;

	/**
	 * Its looper runs IncomingHandler, so client messages are handled off the main thread; it is
	 * quit in onDestroy.
	 */
	private HandlerThread mthread = null;
	private static final String HANDLERTHREADNAME = "ReceiveServiceThread";

	/**
	 * Op codes passed to ShareWrapperTask to choose between initShareWrapper and
	 * deinitShareWrapper.
	 */
	private final static int INITSHAREWRAPPER = 0;
	private final static int DEINITSHAREWRAPPER = 1;

	private Messenger mMessenger = null;
	/**
	 * Reply Messenger registered by message 0; updateRecordsView sends only while it is non-null.
	 */
	private Messenger mClient = null;

	private ShareWrapper mShareWrapper = null;
	/**
	 * True only when initShareWrapper created the singleton, so deinit destroys only an instance
	 * this service made.
	 */
	private boolean bCreateShareWrapperFromReceiveService = false;
	/**
	 * Set by messages 7 and 8; while true, an empty mAcceptUsers set makes the service stop
	 * itself.
	 */
	private boolean bIsReceiveActivityInBackground = false;
	/**
	 * Set by message 12; deinitShareWrapper then restores the Wi-Fi configuration.
	 */
	private boolean bRestoreWIFIConfig = false;

	private Set<String> mAcceptUsers = null; // Remote device user Id
	private String mSenderName = null;

	/**
	 * Byte totals: the total grows by each record's size in onReceived, and the completed size
	 * grows only when onResult sees a COMPLETED record.
	 */
	private double mTotalTransSize;
	private double mCompleteTransSize;

	private int mTotalFiles;
	private int mCompleteFiles;
	/**
	 * mOngoingFiles starts at 1 and rises once per finished record (completed or error), so it
	 * equals finished + 1, and the batch is done once it exceeds mTotalFiles.
	 */
	private int mOngoingFiles;

	/**
	 * Latest batch from onReceived; onProgress and onResult copy statuses into it, and message 6
	 * cancels each of its records.
	 */
	private Collection<ShareRecord> mReceiveRecords = null;

	private HistoryDB mShareRecordsDB = null;

	// notification builder for file progress
	private Notification.Builder builder;
	private NotificationManager notificationManager;


	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, " < onCreate >");

		mGlobalVariable = (GlobalVariable) getApplicationContext();

		Main.switchConnectionTag(getApplicationContext(), false);

		mthread = new HandlerThread(HANDLERTHREADNAME);
		mthread.start();

		// The binder of this Messenger is what onBind returns.
		mMessenger = new Messenger(new IncomingHandler(mthread.getLooper()));

		// Create mAcceptUsers
		mAcceptUsers = new HashSet<String>();

		mShareRecordsDB = new HistoryDB(this);

		// Init runs on a background task, so mShareWrapper stays null and no callbacks arrive
		// until that task has run.
		new ShareWrapperTask().execute(INITSHAREWRAPPER);

		mTotalTransSize = 0;
		mCompleteTransSize = 0;
		mTotalFiles = 0;
		// Both counters start at 1 so that mOngoingFiles - 1 is the number of finished records;
		// e.g. with 3 files, two finished leaves mOngoingFiles at 3.
		mCompleteFiles = 1;
		mOngoingFiles = 1;
	}

	@Override
	public void onDestroy() {

		// Deinit is queued to run in the background; it reads mShareWrapper, which is not cleared
		// here.
		new ShareWrapperTask().execute(DEINITSHAREWRAPPER);

		if (null != mthread) {
			mthread.quit();
			mthread = null;
		}

		mMessenger = null;
		mClient = null;

		// The user listener checks for null, so callbacks arriving after this return early.
		mAcceptUsers.clear();
		mAcceptUsers = null;

		mReceiveRecords = null;

		super.onDestroy();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: the system does not recreate the service after killing it; clients
		// reach it by binding.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, " < onBind >");

		IBinder binder = null;

		// mMessenger is null after onDestroy, and binding then yields a null binder.
		if (null != mMessenger) {
			binder = (IBinder) mMessenger.getBinder();
		} else {
			Log.e(TAG, " < onBind >, no Receiver Service can bind!!");
		}

		return binder;

	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, " < onUnbind >");
		return super.onUnbind(intent);
	}


	/*------------------------------------------------------
	 * Sharerim	/ Sharerim I/O callback start
		------------------------------------------------------*/

	private IUserListener mUserListener = new IUserListener() {

		@Override
		public void onLocalUserChanged(UserEventType type, UserInfo user) {
			Log.d(TAG, "on local user change -> " + user.name + ", type = " + type);

		}

		@Override
		public void onRemoteUserChanged(UserEventType type, UserInfo user) {
			Log.d(TAG, "on remote user change -> " + user.name + ", type = " + type);

			if (null == mAcceptUsers) {
				return;
			}

			// A user going offline ends the ongoing notification and is dropped; if it was the
			// last accepted user and the activity is in the background, the service stops.
			if (user.online == false) {
				setOngoingFalse();
				mAcceptUsers.remove(user.id);
				
				if (mAcceptUsers.isEmpty() && bIsReceiveActivityInBackground){
					stopSelf();
				}
			} else {

				// Only users that come online in the pending state are accepted.
				if (type == UserEventType.ONLINE && user.pending == true) {

					// Cancel error handle
					if ((mGlobalVariable.mRecordList != null) && mAcceptUsers.contains(user.id)) {

						for (ShareRecord sr : mGlobalVariable.mRecordList) {
							mShareWrapper.cancelShareRecord(sr.getDeviceId(), sr.getShareId());
						}
						mAcceptUsers.remove(user.id);

					}
					
					// The set keeps acceptUser from being called twice for the same id.
					if (!mAcceptUsers.contains(user.id)) {
						mShareWrapper.acceptUser(user.id, true);
						mAcceptUsers.add(user.id);
					}

				}
			}

		}

	};

	private IShareReceiveListener mShareReceiveListener = new IShareReceiveListener() {

		@Override
		public void onReceived(Collection<ShareRecord> records) {
			Log.d(TAG, " -> File onReceived");


			// Replaces any earlier batch; onProgress and onResult iterate this collection.
			mReceiveRecords = records;

			// The global list is shared with other parts of the app; the index sent in broadcasts
			// comes from it.
			if (mGlobalVariable.mRecordList == null) {
				mGlobalVariable.mRecordList = new ArrayList<ShareRecord>();
			}

			for (ShareRecord sr : records) {

				// Totals are never reset, so they add up across every batch received while the
				// service lives.
				mTotalTransSize += sr.getSize();
				mTotalFiles += 1;

				// Record On Service
				// write to DB
				if (getHistoryCount() > 50) {
					mShareRecordsDB.deleteData(0L);
				}
				mShareRecordsDB.insertData(ReceiveService.this, sr, "RECEIVE");

				// The contains check keeps a record that is received again from being listed
				// twice.
				if (!mGlobalVariable.mRecordList.contains(sr)) {
					mGlobalVariable.mRecordList.add(sr);
					Log.d(TAG, "mRecordList.add(sr), sr = " + sr);
				}

			}

			// The notification starts here as an indeterminate bar; updateNotification does
			// nothing until this has run.
			addNotification();
			getApplicationContext().sendBroadcast(new Intent("on.send.or.received"));

		}

		@Override
		public void onProgress(ShareRecord record, long total, long completed) {

			Log.d(TAG, "onProgress Id= " + record.getShareId() + ",total=" + total + ", completed="
					+ completed);

			String mRecName = null;
			// Bytes of finished records plus this record's bytes so far; e.g. 400 finished and 100
			// of this one gives 500.
			double AlreadyCompletedSize = mCompleteTransSize + completed;

			switch (record.getRecordType()) {

				case ITEM:
					mRecName = record.getItem().getName();
					updateNotification(AlreadyCompletedSize, mRecName);
					break;

				case COLLECTION:
					mRecName = record.getCollection().getName();
					updateNotification(AlreadyCompletedSize, mRecName);
					break;

				default:
					break;
			}

			// Assumes onReceived has already set mReceiveRecords.
			for (ShareRecord sr : mReceiveRecords) {

				if (record.getShareId().equals(sr.getShareId())) {

					sr.setStatus(record.getStatus());
				}
			}

			// The sender name shown in the notification and sent to the client follows the device
			// of the latest progress event.
			if (record.getDeviceName() != mSenderName) {
				mSenderName = record.getDeviceName();
			}

			try {
				// Sends what=21 with the sender name to the bound client.
				updateRecordsView();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// Send broadcast to on progress in ReceiveActivity
			Intent i = new Intent("on.progress");
			// indexOf gives -1 when the record is not in the global list.
			i.putExtra("intent.key.record.index", mGlobalVariable.mRecordList.indexOf(record));
			i.putExtra("intent.key.total", total);
			i.putExtra("intent.key.completed", completed);
			getApplicationContext().sendBroadcast(i);
		}

		@Override
		public void onResult(ShareRecord record, boolean succeeded, TransmitException error,
				boolean isThumbnail) {

			for (ShareRecord sr : mReceiveRecords) {
				if (record.getShareId().equals(sr.getShareId())) {

					sr.setStatus(record.getStatus());

					if (true == succeeded) {
						// Successes are counted only here and are used solely in the log line
						// below.
						mCompleteFiles++;
					}

					Log.e(TAG, "onResult() Id= " + record.getShareId() + ", succeed="
							+ succeeded + ", err= " + error + ", status= " + record.getStatus());
				}
			}

			if (record.getStatus().equals(ShareRecord.Status.COMPLETED)) {

				String mRecName;
				// The single-file case updates bytes and the notification here, because the block
				// further down skips single files; e.g. one 1000-byte file moves the size from 0
				// to 1000 and the notification shows finished.
				if (1 == mTotalFiles && mCompleteTransSize < mTotalTransSize) {
					mCompleteTransSize += record.getSize();
					mOngoingFiles++;
					switch (record.getRecordType()) {

						case ITEM:
							mRecName = record.getItem().getName();
							updateNotification(mCompleteTransSize, mRecName);
							break;

						case COLLECTION:
							mRecName = record.getCollection().getName();
							updateNotification(mCompleteTransSize, mRecName);
							break;

						default:
							break;
					}

				} else if (mOngoingFiles <= mTotalFiles) {
					mCompleteTransSize += record.getSize();
					mOngoingFiles++;
				}

				if (getHistoryCount() > 50) {
					mShareRecordsDB.deleteData(0L);
				}
				mShareRecordsDB.updateHistory(record);


			} else if(record.getStatus().equals(ShareRecord.Status.ERROR)){

				// An error still counts as a finished record for progress, but its bytes are not
				// added.
				mOngoingFiles++;

				if (getHistoryCount() > 50) {
					mShareRecordsDB.deleteData(0L);
				}
				mShareRecordsDB.updateHistory(record);

			}

			// finish operation
			try {

				// Once every record has finished, the client gets what=9 with arg1 set to -1.
				if (mOngoingFiles > mTotalFiles) {
					updateRecordsView(-1);
				}	

			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// Update notification
			
			if (1 != mTotalFiles && mOngoingFiles <= mTotalFiles + 1) {

				String mRecName;
				switch (record.getRecordType()) {

					case ITEM:
						mRecName = record.getItem().getName();
						updateNotification(mCompleteTransSize, mRecName);
						break;

					case COLLECTION:
						mRecName = record.getCollection().getName();
						updateNotification(mCompleteTransSize, mRecName);
						break;

					default:
						break;
				}

			}

			Intent i = new Intent("on.result"); 
			i.putExtra("intent.key.record.index", mGlobalVariable.mRecordList.indexOf(record)); 
			i.putExtra("intent.key.succeeded", succeeded); 
			i.putExtra("intent.key.error", error); 
			i.putExtra("intent.key.isthumbnail", isThumbnail); 

			getApplicationContext().sendBroadcast(i);

			Log.d(TAG, "====> TotalFiles=" + mTotalFiles + ", onGoingFiles=" + mOngoingFiles + ", CompFiles= " + mCompleteFiles);

		}

	};


	/*------------------------------------------------------
	 * Sharerim	/ my support method
		------------------------------------------------------*/

	class IncomingHandler extends Handler {

		public IncomingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			// The returned bundle is not used.
			msg.getData();

			switch (msg.what) {

				// The sender's replyTo becomes the client that later updates are sent to.
				case 0: // register client

					Log.i(TAG, "Bind new Client: " + msg.replyTo);
					mClient = msg.replyTo;
					break;

				// Cancels through ShareWrapper.getInstance(), not through the mShareWrapper field.
				case 6: // cancel all receive
                    if (null != mReceiveRecords) {
                        for (ShareRecord sr : mReceiveRecords) {
                            Log.i(TAG, "cancel all receive " + sr.getDeviceId() + " / " + sr.getShareId());
                            ShareWrapper.getInstance().cancelShareRecord(sr.getDeviceId(), sr.getShareId());
                        }
                    }
					break;

				case 7: // activity in foreground

					bIsReceiveActivityInBackground = false;
					break;

				case 8: // activity in background

					bIsReceiveActivityInBackground = true;
					
					// Stops at once if no user has been accepted.
					if (mAcceptUsers.isEmpty()){
						stopSelf();
					}
					
					break;
					
				case 12: // restore wifi config on deinit
					
					bRestoreWIFIConfig = true;
					break;

				default:
					// Unknown codes go to the base Handler.
					super.handleMessage(msg);

			}
		}

	}

	// Initialize local shareWrapper
	private class ShareWrapperTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... type) {

			// The AsyncTask worker thread may lack a looper, so one is prepared here and quit
			// safely when the work ends.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}

			// Only the first argument is read.
			switch (type[0]) {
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

		// initShareWrapper
		private void initShareWrapper() {
			Log.d(TAG, "Init local mShareWrapper start");

			// If the ShareWrapper already exists, ShareWrapper.getInstance()
			// is not null and it is not created again
			if (ShareWrapper.getInstance() == null) {		
				Log.e(TAG, "InitLocalShareWrapper(), null == ShareWrapper.getInstance()");

				ShareWrapper.enableAnalytics(false);
				ShareWrapper.createInstance(getApplicationContext(),
						mGlobalVariable.mUserName, 3, true);

				bCreateShareWrapperFromReceiveService = true;
			}

			// Holds either the instance just created or one that already existed.
			mShareWrapper = ShareWrapper.getInstance();

			// Set sharerim user name to LocalUser obj
			mShareWrapper.setLocalUser(mGlobalVariable.mUserName, 3); 

			// initialize mShareWrapper: 
			// Register to listener
			mShareWrapper.addUserListener(mUserListener);

			// initialize mShareWrapper:
			mShareWrapper.addReceiveListener(mShareReceiveListener);

			// Implement file storage
			mShareWrapper.setRemoteFileStore(new RemoteFileStore(ReceiveService.this));

			mShareWrapper.setDiscoveryParams(false);
			mShareWrapper.startReceive(false, false);

			Log.d(TAG, "Init local mShareWrapper complete");
		}

		//deinitShareWrapper
		private void deinitShareWrapper() {	    
			Log.d(TAG, "Deinit local mShareWrapper start");

			// Null when init never ran, so only the ownership and Wi-Fi steps below take effect.
			if (null == mShareWrapper) {
				Log.e(TAG, "DeinitLocalShareWrapper(), null == mShareWrapper");
			} else {
				mShareWrapper.stopReceive(); 
				mShareWrapper.removeUserListener(mUserListener);
				mShareWrapper.removeReceiveListener(mShareReceiveListener);
			}

			// Destroys the singleton only if initShareWrapper created it.
			if (bCreateShareWrapperFromReceiveService && ShareWrapper.getInstance() != null) {
				ShareWrapper.destroyInstance(); 
			}

			// Runs only after message 12 was received.
			if(bRestoreWIFIConfig){
				WifiConfigurationUtils.restoreWifiConfigurationSleep(ReceiveService.this,
						mGlobalVariable);
			}
			
			Log.d(TAG, "Deinit local mShareWrapper complete");

		}

	}


	/**
	 * Sends what=21 carrying the sender name, with arg1 holding a string resource id.
	 */
	private void updateRecordsView() throws RemoteException {

		Message msg = Message.obtain();
		msg.what = 21;
		msg.obj = mSenderName;
		msg.arg1 = R.string.reveive_description;

		if (null != mClient) {
			mClient.send(msg);
		}
	}

	/**
	 * Sends what=9 carrying the sender name, with the finish flag in arg1 (onResult passes -1).
	 */
	private void updateRecordsView(int finish) throws RemoteException {

		Message msg = Message.obtain();
		msg.what = 9;
		msg.obj = mSenderName;
		msg.arg1 = finish;

		if (null != mClient) {
			mClient.send(msg);
		}
	}


	// add notification
	private void addNotification() {

		Context context = getApplicationContext();

		// Builder and manager are created here; updateNotification and setOngoingFalse do nothing
		// until they exist.
		builder = new Notification.Builder(context);
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent i = new Intent(this, Main.class);
		i.addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setSmallIcon(R.drawable.sharerim_noti_app_ico)
		       .setContentTitle(getApplicationContext().getText(R.string.app_name))
		       .setContentIntent(pendingIntent)
		       .setProgress(0, 0, true)
		       .setOngoing(true)
		       .setAutoCancel(true);

		Notification notification = builder.build();
		// Every notify and cancel uses the tag "SharerimReceiving" with id 1, so each update
		// replaces this one notification.
		notificationManager.notify("SharerimReceiving", 1, notification);

	}

	// update notification
	private void updateNotification(double AlreadyCompTransSize, String mRecordName) {

		if(null != builder && null != notificationManager){
			Intent i = new Intent(this, Main.class);

			i.addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			boolean bOnProgress = false;

			// A single file shows progress in bytes; e.g. 250 of 1000 gives 25%, and exactly 100
			// shows the finished text.
			if (1 == mTotalFiles) {

				builder.setProgress((int)mTotalTransSize, (int)AlreadyCompTransSize, false);

				int progress = (int)(AlreadyCompTransSize/mTotalTransSize * 100);

				if (100 == progress) {
					bOnProgress = false;
					builder.setContentInfo(getResources().getText(R.string.menu_history_finished));
				} else {
					bOnProgress = true;
					builder.setContentInfo(progress + "%");
				}

			} else {

				// Multiple files show finished records on the bar and the file being received in
				// the text; e.g. 3 files with mOngoingFiles at 2 gives a 1/3 bar and "2/3".
				builder.setProgress(mTotalFiles, mOngoingFiles - 1, false);

				if (mOngoingFiles > mTotalFiles) {
					bOnProgress = false;
					builder.setContentInfo(getResources().getText(R.string.menu_history_finished));
				} else {
					bOnProgress = true;
					builder.setContentInfo(mOngoingFiles + "/" + mTotalFiles);
				}

			}

			builder.setSmallIcon(R.drawable.sharerim_noti_app_ico)
			       .setContentTitle(getApplicationContext().getText(R.string.app_name))
			       .setContentIntent(pendingIntent)
			       .setContentText("From " + mSenderName);

			// The notification stays ongoing only while progress continues, so it can be dismissed
			// once finished.
			if (bOnProgress) {
				builder.setOngoing(true);
			} else {
				builder.setOngoing(false);
			}

			notificationManager.notify("SharerimReceiving", 1, builder.build());
		}

	}


	// Mark the receive notification as no longer ongoing
	private void setOngoingFalse() {

		// Does nothing before addNotification has run.
		if(null != builder && null != notificationManager){
			Intent i = new Intent(this, Main.class);

			i.addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setSmallIcon(R.drawable.sharerim_noti_app_ico)
			       .setContentTitle(getApplicationContext().getText(R.string.app_name))
			       .setContentIntent(pendingIntent)
			       .setContentText("From " + mSenderName)
			       .setOngoing(false);

			notificationManager.notify("SharerimReceiving", 1, builder.build());
		}
	}

	private int getHistoryCount() {
		// Counts every history row by querying all of them, then closes the cursor.
		Cursor c = mShareRecordsDB.getAll();
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Cancels the shared notification and drops the builder, so later updates and setOngoingFalse
	 * calls do nothing.
	 */
	private void removeNotification() {

		if (null != notificationManager) {
			notificationManager.cancel("SharerimReceiving", 1);
		}
		builder = null;
	}
}
