/*
 * Owns one activity's floating ball and a status-bar view, adding them to and removing them from
 * that activity's WindowManager. The constructor measures the screen and builds both views,
 * passing this manager to each. show and hide check isShowing, so repeated calls do nothing until
 * the flag changes. Taps on the ball are forwarded to listeners registered from outside.
 */
package com.mitanor.archiver.sdk.floating;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.mitanor.archiver.sdk.floating.floatball.FloatBall;
import com.mitanor.archiver.sdk.floating.floatball.FloatBallCfg;
import com.mitanor.archiver.sdk.floating.floatball.StatusBarView;

public class FloatBallManager {

    //屏幕宽、高
    public int mScreenWidth;
    public int mScreenHeight;
    public int floatballY;
    public int floatballX;

    private Activity mActivity;
    private WindowManager mWindowManager;
    private FloatBall floatBall;
    private StatusBarView statusBarView;
    private OnFloatBallClickListener mFloatballClickListener;
    private OnFloatBallLongClickListener mLongClickListener;
    //默认还未显示
    private boolean isShowing = false;

    public FloatBallManager(Activity activity) {
        mActivity = activity;
        // A global static flag shared by every manager; each construction sets it to true again.
        FloatBallUtil.inSingleActivity = true;
        mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        // Measured before the views are built, so the size fields are already filled when
        // FloatBall and StatusBarView receive this manager.
        computeScreenSize();

        //显示指定位置的悬浮球
        floatBall = new FloatBall(mActivity, this, new FloatBallCfg(FloatBallCfg.Gravity.LEFT_CENTER));
        //用来获取状态栏高度
        statusBarView = new StatusBarView(mActivity, this);
    }

    /**
     * 获取屏幕宽、高
     */
    public void computeScreenSize() {
        // Display.getSize arrived in API 13, so older releases fall back to the deprecated
        // getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= 13) {
            Point point = new Point();
            mWindowManager.getDefaultDisplay().getSize(point);
            mScreenWidth = point.x;
            mScreenHeight = point.y;
        } else {
            mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
            mScreenHeight = mWindowManager.getDefaultDisplay().getHeight();
        }
    }

    public int getStatusBarHeight() {
        return statusBarView.getStatusBarHeight();
    }

    //监测到状态栏高度变化, 更新悬浮球位置
    public void onStatusBarHeightChange() {
        floatBall.onLayoutChange();
    }

    public void show() {
        if (isShowing) {
            return;
        }
        // Set before attaching, so later calls return at the guard until hide or setShowing(false)
        // clears the flag.
        isShowing = true;
        floatBall.setVisibility(View.VISIBLE);
        statusBarView.attachToWindow(mWindowManager);
        floatBall.attachToWindow(mWindowManager);
    }


    //复位，重新显示悬浮球
    public void reset() {
        // Unlike show, this neither checks nor changes isShowing and attaches nothing. It only
        // makes the ball visible again and posts the ball's sleep runnable.
        floatBall.setVisibility(View.VISIBLE);
        floatBall.postSleepRunnable();
    }

    public void onFloatBallClick() {
        if (mFloatballClickListener != null) {
            mFloatballClickListener.onFloatBallClick();
        }
    }

    public void onFloatBallLongClick() {
        if (mLongClickListener != null) {
            mLongClickListener.onLongClick();
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Changes the flag without attaching or detaching anything. StartFloating uses it to keep the
     * ball marked as showing while its popup is open.
     */
    public void setShowing(boolean showing) {
        isShowing = showing;
    }

    public void hide() {
        if (!isShowing) {
            return;
        }
        // The flag is cleared at once, but detaching goes through runOnUiThread. That runs it
        // immediately when already on the UI thread and posts it otherwise, so hide may be called
        // from any thread.
        isShowing = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                floatBall.detachFromWindow(mWindowManager);
                statusBarView.detachFromWindow(mWindowManager);
            }
        });
    }

    public int getFloatBallLocation() {
        // Returns 0 when there is no ball, although the constructor always creates one.
        if (floatBall == null) {
            return 0;
        }
        return floatBall.getFloatBallLocation();
    }


    public void onConfigurationChanged(Configuration newConfig) {
        // The screen is re-measured before reset so the new dimensions are already stored when the
        // ball is shown again.
        computeScreenSize();
        reset();
    }

    public void setOnFloatBallClickListener(OnFloatBallClickListener onFloatBallClickListener) {
        this.mFloatballClickListener = onFloatBallClickListener;
    }

    public void setOnFloatBallLongClickListener(OnFloatBallLongClickListener onFloatBallLongClickListener) {
        this.mLongClickListener = onFloatBallLongClickListener;
    }

    public interface OnFloatBallClickListener {
        void onFloatBallClick();
    }

    public interface OnFloatBallLongClickListener {
        void onLongClick();
    }
}
