/*
 * Plays a drop-away effect for a view. animateViewToTarget copies the view into a bitmap, places
 * the copy as an ImageView over the view inside root, and animates the copy shrinking, fading and
 * sliding toward the bottom centre of the screen over 750 ms. The original view is not moved. When
 * the animation ends, AnimationEndListener hands the copy to the listener; the helper itself never
 * removes it from root.
 */
package com.teltario.sharerim.Utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public final class ViewAnimationHelper {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void animateViewToTarget(Context context, ViewGroup root, View view,
            OnViewAnimationListener listener) {

        // create snapshot view
        ImageView snapshotView = new ImageView(context);
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            snapshotView.setBackgroundDrawable(
                    new BitmapDrawable(context.getResources(), captureViewBitmap(view)));
        } else {
            snapshotView.setBackground(
                    new BitmapDrawable(context.getResources(), captureViewBitmap(view)));
        }

        // adjust position
        int[] positions = new int[2];
        view.getLocationOnScreen(positions);
        // Screen coordinates go straight into the margins, so the copy lines up with the view only
        // when root starts at the screen's top-left corner.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
        params.leftMargin = positions[0];
        params.topMargin = positions[1];
        root.addView(snapshotView, params);

        // animate the snapshot view to target
        AnimationSet animSet = new AnimationSet(true);
        // Scaling from 1 to 0 about the centre, together with alpha going from 1 to 0, makes the
        // copy shrink and vanish. AnimationSet(true) makes all three animations share one
        // interpolator.
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animSet.addAnimation(scaleAnim);
        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        animSet.addAnimation(alphaAnim);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        int[] position = new int[2];
        view.getLocationOnScreen(position);

        // Worked example with a 1080x1920 screen and a 200x100 view at (100, 300). targetLeft =
        // 540 - 100 = 440, so dx = 340. targetBottom = 1920 - 50 = 1870, so dy = 1570. This moves
        // the copy's top-left corner to (440, 1870).
        int targetLeft = metrics.widthPixels / 2 - view.getMeasuredWidth() / 2;
        int targetBottom = metrics.heightPixels - view.getMeasuredHeight() / 2;
        TranslateAnimation translateAnim = new TranslateAnimation(0, targetLeft - position[0],
                0, targetBottom - position[1]);
        animSet.addAnimation(translateAnim);
        animSet.setDuration(750);
        animSet.setRepeatCount(0);
        // ZORDER_TOP draws the animating copy above other content while the animation runs.
        animSet.setZAdjustment(Animation.ZORDER_TOP);
        animSet.setAnimationListener(new AnimationEndListener(listener, snapshotView));
        snapshotView.startAnimation(animSet);
    }

    /**
     * @return the captured bitmap of the view
     */
    private static Bitmap captureViewBitmap(View view) {
        // Uses the measured size, so the view must already be measured with non-zero width and
        // height, or createBitmap throws. The view is laid out again at its current bounds before
        // it is drawn onto the canvas.
        Bitmap bmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return bmp;
    }
}
