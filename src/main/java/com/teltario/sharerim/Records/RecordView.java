/*
 * A list row that shows one ShareItem's transfer: its name, thumbnail, progress bar, percentage
 * and status texts, and a cancel button. bindItem sets the row once from the item's current state.
 * After that, as an Observer, update passes each change to a RecordMessageHandler, which changes
 * the widgets on its own thread, while RecordCancelClickListener reacts to the button. Both
 * helpers read and write the package-private fields here directly, so those fields and the bound
 * item are their shared state.
 */
package com.teltario.sharerim.Records;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Records.ShareItem.ShareItemState;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.Utils.ThumbnailUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public final class RecordView extends LinearLayout implements Observer {
    /**
     * Static, so it is shared by every row. Each constructor call overwrites it with the saved
     * preference when that is non-empty, and the ERROR handler reads it.
     */
    static String saveDirectory = Environment.getExternalStorageDirectory()
            .toString() + "/ShareLink";
    String canceledText;
    String insufficientStorageText;
    Context mContext;
    DisplayImageOptions displayOptions;
    HashMap<String, String> analyticsParams;

    ShareItem shareItem;
    TextView failedView;
    private TextView titleView;
    private TextView statusView;
    TextView progressInfoView;
    TextView progressPercentageView;
    TextView transferringStatusView;
    private View rootView;
    ImageView thumbnail;
    ProgressBar progressBar;
    ImageButton operationButton;

    /**
     * Created in a field initializer, so the handler is tied to the looper of the thread that
     * constructs the view.
     */
    private Handler mHandler = new RecordMessageHandler(this);
    private OnClickListener cancelClickListener = new RecordCancelClickListener(this);

    public RecordView(Context context) {
        super(context);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootView = inflater.inflate(R.layout.record, this, true);

        thumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);
        titleView = (TextView) rootView.findViewById(R.id.title);
        statusView = (TextView) rootView.findViewById(R.id.status);
        failedView = (TextView) rootView.findViewById(R.id.failed);
        progressInfoView = (TextView) rootView.findViewById(R.id.progress_info);
        progressInfoView.setVisibility(View.GONE);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        // Green is the default bar tint; the error paths change it to grey.
        progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.soft_green), Mode.SRC_IN);

        progressPercentageView = (TextView) rootView.findViewById(R.id.progress_percentage);
        transferringStatusView = (TextView) rootView.findViewById(R.id.progress_transferring_status);
        operationButton = (ImageButton) rootView.findViewById(R.id.button_operation);
        operationButton.setOnClickListener(cancelClickListener);

        mContext = context;
        canceledText = mContext.getString(R.string.receive_canceled);
        insufficientStorageText = mContext
                .getString(R.string.receive_insufficient_storage);

        // When the key is unset, the fallback is the external storage root, which is non-empty, so
        // the static value is replaced by that root without the subfolder.
        SharedPreferences sharedPref = mContext.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
        String saveLocation = sharedPref.getString("save.location",
                Environment.getExternalStorageDirectory().getAbsolutePath());
        if (saveLocation != null && saveLocation.length() != 0) {
            saveDirectory = saveLocation;
        }
    }

    /**
     * Also makes the bar visible, so every path that sets progress reveals the bar too.
     */
    final void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the row to an item and picks one of three looks: running, stopped short (error or
     * cancelled), or finished. The item is kept for getShareItem and the handler, and the display
     * options for later thumbnail loads. Any exception is logged and leaves the row partly set.
     */
    public final void bindItem(ShareItem mShareItem,
            DisplayImageOptions dis) {
        this.displayOptions = dis;

        // Runs before the try, so the insufficient-storage text shows even if binding fails later;
        // the stopped branch below sets it again.
        if (mShareItem.getErrorCode() == 107) {
            Log.e("RecordView", "insufficient storage");
            progressPercentageView.setTextColor(Color.RED);
            progressPercentageView.setText(insufficientStorageText);
            operationButton.setVisibility(View.GONE);
        }

        Log.i("RecordView", "bindItemRecord");
        try {
            // Stored first, so getShareItem and the handler see this item even if a later step
            // throws.
            shareItem = mShareItem;

            String name = mShareItem.getName();
            ConstantValue.ContentType mime_type = mShareItem.getContentType();

            boolean openin = mShareItem.isThumbnail();

            titleView.setText(name);

            // A completed item is forced to its full size, so the finished check below holds even
            // when its byte count lags behind.
            if (mShareItem.getState() == ShareItemState.COMPLETED) {
                mShareItem.setProgress(mShareItem.getTotalSize());
            }

            boolean finished = mShareItem.getProgress() == mShareItem
                    .getTotalSize() ? true : false;

            // Running case: fewer bytes than the total, and the state is neither ERRORS nor
            // CANCELED.
            if (!finished && mShareItem.getState() != ShareItemState.ERRORS
                    && mShareItem.getState() != ShareItemState.CANCELED) {
                // For example, a fraction of 0.25 with a max of 100 gives 25, shown as "25%". At 0
                // the info line with the total size stays visible until bytes arrive.
                final int progress = (int) (mShareItem.getProgressFraction() * progressBar
                        .getMax());

                if (0 == progress) {
                    progressInfoView.setVisibility(View.VISIBLE);
                } else {
                    progressInfoView.setVisibility(View.GONE);
                }

                setProgress(progress);

                progressPercentageView.setTextColor(Color.BLACK);
                progressPercentageView.setText(progress + "%");
                operationButton.setVisibility(View.VISIBLE);
            }
            else if (mShareItem.getProgress() != mShareItem.getTotalSize()) {
                final int progress = (int) (mShareItem.getProgressFraction() * progressBar
                        .getMax());
                setProgress(progress);

                progressBar.getProgressDrawable().setColorFilter(
                        Color.GRAY, Mode.SRC_IN);
                progressPercentageView.setTextColor(Color.RED);
                progressInfoView.setVisibility(View.VISIBLE);

                if (mShareItem.getErrorCode() == 107) {
                    Log.e("RecordView", "insufficient storage");
                    progressPercentageView.setText(insufficientStorageText);
                }
                else {
                    progressBar.getProgressDrawable().setColorFilter(
                            Color.GRAY, Mode.SRC_IN);
                    progressPercentageView.setText(canceledText);
                }

                // The button is hidden for any nonzero error code, and also when the scaled
                // progress is exactly 100.
                if (mShareItem.getErrorCode() != 0) {
                    operationButton.setVisibility(View.GONE);
                }

                if (100 == progress) {
                    operationButton.setVisibility(View.GONE);
                }
            }
            else {
                // Finished case, reached when bytes done equal the total: full bar, green tint,
                // finished text, and no cancel button.
                setProgress(100);

                transferringStatusView.setVisibility(View.GONE);
                progressPercentageView.setTextColor(Color.BLACK);
                progressPercentageView.setText(R.string.menu_history_finished);
                progressInfoView.setVisibility(View.VISIBLE);
                progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.soft_green), Mode.SRC_IN);

                operationButton.setVisibility(View.GONE);
            }

            // The info line shows the total size whichever branch ran; in the running branch it is
            // visible only at 0.
            progressInfoView.setText(String
                    .format(ShareUtils2.formatFileSize(mShareItem.getTotalSize())));

            // The thumbnail URI comes from the item's URI string, content type and thumbnail flag,
            // and loads with the stored display options.
            ImageLoader
                    .getInstance()
                    .displayImage(
                            ThumbnailUtils.getThumbnailUri(getContext(), shareItem.getUriString(), mime_type, openin),
                            thumbnail, displayOptions);
        }
        catch (Exception e) {
            Log.w("RecordView", e);
        }
    }

    /**
     * 
     * @return the current share item related to this view
     */
    public final ShareItem getShareItem() {
        return shareItem;
    }

    /**
     * Does no UI work itself. It wraps the change object in message 17, and RecordMessageHandler
     * casts that object to an EventElement, so data must be one.
     */
    @Override
    public final void update(Observable observable, Object data) {
        mHandler.sendMessage(mHandler.obtainMessage(
                17, data));
    }
}
