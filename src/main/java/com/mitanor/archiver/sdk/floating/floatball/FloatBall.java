/*
 * The floating ball: a window of its own that can be dragged anywhere within the manager's screen
 * size and slides, when let go, to the nearer side edge. After it has sat idle at an edge for a
 * while it tucks half behind that edge and shows the edge icon, and a touch brings it back. A tap
 * goes to manager.onFloatBallClick, a long press to manager.onFloatBallLongClick. It is the
 * ICarrier that its ScrollRunner moves. Layout and icons come through AssetsViewHelper.
 */
package com.mitanor.archiver.sdk.floating.floatball;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mitanor.archiver.sdk.floating.FloatBallManager;
import com.mitanor.archiver.sdk.floating.FloatBallUtil;
import com.mitanor.archiver.sdk.floating.run.ICarrier;
import com.mitanor.archiver.sdk.floating.run.OnceRunnable;
import com.mitanor.archiver.sdk.floating.run.ScrollRunner;
import com.mitanor.archiver.sdk.util.AssetsViewHelper;
import com.mitanor.archiver.sdkplugin.R;

/**
 * The window's place is kept in mLayoutParams x and y, in screen pixels. Dragging, the edge slide
 * and onLayoutChange all set it through moveTo, which keeps it on screen. sleep and wakeUp write x
 * directly, because a tucked ball sits half off screen, where moveTo would clamp it back.
 */
public class FloatBall extends FrameLayout implements ICarrier {
    /** How long the ball sits idle at an edge before it tucks in, in ms. */
    private static final int SLEEP_DELAY = 3000;

    private final FloatBallManager mFloatBallManager;
    private final FloatBallCfg mConfig;
    private final ImageView mBallImage;
    private final ImageView mLeftImage;
    private final ImageView mRightImage;
    /**
     * Built with this ball as its carrier; onMove and onDone below receive its steps and its end.
     * start is given the start x and the x distance to the target edge.
     */
    private final ScrollRunner mRunner;
    /**
     * How far the finger must move from its down point before the touch counts as a drag rather
     * than a tap or long press.
     */
    private final int mTouchSlop;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private boolean isAdded;
    /**
     * Lets placeByGravity run on the first attach only, so a later attach keeps the place the ball
     * was left at.
     */
    private boolean isFirstPlaced;
    private boolean isSleeping;
    private boolean isDragging;
    private boolean isLongPressed;
    /**
     * Finger and window positions at ACTION_DOWN. A drag sets the window to the down position plus
     * the total finger offset, so rounding does not build up over many moves.
     */
    private float mDownRawX;
    private float mDownRawY;
    private int mDownX;
    private int mDownY;

    /**
     * Posted by postSleepRunnable and removed on touch down and on detach, so any touch restarts
     * the idle wait before the ball tucks in.
     */
    private final OnceRunnable mSleepRunnable = new OnceRunnable() {
        @Override
        public void onRun() {
            sleep();
        }
    };

    /**
     * Setting isLongPressed means the following ACTION_UP is not also taken as a click, and later
     * moves do not start a drag.
     */
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            isLongPressed = true;
            mFloatBallManager.onFloatBallLongClick();
        }
    };

    public FloatBall(Context context, FloatBallManager floatBallManager, FloatBallCfg config) {
        super(context);
        mFloatBallManager = floatBallManager;
        mConfig = config;
        AssetsViewHelper helper = AssetsViewHelper.with(context);
        View layout = helper.getAssetsLayout("bf_layout_float_ball.xml");
        addView(layout);
        mBallImage = layout.findViewById(R.id.float_ball_image);
        mLeftImage = layout.findViewById(R.id.float_ball_left);
        mRightImage = layout.findViewById(R.id.float_ball_right);
        mBallImage.setImageBitmap(helper.getImageFromAssetsFile("bf_icon_float_ball.png"));
        mLeftImage.setImageBitmap(helper.getImageFromAssetsFile("bf_icon_float_left.png"));
        mRightImage.setImageBitmap(helper.getImageFromAssetsFile("bf_icon_float_right.png"));
        mRunner = new ScrollRunner(this);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLayoutParams = FloatBallUtil.getLayoutParams(context);
    }

    public void attachToWindow(WindowManager windowManager) {
        mWindowManager = windowManager;
        // The manager is stored before the isAdded check, so later layout updates use the one
        // passed most recently.
        if (isAdded) {
            return;
        }
        if (!isFirstPlaced) {
            isFirstPlaced = true;
            // Placed before addView, so the window first appears at its starting place.
            placeByGravity();
        }
        windowManager.addView(this, mLayoutParams);
        isAdded = true;
        postSleepRunnable();
    }

    public void detachFromWindow(WindowManager windowManager) {
        // Both pending runnables are removed first, so neither can fire later against a window
        // that is no longer added.
        mSleepRunnable.removeSelf(this);
        removeCallbacks(mLongPressRunnable);
        if (isAdded) {
            windowManager.removeViewImmediate(this);
            isAdded = false;
        }
    }

    private void placeByGravity() {
        if (mConfig.mGravity == FloatBallCfg.Gravity.LEFT_CENTER) {
            mLayoutParams.x = 0;
            // Example: screen height 1920 and ball height 120 give y = (1920 - 120) / 2 = 900.
            mLayoutParams.y = (mFloatBallManager.mScreenHeight - ballHeight()) / 2;
        }
    }

    /**
     * Puts the ball back at its edge, within the screen below the status bar, e.g. after the
     * status bar height changed.
     */
    public void onLayoutChange() {
        if (!isAdded) {
            return;
        }
        wakeUp();
        mLayoutParams.x = getFloatBallLocation() == 0 ? 0 : maxX();
        moveTo(mLayoutParams.x, mLayoutParams.y);
        postSleepRunnable();
    }

    public void postSleepRunnable() {
        if (isAdded && !isSleeping) {
            mSleepRunnable.postDelaySelf(this, SLEEP_DELAY);
        }
    }

    /**
     * 0 while the ball is at (or tucked behind) the left edge, 1 at the right.
     */
    public int getFloatBallLocation() {
        // Example: screen width 1080, ball width 120, x = 500 gives a centre of 560, which is at
        // least 540, so 1. Tucked left at x = -60, the centre is 0, so 0; tucked right at x =
        // 1020, it is 1080, so 1.
        return mLayoutParams.x + ballWidth() / 2 < mFloatBallManager.mScreenWidth / 2 ? 0 : 1;
    }

    private void sleep() {
        // No tuck during a drag or an edge slide; onDone posts the runnable again once the slide
        // ends.
        if (!isAdded || isDragging || mRunner.isRunning()) {
            return;
        }
        boolean left = getFloatBallLocation() == 0;
        isSleeping = true;
        mBallImage.setVisibility(GONE);
        (left ? mLeftImage : mRightImage).setVisibility(VISIBLE);
        int width = ballWidth();
        // Example: width 120 on a 1080 screen puts x at -60 on the left or 1020 on the right, half
        // of the ball beyond the edge.
        mLayoutParams.x = left ? -width / 2 : mFloatBallManager.mScreenWidth - width / 2;
        mWindowManager.updateViewLayout(this, mLayoutParams);
    }

    private void wakeUp() {
        if (!isSleeping) {
            return;
        }
        isSleeping = false;
        // The side is read from the tucked x before x is reset. This works because a tucked ball's
        // centre lies exactly on its edge.
        boolean left = getFloatBallLocation() == 0;
        mLeftImage.setVisibility(GONE);
        mRightImage.setVisibility(GONE);
        mBallImage.setVisibility(VISIBLE);
        mLayoutParams.x = left ? 0 : maxX();
        mWindowManager.updateViewLayout(this, mLayoutParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Waking here, before mDownX is read, makes a drag start from the visible place
                // and not from the tucked x.
                mSleepRunnable.removeSelf(this);
                wakeUp();
                isDragging = false;
                isLongPressed = false;
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownX = mLayoutParams.x;
                mDownY = mLayoutParams.y;
                postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                // Once a long press has fired, moving the finger no longer starts a drag.
                if (!isDragging && !isLongPressed && Math.hypot(dx, dy) > mTouchSlop) {
                    isDragging = true;
                    removeCallbacks(mLongPressRunnable);
                }
                if (isDragging) {
                    moveTo(mDownX + (int) dx, mDownY + (int) dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPressRunnable);
                if (isDragging) {
                    isDragging = false;
                    // Only x changes, towards 0 or maxX, depending on which half of the screen the
                    // ball's centre lies in after the drag.
                    int targetX = getFloatBallLocation() == 0 ? 0 : maxX();
                    mRunner.start(mLayoutParams.x, 0, targetX - mLayoutParams.x, 0);
                } else {
                    // A cancel never counts as a click. After a tap or a long press, the idle wait
                    // starts again here; after a drag it starts in onDone.
                    if (!isLongPressed && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        mFloatBallManager.onFloatBallClick();
                    }
                    postSleepRunnable();
                }
                break;
            default:
                break;
        }
        // Every event is consumed, so the ball receives the whole gesture through ACTION_UP.
        return true;
    }

    /**
     * Moves the window to x, y, kept within the screen and below the status bar.
     */
    private void moveTo(int x, int y) {
        int top = mFloatBallManager.getStatusBarHeight();
        measureBall();
        // Example: screen width 1080, measured width 120, x = 1500 gives x = 960. y stays between
        // the status bar height and the screen height minus the ball height.
        mLayoutParams.x = Math.max(0, Math.min(x, mFloatBallManager.mScreenWidth - getMeasuredWidth()));
        mLayoutParams.y = Math.max(top, Math.min(y, mFloatBallManager.mScreenHeight - getMeasuredHeight()));
        if (isAdded) {
            mWindowManager.updateViewLayout(this, mLayoutParams);
        }
    }

    private int maxX() {
        return mFloatBallManager.mScreenWidth - ballWidth();
    }

    private int ballWidth() {
        measureBall();
        return getMeasuredWidth();
    }

    private int ballHeight() {
        measureBall();
        return getMeasuredHeight();
    }

    private void measureBall() {
        // An unspecified spec lets the layout take its natural size, so width and height are known
        // even before the view has been laid out, as in placeByGravity before the first addView.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
    }

    @Override
    public void onMove(int lastX, int lastY, int currentX, int currentY) {
        // Adds the runner's step to the current place; moveTo then keeps the result on screen.
        moveTo(mLayoutParams.x + currentX - lastX, mLayoutParams.y + currentY - lastY);
    }

    @Override
    public void onDone() {
        postSleepRunnable();
    }
}
