/*
 * The floating ball that StartFloating gives the game's activity when float_url is set: placed at
 * the left edge, dragged and snapped, tucked in when idle, the web popup on a tap and the hide
 * dialog on a long press.
 */
package com.mitanor.archiver.sdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.mitanor.archiver.sdk.floating.floatball.FloatBall;
import com.mitanor.archiver.sdk.ui.MainActivity;
import com.mitanor.archiver.sdkplugin.R;
import com.mitanor.game.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test feeds a host config with float_url to the launcher, starts the game activity, then
 * looks for the ball among the window manager's root views. Touches are built by hand and
 * dispatched straight to the ball, and idle advances the main looper so posted animations and
 * timeouts run. Position checks read the ball's window layout params. The tests cover clamping and
 * edge snapping while dragging, a later activity getting the ball back, the tap popup, and the
 * long-press hide dialog with both of its buttons.
 */
public class FloatBallTest extends SdkTestBase {
    /**
     * The popup's WebView must load exactly this string, compared as it stands with its last
     * loaded URL.
     */
    private static final String FLOAT_URL = "https://h5.appstore.example/float/index.html";

    /** MainActivity reads float_url, then the game's activity starts. */
    private GameActivity startGameWithBall() throws Exception {
        host(config("float_url", FLOAT_URL), null);
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static FloatBall ball() {
        // Returns the first FloatBall among all window root views; null means no window holds it,
        // which the tests read as hidden or removed.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof FloatBall) {
                return (FloatBall) view;
            }
        }
        return null;
    }

    private static WindowManager.LayoutParams params(FloatBall ball) {
        // The cast holds because the ball is itself a window root, so its params carry its x and y
        // on screen.
        return (WindowManager.LayoutParams) ball.getLayoutParams();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the event comes from a pool,
        // hence the recycle after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void ballIsDraggedSnapsToRightEdgeAndTucksIn() throws Exception {
        GameActivity game = startGameWithBall();
        FloatBall ball = ball();
        assertNotNull(ball);
        int screenWidth = game.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = game.getWindowManager().getDefaultDisplay().getHeight();
        int width = ball.getWidth();
        assertEquals(0, params(ball).x);
        // It starts vertically centred: a screen 800 high and a ball 100 high give y = 350.
        assertEquals((screenHeight - ball.getHeight()) / 2, params(ball).y);

        float y = params(ball).y + 5;
        touch(ball, MotionEvent.ACTION_DOWN, 5, y);
        // A move far past the screen is clamped, so y stops at screenHeight minus the ball's
        // height and the ball cannot leave through the bottom.
        touch(ball, MotionEvent.ACTION_MOVE, screenWidth * 2, screenHeight * 2);
        assertEquals(screenHeight - ball.getHeight(), params(ball).y);
        // Releasing at 70% of the width, past the middle, makes the ball snap to the right edge
        // rather than back to the left.
        touch(ball, MotionEvent.ACTION_MOVE, screenWidth * 0.7f, y + 40);
        touch(ball, MotionEvent.ACTION_UP, screenWidth * 0.7f, y + 40);
        // 400 ms lets the snap animation finish before x is read.
        idle(400);
        assertEquals(screenWidth - width, params(ball).x);
        assertEquals(1, ball.getFloatBallLocation());

        // After three idle seconds the ball tucks half its width off screen: a ball 100 wide on a
        // 720 screen ends at x = 670, and the right-side view replaces the image.
        idle(3000);
        assertEquals(screenWidth - width / 2, params(ball).x);
        assertEquals(View.VISIBLE, ball.findViewById(R.id.float_ball_right).getVisibility());
        assertEquals(View.GONE, ball.findViewById(R.id.float_ball_image).getVisibility());
    }

    @Test
    public void aLaterActivityGetsTheBallAfterAnotherIsDestroyed() throws Exception {
        host(config("float_url", FLOAT_URL), null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Running the activity through to destroy must take the ball off the window manager.
        Robolectric.buildActivity(GameActivity.class).setup().pause().stop().destroy();
        assertNull(ball());
        // A new game activity gets the ball again without the launcher running a second time.
        Robolectric.buildActivity(GameActivity.class).setup();
        assertNotNull(ball());
    }

    @Test
    public void tapOpensWebPopupAndClosingBringsBallBack() throws Exception {
        GameActivity game = startGameWithBall();
        FloatBall ball = ball();
        touch(ball, MotionEvent.ACTION_DOWN, 5, params(ball).y + 5);
        // Down and up at the same point with no looper time between them make a tap; idle(0) then
        // runs the posted click.
        touch(ball, MotionEvent.ACTION_UP, 5, params(ball).y + 5);
        idle(0);
        // While the popup is showing, the ball is off screen.
        assertNull(ball());
        PopupWindow popup = shadowOf(game.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WebView web = popup.getContentView().findViewById(R.id.bf_pop_web);
        assertEquals(FLOAT_URL, shadowOf(web).getLastLoadedUrl());

        // Dismissing the popup must put the ball back.
        popup.dismiss();
        idle(0);
        assertNotNull(ball());
    }

    @Test
    public void longPressOffersToHideTheBallForGood() throws Exception {
        startGameWithBall();
        FloatBall ball = ball();
        touch(ball, MotionEvent.ACTION_DOWN, 5, params(ball).y + 5);
        // Holding past the long-press timeout, plus a 50 ms margin, fires the long press before
        // the up arrives.
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        touch(ball, MotionEvent.ACTION_UP, 5, params(ball).y + 5);
        assertTrue(dialogTexts().contains("隐藏悬浮球"));
        // Cancel closes the dialog and leaves the ball in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.hd_btn_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ball());

        // A second long press, because the cancel closed the first dialog.
        touch(ball, MotionEvent.ACTION_DOWN, 5, params(ball).y + 5);
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        touch(ball, MotionEvent.ACTION_UP, 5, params(ball).y + 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.hd_btn_hidden).performClick();
        idle(0);
        // The hide button takes the ball away, and the next line shows that this lasts for a new
        // game activity too.
        assertNull(ball());
        Robolectric.buildActivity(GameActivity.class).setup();
        assertNull(ball());
    }
}
