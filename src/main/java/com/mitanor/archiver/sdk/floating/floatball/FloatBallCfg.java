/*
 * Where a floating ball is first placed. LEFT_CENTER puts it at the left edge, centred vertically.
 */
package com.mitanor.archiver.sdk.floating.floatball;

public class FloatBallCfg {
    public enum Gravity {
        LEFT_CENTER
    }

    public final Gravity mGravity;

    public FloatBallCfg(Gravity gravity) {
        mGravity = gravity;
    }
}
