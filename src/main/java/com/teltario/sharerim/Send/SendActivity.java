/*
 * Drives the sending side of a share. The launching intent is parsed into a SendManifest of typed
 * ContentItems, the service held in ccfManager is started, scanned receivers are drawn as
 * clickable views, and the manifest is handed to the service once the user picks one. State
 * arrives two ways: EventBus events (onEvent, onEventMainThread) and reads of ccfManager's service
 * state push numeric codes into uiModel, and update() forwards each UIStateModel change to the UI
 * thread through UiStateUpdater. Registration follows the lifecycle: onResume adds the observer
 * and registers for events and onPause removes both, while onStart starts the service and connects
 * the Google API client that onStop disconnects. Selection, animation and timeout flags cross
 * recreation through onSaveInstanceState and onCreate. Static helpers taking an activity argument
 * let the companion listener and handler classes read and set this activity's fields.
 */
package com.teltario.sharerim.Send;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.logger.FileLogger;
import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.ContentItem;
import com.teltario.sharerim.DataStructure.DeviceList;
import com.teltario.sharerim.DataStructure.MultipleTypeItem;
import com.teltario.sharerim.DataStructure.PcHostInfo;
import com.teltario.sharerim.DataStructure.PeerDevice;
import com.teltario.sharerim.DataStructure.SendManifest;
import com.teltario.sharerim.DataStructure.SendingSessionEvt;
import com.teltario.sharerim.DataStructure.SendingTimeoutEvt;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.StatusCallback;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Receive.UIStateModel;
import com.teltario.sharerim.Utils.ChangelogDialogFragment;
import com.teltario.sharerim.Utils.ChangelogListener;
import com.teltario.sharerim.Utils.LayoutUtils;
import com.teltario.sharerim.Utils.LogFileUtils;
import com.teltario.sharerim.Utils.ReflectionUtils;
import com.teltario.sharerim.Utils.ShareUtils;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.ccf.AbstractServiceUsingActivity;
import com.teltario.sharerim.ccf.CCFManager;
import com.teltario.sharerim.ccf.CCFManager.CCFManagerServiceState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * The activity implements its callbacks itself. It is the click listener for the stop button and
 * for every receiver view, the permission and changelog callback, the Play services connection,
 * settings and location listener, and the Observer of uiModel.
 */
public class SendActivity extends AbstractServiceUsingActivity
		implements View.OnClickListener, ChangelogListener, StatusCallback,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>, LocationListener, Observer {
	/**
	 * Computed once when the class loads, and true only when the build type string equals "user"
	 * exactly.
	 */
	public static final boolean isUserBuild = Build.TYPE.equals("user");

	TextView statusView;
	TextView completenessView;
	private TextView titleView;
	LinearLayout receiverContainer;

	/**
	 * Observable that the event and click handlers push state codes into; its state field is what
	 * onSaveInstanceState stores as the UI state.
	 */
	private UIStateModel uiModel; // it contains who are the receivers
	/**
	 * Static, so the value outlives a single instance; -1 means nothing is selected. onClick
	 * stores the clicked view's id here and uses it as the index into receiverList, and onCreate
	 * starts the photo animations only while it is -1.
	 */
	private static int selectedReceiverId = -1;
	/**
	 * Fills the scanning item's label and the connection-timeout message; restored from the saved
	 * bundle in onCreate.
	 */
	static String selectedReceiverName = "";

	/*GlobalVariable*/ GlobalVariable globalState;
	/*DeviceList*/ DeviceList receiverList;

	/**
	 * Filled by handleIncomingIntent and passed to the service by sendItemsToService; onClick
	 * writes the chosen receiver's name into its senderName field.
	 */
	private SendManifest sendingItems;
	/**
	 * Set once onCreate has parsed the launching intent. updateUiState treats true as the cue to
	 * start scanning and then clears it.
	 */
	private boolean intentHandled;
	private TextView senderNameView;
	private Button stopButton;

	private String timeoutHelpText;

	/*ChangelogDialogFragment*/ ChangelogDialogFragment timeoutDialogFragment;

	Context mContext;

	/**
	 * Starting and restored state code. updateUiState only compares it with 23 to choose which
	 * state to restore.
	 */
	private int uiState = 20;
	private AlertDialog permissionDialog = null;

	/**
	 * Set by the stop button and through setStopRequested by companion classes.
	 */
	boolean stopRequested = false;
	boolean receiverAnimationShown = false;
	boolean receiverSelected = false;
	private boolean fromMainActivity = false;

	boolean transferFinished = false;
	/*RelativeLayout*/ RelativeLayout rippleLayout;

	/**
	 * Keeps scanForGroups to one call per activity; it is saved so a recreated activity does not
	 * issue the call again.
	 */
	private boolean wifiApConfigured = false;
	/**
	 * Saved across recreation, and onCreate reshows the timeout dialog while it is true. It is
	 * cleared only when the dismiss event finds the dialog showing.
	 */
	private boolean connectionTimedOut = false;
	/**
	 * Lets recordTransferringTime report at most once; saved so recreation does not repeat the
	 * report.
	 */
	boolean transferTimeSaved = false;
	int receiverCount = -1;
	/**
	 * Names rendered by the last rebuild. Null makes receiverListChanged report a change, so the
	 * next refresh rebuilds the views.
	 */
	ArrayList<String> lastReceiverNames = null;
	String pendingText = "";


	/**
	 * Last path resolved by getFilePath; carried through the saved instance state.
	 */
	private String cachedFilePath = null;

	/**
	 * The create methods overwrite these fields on every call, so each holds the most recently
	 * built set. createPointAnimation reuses photoAnimSet1 to photoAnimSet3, onPause cancels those
	 * three, and onDestroy strips listeners from all of them.
	 */
	private AnimatorSet scaleXSet = null;
	private AnimatorSet scaleYSet = null;
	private AnimatorSet alphaSet = null;
	AnimatorSet photoAnimSet1 = null;
	AnimatorSet photoAnimSet2 = null;
	AnimatorSet photoAnimSet3 = null;
	AnimatorSet photoAnimSet4 = null;
	AnimatorSet photoAnimSet5 = null;
	AnimatorSet photoAnimSet6 = null;
	AnimatorSet photoAnimSet7 = null;
	AnimatorSet photoAnimSet8 = null;


	/*HashMap<String, String>*/ HashMap<String, String> eventParams;

	//init location service
	protected GoogleApiClient googleClient;
	protected LocationRequest locationRequest;
	protected LocationSettingsRequest settingsRequest;
	protected Boolean locationChecked;
	/**
	 * Allows one checkLocationSettings request at a time; onActivityResult for request code 1
	 * clears it so a later connection can check again.
	 */
	private boolean locationSettingsRequested = false;


	/**
	 * Messenger wrapping a SendStatusHandler bound to this activity, created along with the
	 * instance.
	 */
	Messenger mMessenger = new Messenger(new SendStatusHandler(this));

	// Reports the transferring and connecting time once per transfer
	static void recordTransferringTime(SendActivity activity) {
		// The flag is set before the timestamps are checked, so a transfer without a recorded
		// start still uses up its single report.
		if (activity.ccfManager != null && !activity.transferTimeSaved) {
			activity.transferTimeSaved = true;
			if (activity.ccfManager.lastActivity != null && activity.ccfManager.lastTimestamp > -1L) {
				// Elapsed time is wall-clock milliseconds since ccfManager.lastActivity. For
				// example, a start 90,500 ms ago truncates to 90 seconds before formatDuration.
				// lastTimestamp is passed to formatDuration unchanged as the connecting time.
				long elapsed = new Date(System.currentTimeMillis()).getTime() - activity.ccfManager.lastActivity.getTime();
				if (elapsed > 0L) {
					activity.eventParams = new HashMap<String, String>();
					activity.eventParams.put("Total transferring time", ShareUtils2.formatDuration(TimeUnit.MILLISECONDS.toSeconds(elapsed)));
					activity.eventParams.put("Connecting time", ShareUtils2.formatDuration(activity.ccfManager.lastTimestamp));
					activity.globalState.logFlurryEventWithParams("File transferring time (by range)", activity.eventParams);
				}
			}
			// Start markers are cleared whether or not an event was logged, so a later call cannot
			// measure from a stale start.
			activity.ccfManager.lastActivity = null;
			activity.ccfManager.lastTimestamp = -1L;
		}
	}

	/**
	 * Builds the single non-clickable item shown while connecting, labelled with the selected
	 * receiver's name. The pop-up animations on icon and label run only when doAnimate is true.
	 */
	private View createScanningItem(ViewGroup parent, boolean doAnimate) {
		Animation ball = AnimationUtils.loadAnimation(this, R.anim.device_ball_popup);
		Animation name = AnimationUtils.loadAnimation(this, R.anim.device_name_popup);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View r = inflater.inflate(R.layout.item_scanning, parent, false);
		LinearLayout.LayoutParams itemParam = (LinearLayout.LayoutParams) r.getLayoutParams();
		r.setLayoutParams(itemParam);
		r.setClickable(false);

		ImageView iv = (ImageView) r.findViewById(R.id.icon_receiver);
		if (doAnimate) {
			iv.startAnimation(ball);
		}
		iv.setClickable(false);

		TextView tv = (TextView) r.findViewById(R.id.text_receiver);
		tv.setText(SendActivity.selectedReceiverName);
		if (doAnimate) {
			tv.startAnimation(name);
		}
		tv.setClickable(false);

		return r;
	}

	/**
	 * Static setter that returns the value it stores, so a companion class can set the flag and
	 * use the result in one expression.
	 */
	static boolean setStopRequested(SendActivity activity, boolean value) {
		activity.stopRequested = value;
		return value;
	}

	/**
	 * Left margin between receiver items. Width is the display width in portrait or left_layout's
	 * measured width in landscape; any other orientation leaves it at 0. If 150 dp converts to 300
	 * px, a 1080 px width with size 3 gives 300*7/2 = 1050, then (1080 - 1050) / 3 = 10 px.
	 * Callers pass only 2, 3 or 4, so the divisor is never zero.
	 */
	final int computeItemSpacing(int size) {
		int centerOffset = ShareUtils2.dpToPx(150, mContext);
		int screenWidth = 0;
		int orientation = getResources().getConfiguration().orientation;

		if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			manager.getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
		} else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			// getMeasuredWidth reports 0 until left_layout has gone through a measure pass.
			screenWidth = this.findViewById(R.id.left_layout).getMeasuredWidth();
		}
		int restSpace = screenWidth - centerOffset * (2 * size + 1) / 2;
		return restSpace / size;
	}

	/**
	 * A null or empty SSID selects the no-access-point text; otherwise the SSID fills the
	 * placeholder in the timeouthelp string.
	 */
	private void setTimeoutHelpText(String SSID) {
		timeoutHelpText = "";

		if (SSID == null || SSID.compareTo("") == 0) {
			timeoutHelpText = String.format((getString(R.string.timeouthelp_no_ap)));
		} else {
			timeoutHelpText = String.format(getString(R.string.timeouthelp), SSID);
		}
	}

	/**
	 * Maps each package name in the serializable extra to its installed APK path and keeps only
	 * readable files. Unknown packages are logged and skipped, so the list can be empty but is
	 * never null. A missing extra throws NullPointerException in the loop, which onCreate catches
	 * and reports as unsupported.
	 */
	private ArrayList<ContentItem> getApkItems(Intent intent) {
		List<ContentItem> tempList = new ArrayList<ContentItem>();
		File tempFile;
		ArrayList<String> _packageList = (ArrayList<String>) intent.getSerializableExtra("intent.key.package.name");
		for (String packageName : _packageList) {
			Log.d("SendActivity", packageName);
			try {
				String sourceDir = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).applicationInfo.sourceDir;
				tempFile = new File(sourceDir);
				if (tempFile.canRead()) {
					tempList.add(new ContentItem(ConstantValue.ContentType.TYPE_APK, Uri.fromFile(tempFile)));
				}
			} catch (PackageManager.NameNotFoundException e) {
				FileLogger.writeLog("SendActivity", "getPackageManager().getPackageInfo Exception. e.message=" + e.getMessage());
				e.printStackTrace();
				LogFileUtils.rotateLatestLog(globalState);
			}
		}
		return (ArrayList<ContentItem>) tempList;
	}

	static boolean setTransferFinished(SendActivity activity, boolean value) {
		activity.transferFinished = value;
		return value;
	}

	/**
	 * Handles three shapes of EXTRA_STREAM. ClipData items are all accepted as audio without a
	 * path check. A Uri list from the main screen keeps only entries whose file path resolves. Any
	 * other value is cast to a single Uri. Both path-checked cases return null when nothing
	 * resolves, which the caller treats like an empty list.
	 */
	private ArrayList<ContentItem> getMusicItems(Intent intent) {
		Bundle extras = intent.getExtras();
		List<ContentItem> tempList = new ArrayList<ContentItem>();
		List<Uri> _uriList = null;
		ClipData _uriClipData = null;
		Uri _uri;

		if (extras.get(Intent.EXTRA_STREAM) instanceof ClipData) {
			_uriClipData = (ClipData) extras.get(Intent.EXTRA_STREAM);
			for (int i = 0; i < _uriClipData.getItemCount(); ++i) {
				_uri = _uriClipData.getItemAt(i).getUri();
				Log.w("SendActivity", "URi is" + _uri.toString());
				// Reading path segment 3 expects each clip Uri to have at least four segments.
				Log.w("SendActivity", "mediaID is " + _uri.getPathSegments().get(3));
				tempList.add(new ContentItem(ConstantValue.ContentType.TYPE_AUDIO, _uri));
			}
		} else if (extras.getBoolean("intent.key.from.main", false)) {
			_uriList = (List<Uri>) extras.get(Intent.EXTRA_STREAM);
			for (Uri uri : _uriList) {
				String filePath = getFilePath(uri);
				if (filePath != null) {
					tempList.add(new ContentItem(ConstantValue.ContentType.TYPE_AUDIO, uri));
				}
			}
			if (tempList.size() == 0) {
				tempList = null;
			}
		} else {
			_uri = (Uri) extras.get(Intent.EXTRA_STREAM);
			String filePath = getFilePath(_uri);
			if (filePath != null) {
				tempList.add(new ContentItem(ConstantValue.ContentType.TYPE_AUDIO, _uri));
			} else {
				tempList = null;
			}
		}
		return (ArrayList<ContentItem>) tempList;
	}

	/**
	 * Order-sensitive comparison. Last [A, B] against new [B, A] differs at index 0 and returns
	 * true, and a null last list always counts as changed.
	 */
	private boolean receiverListChanged(ArrayList<String> newNames) {
		boolean different = false;

		if (null == lastReceiverNames) {
			different = true;
		} else if (lastReceiverNames.size() != newNames.size()) {
			different = true;
		} else {
			for (int i = 0; i < lastReceiverNames.size(); i++) {
				if (lastReceiverNames.get(i).compareTo(newNames.get(i)) != 0) {
					different = true;
					break;
				}
			}
		}
		return different;
	}

	private static ArrayList<ContentItem> getGalleryItems(Intent intent) {
		Bundle extras = intent.getExtras();
		List<ContentItem> tempList = new ArrayList<ContentItem>();
		List<Uri> _uriList = (List<Uri>) extras.get(Intent.EXTRA_STREAM);

		for (Uri _uri : _uriList) {
			Log.w("SendActivity", "URi is" + _uri.toString());
			Log.w("SendActivity", "mediaID is " + _uri.getPathSegments().get(3));
			ConstantValue.ContentType contentType =
					_uri.getPathSegments().get(1).equals("video") ? ConstantValue.ContentType.TYPE_VIDEO : ConstantValue.ContentType.TYPE_IMAGE;

			tempList.add(new ContentItem(contentType, _uri));
		}

		return (ArrayList<ContentItem>) tempList;
	}

	/**
	 * Ignores its argument, clears wantsBind and returns false; allowBind below is the mirror that
	 * sets it.
	 */
	static boolean denyBind(SendActivity activity, boolean value) {
		activity.wantsBind = false;
		return false;
	}

	private void handleIncomingIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// Remembered for the whole activity: true when the launch came from the main screen rather
		// than from an external share.
		fromMainActivity = extras.getBoolean("intent.key.from.main", false);

		List<ContentItem> tempList = new ArrayList<ContentItem>();
		ContentItem tempItem = null;
		Uri tempUri = null;

		// Each branch either adds items to sendingItems or shows the unsupported toast and
		// finishes. finish() does not stop onCreate, which carries on after this method returns.
		if ("sharerim.action.send.multiple.type".equals(intent.getAction())) {
			tempList = getMultipleItems();
			// Unlike the other branches, an empty or unresolvable selection finishes without a
			// toast.
			if (tempList == null || tempList.size() == 0) {
				finish();
				return;
			}
			sendingItems.addItems(tempList);
		} else if ("sharerim.action.send.apk".equals(intent.getAction())) {
			tempList = getApkItems(intent);
			if (tempList == null || tempList.size() == 0) {
				Toast.makeText(mContext, R.string.type_not_supported, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			sendingItems.addItems(tempList);
		} else if ("sharerim.action.send.audio".equals(intent.getAction())) {
			// A missing path extra makes new File throw NullPointerException, which onCreate
			// catches.
			String _path = intent.getStringExtra("intent.key.file.path");
			File _file = new File(_path);
			// Files inside the app's own data directory are refused before any item is created.
			if (isAppPrivateFile(_file)) {
				Toast.makeText(mContext, R.string.type_not_supported, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			tempItem = new ContentItem(ConstantValue.ContentType.TYPE_AUDIO, Uri.fromFile(_file));
			sendingItems.addItem(tempItem);
		} else if ("sharerim.action.send.music".equals(intent.getAction())) {
			tempList = getMusicItems(intent);
			if (tempList == null || tempList.size() == 0) {
				Toast.makeText(mContext, R.string.type_not_supported, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			sendingItems.addItems(tempList);
		} else if ("sharerim.action.send.gallery".equals(intent.getAction())) {
			tempList = getGalleryItems(intent);
			if (tempList == null || tempList.size() == 0) {
				Toast.makeText(mContext, R.string.type_not_supported, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			sendingItems.addItems(tempList);
		} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
			String fileType = intent.getType();
			Log.w("SendActivity", "In ACTION_SEND, intent type is: " + fileType);
			// Extras are tried in a fixed order: EXTRA_STREAM first, then EXTRA_TEXT, then
			// EXTRA_HTML_TEXT; only the first one present is used.
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				Uri originUri = (Uri) extras.get(Intent.EXTRA_STREAM);
				if (isAppPrivateFileUri(originUri)) {
					tempItem = null;
				} else if (isDownloadsUri(originUri)) {  // if file is in Download Folder
					String id = originUri.getPathSegments().get(1);
					tempUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
					String filePath = getFilePath(tempUri);
					if (filePath != null) {
						tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, tempUri);
					}
				} else if ("com.android.contacts".equals(originUri.getAuthority())) {
					// The contact is read as text, then written through saveContentToFile under
					// the subject "Contacts" with extension "vcf"; the item is added only if that
					// file's path resolves.
					tempUri = ShareUtils2.saveContentToFile(getApplicationContext(), readContactVcf(originUri), "Contacts", "vcf");
					String filePath = getFilePath(tempUri);
					if (filePath != null) {
						tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, tempUri);
					}
				} else if ("application/vnd.android.bugreport".equalsIgnoreCase(intent.getType())) { // bug report intent
					// A bug report is first copied into the app's data directory; a failed copy
					// returns null and leaves tempItem null.
					tempUri = copyBugReport(originUri);
					String filePath = tempUri != null ? getFilePath(tempUri) : null;
					if (filePath != null) {
						tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, tempUri);
					}
				} else if (originUri instanceof Uri) {
					Log.d("SendActivity", "URi is " + originUri.toString());
					try {
						// Segment 1 names the media kind for MediaStore-style Uris: "video",
						// "images" and "audio" are typed directly without checking that the
						// content is readable.
						String mediaID = originUri.getPathSegments().get(1);
						if (mediaID.equals("video")) {
							tempItem = new ContentItem(ConstantValue.ContentType.TYPE_VIDEO, originUri);
						} else if (mediaID.equals("images")) {
							tempItem = new ContentItem(ConstantValue.ContentType.TYPE_IMAGE, originUri);
						} else if (mediaID.equals("audio")) {
							tempItem = new ContentItem(ConstantValue.ContentType.TYPE_AUDIO, originUri);
						} else {
							// For other Uris, a resolvable file path is enough. Otherwise the
							// stream is opened only to prove it is readable and then closed at
							// once.
							String filePath = getFilePath(originUri);
							if (filePath != null) {
								tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, originUri);
							} else {
								InputStream inputStream = null;
								try {
									inputStream = getContentResolver().openInputStream(originUri);
									if (inputStream == null) {
										tempItem = null;
									} else {
										try {
											inputStream.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
										tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, originUri);
									}
								} catch (FileNotFoundException e) {
									Log.d("SendActivity", "uri = " + originUri);
									Log.d("SendActivity", "Can not get the uri in content resolver !");
									tempItem = null;
								}
							}
						}
					} catch (IndexOutOfBoundsException e) {
						Log.e("SendActivity", "IndexOutOfBoundsException at parsing uri !!!");
						FileLogger.writeLog("SendActivity", "parsing uri Exception. e.message=" + e.getMessage());
						e.printStackTrace();
						LogFileUtils.rotateLatestLog(globalState);
						String filePath = getFilePath(originUri);
						if (filePath != null) {
							tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, originUri);
						} else {
							InputStream inputStream = null;
							try {
								inputStream = getContentResolver().openInputStream(originUri);
								if (inputStream == null) {
									tempItem = null;
								} else {
									try {
										inputStream.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, originUri);
								}
							} catch (FileNotFoundException e1) {
								Log.d("SendActivity", "uri = " + originUri);
								Log.d("SendActivity", "Can not get the uri in content resolver !");
								tempItem = null;
							}
						}
					}
				} else {
					tempItem = null;
				}
			} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
				String extraTextStr = extras.getString(Intent.EXTRA_TEXT);
				// getString returns null when the extra is not a String, such as a styled
				// CharSequence, so the raw value's toString is used instead.
				if (extraTextStr == null)
					extraTextStr = extras.get(Intent.EXTRA_TEXT).toString();
				String subject = extras.getString(Intent.EXTRA_SUBJECT);
				String extension = "txt";
				if (-1 != extraTextStr.indexOf("http") && extraTextStr.substring(extraTextStr.indexOf("http")).compareTo(extraTextStr) == 0) {
					extension = "html";
				}
				tempUri = ShareUtils2.saveContentToFile(getApplicationContext(), extraTextStr, subject, extension);
				String filePath = getFilePath(tempUri);
				if (filePath != null) {
					tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, tempUri);
				} else {
					tempItem = null;
				}
			} else if (extras.containsKey(Intent.EXTRA_HTML_TEXT)) {
				String extraHtmlTextStr = extras.getString(Intent.EXTRA_HTML_TEXT);
				String subject = extras.getString(Intent.EXTRA_SUBJECT);
				// HTML text is saved with the txt extension, unlike plain text that starts with a
				// link.
				tempUri = ShareUtils2.saveContentToFile(getApplicationContext(), extraHtmlTextStr, subject, "txt");
				String filePath = getFilePath(tempUri);
				if (filePath != null) {
					tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, tempUri);
				} else {
					tempItem = null;
				}
			} else {
				Log.e("SendActivity", "From ACTION_SEND, there is no field of EXTRA_STREAM, EXTRA_TEXT, EXTRA_HTML_TEXT");
				tempItem = null;
			}

			// A single shared item decides the outcome: null shows the unsupported toast and
			// finishes.
			if (tempItem == null) {
				Toast.makeText(mContext, R.string.type_not_supported, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			sendingItems.addItem(tempItem);
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			String fileType = intent.getType();
			Log.w("SendActivity", "In ACTION_SEND_Multiple, intent type is: " + fileType);

			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				// Each Parcelable is re-parsed from its string form. The first rejected entry
				// finishes the activity, and entries already added stay in sendingItems.
				ArrayList<Parcelable> uriAL = (ArrayList<Parcelable>) extras.get(Intent.EXTRA_STREAM);
				for (Parcelable p : uriAL) {
					Uri uri = Uri.parse(p.toString());
					if (isAppPrivateFileUri(uri)) {
						tempItem = null;
					} else if (isDownloadsUri(uri)) {  // if file is in Download Folder
						String id = uri.getPathSegments().get(1);
						tempUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
						String filePath = getFilePath(tempUri);
						if (filePath != null) {
							tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, tempUri);
						} else {
							tempItem = null;
						}
					} else if (uri instanceof Uri) {
						Log.w("SendActivity", "URi is " + uri.toString());
						try {
							String mediaID = uri.getPathSegments().get(1);
							if (mediaID.equals("video")) {
								tempItem = new ContentItem(ConstantValue.ContentType.TYPE_VIDEO, uri);
							} else if (mediaID.equals("images")) {
								tempItem = new ContentItem(ConstantValue.ContentType.TYPE_IMAGE, uri);
							} else if (mediaID.equals("audio")) {
								tempItem = new ContentItem(ConstantValue.ContentType.TYPE_AUDIO, uri);
							} else {
								// Unrecognised media kinds are handled by scheme. content needs a
								// resolvable path or an openable stream. file becomes TYPE_FOLDER
								// for a directory, with the picker type extra (default -1) as its
								// index, or TYPE_FILE otherwise. Any other scheme is accepted as
								// TYPE_FILE.
								if (uri.getScheme().compareToIgnoreCase("content") == 0) {
									String filePath = getFilePath(uri);
									if (filePath != null) {
										tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, uri);
									} else {
										InputStream inputStream = null;
										try {
											inputStream = getContentResolver().openInputStream(uri);
											if (inputStream == null) {
												tempItem = null;
											} else {
												try {
													inputStream.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
												tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, uri);
											}
										} catch (FileNotFoundException e) {
											Log.d("SendActivity", "uri = " + uri);
											Log.d("SendActivity", "Can not get the uri in content resolver !");
											tempItem = null;
										}
									}
								} else if (uri.getScheme().compareToIgnoreCase("file") == 0) {
									File tempFile = new File(uri.getPath());
									if (tempFile.isDirectory()) {
										tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FOLDER, uri);
										tempItem.index = extras.getInt("intent.key.picker.type", -1);
									} else {
										tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, uri);
									}
								} else {
									tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, uri);
								}
							}
						} catch (IndexOutOfBoundsException e) {
							Log.e("SendActivity", "IndexOutOfBoundsException at parsing uri !!!");
							FileLogger.writeLog("SendActivity", "parsing uri Exception. e.message=" + e.getMessage());
							e.printStackTrace();
							LogFileUtils.rotateLatestLog(globalState);
							String filePath = getFilePath(uri);
							if (filePath != null) {
								tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FILE, uri);
							} else {
								Log.d("SendActivity", "uri = " + uri);
								Log.d("SendActivity", "Can not get the uri in content resolver !");
								tempItem = null;
							}
						}
					} else {
						tempItem = null;
					}
					if (tempItem == null) {
						Toast.makeText(mContext, R.string.type_not_supported, Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					sendingItems.addItem(tempItem);
				}
			} else {
				Log.e("SendActivity", "From ACTION_SEND_MULTIPLE, there is no field of EXTRA_STREAM");
				Toast.makeText(mContext, R.string.type_not_supported, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		} else if ("com.teltario.intent.backuprestore".equals(intent.getAction())) {
			// Accepts only an existing directory outside the app's data directory, added as a
			// folder with index -1. On success sendingItems.cancelled is also set to true.
			String tempPath = extras.getString("path");
			if (tempPath != null) {
				File tempFile = new File(tempPath);
				if (tempFile.isDirectory() && !isAppPrivateFile(tempFile)) {
					tempItem = new ContentItem(ConstantValue.ContentType.TYPE_FOLDER, Uri.fromFile(tempFile));
					tempItem.index = -1;
				} else {
					Log.e("SendActivity", "ERROR in INTENT_BACKUP_RESTORE !!!");
					Log.e("SendActivity", "The item of path should be a folder");
					tempItem = null;
				}
			} else {
				tempItem = null;
			}
			if (tempItem == null) {
				Toast.makeText(mContext, R.string.type_not_supported, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			sendingItems.addItem(tempItem);
			sendingItems.cancelled = true;
		}
		// Reached only when every branch succeeded; clears the activity's intent so later
		// getIntent calls return null.
		setIntent(null);
	}

	static boolean allowBind(SendActivity activity, boolean value) {
		activity.wantsBind = true;
		return true;
	}

	/**
	 * The dialog is built only while errorDialog is null, and connectionTimedOut is set then so a
	 * recreated activity shows it again. show() runs on every call, so a repeated timeout reshows
	 * the same dialog with its first message.
	 */
	private void showConnectionTimeoutDialog() {
		if (errorDialog == null) {
			globalState.logFlurryEvent(String.format("%s - %s", "SendActivity", "Show connection timeout dialog"));

			connectionTimedOut = true;
			String message = String.format(getResources().getString(R.string.connection_timeout_description), selectedReceiverName);

			errorDialog = new AlertDialog.Builder(SendActivity.this)
					.setTitle(R.string.connection_timeout_title)
					.setMessage(message)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new FinishActivityListener(this))
					.create();
		}
		errorDialog.show();


	}

	/**
	 * Picks the UI state from ccfManager's service state. It does nothing while
	 * globalState.isLoggingEnabled is true or before ccfManager exists, and it is called from
	 * onLibraryReady and onFinished.
	 */
	private void updateUiState() {
		if (globalState.isLoggingEnabled) {
			Log.d("DDS", "SendActivity, libprepared after user tried to go to background");
			return;
		}
		if (ccfManager != null) {
			Log.d("DDS", "SendActivity state = " + ccfManager.getServiceState());
			boolean shouldScanWifi = false;
			// A receive session still active in the service is finished and Wi-Fi is restored
			// first; shouldScanWifi passes that to scanForGroups.
			if (ShareUtils2.isReceiverActive(ccfManager.getServiceState())) {
				Log.d("AbstractServiceUsingActivity", "wrong state = " + ccfManager.getServiceState() + ", disconnecting previous process");
				ccfManager.finishReceive();
				ccfManager.releaseAndRestoreWifi(true);
				shouldScanWifi = true;
			}

			// After a fresh intent, or when the service is already scanning, the else branch
			// starts scanning. Otherwise the service state maps to state 20 for waiting, 23 for
			// discovering, 21 for sending (with the peer's name), or 22 for anything else.
			if (!intentHandled && CCFManagerServiceState.SERVICE_SENDER_SCANNING != ccfManager.getServiceState()) {
				if (CCFManagerServiceState.SERVICE_SENDER_WAITING == ccfManager.getServiceState()) {
					uiModel.setState(20);
				} else if (CCFManagerServiceState.SERVICE_SENDER_CCFDISCOVERING == ccfManager.getServiceState()) {
					uiModel.setState(23);
				} else if (CCFManagerServiceState.SERVICE_SENDER_SENDING == ccfManager.getServiceState()) {
					uiModel.setState(21);
					uiModel.setReceiveInfo(ccfManager.getPeerName());
				} else {
					uiModel.setState(22);
				}
			} else {
				// scanForGroups is issued once per activity, guarded by wifiApConfigured. State 23
				// is kept if it was restored; otherwise the state is 20 with the sender hint text.
				if (!wifiApConfigured) {
					wifiApConfigured = true;
					ccfManager.scanForGroups(globalState.deviceModel, shouldScanWifi);
				}
				intentHandled = false;
				if (uiState == 23) {
					uiModel.setState(23);
				} else {
					uiModel.extraInfo = getResources().getString(R.string.open_sender_hint);
					uiModel.setState(20);
				}
			}
		}
	}

	/**
	 * Converts globalState.selectedItems into ContentItems, keeping each type and index. The first
	 * entry whose path does not resolve discards all of them and returns null; an empty selection
	 * returns an empty list.
	 */
	private ArrayList<ContentItem> getMultipleItems() {
		ArrayList<ContentItem> tempList = new ArrayList<ContentItem>();
		ConstantValue.ContentType contentType = null;
		Uri tempUri = null;
		int index;

		for (MultipleTypeItem multipleItem : globalState.selectedItems) {
			contentType = multipleItem.getType();
			index = multipleItem.getIndex();
			tempUri = multipleItem.getUri();
			String filePath = getFilePath(tempUri);
			if (filePath != null) {
				ContentItem contentItem = new ContentItem(contentType, tempUri);
				contentItem.index = index;
				tempList.add(contentItem);
			} else {
				tempList = null;
				break;
			}
		}
		return tempList;
	}

	/**
	 * Registers this activity for connection and failure callbacks on the location API; onStart
	 * connects the client and onStop disconnects it.
	 */
	private synchronized void buildGoogleApiClient() {
		Log.i("SendActivity", "Building GoogleApiClient");
		googleClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	/**
	 * Clearing the stored names makes the next refreshReceiverList rebuild the item views, and the
	 * container stops taking clicks.
	 */
	private void resetReceiverSelection() {
		receiverCount = -1;
		lastReceiverNames = null;

		receiverContainer.setClickable(false);
	}

	/**
	 * Eight photo animations start 230 ms apart, from 0 ms for photo1 to 1610 ms for photo8. The
	 * listener attached to each set decides what happens when it ends.
	 */
	private void startPhotoAnimations() {
		createPhotoAnimation(R.id.photo1, 0, 1).start();
		createPhotoAnimation(R.id.photo2, 230, 2).start();
		createPhotoAnimation(R.id.photo3, 460, 3).start();
		createPhotoAnimation(R.id.photo4, 690, 4).start();
		createPhotoAnimation(R.id.photo5, 920, 5).start();
		createPhotoAnimation(R.id.photo6, 1150, 6).start();
		createPhotoAnimation(R.id.photo7, 1380, 7).start();
		createPhotoAnimation(R.id.photo8, 1610, 8).start();
	}


	/**
	 * Replaces the receiver list with one non-clickable item for the chosen receiver. Its pop-up
	 * animation is skipped when exactly one receiver was listed. Three dots then animate with 83
	 * ms offsets.
	 */
	final void showReceiverAnimation() {
		receiverAnimationShown = true;
		receiverContainer.setClickable(false);
		receiverContainer.removeAllViews();
		if (1 != receiverList.size()) {
			View scanningItem = createScanningItem(receiverContainer, true);
			receiverContainer.addView(scanningItem);
		} else {
			View scanningItem = createScanningItem(receiverContainer, false);
			receiverContainer.addView(scanningItem);
		}
		createPointAnimation(R.id.imageview_point1, 0, 1).start();
		createPointAnimation(R.id.imageview_point2, 83, 2).start();
		createPointAnimation(R.id.imageview_point3, 166, 3).start();
	}

	/**
	 * Hands the current manifest to the service. onClick calls it before the connection attempt
	 * for session and failover receivers, and only after joinGroup2 succeeds for SSID receivers.
	 */
	private void sendItemsToService() {
		ccfManager.setSendingFileList(sendingItems);
	}

	/**
	 * Each photo grows from scale 0 to 1.3 over 1833 ms and snaps back in 1 ms. In parallel, alpha
	 * rises to 0.8 over 1417 ms and falls to 0 over 416 ms, which also totals 1833 ms and so ends
	 * with the scaling.
	 */
	private AnimatorSet createPhotoAnimation(int resId, int offset, int pos) {
		final ImageView imageView = (ImageView) findViewById(resId);

		final float startScale = 0f;
		final float endScale = 1.3f;
		final float startAlpha = 0f;
		final float endAlpha = 0.8f;
		final long scaleUpDuration = 1833;
		final long scaleDownDuration = 1;
		final long fadeInDuration = 1417;
		final long fadeOutDuration = 416;
		final int delayOffset = offset;

		ObjectAnimator scaleXDown, scaleXUp;
		ObjectAnimator scaleYDown, scaleYUp;
		ObjectAnimator alphaIn, alphaOut;

		scaleXUp = ObjectAnimator.ofFloat(imageView, "scaleX", startScale, endScale);
		scaleXUp.setDuration(scaleUpDuration);
		scaleXUp.setInterpolator(new LinearInterpolator());
		scaleXDown = ObjectAnimator.ofFloat(imageView, "scaleX", endScale, startScale);
		scaleXDown.setDuration(scaleDownDuration);

		scaleYUp = ObjectAnimator.ofFloat(imageView, "scaleY", startScale, endScale);
		scaleYUp.setDuration(scaleUpDuration);
		scaleYUp.setInterpolator(new LinearInterpolator());
		scaleYDown = ObjectAnimator.ofFloat(imageView, "scaleY", endScale, startScale);
		scaleYDown.setDuration(scaleDownDuration);

		alphaIn = ObjectAnimator.ofFloat(imageView, "alpha", startAlpha, endAlpha);
		alphaIn.setDuration(fadeInDuration);
		alphaOut = ObjectAnimator.ofFloat(imageView, "alpha", endAlpha, startAlpha);
		alphaOut.setDuration(fadeOutDuration);

		// These shared fields are overwritten on every call, so they always hold the sets for the
		// most recently built photo.
		scaleXSet = new AnimatorSet();
		scaleXSet.playSequentially(scaleXUp, scaleXDown);
		scaleYSet = new AnimatorSet();
		scaleYSet.playSequentially(scaleYUp, scaleYDown);
		alphaSet = new AnimatorSet();
		alphaSet.play(alphaOut).after(alphaIn);

		// Positions 1, 2 and 8 get bring-to-front listeners and 3 to 7 get reveal listeners. Any
		// other pos returns whatever photoAnimSet1 currently holds.
		switch (pos) {
			case 1:
				photoAnimSet1 = new AnimatorSet();
				photoAnimSet1.playTogether(alphaSet, scaleXSet, scaleYSet);
				photoAnimSet1.setStartDelay(delayOffset);
				photoAnimSet1.addListener(new BringToFrontAndStartPhotoAnim1Listener(this, imageView));
				return photoAnimSet1;
			case 2:
				photoAnimSet2 = new AnimatorSet();
				photoAnimSet2.playTogether(alphaSet, scaleXSet, scaleYSet);
				photoAnimSet2.setStartDelay(delayOffset);
				photoAnimSet2.addListener(new BringToFrontAndStartPhotoAnim2Listener(this, imageView));
				return photoAnimSet2;
			case 3:
				photoAnimSet3 = new AnimatorSet();
				photoAnimSet3.playTogether(alphaSet, scaleXSet, scaleYSet);
				photoAnimSet3.setStartDelay(delayOffset);
				photoAnimSet3.addListener(new FirstItemRevealListener(this, imageView));
				return photoAnimSet3;
			case 4:
				photoAnimSet4 = new AnimatorSet();
				photoAnimSet4.playTogether(alphaSet, scaleXSet, scaleYSet);
				photoAnimSet4.setStartDelay(delayOffset);
				photoAnimSet4.addListener(new SecondItemRevealListener(this, imageView));
				return photoAnimSet4;
			case 5:
				photoAnimSet5 = new AnimatorSet();
				photoAnimSet5.playTogether(alphaSet, scaleXSet, scaleYSet);
				photoAnimSet5.setStartDelay(delayOffset);
				photoAnimSet5.addListener(new ThirdItemRevealListener(this, imageView));
				return photoAnimSet5;
			case 6:
				photoAnimSet6 = new AnimatorSet();
				photoAnimSet6.playTogether(alphaSet, scaleXSet, scaleYSet);
				photoAnimSet6.setStartDelay(delayOffset);
				photoAnimSet6.addListener(new FourthItemRevealListener(this, imageView));
				return photoAnimSet6;
			case 7:
				photoAnimSet7 = new AnimatorSet();
				photoAnimSet7.playTogether(alphaSet, scaleXSet, scaleYSet);
				photoAnimSet7.setStartDelay(delayOffset);
				photoAnimSet7.addListener(new FifthItemRevealListener(this, imageView));
				return photoAnimSet7;
			case 8:
				photoAnimSet8 = new AnimatorSet();
				photoAnimSet8.playTogether(alphaSet, scaleXSet, scaleYSet);
				photoAnimSet8.setStartDelay(delayOffset);
				photoAnimSet8.addListener(new BringToFrontAndStartPhotoAnim8Listener(this, imageView));
				return photoAnimSet8;
			default:
				return photoAnimSet1;
		}

	}

	/**
	 * Each dot scales from 0 to 1 in 417 ms, animates alpha to 1 over 100 ms, then scales back to
	 * 0 in 417 ms, for 934 ms per axis. Offsets stagger the three dots. Positions 1 to 3 reuse
	 * photoAnimSet1 to photoAnimSet3, replacing the photo sets stored there.
	 */
	private AnimatorSet createPointAnimation(int resId, int offset, int pos) {
		final ImageView imageView = (ImageView) findViewById(resId);

		final float startScale = 0f;
		final float endScale = 1f;
		final long scaleUpDuration = 417;
		final long scaleDownDuration = 417;
		final long fadeInDuration = 100;
		final int delayOffset = offset;

		ObjectAnimator scaleXDown, scaleXUp;
		ObjectAnimator scaleYDown, scaleYUp;
		ObjectAnimator alphaIn;

		scaleXUp = ObjectAnimator.ofFloat(imageView, "scaleX", startScale, endScale);
		scaleXUp.setDuration(scaleUpDuration);
		scaleXUp.setInterpolator(new AccelerateDecelerateInterpolator());
		// With a single value, ofFloat animates from the view's current alpha to 1.
		alphaIn = ObjectAnimator.ofFloat(imageView, "alpha", endScale);
		alphaIn.setDuration(fadeInDuration);
		scaleXDown = ObjectAnimator.ofFloat(imageView, "scaleX", endScale, startScale);
		scaleXDown.setDuration(scaleDownDuration);
		scaleXDown.setInterpolator(new AccelerateDecelerateInterpolator());

		scaleYUp = ObjectAnimator.ofFloat(imageView, "scaleY", startScale, endScale);
		scaleYUp.setDuration(scaleUpDuration);
		scaleYUp.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator yAlphaIn = ObjectAnimator.ofFloat(imageView, "alpha", endScale);
		yAlphaIn.setDuration(fadeInDuration);
		scaleYDown = ObjectAnimator.ofFloat(imageView, "scaleY", endScale, startScale);
		scaleYDown.setDuration(scaleDownDuration);
		scaleYDown.setInterpolator(new AccelerateDecelerateInterpolator());

		scaleXSet = new AnimatorSet();
		scaleXSet.playSequentially(scaleXUp, alphaIn, scaleXDown);
		scaleYSet = new AnimatorSet();
		scaleYSet.playSequentially(scaleYUp, yAlphaIn, scaleYDown);

		switch (pos) {
			case 1:
				photoAnimSet1 = new AnimatorSet();
				photoAnimSet1.playTogether(scaleXSet, scaleYSet);
				photoAnimSet1.setStartDelay(delayOffset);
				photoAnimSet1.addListener(new ShowAndStartPhotoAnim1Listener(this, imageView));
				return photoAnimSet1;

			case 2:
				photoAnimSet2 = new AnimatorSet();
				photoAnimSet2.playTogether(scaleXSet, scaleYSet);
				photoAnimSet2.setStartDelay(delayOffset);
				photoAnimSet2.addListener(new ShowAndStartPhotoAnim2Listener(this, imageView));
				return photoAnimSet2;

			case 3:
				photoAnimSet3 = new AnimatorSet();
				photoAnimSet3.playTogether(scaleXSet, scaleYSet);
				photoAnimSet3.setStartDelay(delayOffset);
				photoAnimSet3.addListener(new ShowAndStartPhotoAnim3Listener(this, imageView));
				return photoAnimSet3;

			default:
				return photoAnimSet1;
		}
	}

	private String getFilePath(Uri receivedUri) {
		String filePath = null;
		{
			if (receivedUri.getScheme().compareToIgnoreCase("content") == 0) {
				Cursor cursor = getContentResolver().query(receivedUri, null, null, null, null);
				if (cursor != null) {
					if (!cursor.moveToFirst() || -1 == cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)) {
						cursor.close();
					} else {
						String documentPath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
						if (documentPath == null) {
							cursor.close();
						} else {
							File tempFile = new File(documentPath);
							if (!tempFile.exists()) {
								cursor.close();
							} else {
								Uri filePathUri = Uri.fromFile(tempFile);
								cachedFilePath = filePathUri.getPath();
								cursor.close();
								filePath = filePathUri.getPath();
							}
						}
					}
				} else {
					Log.d("SendActivity", "uri = " + receivedUri);
					Log.d("SendActivity", "Can not get the uri in content resolver !");
				}
			} else if (receivedUri.getScheme().compareToIgnoreCase("file") == 0) {
				cachedFilePath = receivedUri.getPath();
				filePath = receivedUri.getPath();
			}
		}
		return filePath;
	}

	/**
	 * Matches only the downloads documents authority; other download Uris go through the generic
	 * branches.
	 */
	private static boolean isDownloadsUri(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	/**
	 * Canonical paths resolve symlinks and "..", so "dataDir/../<same dir>/x" still matches.
	 * Appending the separator keeps a sibling directory whose name merely starts with the same
	 * characters from matching. Any IOException counts as private, so the file is refused.
	 */
	private boolean isAppPrivateFile(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Only file-scheme Uris are checked; content Uris and Uris without a path return false.
	 */
	private boolean isAppPrivateFileUri(Uri uri) {
		return uri != null && "file".equalsIgnoreCase(uri.getScheme())
				&& uri.getPath() != null && isAppPrivateFile(new File(uri.getPath()));
	}

	/**
	 * Reads the whole stream in 4 KB chunks and decodes each chunk with the platform default
	 * charset. It returns null if opening or reading fails, and that null then reaches
	 * saveContentToFile.
	 */
	private String readContactVcf(Uri uri) {
		String result = null;
		InputStream inputStream = null;
		try {
			inputStream = getContentResolver().openInputStream(uri);
			byte[] buf = new byte[1024 * 4];
			int len;
			StringBuffer total = new StringBuffer();
			while ((len = inputStream.read(buf)) != -1) {
				total.append(new String(buf, 0, len));
			}
			result = total.toString();
		} catch (Exception e) {
			Log.e("SendActivity", "Failed to read a contact:");
			FileLogger.writeLog("SendActivity", "read a contact Exception. e.message=" + e.getMessage());
			e.printStackTrace();
			LogFileUtils.rotateLatestLog(globalState);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Copies the stream into the app's data directory under the Uri's last path segment.
	 * outFileName keeps the leading slash, so a path "/reports/bug.zip" yields dataDir +
	 * "/bug.zip". On any failure the partial file is deleted and null is returned.
	 */
	private Uri copyBugReport(Uri uri) {
		InputStream in = null;
		OutputStream out = null;
		boolean copied = false;

		String outFileName = uri.getPath().substring(uri.getPath().lastIndexOf("/"));
		File outFile = new File(getApplicationInfo().dataDir + outFileName);
		try {
			in = getContentResolver().openInputStream(uri);
			out = new FileOutputStream(outFile);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			copied = true;
		} catch (FileNotFoundException e) {
			FileLogger.writeLog("SendActivity", "parseBugReport Exception. e.message=" + e.getMessage());
			e.printStackTrace();
			LogFileUtils.rotateLatestLog(globalState);
		} catch (IOException e) {
			FileLogger.writeLog("SendActivity", "parseBugReport Exception. e.message=" + e.getMessage());
			e.printStackTrace();
			LogFileUtils.rotateLatestLog(globalState);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					FileLogger.writeLog("SendActivity", "parseBugReport Exception. e.message=" + e.getMessage());
					e.printStackTrace();
					LogFileUtils.rotateLatestLog(globalState);
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					FileLogger.writeLog("SendActivity", "parseBugReport Exception. e.message=" + e.getMessage());
					e.printStackTrace();
					LogFileUtils.rotateLatestLog(globalState);
				}
			}
		}
		if (!copied) {
			outFile.delete();
			return null;
		}
		return Uri.fromFile(outFile);
	}

	// Rebuilds the clickable receiver views when the scanned receiver names change
	static void refreshReceiverList(SendActivity activity) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < activity.receiverList.size(); i++) {
			names.add(activity.receiverList.getName(i));
		}
		int size = names.size();
		// The choose-receiver prompt is set on every refresh that has at least one receiver, even
		// when the views are not rebuilt.
		if (size > 0) {
			activity.statusView.setVisibility(View.VISIBLE);
			activity.statusView.setText(String.format(activity.getString(R.string.waiting_for_choosing_receiver)));
		}
		// Views are rebuilt only when the names or their order changed, so repeated scan results
		// with the same list keep the running animations.
		if (activity.receiverListChanged(names)) {
			activity.receiverCount = size;
			activity.lastReceiverNames = names;
			if (size != 0) {
				activity.receiverContainer.setClickable(false);
				activity.receiverContainer.removeAllViews();
				activity.eventParams = new HashMap<String, String>();
				activity.eventParams.put("count", String.valueOf(size));
				activity.globalState.logFlurryEventWithParams(String.format("%s - %s", "SendActivity", "Scanned receiver count"), activity.eventParams);
				for (int i = 0; i < size; i++) {
					LinearLayout parent = activity.receiverContainer;
					String receiverName = names.get(i);
					Animation ball = AnimationUtils.loadAnimation(activity, R.anim.device_ball_popup);
					Animation name = AnimationUtils.loadAnimation(activity, R.anim.device_name_popup);

					LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
					View r = inflater.inflate(R.layout.item_scanning, parent, false);
					LinearLayout.LayoutParams itemParam = (LinearLayout.LayoutParams) r.getLayoutParams();
					// The first item keeps the inflated margins. Later items get a left margin
					// from computeItemSpacing with 4, 3 or 2 columns for screen modes 1000, 1001
					// and 1002; other modes keep the inflated margins.
					if (i != 0) {
						switch (LayoutUtils.getScreenMode(activity)) {
							case 1000:
								itemParam.setMargins(activity.computeItemSpacing(4), 0, 0, 0);
								break;
							case 1001:
								itemParam.setMargins(activity.computeItemSpacing(3), 0, 0, 0);
								break;
							case 1002:
								itemParam.setMargins(activity.computeItemSpacing(2), 0, 0, 0);
								break;
							default:
								break;
						}
					}
					r.setLayoutParams(itemParam);
					// The view id is the list index, which onClick uses to look the receiver up in
					// receiverList; the tag holds the name only for the click log.
					r.setId(i);
					r.setTag(receiverName);
					r.setClickable(true);
					r.setOnClickListener(activity);

					ImageView iv = (ImageView) r.findViewById(R.id.icon_receiver);
					iv.startAnimation(ball);

					TextView tv = (TextView) r.findViewById(R.id.text_receiver);
					tv.setText(receiverName);
					tv.startAnimation(name);

					activity.receiverContainer.addView(r);
				}
			}
		}
	}

	/**
	 * Shows the permission-denied dialog. true offers leaving or opening settings, and false
	 * offers leaving or asking again. The dialog is kept in permissionDialog so onPause can
	 * dismiss it and onResume can skip a new request while it is showing.
	 */
	@Override
	public final void onStateChanged(boolean shouldOverrideUrlLoading) {
		Spanned stTitle = Html.fromHtml(getString(R.string.permission_denied_title));
		Spanned stContent = Html.fromHtml(getString(R.string.permission_denied_content));
		if (shouldOverrideUrlLoading) {
			permissionDialog = new AlertDialog.Builder(this)
					.setTitle(stTitle)
					.setMessage(stContent)
					.setPositiveButton(R.string.leave, new CloseActivityListener(this))
					.setNegativeButton(R.string.go_to_settings, new NegativeActionListener(this))
					.setCancelable(false)
					.create();
		} else {
			permissionDialog = new AlertDialog.Builder(this)
					.setTitle(stTitle)
					.setMessage(stContent)
					.setPositiveButton(R.string.leave, new ExitActivityListener(this))
					.setNegativeButton(R.string.allow_permission, new ShareTargetsListener(this))
					.setCancelable(false)
					.create();
		}
		permissionDialog.show();
	}

	/**
	 * A failed connection moves the UI to state 22 and posts the failure toast to the UI thread;
	 * success is only logged.
	 */
	@Override
	public final void onResult2(boolean connected) {
		if (connected == false) {
			Log.d("SendActivity", "connected = false");
			uiModel.setState(22);
			runOnUiThread(new SendFailedToastRunnableAlt(this));
		} else {
			Log.d("SendActivity", "connected = true");
		}

	}

	/**
	 * Clears shareDirectly and reloads the username. A name longer than 18 bytes in the default
	 * charset is cut to its first 6 characters, so a 20-byte name shows six characters. The UI
	 * state is then recomputed.
	 */
	@Override
	public final void onFinished() {
		shareDirectly = false;
		globalState.deviceModel = globalState.getUsername();
		if (globalState.deviceModel.getBytes().length > 18) {
			senderNameView.setText("" + globalState.deviceModel.substring(0, 6));
		} else {
			senderNameView.setText("" + globalState.deviceModel);
		}
		updateUiState();
	}

	@Override
	public final void onAccept() {
	}

	@Override
	public final void onReject() {
	}

	@Override
	public final void onLinkClicked() {
		ShareUtils.openLink(this, GlobalVariable.emptyString());
	}

	/**
	 * Starts the view intent only when some activity resolves it, so an unhandled intent is logged
	 * instead of being launched.
	 */
	@Override
	public final void onClose() {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("http://sharelink.example"));
		if (getPackageManager().queryIntentActivities(intent, 0).size() == 0) {
			Log.d("SendActivity", "No activity can handle this intent:" + intent.toString());
		} else {
			startActivity(intent);
		}
	}

	@Override
	protected final void onLibraryReady() {
		// Skipped while sharing directly or before the library reports prepared; otherwise the UI
		// state is recomputed from the service.
		if (shareDirectly || !libPrepared)
			return;

		updateUiState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one passed to startResolutionForResult in onResult. Clearing the
		// flag lets the next onConnected check again, and a cancel shows the app's own GPS dialog.
		switch (requestCode) {
			case 1:
				locationSettingsRequested = false;
				switch (resultCode) {
					case Activity.RESULT_OK:
						//do nothing!
						break;

					case Activity.RESULT_CANCELED:
						globalState.buildGpsDialog(SendActivity.this).show();
						break;
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		String click_label;
		switch (v.getId()) {
			// The stop button finishes the activity right away unless showLoadingDialog returns
			// true.
			case R.id.btn_stop:
				Log.d("SendActivity", "click btn stop");
				click_label = "click btn_stop";
				stopRequested = true;
				if (ccfManager != null) {
					ccfManager.stopService();
				}
				if (!showLoadingDialog()) {
					finish();
				}
				break;
			default:
				String itemLabel = (String) v.getTag();
				Log.d("SendActivity", "click receiver : " + itemLabel + ", id : " + v.getId());

				click_label = "click receiver : " + itemLabel;
				// The clicked view's id is its index in receiverList from refreshReceiverList, so
				// the list must not change between rendering and the click.
				selectedReceiverId = v.getId();
				selectedReceiverName = receiverList.getName(selectedReceiverId);
				sendingItems.senderName = selectedReceiverName;
				receiverSelected = true;
				// Selecting a receiver increments the global pending count, clears the rendered
				// list, moves to state 25 and stops the broadcaster before connecting.
				++globalState.pendingCount;
				resetReceiverSelection();
				uiModel.setState(25);
				ccfManager.stopBroadcaster();
				// Type 0, logged as a session receiver: items and animation go first. An invite is
				// sent only while the service is scanning and the peer reports locked; the break
				// after a successful invite skips only the failure log.
				if (receiverList.getItemType(selectedReceiverId) == 0) {
					Log.d("SendActivity", "onReceiverSelected: RECEIVER_TYPE_SESSION");
					sendItemsToService();
					showReceiverAnimation();

					CCFManager tempNm = ccfManager;
					com.intel.stc.utility.StcSession peer = receiverList.getDevice(selectedReceiverId);
					if (CCFManagerServiceState.SERVICE_SENDER_SCANNING == tempNm.getServiceState() && peer.isLocked()) {
						((GlobalVariable) tempNm.getApplicationContext()).setMode(GlobalVariable.altMode);
						if (tempNm.getConnectionHandler().inviteUser(peer)) {
							Log.d("CCFManager", "connecting to peer, waiting connecting response");
							break;
						}
						Log.d("CCFManager", "connecting to peer failed");
					}
				} else if (receiverList.getItemType(selectedReceiverId) == 1) {
					Log.d("SendActivity", "onReceiverSelected: RECEIVER_TYPE_SSID");
					ScanResult selectedPeerScanResult = receiverList.getWifiResult(selectedReceiverId);
					if (selectedPeerScanResult != null) {
						Log.d("SendActivity", "onReceiverSelected: RECEIVER_TYPE_SSID, SSID = "
								+ selectedPeerScanResult.SSID + ", BSSID = " + selectedPeerScanResult.BSSID);
					}
					// Type 1, logged as an SSID receiver: joins the group named by the encoded
					// receiver name. Items are handed over only on success; failure shows state 22
					// and a toast.
					if (ccfManager.joinGroup2(
							ShareUtils2.encodeSlId(selectedReceiverName))) {
						sendItemsToService();
						showReceiverAnimation();
					} else {
						uiModel.setState(22);
						runOnUiThread(new SendFailedToastRunnable(this));
					}
				} else if (receiverList.getItemType(selectedReceiverId) == 2) {
					// Type 2, logged as a failover receiver: hands the peer's signal and level to
					// onPcHostFound after queuing the items.
					Log.d("SendActivity", "onReceiverSelected: RECEIVER_TYPE_FAILOVER");
					sendItemsToService();
					showReceiverAnimation();
					PeerDevice peer = receiverList.getPeer(selectedReceiverId);
					ccfManager.onPcHostFound(new PcHostInfo(peer.signal, peer.level));
				}
		}
		// Every click, stop or receiver, is logged as an analytics event with its label.
		eventParams = new HashMap<String, String>();
		eventParams.put("id", click_label);
		String eventLabel = String.format("%s - %s", "SendActivity", "Click btn");
		globalState.logFlurryEventWithParams(eventLabel, eventParams);
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d("SendActivity", "Connection onConnected");

		// Issues one location settings check per pending request; the result arrives in onResult.
		if (!locationSettingsRequested) {
			locationSettingsRequested = true;
			PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(
					googleClient,
					settingsRequest
			);
			result.setResultCallback(this);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d("SendActivity", "Connection fail");
	}

	@Override
	public void onConnectionSuspended(int num) {
		Log.d("SendActivity", "Connection Suspended");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("DDS", "SendActivity onCreate");
		setContentView(R.layout.activity_send);
		this.mContext = getApplicationContext();

		globalState = (GlobalVariable) getApplicationContext();
		// Logging is initialised and then disabled, so the writeLog calls that follow only take
		// effect if logging is enabled again.
		FileLogger.init(globalState.getLatestLogDir(), "Log");
		FileLogger.disable();
		FileLogger.writeLog("SendActivity", "onCreate");

		this.intentHandled = false;
		int screenMode = LayoutUtils.getScreenMode(mContext);
		// Screen mode 1002 locks portrait; every other mode follows the sensor.
		if (screenMode == 1002) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.hide();
		}

		titleView = (TextView) this.findViewById(R.id.textViewColorful);
		int statusBarHeight = 0;
		Resources res = this.getResources();
		// The title view becomes a transparent spacer as tall as the status bar. It is sized only
		// when the platform defines the windowTranslucentStatus attribute; otherwise its height is
		// 0.
		int statusBarNormal = res.getIdentifier("windowTranslucentStatus", "attr", "android");
		if (statusBarNormal != 0) {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}
		}
		titleView.setHeight(statusBarHeight);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			titleView.setBackground(new ColorDrawable(Color.TRANSPARENT));
		} else {
			titleView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		titleView.setVisibility(View.VISIBLE);

		this.rippleLayout = (RelativeLayout) this.findViewById(R.id.layout_ripple);
		this.receiverContainer = (LinearLayout) this.findViewById(R.id.view_receivering);
		this.setTimeoutHelpText("");

		this.receiverList = new DeviceList();

		senderNameView = (TextView) findViewById(R.id.textview_sender);
		// When sharing directly, the existing deviceModel is kept; otherwise it is reloaded from
		// the username. The same 18-byte truncation as in onFinished applies.
		if (!shareDirectly) {
			globalState.deviceModel = globalState.getUsername();
		}
		if (globalState.deviceModel.getBytes().length > 18) {
			senderNameView.setText("" + globalState.deviceModel.substring(0, 6));
		} else {
			senderNameView.setText("" + globalState.deviceModel);
		}
		statusView = (TextView) findViewById(R.id.textview_status);
		statusView.setGravity(Gravity.CENTER);
		statusView.setVisibility(View.VISIBLE);
		statusView.setText(getResources().getString(R.string.open_sender_hint));
		statusView.setSingleLine(false);
		completenessView = (TextView) findViewById(R.id.textview_completeness);

		stopButton = (Button) findViewById(R.id.btn_stop);
		stopButton.setBackgroundResource(R.drawable.sharerim_main_button);
		stopButton.setTransformationMethod ( null );
		stopButton.setOnClickListener(this);

		uiModel = new UIStateModel();

		// Restores the values written by onSaveInstanceState, using the same keys and the same
		// defaults as the field initialisers.
		if (savedInstanceState != null) {
			selectedReceiverId = savedInstanceState.getInt("save.data.selected.server.pos", -1);
			selectedReceiverName = savedInstanceState.getString("save.data.selected.server.name", "");
			receiverSelected = savedInstanceState.getBoolean("save.data.receiver.selected", false);
			receiverAnimationShown = savedInstanceState.getBoolean("save.data.flag.send.animation", false);
			wifiApConfigured = savedInstanceState.getBoolean("save.data.wifiap.config", false);
			uiState = savedInstanceState.getInt("save.data.current.uistate", 20);
			this.connectionTimedOut = savedInstanceState.getBoolean("save.data.senderconnection.timeout", false);
			this.transferTimeSaved = savedInstanceState.getBoolean("save.data.saving.transferringtime", false);
			this.cachedFilePath = savedInstanceState.getString("save.data.saving.pathstring", null);
		} else {
			globalState.setAnalyticsEnabled(true, this);

			Log.d("SendActivity", "onCreate() first-create SendActivity");
		}

		// Photo animations play only when no receiver animation was shown and the static selection
		// is empty.
		if (!this.receiverAnimationShown && -1 == this.selectedReceiverId) {
			startPhotoAnimations();
		}

		// Get extras from Intent
		try {
			sendingItems = new SendManifest();
			Intent intent = this.getIntent();
			if (intent != null) {
				handleIncomingIntent(intent);
				intentHandled = true;
			}
		} catch (NullPointerException | NumberFormatException e) {
			Log.e("SendActivity", "NullPointerException at parsing mSendingItems !!!");
			FileLogger.writeLog("SendActivity", "Parsing mSendingItems Exception. e.message=" + e.getMessage());
			e.printStackTrace();
			LogFileUtils.rotateLatestLog(globalState);
			Log.w("SendActivity", "not support 1");
			Toast.makeText(mContext, R.string.type_not_supported, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		globalState.logFlurryEvent(String.format("%s - %s", "SendActivity", "View Send page"));

		// The Wi-Fi support flag is set unconditionally for every send session.
		globalState.isWifiSupported = true;
		if (this.connectionTimedOut) {
			showConnectionTimeoutDialog();
		}
		this.locationChecked = false;
		buildGoogleApiClient();

		// High-accuracy request with 10 s and 5 s intervals. It is only used to build the settings
		// request that onConnected checks; this activity does not subscribe to location updates.
		locationRequest = new LocationRequest();
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		settingsRequest = builder.build();
	}

	@Override
	protected void onDestroy() {
		Log.e("SendActivity", "onDestroy");
		FileLogger.writeLog("SendActivity", "onDestroy");
		this.titleView = null;
		this.rippleLayout = null;
		// Animator listeners hold this activity, so they are stripped to keep running animators
		// from calling back into a destroyed instance.
		this.receiverContainer.setOnClickListener(null);
		if (scaleXSet != null) {
			scaleXSet.removeAllListeners();
		}
		if (scaleYSet != null) {
			scaleYSet.removeAllListeners();
		}
		if (alphaSet != null) {
			alphaSet.removeAllListeners();
		}
		if (photoAnimSet1 != null) {
			photoAnimSet1.removeAllListeners();
		}
		if (photoAnimSet2 != null) {
			photoAnimSet2.removeAllListeners();
		}
		if (photoAnimSet3 != null) {
			photoAnimSet3.removeAllListeners();
		}
		if (photoAnimSet4 != null) {
			photoAnimSet4.removeAllListeners();
		}
		if (photoAnimSet5 != null) {
			photoAnimSet5.removeAllListeners();
		}
		if (photoAnimSet6 != null) {
			photoAnimSet6.removeAllListeners();
		}
		if (photoAnimSet7 != null) {
			photoAnimSet7.removeAllListeners();
		}
		if (photoAnimSet8 != null) {
			photoAnimSet8.removeAllListeners();
		}
		stopButton.setOnClickListener(null);
		//Delete extra data stored the variable
		selectedReceiverId = -1;
		// Resets the static selection so the next instance starts with nothing selected and plays
		// the photo animations.
		selectedReceiverName = null;
		super.onDestroy();
	}

	/**
	 * Delivered on the posting thread, so UI work is posted with runOnUiThread and state changes
	 * go through uiModel's observers.
	 */
	public void onEvent(SendingSessionEvt evt) {
		if (SendingSessionEvt.SendingSessionState.SESSION_START == evt.state) {
			if (ccfManager != null) {
			// Device lists are merged only while the service is scanning. The first list is kept
			// whole. Later lists replace devices and Wi-Fi results when present and add only their
			// first peer.
			if (CCFManagerServiceState.SERVICE_SENDER_SCANNING == ccfManager.getServiceState()) {
					uiModel.extraInfo = getResources().getString(R.string.open_sender_hint);

					if (evt.deviceList != null) {
						if (uiModel.detail == null) {
							uiModel.detail = evt.deviceList;
						} else {
							List<com.intel.stc.utility.StcSession> devices = evt.deviceList.getDevices();
							List<ScanResult> wifiResults = evt.deviceList.getWifiResults();
							List<PeerDevice> peers = evt.deviceList.getPeers();
							if (devices != null)
								uiModel.detail.setDevices(devices);
							if (wifiResults != null)
								uiModel.detail.setWifiResults(wifiResults);
							if (peers != null)
								uiModel.detail.addPeer(peers.get(0));
						}

						uiModel.setState(20);
						// The progress dialog is dismissed once at least one receiver is known.
						if (uiModel.detail != null && uiModel.detail.size() > 0)
							runOnUiThread(new DismissProgressDialogRunnable(SendActivity.this));
					}
				}
			}
		} else if (SendingSessionEvt.SendingSessionState.SESSION_CONNECTING == evt.state) {
			// Connecting events change the UI only while the service is discovering.
			if (ccfManager.getServiceState() == CCFManagerServiceState.SERVICE_SENDER_CCFDISCOVERING) {
				uiModel.setState(23);
			}
        } else if (SendingSessionEvt.SendingSessionState.SESSION_PROGRESS == evt.state) {
			uiModel.setValues(evt.errorCode, evt.progress, evt.totalSize);
			uiModel.setState(21);
		} else if (SendingSessionEvt.SendingSessionState.SESSION_END == evt.state) {
			uiModel.setState(22);
		}else if (SendingSessionEvt.SendingSessionState.SESSION_HAVE_SEND_FILE_LIST == evt.state) {
			uiModel.setState(24); 
		}else if (SendingSessionEvt.SendingSessionState.SESSION_DISMISS_CONNECTIONTIMEOUT_DIALOG == evt.state) {
			// Dialog.dismiss hands itself to the dialog's own thread.
			if(errorDialog != null && errorDialog.isShowing()){
				errorDialog.dismiss();
				// The flag is cleared only when a showing dialog was actually dismissed.
				connectionTimedOut = false;
			} 
		}
	}

	/**
	 * Delivered on the main thread, so fragments and dialogs can be shown directly.
	 */
	public void onEventMainThread(SendingTimeoutEvt evt) {
		if (evt.timeoutType == SendingTimeoutEvt.SendingTimeoutEnum.TIMEOUT_FIND_AP) {
			// The help text is computed only before the first timeout fragment exists, so later
			// timeouts reuse the first SSID's text. The value "0x" is handled like no SSID.
			if (null == timeoutDialogFragment) {
				if (evt.ssid == null || evt.ssid.compareTo("0x") == 0) {
					setTimeoutHelpText(null);
				} else {
					setTimeoutHelpText(evt.ssid);
				}
			}
			// A new fragment is created on every scan timeout, but it is shown only when the
			// activity is not finishing and no receiver has been found yet.
			timeoutDialogFragment = ChangelogDialogFragment.newInstance(timeoutHelpText, getResources().getString(R.string.search_timeout_title));
			if (!this.isFinishing()) {
				if (uiModel.detail == null || uiModel.detail.size() <= 0) {
					timeoutDialogFragment.show(getFragmentManager(), "changelogdialog");
					globalState.logFlurryEvent(String.format("%s - %s", "SendActivity", "Show scan timeout dialog"));
				}
			}
		} else if (evt.timeoutType == SendingTimeoutEvt.SendingTimeoutEnum.TIMOUT_CONNECTION) {
			showConnectionTimeoutDialog();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: instead of leaving, a yes/no confirmation dialog decides
		// whether to exit.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (!this.isFinishing()) {
				AlertDialog stopdialog = new AlertDialog.Builder(this, R.style.ShareLinkAlertDialogTheme)
						.setCancelable(true).setTitle(R.string.app_name)
						.setMessage(R.string.sharerim_dialog_stop_send)
						.setPositiveButton(android.R.string.yes, new ExitDialogConfirmListener(this))
						.setNegativeButton(android.R.string.no, new ExitDialogCancelListener(this))
						.create();
				stopdialog.show();

				if (stopdialog != null) {

				 /* change the divider color */
					int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
					View divider = stopdialog.findViewById(dividerId);
					if (divider != null) {
						divider.setBackgroundColor(getResources().getColor(R.color.app_bg));
					}

				 /* change the title text color */
					int textViewId = getResources().getIdentifier("android:id/alertTitle", null, null);
					if (textViewId != 0) {
						TextView tv = (TextView) stopdialog.findViewById(textViewId);
						tv.setTextColor(Color.BLACK);
					}
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("SendActivity", "Connection Changed");
	}

	@Override
	protected void onPause() {
		Log.d("DDS", "SendActivity onPause 1");
		FileLogger.writeLog("SendActivity", "onPause");
		super.onPause();
		// Only the first three sets are cancelled; these hold the dot animations once
		// createPointAnimation has run.
		if (photoAnimSet1 != null) {
			photoAnimSet1.cancel();
		}
		if (photoAnimSet2 != null) {
			photoAnimSet2.cancel();
		}
		if (photoAnimSet3 != null) {
			photoAnimSet3.cancel();
		}
		if (this.isFinishing()) {
			globalState.setAnalyticsEnabled(false, this);
		}
		// When finishing, the transfer timing markers are cleared, the group is left and the
		// service is stopped, so no timing report outlives the activity.
		if (this.isFinishing() && ccfManager != null) {
			ccfManager.lastActivity = null;
			ccfManager.lastTimestamp = -1;

			ccfManager.leaveGroup2();

			this.stopCCFService();
		}
		// While globalState.isLoggingEnabled is true, a scanning service is disconnected and
		// leaves the group even when the activity is not finishing.
		if (globalState.isLoggingEnabled && ccfManager != null && ccfManager.getServiceState() == CCFManagerServiceState.SERVICE_SENDER_SCANNING) {
			ccfManager.disconnect();
			ccfManager.leaveGroup2();
		}
		if (permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.dismiss();
		}
		Log.d("DDS", "SendActivity onPause 2");
		// Mirrors the registration in onResume, so events and model updates reach only a resumed
		// activity.
		EventBus.getDefault().unregister(this);
		this.uiModel.deleteObserver(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		GlobalVariable.handlePermissionResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onResult(LocationSettingsResult locationSettingsResult) {
		final Status status = locationSettingsResult.getStatus();
		switch (status.getStatusCode()) {
			case LocationSettingsStatusCodes.SUCCESS:
				Log.i("SendActivity", "All location settings are satisfied.");
				break;
			// The resolution dialog is started only when the GPS provider is off; its result
			// returns through onActivityResult with request code 1.
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				Log.i("SendActivity", "Location settings are not satisfied. Show the user a dialog toupgrade location settings ");
				try {
					LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
					boolean GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if (!GpsStatus) {
						status.startResolutionForResult(SendActivity.this, 1);
					}
				} catch (IntentSender.SendIntentException e) {
					Log.i("SendActivity", "PendingIntent unable to execute request.");
				}
				break;
			// The settings cannot be changed from here, so the app's own GPS dialog is shown when
			// the GPS provider is off.
			case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
				Log.i("SendActivity", "Location settings are inadequate, and cannot be "
						+ "fixed here. Dialog not created.");
				LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
				boolean GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (!GpsStatus) {
					globalState.buildGpsDialog(SendActivity.this).show();
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		Log.d("DDS", "SendActivity onResume");
		FileLogger.writeLog("SendActivity", "onResume");
		super.onResume(); // Always call the superclass method first
		this.uiModel.addObserver(this);
		EventBus.getDefault().register(this);

		// A receiver was already chosen, so the dot animations restart and the list is cleared,
		// which makes the next refresh rebuild it.
		if (true == this.receiverSelected) {
			createPointAnimation(R.id.imageview_point1, 0, 1).start();
			createPointAnimation(R.id.imageview_point2, 83, 2).start();
			createPointAnimation(R.id.imageview_point3, 166, 3).start();
			this.receiverContainer.setVisibility(View.VISIBLE);
			resetReceiverSelection();
		}
		// A pending flag set on the service finishes this activity once and is reset so it is not
		// acted on again.
		if (ccfManager != null && ccfManager.pendingFlag) {
			ccfManager.pendingFlag = false;
			this.finish();
		}

		// Permissions are requested only when sharing directly and no permission dialog is
		// currently showing.
		if (shareDirectly && (permissionDialog == null || (permissionDialog != null && permissionDialog.isShowing() == false))) {
			globalState.requestPermissionsIfNeeded(this, new ArrayList<String>(Arrays.asList(ConstantValue.PERMISSIONS)));
		}

		// Without Play services the settings check cannot run, so the GPS provider is checked
		// directly.
		if (shareDirectly && !globalState.isPlayServicesAvailable()) {
			LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			boolean GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!GpsStatus) {
				globalState.buildGpsDialog(SendActivity.this).show();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("save.data.recreate", true);

		outState.putBoolean("save.data.receiver.selected", this.receiverSelected);
		outState.putBoolean("save.data.flag.send.animation", this.receiverAnimationShown);
		outState.putInt("save.data.selected.server.pos", this.selectedReceiverId);
		outState.putString("save.data.selected.server.name", this.selectedReceiverName);
		outState.putBoolean("save.data.wifiap.config", this.wifiApConfigured);
		// The model's current state is stored under the key that onCreate reads back into uiState.
		outState.putInt("save.data.current.uistate", uiModel.state);
		outState.putBoolean("save.data.senderconnection.timeout", this.connectionTimedOut);
		outState.putBoolean("save.data.saving.transferringtime", this.transferTimeSaved);
		outState.putString("save.data.saving.pathstring", this.cachedFilePath);
	}

	@Override
	protected void onStart() {
		FileLogger.writeLog("SendActivity", "onStart");
		super.onStart();
		// When the system property starts with "1", binding needs the user's consent. A remembered
		// choice is read from preferences, and a refusal finishes the activity; otherwise a
		// consent dialog replaces any progress dialog.
		if (ReflectionUtils.getSystemProperty("persist.sys.cta.security").toLowerCase().startsWith("1")) {
			if (rememberSettings) {
				SharedPreferences stcPreferences = this.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
				wantsBind = stcPreferences.getBoolean("cta.use.network", false);
				if (!wantsBind) {
					finish();
					return;
				}
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				View checkBoxView = View.inflate(this, R.layout.cta_dialog, null);
				CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.cta_checkbox);
				checkBox.setOnCheckedChangeListener(new CtaRememberCheckListener(this));
				progressDialog = new AlertDialog.Builder(SendActivity.this)
						.setView(checkBoxView)
						.setTitle(R.string.app_name)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setCancelable(false)
						.setPositiveButton(R.string.cta_btn_allow, new CtaDialogConfirmListener(this))
						.setNegativeButton(R.string.cta_btn_deny, new CtaDialogCancelListener(this))
						.show();
			}
		} else {
			wantsBind = true;
		}
		// The service starts only when binding is allowed, while the Google API client connects on
		// every start.
		if (wantsBind) {
			this.startCCFService();
		}
		this.googleClient.connect();
	}

	@Override
	protected void onStop() {
		FileLogger.writeLog("SendActivity", "onStop");
		super.onStop();
		this.googleClient.disconnect();
	}

	/**
	 * Only UIStateModel payloads are handled. They are posted to the UI thread because setState is
	 * also called from onEvent, which may run on another thread.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof UIStateModel) {
			UIStateModel passedModel = (UIStateModel) data;
			runOnUiThread(new UiStateUpdater(this, passedModel));
		}
	}
}
