/*
 * A zero-sized window at the top-left corner whose place on screen tells the status bar height:
 * the system puts it just below the bar. Each layout compares that height with the last one and
 * tells the manager when it changed, so the ball can be placed again.
 */
package com.mitanor.archiver.sdk.floating.floatball;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.mitanor.archiver.sdk.floating.FloatBallManager;
import com.mitanor.archiver.sdk.floating.FloatBallUtil;

public class StatusBarView extends View {
    private final FloatBallManager mFloatBallManager;
    private boolean isAdded;
    private int mLastHeight = -1;

    public StatusBarView(Context context, FloatBallManager floatBallManager) {
        super(context);
        mFloatBallManager = floatBallManager;
    }

    public void attachToWindow(WindowManager windowManager) {
        if (!isAdded) {
            windowManager.addView(this, FloatBallUtil.getStatusBarLayoutParams(getContext()));
            isAdded = true;
        }
    }

    public void detachFromWindow(WindowManager windowManager) {
        if (isAdded) {
            windowManager.removeViewImmediate(this);
            isAdded = false;
        }
    }

    public int getStatusBarHeight() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        return location[1];
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = getStatusBarHeight();
        if (height != mLastHeight) {
            mLastHeight = height;
            mFloatBallManager.onStatusBarHeightChange();
        }
    }
}
