/*
 * Covers the activity for three seconds with a full-screen splash: a black background, the splash
 * bitmap centred, and an optional age-rating badge in the top-end corner. show builds the views,
 * adds them as an application window through the activity's WindowManager, and posts their removal
 * after 3000 ms. All state is kept in static fields shared by every call. The delayed task removes
 * the view that its own call added, so a second call within three seconds leaves neither behind.
 */
package com.mitanor.archiver.sdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mitanor.archiver.sdk.util.AssetsViewHelper;
import com.mitanor.archiver.sdk.util.DensityUtil;

public class SplashView {

    private static ImageView ageView;
    private static ImageView splash;
    private static WindowManager.LayoutParams splashParams;
    private static WindowManager wm;
    private static RelativeLayout splashRl;

    public static void show(final Activity act, int age) {

        splashRl = new RelativeLayout(act);
        LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        splashRl.setLayoutParams(rlParams);
        splashRl.setBackgroundColor(Color.BLACK);
        splash = new ImageView(act);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        splash.setLayoutParams(params);
        ageView = new ImageView(act);
        RelativeLayout.LayoutParams ageParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        ageParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        int margin = DensityUtil.dip2px(act, 16);
        ageParams.setMargins(margin, margin, margin, margin);
        ageView.setLayoutParams(ageParams);
        // CENTER draws the bitmap at its own size without scaling, so a bitmap larger than the
        // screen is cropped at the edges.
        splash.setScaleType(ImageView.ScaleType.CENTER);
        splash.setImageBitmap(AssetsViewHelper.with(act).getImageFromAssetsFile("bf_splash.png"));

        // Only the ages 8, 12 and 16 have a badge. For any other value ageView stays empty, and it
        // is still added but shows nothing.
        switch (age) {

            case 8:
                ageView.setImageBitmap(AssetsViewHelper.with(act).getImageFromAssetsFile("bf_ic_age_8.png"));
                break;

            case 12:
                ageView.setImageBitmap(AssetsViewHelper.with(act).getImageFromAssetsFile("bf_ic_age_12.png"));
                break;

            case 16:
                ageView.setImageBitmap(AssetsViewHelper.with(act).getImageFromAssetsFile("bf_ic_age_16.png"));
                break;

            default:
                break;

        }

        splashRl.addView(splash);
        splashRl.addView(ageView);
        wm = act.getWindowManager();
        // TYPE_APPLICATION ties the window to the activity's token. FLAG_NOT_FOCUSABLE keeps key
        // input going to the activity underneath. The layout flags let the overlay spread over the
        // status bar area.
        splashParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams
                        .TYPE_APPLICATION,

                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,

                PixelFormat.TRANSLUCENT);

        // On API 28 and later the overlay also extends into a display cutout on the short edges,
        // so no strip is left uncovered.
        if (Build.VERSION.SDK_INT >= 28) {
            splashParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        //沉浸式全屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The immersive flags hide the status and navigation bars for as long as the overlay
            // is showing.
            splashRl.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
        wm.addView(splashRl, splashParams);
        wm.updateViewLayout(splashRl, splashParams);
        final RelativeLayout addedRl = splashRl;
        final WindowManager addedWm = wm;
        // new Handler() binds to the calling thread's Looper, so show must be called on a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The field is reset only while it still holds this call's view.
                addedWm.removeView(addedRl);
                if (splashRl == addedRl) {
                    splashRl = null;
                }

            }
        }, 3000);

    }

}
