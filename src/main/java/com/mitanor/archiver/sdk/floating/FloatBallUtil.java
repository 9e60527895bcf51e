/*
 * Builds the WindowManager.LayoutParams for the floating views: a wrap-content application window
 * anchored at the top-left for the ball, optionally focusable, and a zero-sized window for the
 * status-bar view. Also holds the global inSingleActivity flag.
 */
package com.mitanor.archiver.sdk.floating;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

public class FloatBallUtil {

    /**
     * Only ever set to true, by every FloatBallManager constructor; nothing here resets it to
     * false.
     */
    public static boolean inSingleActivity = false;

    public static WindowManager.LayoutParams getLayoutParams(Context context) {
        return getLayoutParams(context, false);
    }

    public static WindowManager.LayoutParams getLayoutParams(Context context, boolean focusable) {
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS // 允许超出屏幕
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL // 响应之外的点击事件
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 不阻塞 返回事件 和 home事件
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // Passing true clears FLAG_NOT_FOCUSABLE so the window can take key input, and Back is
        // then delivered to it instead of passing through.
        if (focusable) {
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        wlp.format = PixelFormat.RGBA_8888;
        // Top-left gravity makes the layout x and y absolute pixel offsets from the top-left
        // corner of the screen.
        wlp.gravity = Gravity.LEFT | Gravity.TOP;
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return wlp;
    }

    public static WindowManager.LayoutParams getStatusBarLayoutParams(Context context) {
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        // Zero width and height, with the not-focusable and not-touch-modal flags, keep this
        // window invisible and let touches and keys pass to the windows around it.
        wlp.width = 0;
        wlp.height = 0;
        wlp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wlp.gravity = Gravity.LEFT | Gravity.TOP;
        wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        return wlp;
    }
}
