/*
 * Host for a ScrollRunner: it queues the runner's frames, supplies the Context for its Scroller,
 * and receives each move step and the finish.
 */
package com.mitanor.archiver.sdk.floating.run;

import android.content.Context;

public interface ICarrier {
    boolean post(Runnable action);

    boolean removeCallbacks(Runnable action);

    Context getContext();

    void onMove(int lastX, int lastY, int currentX, int currentY);

    void onDone();
}
