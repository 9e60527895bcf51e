/*
 * Listens to activity lifecycle callbacks and gives every created activity its own
 * FloatBallManager, stored under the activity's hashCode. On resume the manager gets click and
 * long-click handlers and is shown. A click swaps the ball for a MainPopWindow opened with url,
 * and a long click opens a dialog that can hide the ball. On destroy the manager is hidden and
 * removed from the map. The isShowFloatBall flag is shared by all activities and gates every later
 * show.
 */
package com.mitanor.archiver.sdk.floating;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mitanor.archiver.sdk.ui.MainPopWindow;
import com.mitanor.archiver.sdk.util.AssetsViewHelper;
import com.mitanor.archiver.sdk.util.DensityUtil;
import com.mitanor.archiver.sdkplugin.R;

import java.lang.reflect.Method;
import java.util.HashMap;

public class StartFloating implements Application.ActivityLifecycleCallbacks {
    /**
     * Maps activity hashCode to manager. Entries are added in onActivityCreated and removed in
     * onActivityDestroyed.
     */
    private HashMap<Integer, FloatBallManager> floatBallManagers;
    private Context mContext;
    private String url;
    /**
     * Shared across all activities. Once it is false, onActivityResumed shows no ball in any
     * activity, and nothing here sets it back to true.
     */
    private boolean isShowFloatBall = true;

    public StartFloating(Application application, String url) {
        this.url = url;
        this.mContext = application.getApplicationContext();
        floatBallManagers = new HashMap<>();
        try {
            // Reflection fetches the Application from ActivityThread.currentActivityThread(). If
            // any step throws, the exception is logged and the passed-in application is kept, so
            // registration still happens below.
            @SuppressLint("PrivateApi") Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = currentActivityThreadMethod.invoke(null);
            Method getApplicationMethod = activityThreadClass.getMethod("getApplication");
            application = (Application) getApplicationMethod.invoke(activityThread);
        } catch (Exception e) {
            e.printStackTrace();
        }
        application.registerActivityLifecycleCallbacks(this);
    }

    private int initScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }


    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        FloatBallManager manager = new FloatBallManager(activity);
        // Keyed by hashCode so the same activity object finds its manager again in the later
        // callbacks.
        floatBallManagers.put(activity.hashCode(), manager);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

        int key = activity.hashCode();
        // Only activities created after registration have a manager, so resumes of earlier
        // activities are skipped.
        if (floatBallManagers.containsKey(key)) {
            FloatBallManager manager = floatBallManagers.get(key);
            if (manager != null && isShowFloatBall) {
                // This block runs only while the manager is not marked as showing. Because the
                // click handler marks it as showing while the popup is open, a resume during the
                // popup neither rebinds nor re-shows the ball.
                if (!manager.isShowing()) {
                    manager.setOnFloatBallClickListener(new FloatBallManager.OnFloatBallClickListener() {
                        @Override
                        public void onFloatBallClick() {
                            MainPopWindow popWindow = new MainPopWindow(activity, manager, url);
                            popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    // The flag is cleared first; otherwise show would return at
                                    // its guard and the ball would not be attached again.
                                    manager.setShowing(false);
                                    manager.show();
                                }
                            });
                            // hide detaches the ball and clears the flag, and setShowing(true)
                            // then marks it as showing again without attaching anything.
                            manager.hide();
                            manager.setShowing(true);
                            popWindow.showPopupWindow();
                        }
                    });
                    manager.setOnFloatBallLongClickListener(new FloatBallManager.OnFloatBallLongClickListener() {
                        @Override
                        public void onLongClick() {
                            // The dialog layout and its background are loaded by file name through
                            // AssetsViewHelper, while the view ids come from R.
                            View popView = AssetsViewHelper.with(activity).getAssetsLayout("bf_dialog_hidden_floating.xml");
                            LinearLayout dialog_ll = popView.findViewById(R.id.dialog_ll);
                            TextView hd_btn_cancel = popView.findViewById(R.id.hd_btn_cancel);
                            TextView hd_btn_hidden = popView.findViewById(R.id.hd_btn_hidden);
                            dialog_ll.setBackground(AssetsViewHelper.with(activity).getDrawable("bf_dialog_round_drawable.xml"));
                            Dialog dialog = new Dialog(activity);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(popView);
                            dialog.setCanceledOnTouchOutside(true);
                            Window dialogWindow = dialog.getWindow();
                            if (dialogWindow != null) {
                                // A transparent window background, so only the drawable set on
                                // dialog_ll is visible.
                                dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
                                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                                // The width is 280dp converted to pixels for this activity's
                                // density.
                                lp.width = DensityUtil.dip2px(activity, 280); // 宽度
                                lp.gravity = Gravity.CENTER;
                                dialogWindow.setAttributes(lp);
                            }
                            hd_btn_hidden.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    manager.hide();
                                    // Clearing the shared flag stops every later resume, in this
                                    // or any other activity, from showing a ball. Balls already
                                    // attached in other activities stay where they are.
                                    isShowFloatBall = false;
                                    dialog.dismiss();
                                }
                            });
                            hd_btn_cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                    manager.show();
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        int key = activity.hashCode();
        if (floatBallManagers.containsKey(key)) {
            FloatBallManager manager = floatBallManagers.get(key);
            if (manager != null) {
                manager.hide();
            }
        }
        // Removing the entry drops the map's reference to the destroyed activity's manager, which
        // holds that activity.
        floatBallManagers.remove(key);
    }
}
