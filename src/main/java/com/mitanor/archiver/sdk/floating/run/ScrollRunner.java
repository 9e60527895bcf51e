/*
 * Animates a linear scroll with a Scroller and feeds each step to an ICarrier. start primes the
 * Scroller and posts this runnable, and run reposts itself through the carrier until the Scroller
 * finishes, then calls onDone. Each onMove receives the previous and the current position, so the
 * carrier can apply the difference.
 */
package com.mitanor.archiver.sdk.floating.run;

import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

public class ScrollRunner implements Runnable {
    private ICarrier mCarrier;
    private Scroller mScroller;
    /**
     * Default length in milliseconds; any start given a duration replaces it for later calls that
     * give none.
     */
    private int mDuration = 250;
    private int lastX, lastY;

    public ScrollRunner(ICarrier carrier) {
        mCarrier = carrier;
        mScroller = new Scroller(mCarrier.getContext(), new LinearInterpolator());
    }

    public void start(int dx, int dy) {
        start(dx, dy, mDuration);
    }

    public void start(int dx, int dy, int duration) {
        start(0, 0, dx, dy, duration);
    }

    public void start(int sx, int sy, int dx, int dy) {
        start(sx, sy, dx, dy, mDuration);
    }

    public void start(int sx, int sy, int dx, int dy, int duration) {
        mDuration = duration;
        mScroller.startScroll(sx, sy, dx, dy, duration);
        // Dropping a pending post first keeps a single frame loop running when start is called
        // mid-scroll.
        mCarrier.removeCallbacks(this);
        mCarrier.post(this);
        lastX = sx;
        lastY = sy;
    }

    public boolean isRunning() {
        return !mScroller.isFinished();
    }

    @Override
    public void run() {
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            // For example, start(0, 0, 100, 0) yields calls like (0,0,40,0) then (40,0,100,0),
            // because lastX is updated only after the call.
            mCarrier.onMove(lastX, lastY, x, y);
            mCarrier.post(this);
            lastX = x;
            lastY = y;
        } else {
            mCarrier.removeCallbacks(this);
            mCarrier.onDone();
        }
    }
}
