/*
 * Dispatches CCF message codes to a CCFManager that it reaches only through a weak reference, and
 * picks a sender or receiver branch from the manager's current service state. Messages that arrive
 * in neither state, or after the manager is gone, go to the default Handler behaviour. In both
 * branches, code 202 opens an OBEX session by recording its connect time. Code 203 closes it: it
 * bumps a usage counter in shared preferences, posts a session-end event and disconnects. Code 205
 * carries a ShareItem state change, which feeds byte totals, progress notifications, history and
 * analytics. The other codes drive scanning, timeouts and peer connection.
 */
package com.teltario.sharerim.ccf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.teltario.sharerim.DataStructure.ConstantValue.ContentType;
import com.teltario.sharerim.DataStructure.ReceivingSessionEvt;
import com.teltario.sharerim.DataStructure.SendingSessionEvt;
import com.teltario.sharerim.DataStructure.SendingTimeoutEvt;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Records.ShareItem;
import com.teltario.sharerim.Records.ShareItem.ShareItemState;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.ccf.CCFManager.CCFManagerServiceState;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;

// Handles CCF messages for CCFManager, depending on whether it is in a sending or a receiving state.
final class CCFMessageHandler extends Handler {
    /**
     * Weak so a queued message does not keep the manager reachable; once it is cleared, every
     * message falls through to the default Handler behaviour.
     */
    private WeakReference<CCFManager> managerRef;
    /**
     * Set from a Long payload when code 202 arrives, and put back to 0 when 203 arrives, in both
     * branches.
     */
    private long obexConnectTime = 0;
    /**
     * Outcome of the last received item, carried between messages. Receiver-side 205 sets it to
     * COMPLETED, or to CANCELED for both cancel and error. Code 203 reads it to choose the final
     * notification text and then resets it to STATE_INIT.
     */
    private ShareItemState shareItemState = ShareItemState.STATE_INIT;

    /**
     * Rebuilt as a new map before each analytics event, so parameters from one event never carry
     * into the next.
     */
    private HashMap<String, String> analyticsParams;

    /**
     * Messages run on the given looper's thread, so handleMessage and the state it touches stay on
     * that single thread.
     */
    public CCFMessageHandler(Looper looper, CCFManager manager) {
	super(looper);
	managerRef = new WeakReference(manager);
    }

    @Override
    public final void handleMessage(Message message) {
	// Null once the manager has been collected; the final else then defers to Handler.
	CCFManager manager = managerRef.get();
	if(manager != null){
	// The sender test runs first, so a state that both ShareUtils2 checks accept takes the sender
	// path.
	if (ShareUtils2.isSenderState(manager.getServiceState())) {
	    switch(message.what){
		case 200:
		    Log.d("CCFMSG", "MSG_TRANSPORT_CONNECTED");
		    break;
		case 201:
		    Log.d("CCFMSG", "MSG_TRANSPORT_DISCONNECTED");
		    break;
		case 202: {
		    Log.d("CCFMSG", "MSG_OBEX_CONNECTED");
            // Cleared on OBEX connect; code 203 sets it again only when GlobalVariable.statusCode
            // is 0.
            manager.pendingFlag = false;

            SendingSessionEvt event = new SendingSessionEvt();
            // The connection has come up, so subscribers are told to close any connection-timeout
            // dialog.
            event.state = SendingSessionEvt.SendingSessionState.SESSION_DISMISS_CONNECTIONTIMEOUT_DIALOG;
            EventBus.getDefault().post(event);

	    // Only a Long payload replaces the connect time; any other payload leaves the previous
	    // value.
	    if(message.obj != null && message.obj instanceof Long){
		obexConnectTime = (Long)message.obj;
	    }
	    break;
		}
		case 203: {
		    Log.d("CCFMSG", "MSG_OBEX_DISCONNECTED");
		    // The state is reset before the end event is posted and before disconnect runs.
		    manager.serviceState2 = CCFManagerServiceState.SERVICE_INIT;

		    SharedPreferences sharedPreferences = manager.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
		    // When at least 10 files were in the session, the count is forced to 5 before the
		    // increment. For example, a stored 2 with lastFileIndex 12 is saved as 6; with
		    // lastFileIndex 3 it is saved as 3. apply() writes asynchronously.
		    int usageCount = sharedPreferences.getInt("com.teltario.sharerim.usage", 0);
		    if(manager.lastFileIndex >= 10){
			    usageCount = 5;
		    }
		    SharedPreferences.Editor editor = sharedPreferences.edit();
		    usageCount++;
		    editor.putInt("com.teltario.sharerim.usage", usageCount);
                    editor.apply();

            SendingSessionEvt sendingSessionEvt = new SendingSessionEvt();
            sendingSessionEvt.state = SendingSessionEvt.SendingSessionState.SESSION_END;
            EventBus.getDefault().post(sendingSessionEvt);

		    manager.disconnect();
		obexConnectTime = 0;

            // pendingFlag is raised again only when the global status code is 0; otherwise it
            // keeps the false value set at connect.
            if(GlobalVariable.statusCode == 0){
                manager.pendingFlag = true;
            }
		    break;
		}
		case 205: { // share item state changed
		    // Works on a new ShareItem built from the payload; obj must be a ShareItem, or the
		    // cast throws.
		    ShareItem item = new ShareItem((ShareItem)message.obj);
		    // Stays null for STATE_INIT, PROCESSING and a completed sending list, so only
		    // finished, canceled or failed items reach the analytics block below.
		    String analyticsKey = null;
		    switch(item.getState()){
			case STATE_INIT:
			    Log.d("CCFMSG", "---------------------------------------------------------------------------------------");
			    Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: sending new file");
			    Log.d("CCFMSG", "File type: " + item.getMimeType());
			    Log.d("CCFMSG", "File id: " + item.getId());
			    // The sending list itself is neither posted nor recorded. Only top-level items,
			    // those with an empty root id, are entered into history as TX.
			    if (item.getMimeType().compareTo("application/com.teltario.sharelink.sendinglist") != 0) {
				EventBus.getDefault().post(item);
				if(item.getRootId().compareTo("") == 0){
				    managerRef.get().dataCache.insertHistory(item, "TX") ;
				}
			    }
			    break;

			case PROCESSING:
			    Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file has progress: " + item.getProgressFraction());
			    if (item.getMimeType().compareTo("application/com.teltario.sharelink.sendinglist") != 0) {

				    // The overall position is the sum of finished files plus the current file's
				    // partial progress.
				    double max = managerRef.get().sendingFileList.totalSize;
			            double progress = managerRef.get().sendingFileList.bytesDone;
				    progress += (double)item.getProgress();
				    // bytesLeft holds the position last reported. At 0 it is seeded with the
				    // current position, so the first progress message only seeds and returns. The
				    // return also leaves handleMessage entirely. For example, with the last report
				    // at 900,000 and a position of 1,050,000, the gap of 150,000 returns early; at
				    // 1,100,000 the gap reaches 200,000, so the event is posted and 1,100,000 is
				    // stored.
				    if (managerRef.get().sendingFileList.bytesLeft == 0) {
				       managerRef.get().sendingFileList.bytesLeft = progress;
				    }
				    // only report progress once at least 200000 more bytes are done
				    if (progress - managerRef.get().sendingFileList.bytesLeft < 200000.0f){
					return ;
				    } else {
					    managerRef.get().sendingFileList.bytesLeft = progress;
				    }

				    Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: progress = " + String.valueOf(progress)
						+  " max = " + String.valueOf(max));
				    int current_index = managerRef.get().sendingFileList.indexAt(item.getIndex());
				    int total = managerRef.get().sendingFileList.getPendingCount();
				    String display_name = managerRef.get().sendingFileList.senderName;

				    SendingSessionEvt event = new SendingSessionEvt();
				    event.state = SendingSessionEvt.SendingSessionState.SESSION_PROGRESS;
				    // The percentage is truncated toward zero: 1,100,000 of 4,000,000 bytes gives
				    // 27.
				    event.errorCode = (int)((progress / max) * 100.0f);
				    // progress carries the total and totalSize the bytes done: SendActivity hands
				    // them on to formatStorageUsage(total, done) in that order.
				    event.progress = max;
				    event.totalSize = progress;
				    EventBus.getDefault().post(event);

				    total = managerRef.get().sendingFileList.getPendingCount();
				    // The byte counts are narrowed to int for the notification.
				    manager.showSendNotification((int) max, (int) progress, display_name, true);

				    EventBus.getDefault().post(item);
			    }
			    break;

			case COMPLETED:
			    Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file has completed");
			    Log.d("CCFMSG", "File sending completed: " + item.getUriString());
			    Log.d("CCFMSG", "---------------------------------------------------------------------------------------");
			    if (item.getMimeType().compareTo("application/com.teltario.sharelink.sendinglist") != 0) {
				double progress = managerRef.get().sendingFileList.bytesDone;
				double max = managerRef.get().sendingFileList.totalSize;
				progress += (double)item.getTotalSize();
				// bytesDone only ever holds the sizes of finished files. PROCESSING adds the
				// current file's partial progress to it without storing the result.
				managerRef.get().sendingFileList.bytesDone = progress;
				// Adding one turns the item's position into a count of files handled so far,
				// including this one. For example, 3 pending with this item at position 2 gives 3,
				// which equals total and stops the timer.
				int current_index = managerRef.get().sendingFileList.indexAt(item.getIndex());
				current_index++;
				int total = managerRef.get().sendingFileList.getPendingCount();
				String display_name = managerRef.get().sendingFileList.senderName;

                    SendingSessionEvt event = new SendingSessionEvt();
                    event.state = SendingSessionEvt.SendingSessionState.SESSION_PROGRESS;
                    event.errorCode = (int)((progress / max) * 100.0f);
                    EventBus.getDefault().post(event);

                    // With one pending file, the timer stops only when bytesDone reaches a nonzero
                    // totalSize. With several, it stops when this file is the last by position.
                    if (managerRef.get().sendingFileList.getPendingCount() == 1) {
                        manager.showSendNotification((int) max, (int) progress, display_name, true);
                        if ((max == progress) && (progress != 0)) {
                            manager.recTimeStop(true);
                        }
                    } else {
                        manager.showSendNotification((int) max, (int) progress, display_name, true);
                        if (total == current_index) {
                            manager.recTimeStop(true);
                        }
                    }

				    EventBus.getDefault().post(item);
				if(item.getRootId().compareTo("") == 0){
				    managerRef.get().dataCache.updateHistory(item) ;
				}

                        analyticsKey = "completed";
			    } else { // the sending list itself has been sent
				    SendingSessionEvt event = new SendingSessionEvt();
				    // Subscribers learn the list reached the peer, and recTimeStart(true) begins
				    // the sender-side timer that later COMPLETED, CANCELED or ERRORS stop.
				    event.state = SendingSessionEvt.SendingSessionState.SESSION_HAVE_SEND_FILE_LIST;
				    EventBus.getDefault().post(event);
				    manager.recTimeStart(true);
			    }
			    break;

			case CANCELED:
			    Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file has canceled");
			    Log.d("CCFMSG", "---------------------------------------------------------------------------------------");
			    // A canceled file still adds its full size to bytesDone, so percentages for the
			    // remaining files are measured as if it had finished. The item is posted and the
			    // timer stopped whatever its type.
			    if (item.getMimeType().compareTo("application/com.teltario.sharelink.sendinglist") != 0) {
				double progress = managerRef.get().sendingFileList.bytesDone;
				progress += (double)item.getTotalSize();
				managerRef.get().sendingFileList.bytesDone = progress;
			    }

				EventBus.getDefault().post(item);
                manager.recTimeStop(true);


                analyticsKey = "canceled";
			    break;

			// Errors leave bytesDone unchanged, unlike cancel; the item is still posted and the
			// timer stopped.
			case ERRORS:
			    Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file has error with error code = " + item.getErrorCode());
			    Log.d("CCFMSG", "---------------------------------------------------------------------------------------");

				EventBus.getDefault().post(item);
                manager.recTimeStop(true);


                analyticsKey = "error";
			    break;
            }


            // Each finished, canceled or failed item logs three separate analytics events: status,
            // content type, and a size bucket from ShareUtils2.getSizeRange.
            if(analyticsKey != null) {
                analyticsParams = new HashMap<String, String>();
                analyticsParams.put("status", analyticsKey);
                ((GlobalVariable)(managerRef.get().getApplicationContext())).logFlurryEventWithParams("Sender - send files", analyticsParams);

                analyticsParams = new HashMap<String, String>();
                analyticsParams.put("SLType", item.getContentType().toString());
                ((GlobalVariable)(managerRef.get().getApplicationContext())).logFlurryEventWithParams("Sender - file SLType", analyticsParams);

                analyticsParams = new HashMap<String, String>();
                analyticsParams.put("File size", ShareUtils2.getSizeRange(item.getTotalSize()));
                ((GlobalVariable)(managerRef.get().getApplicationContext())).logFlurryEventWithParams("Sender - file size", analyticsParams);
            }
        break;
		}
		case 208: // rescan access points
            // A rescan request that arrives after the manager has left the scanning state does
            // nothing.
            if(CCFManagerServiceState.SERVICE_SENDER_SCANNING == manager.getServiceState()) {

				WifiManager wm = (WifiManager) manager.getSystemService(manager.WIFI_SERVICE);
				Log.e("CCFManager", "startScan-MSG_RESCAN_AP") ;
				wm.startScan() ;
            }
		    break;
		case 209: {
		    //show timeout event
		    SendingTimeoutEvt event = new SendingTimeoutEvt();
		    // An empty SSID is posted when Wi-Fi is off, nothing is connected, or the lookup
		    // throws.
		    event.ssid = "";

		    WifiManager wm = (WifiManager)manager.getSystemService("wifi");
            // 3 is WifiManager.WIFI_STATE_ENABLED.
            if(wm.getWifiState() == 3) {

                WifiInfo currentWifi =wm.getConnectionInfo();
                if(currentWifi != null) {
                    try{
                    // The current network's SSID is reported only when ShareUtils2.isSlId rejects
                    // it. Any Throwable is swallowed, leaving the empty default.
                    if(!ShareUtils2.isSlId(currentWifi.getSSID())) {
                        event.ssid = currentWifi.getSSID();
                    }
                    }catch (Throwable e){
                    }
                }
            }

		    EventBus.getDefault().post(event);
		    break;
		}
		case 210:
		    // Calls unboxWithTimeout(0) and then also passes the message to the default handler.
		    manager.unboxWithTimeout(0);
		    super.handleMessage(message);
		    break;
		case 211:
		    manager.connectToFoundPeer();
		    break;

		case 212:
		    // 212 connects with a first argument of true, while 215 and 216 pass false. Each
		    // passes arg1 and arg2 through. A false return is reported as a connection timeout.
		    if(manager.connectToPeer(true, message.arg1, message.arg2))
		    {

		    }else{
			SendingTimeoutEvt event1= new SendingTimeoutEvt(SendingTimeoutEvt.SendingTimeoutEnum.TIMOUT_CONNECTION);
			EventBus.getDefault().post(event1);
		    }
		    break;

		case 213:
		    // Reports a connection timeout directly, without trying to connect.
		    SendingTimeoutEvt event3 = new SendingTimeoutEvt(SendingTimeoutEvt.SendingTimeoutEnum.TIMOUT_CONNECTION);
		    EventBus.getDefault().post(event3);
		    break;

		case 214:
		    // Accepted and ignored in the sender state.
		    break;
		case 215:
            if(manager.connectToPeer(false, message.arg1, message.arg2))
            {

            }else{
		SendingTimeoutEvt event2= new SendingTimeoutEvt(SendingTimeoutEvt.SendingTimeoutEnum.TIMOUT_CONNECTION);
		EventBus.getDefault().post(event2);
            }
		    break;
		case 216:
            if(manager.connectToPeer(false, message.arg1, message.arg2))
            {

            }else{
                SendingTimeoutEvt event2= new SendingTimeoutEvt(SendingTimeoutEvt.SendingTimeoutEnum.TIMOUT_CONNECTION);
                EventBus.getDefault().post(event2);
            }
		    break;

		default :
		    // Unknown codes in the sender state go to the default Handler behaviour.
		    super.handleMessage(message);
		    break;
	    }
	} else if (ShareUtils2.isReceiverState(manager.getServiceState())) {
	    switch(message.what){
		case 200:
		    Log.d("CCFMSG", "MSG_TRANSPORT_CONNECTED");
		    break;
		case 201:
		    Log.d("CCFMSG", "MSG_TRANSPORT_DISCONNECTED");
		    break;
		case 202:
		    Log.d("CCFMSG", "MSG_OBEX_CONNECTED");
		    // This static flag is raised on connect. The first receiver-side COMPLETED item
		    // consumes it to store its URI as lastSessionKey, and code 203 clears it.
		    CCFManager.wifiSavedFlag = true;
		if(message.obj != null && message.obj instanceof Long){
		    obexConnectTime = (Long)message.obj;
		}
                // Stored for code 203, which uses it to decide the usage-counter bump.
                manager.lastFileIndex = (int)manager.sendingTask.getFileCount();
		    break;
		case 203:
		    Log.d("CCFMSG", "MSG_OBEX_DISCONNECTED");
		    CCFManager.wifiSavedFlag = false;
		    manager.hasSendingItems();
		    // Unlike the sender path, which returns to SERVICE_INIT, the receiver moves to
		    // SERVICE_RECEIVER_FINISH.
		    manager.serviceState2 = CCFManagerServiceState.SERVICE_RECEIVER_FINISH;

		    SharedPreferences sharedPreferences = manager.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
		    int usageCount = sharedPreferences.getInt("com.teltario.sharerim.usage", 0);
		    if(manager.lastFileIndex >= 10){
			usageCount = 5;
		    }
		    SharedPreferences.Editor editor = sharedPreferences.edit();
		    usageCount++;
		    editor.putInt("com.teltario.sharerim.usage", usageCount);
		    editor.apply();

		    ReceivingSessionEvt receivingSessionEvt = new ReceivingSessionEvt();
		    receivingSessionEvt.state = ReceivingSessionEvt.ReceivingSessionState.SESSION_END;
		    EventBus.getDefault().post(receivingSessionEvt);

		    manager.disconnect();

		    // The final label depends on the last item outcome. stopForeground(true) drops
		    // foreground status and its notification, then notify posts the finished notification
		    // under id 1. Any other outcome leaves the notification untouched.
		    if(manager.notificationBuilder != null && manager. notificationManager != null){
			switch(shareItemState){
			    case COMPLETED:
				manager.notificationBuilder.setContentInfo(manager.getResources().getText(R.string.menu_history_finished));
				manager.stopForeground(true);
				manager.notificationManager.notify(1, manager.notificationBuilder.build());
				break;
			    case CANCELED:
				manager.notificationBuilder.setContentInfo(manager.getResources().getText(R.string.receive_canceled));
				manager.stopForeground(true);
				manager.notificationManager.notify(1, manager.notificationBuilder.build());
				break;
			    default:
				break;
			}
			// The reset runs only inside this check, so with no builder or no notification manager
			// the outcome carries into the next session.
			shareItemState = ShareItemState.STATE_INIT;
		    }

		    obexConnectTime = 0;

            if(GlobalVariable.statusCode == 0){
                // Wi-Fi is released and restored only when the global status code is 0.
                manager.releaseAndRestoreWifi(false);
            }

		    // Runs only after code 218 has raised the restore flag and a completed file has set
		    // lastSessionKey. The broadcast carries the URI path and reports success when that
		    // path is non-null. The flag is then lowered.
		    if(CCFManager.wifiRestoreFlag && CCFManager.lastSessionKey != null){
			String mPath = Uri.parse(CCFManager.lastSessionKey).getPath();
			Intent intent = new Intent("com.teltario.intent.sharelink.backup");
			intent.putExtra("intent.key.backup.success", mPath != null);
			intent.putExtra("intent.key.backup.item.path", mPath);
			manager.sendBroadcast(intent);
			CCFManager.wifiRestoreFlag = false;
		    }

		    break;
		case 204: { // file list received
		    // Used when the payload is not a String.
		    String sender = "Unknown Sender";
		    if(message.obj != null && message.obj instanceof String) {
			sender = (String) message.obj;
		    }
		    Log.d("CCFMSG", "---------------------------------------------------------------------------------------");
		    Log.d("CCFMSG", " got FILELIST");
		    Log.d("CCFMSG", "---------------------------------------------------------------------------------------");
		    manager.peerName = sender;
		    ReceivingSessionEvt start= new ReceivingSessionEvt();
		    start.sessionId = sender;
		    start.state = ReceivingSessionEvt.ReceivingSessionState.SESSION_START;
		    EventBus.getDefault().post(start);
            // Starts the receiver-side timer once the list arrives; the peer name is set first so
            // later notifications can show it.
            manager.recTimeStart(false);

		    break;
		}
		case 205: { // share item state changed
		    ShareItem item = new ShareItem((ShareItem)message.obj);
		    String analyticsKey = null;
		    switch(item.getState()){
			case STATE_INIT:
			    Log.d("CCFMSG", "---------------------------------------------------------------------------------------");
			    Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: receiving new file");
			    Log.d("CCFMSG", "File type: " + item.getMimeType());
			    Log.d("CCFMSG", "File id: " + item.getId());
			    if (item.getMimeType().compareTo("application/com.teltario.sharelink.sendinglist") != 0) {
				// An item is registered on first sight. Only items whose stored copy has an empty
				// root id are posted and entered into RX history.
				ShareItem itemSearched = managerRef.get().getOrCreateReceivedItems().getItem(item.getId());
				if(itemSearched == null) {
				    //it's new item
				    manager.addReceivedItem(item);
				    itemSearched = item;
				}

				if(itemSearched.getRootId().compareTo("") == 0){
				    Log.d("CCFMSG", "post to UI, File id: " + item.getId());
				    EventBus.getDefault().post(item);
				    manager.dataCache.insertHistory(item, "RX");
				}
			    }
			    break;
			case PROCESSING:
			    Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file has progress: " + item.getProgressFraction());
			    if (item.getMimeType().compareTo("application/com.teltario.sharelink.sendinglist") != 0) {
				// Progress deltas are taken against this snapshot, made before updateReceivedItem
				// stores the new value. For example, a stored 300 and an incoming 800 add 500
				// received bytes.
				ShareItem itemSearched = new ShareItem(managerRef.get().getOrCreateReceivedItems().getItem(item.getId()));

				if(itemSearched.getRootId().compareTo("") == 0) {
				    if(itemSearched.getContentType() != ContentType.TYPE_FOLDER) {
					long bytes_read = item.getProgress() - itemSearched.getProgress();
					manager.updateReceivedItem(item);
					ShareItem newItem = new ShareItem(managerRef.get().getOrCreateReceivedItems().getItem(item.getId()));
					managerRef.get().getOrCreateReceivedItems().addReceivedBytes(bytes_read);

					Log.d("CCFMSG", "post to UI, File id: " + newItem.getId());
					EventBus.getDefault().post(newItem);
					// With one received item, the notification shows that item's bytes; otherwise
					// it shows the collection's total and received bytes.
					if (managerRef.get().getOrCreateReceivedItems().getCount() == 1) {
					    manager.showReceiveNotification((int) newItem.getTotalSize(), (int) newItem.getProgress(), manager.getPeerName(), true, false);
					} else {
					    manager.showReceiveNotification((int) managerRef.get().getOrCreateReceivedItems().getTotalBytes(),
						    (int) managerRef.get().getOrCreateReceivedItems().getReceivedBytes(), manager.getPeerName(), true, false);
					}
				    }
				} else {
				    // A child file's delta also advances its root item, which is marked PROCESSING
				    // and posted, so the UI follows one row per root. Folder entries are skipped.
				    if(itemSearched.getContentType() != ContentType.TYPE_FOLDER) {
					long bytes_read = item.getProgress() - itemSearched.getProgress();
					manager.updateReceivedItem(item);
					managerRef.get().getOrCreateReceivedItems().addReceivedBytes(bytes_read);
					ShareItem rootItem = managerRef.get().getOrCreateReceivedItems().getItem(itemSearched.getRootId());
					rootItem.addProgress(bytes_read);
					rootItem.setState(ShareItemState.PROCESSING);
					manager.updateReceivedItem(rootItem);
					ShareItem item_temp = new ShareItem(rootItem);
					Log.d("CCFMSG", "post to UI, Root id: " + item_temp.getId() + " has progress: " + item_temp.getProgressFraction());
					EventBus.getDefault().post(item_temp);
					if (managerRef.get().getOrCreateReceivedItems().getCount() == 1) {
					    manager.showReceiveNotification((int) item_temp.getTotalSize(), (int) item_temp.getProgress(), manager.getPeerName(), true, false);
					} else {
					    manager.showReceiveNotification((int) managerRef.get().getOrCreateReceivedItems().getTotalBytes(),
						    (int) managerRef.get().getOrCreateReceivedItems().getReceivedBytes(), manager.getPeerName(), true, false);
					}
				    }
				}
			    }
			    break;
			case COMPLETED:
			    Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file has completed");
			    Log.d("CCFMSG", "---------------------------------------------------------------------------------------");
			    // Set even when the completed item is the sending list itself.
			    shareItemState = ShareItemState.COMPLETED;
			    if (item.getMimeType().compareTo("application/com.teltario.sharelink.sendinglist") != 0) {
				ShareItem itemSearched = new ShareItem(managerRef.get().getOrCreateReceivedItems().getItem(item.getId()));
				if(CCFManager.wifiSavedFlag){
				    CCFManager.lastSessionKey = item.getUriString();
				    CCFManager.wifiSavedFlag = false;
				}

				// The remaining delta is counted before the item is stored, so received bytes
				// cover the file's final chunk.
				long bytes_read = item.getProgress() - itemSearched.getProgress();
				managerRef.get().getOrCreateReceivedItems().addReceivedBytes(bytes_read);
				if(itemSearched.getRootId().compareTo("") == 0) {
				    if(itemSearched.getContentType() != ContentType.TYPE_FOLDER) {
					manager.updateReceivedItem(item);
					ShareItem item3 = new ShareItem(managerRef.get().getOrCreateReceivedItems().getItem(item.getId()));
					Log.d("CCFMSG", "post to UI, File id: " + item3.getId());
					EventBus.getDefault().post(item3);
					manager.dataCache.updateHistory(item3);
					analyticsKey = "completed";
					// The single-file test here uses the sending task's file count, not the
					// received-item count used elsewhere.
					if (manager.sendingTask.getFileCount() == 1) {
					    manager.showReceiveNotification((int) item3.getTotalSize(), (int) item3.getProgress(), manager.getPeerName(), true, false);
					} else {
					    manager.showReceiveNotification((int) managerRef.get().getOrCreateReceivedItems().getTotalBytes(),
						    (int) managerRef.get().getOrCreateReceivedItems().getReceivedBytes(), manager.getPeerName(), true, false);
					}

					ShareUtils2.scanFile(manager, item.getUriString());
				    } else {
					// A top-level folder only takes the URI and thumbnail flag; nothing is posted
					// or logged.
					itemSearched.setUriString(item.getUriString());
					itemSearched.setThumbnail(item.isThumbnail());
					manager.updateReceivedItem(itemSearched);
				    }
				} else {
				    if(itemSearched.getContentType() != ContentType.TYPE_FOLDER) {
					manager.updateReceivedItem(item);
					ShareItem rootItem = managerRef.get().getOrCreateReceivedItems().getItem(itemSearched.getRootId());
					rootItem.addProgress(bytes_read);
					rootItem.setState(ShareItemState.PROCESSING);
					manager.updateReceivedItem(rootItem);
					ShareItem item_temp = new ShareItem(rootItem);
					Log.d("CCFMSG", "post to UI, Root id: " + item_temp.getId());
					EventBus.getDefault().post(item_temp);
					analyticsKey = "completed";
					if (managerRef.get().getOrCreateReceivedItems().getCount() == 1) {
					    manager.showReceiveNotification((int) item_temp.getTotalSize(), (int) item_temp.getProgress(), manager.getPeerName(), true, false);
					} else {
					    manager.showReceiveNotification((int) managerRef.get().getOrCreateReceivedItems().getTotalBytes(),
						    (int) managerRef.get().getOrCreateReceivedItems().getReceivedBytes(), manager.getPeerName(), true, false);
					}

					ShareUtils2.scanFile(manager, item.getUriString());
				    } else {
					// a ".." entry completes its parent folder
					if(itemSearched.getName().compareTo("..") == 0){
					    manager.updateReceivedItem(item);
					    ShareItem parentItem = managerRef.get().getOrCreateReceivedItems().getItem(itemSearched.getParentId());
					    if(parentItem != null){
						parentItem.setState(ShareItemState.COMPLETED);
						manager.updateReceivedItem(parentItem);
						// Only when the completed folder's parent is the root itself is the root
						// posted, written to history and shown. A deeper parent is just marked
						// COMPLETED.
						if(itemSearched.getParentId().compareTo(itemSearched.getRootId()) == 0){
						    ShareItem item_temp = new ShareItem(parentItem);
						    Log.d("CCFMSG", "post to UI, Root id: " + item_temp.getId());
						    EventBus.getDefault().post(item_temp);
						    manager.dataCache.updateHistory(item_temp);
						    if (managerRef.get().getOrCreateReceivedItems().getCount() == 1) {
							manager.showReceiveNotification((int) item_temp.getTotalSize(), (int) item_temp.getProgress(), manager.getPeerName(), true, false);
						    } else {
							manager.showReceiveNotification((int) managerRef.get().getOrCreateReceivedItems().getTotalBytes(),
							    (int) managerRef.get().getOrCreateReceivedItems().getReceivedBytes(), manager.getPeerName(), true, false);
						    }
						}
					    }
					} else {
					    // Any other nested folder entry records its URI and is passed to scanFile,
					    // without being posted.
					    itemSearched.setUriString(item.getUriString());
					    manager.updateReceivedItem(itemSearched);

					    ShareUtils2.scanFile(manager, item.getUriString());
					}
				    }
				}
			    }
			    break;
			case CANCELED:
			    Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file has canceled");
			    Log.d("CCFMSG", "---------------------------------------------------------------------------------------");
			    // Only top-level items change the UI, the received byte count and the
			    // notification; canceled children are ignored.
			    ShareItem itemSearched = new ShareItem(managerRef.get().getOrCreateReceivedItems().getItem(item.getId()));
			    shareItemState = ShareItemState.CANCELED;
			    if(itemSearched.getRootId().compareTo("") == 0) {
				if(itemSearched.getContentType() != ContentType.TYPE_FOLDER) {
				    manager.updateReceivedItem(item);
				    // The bytes not yet received count as received, so the received total still
				    // reaches the overall total. For example, a size of 1000 with 400 stored adds
				    // 600.
				    long bytes_read = item.getTotalSize() - itemSearched.getProgress();
				    managerRef.get().getOrCreateReceivedItems().addReceivedBytes(bytes_read);
				    Log.d("CCFMSG", "post to UI, File id: " + item.getId());
				    EventBus.getDefault().post(item);
				    analyticsKey = "canceled";
				} else {
                                    // A canceled top-level folder is handed to cancelSending
                                    // rather than posted.
                                    manager.cancelSending(item.getId());
				}

				// The zero sizes with the last two flags false and true end the progress
				// notification for the canceled item.
				manager.showReceiveNotification(0, 0, manager.getPeerName(), false, true);
			    }
			    break;
			case ERRORS:
			    Log.d("CCFMSG", "MSG_SHAREITEM_STATECHANGE: file has error with error code = " + item.getErrorCode());
			    Log.d("CCFMSG", "---------------------------------------------------------------------------------------");

			    shareItemState = ShareItemState.CANCELED;
			    ShareItem item3 = new ShareItem(managerRef.get().getOrCreateReceivedItems().getItem(item.getId()));
			    // Like CANCELED, only top-level items reach the UI, and they carry the error.
			    if(item3.getRootId() != null && item3.getRootId().length() == 0) {
				if(item3.getContentType() != ContentType.TYPE_FOLDER){
				    analyticsKey = "error";
				    manager.updateReceivedItem(item);
				    // As with cancel, the unreceived remainder is added, here measured against the
				    // snapshot's progress.
				    long bytes_read = item.getTotalSize() - item3.getProgress();
				    managerRef.get().getOrCreateReceivedItems().addReceivedBytes(bytes_read);
				    Log.d("CCFMSG", "post to UI, File id: " + item3.getId());
				    EventBus.getDefault().post(item);
				} else {
				    // A failed top-level folder is handed to cancelSending by its id.
				    manager.cancelSending(item3.getId());
				}

				manager.showReceiveNotification(0,0,manager.getPeerName(), false, true);
			    }
			    break;
            }


            // The receiver logs only the status event, not the type and size events the sender
            // adds.
            if(analyticsKey != null) {
                analyticsParams = new HashMap<String, String>();
                analyticsParams.put("status", analyticsKey);
                ((GlobalVariable) (managerRef.get().getApplicationContext())).logFlurryEventWithParams("Receiver - receive files", analyticsParams);
            }
        break;
		}
		case 207:
		    // Calls unboxWithTimeout(0) without passing the message to the default handler, unlike
		    // sender code 210.
		    manager.unboxWithTimeout(0);
		    break;
		case 217:
		    manager.startServerThread();
		    break;
		case 218:
		    // Raises the static flag that code 203 checks before sending the backup broadcast.
		    CCFManager.wifiRestoreFlag = true;
		    break;
		default:
		    super.handleMessage(message);
		    break;
	    }
	} else {
	    // A manager in neither a sender nor a receiver state hands every message to Handler.
	    super.handleMessage(message);
	}
	}else {
	    // The manager has been collected, so the message gets only the default handling.
	    super.handleMessage(message);
	}
    }
}
