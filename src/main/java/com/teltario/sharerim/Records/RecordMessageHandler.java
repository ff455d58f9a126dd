/*
 * Applies share-item changes to a RecordView on the looper of the thread that built the handler.
 * RecordView.update sends a message with what 17 and an EventElement as obj. For each message,
 * this handler reads the view's current ShareItem and, for PROGRESS, COMPLETE or ERROR, sets the
 * progress bar, its colour filter, the percentage, status and info texts, and the button's
 * visibility. Other message codes and other elements change nothing.
 */
package com.teltario.sharerim.Records;

import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;

import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.Utils.ThumbnailUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

final class RecordMessageHandler extends Handler {
    private final RecordView recordView;

    RecordMessageHandler(final RecordView recordView) {
        super();
        this.recordView = recordView;
    }

    @Override
    public final void handleMessage(final Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            // 17 is the code RecordView.update uses, and it is the only code handled here.
            case 17:
                ShareItem.EventElement e = (ShareItem.EventElement) msg.obj;
                ShareItem shareItem = recordView.getShareItem();

                switch (e) {
                    case PROGRESS:
                        // Scales the fraction to the bar's range: with a max of 100 and a fraction
                        // of 0.42 this gives 42, and the text below shows "42%". The text shows
                        // the bar value itself, so it reads as a percent only when the max is 100.
                        final int progress = (int) (shareItem.getProgressFraction() * recordView.progressBar
                                .getMax());

                        recordView.setProgress(progress);
                        recordView.progressInfoView.setVisibility(View.GONE);
                        recordView.progressPercentageView
                                .setTextColor(Color.BLACK);
                        recordView.transferringStatusView.setTextColor(Color.GRAY);

                        // Usage text built from the total size and the bytes done, with two
                        // trailing spaces as padding.
                        String progress_text = ShareUtils2.formatStorageUsage(
                                shareItem.getTotalSize(),
                                shareItem.getProgress()) + "  ";

                        recordView.transferringStatusView
                                .setText(progress_text);
                        recordView.progressPercentageView.setText(progress
                                + "%");
                        recordView.operationButton.setVisibility(View.VISIBLE);

                        // Filled with the formatted total size while hidden above, so the text is
                        // ready when a later ERROR or COMPLETE update makes the line visible.
                        recordView.progressInfoView
                                .setText(String
                                        .format(ShareUtils2.formatFileSize(shareItem
                                                .getTotalSize())));

                        break;

                    case COMPLETE:
                        // Forces bytes done to equal the total, so the item itself reads as
                        // finished and the info line below shows the full size.
                        shareItem.setProgress(shareItem.getTotalSize());

                        recordView.setProgress(recordView.progressBar.getMax());
                        recordView.progressPercentageView.setTextColor(Color.BLACK);

                        recordView.transferringStatusView.setVisibility(View.GONE);
                        // Tints the bar green, the same filter RecordView uses for finished items.
                        recordView.progressBar.getProgressDrawable().setColorFilter(recordView.getResources().getColor(R.color.soft_green), Mode.SRC_IN);
                        recordView.progressPercentageView.setText(R.string.menu_history_finished);
                        recordView.progressInfoView.setText(String.format(ShareUtils2.formatFileSize(shareItem.getProgress())));
                        recordView.progressInfoView.setVisibility(View.VISIBLE);
                        recordView.operationButton.setVisibility(View.GONE);

                        // Loads the thumbnail again now that the file is complete, using the same
                        // URI lookup as RecordView.bindItem.
                        ImageLoader
                        .getInstance()
                        .displayImage(
                                ThumbnailUtils.getThumbnailUri(recordView.getContext(),
                                        shareItem.getUriString(),
                                        shareItem.getContentType(),
                                        shareItem.isThumbnail()),
                                recordView.thumbnail, recordView.displayOptions);
                        break;

                    case ERROR:
                        recordView.progressPercentageView.setTextColor(Color.RED);

                        try {
                            StatFs stat = new StatFs(RecordView.saveDirectory);
                            stat.getBlockSize();
                            stat.getAvailableBlocks();

                        }
                        catch (final Exception e2) {
                        }

                        // Error code 107 is the only one shown as insufficient storage, matching
                        // RecordView.bindItem; every other error reads as cancelled.
                        if (shareItem.getErrorCode() == 107) {
                            recordView.progressPercentageView.setText(recordView.insufficientStorageText);
                        }
                        else {
                            recordView.progressPercentageView.setText(recordView.canceledText);
                        }

                        recordView.operationButton.setVisibility(View.GONE);
                        recordView.transferringStatusView.setVisibility(View.GONE);
                        // Greys the bar to mark the transfer as stopped, and shows the info line
                        // with the total size set by an earlier bind or PROGRESS update.
                        recordView.progressBar.getProgressDrawable().setColorFilter(Color.GRAY, Mode.SRC_IN);
                        recordView.progressInfoView.setVisibility(View.VISIBLE);
                        recordView.failedView.setTextColor(Color.RED);

                        break;

                    default:
                        break;
                }
                break;
        }
    }
}
