/*
 * Runnable that is posted to a View at most once at a time: while a run is pending, further posts
 * are ignored until onRun has returned.
 */
package com.mitanor.archiver.sdk.floating.run;

import android.view.View;

public abstract class OnceRunnable implements Runnable {
    private boolean mScheduled;

    @Override
    public final void run() {
        onRun();
        // The flag is cleared only after onRun, so a postSelf made from inside onRun is dropped
        // because the flag is still set.
        mScheduled = false;
    }

    public abstract void onRun();

    public void postSelf(View view) {
        postDelaySelf(view, 0);
    }

    public void postDelaySelf(View view, int delay) {
        if (mScheduled) return;
        view.postDelayed(this, delay);
        mScheduled = true;
    }

    public boolean isRunning() {
        return mScheduled;
    }

    public void removeSelf(View view) {
        mScheduled = false;
        view.removeCallbacks(this);
    }
}
