/*
 * After the game starts: the update check, the country, the privacy agreement, real name (quick
 * path through the companion app and the manual form), the play-time block for minors, and the
 * privacy dialog deferred to the next activity.
 */
package com.mitanor.archiver.sdk;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.mitanor.archiver.sdk.auth.AuthActivityManager;
import com.mitanor.archiver.sdk.http.HttpConst;
import com.mitanor.archiver.sdk.http.HttpRequest;
import com.mitanor.archiver.sdk.listener.OnDownloadListener;
import com.mitanor.archiver.sdk.util.FileUtils;
import com.mitanor.archiver.sdkplugin.R;
import com.mitanor.game.GameActivity;
import com.mitanor.market.MarketUserProvider;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts GameActivity and then drives the chain after launch with updataApp, passing the
 * installed version code. It waits for dialogs by their text, clicks buttons in the latest dialog
 * and checks the intents started, the toasts and two stored preference files. The file under
 * SP_TOAST_FILE_NAME holds the privacy agreement flag. The file under SP_AUTHENTICATION_FILE_NAME
 * holds the birthday as epoch seconds. Server answers set through api.data and stored preferences
 * must be in place before startGame and updataApp, because the chain reads them as it runs.
 */
public class AuthTest extends SdkTestBase {
    /**
     * Digits 7 to 14 of a resident ID hold the birth date, here 1990-03-07, which the form test
     * checks as the stored birthday.
     */
    private static final String ADULT_ID = "110105199003071239";
    /**
     * The birth date in digits 7 to 14 is 2015-06-01, so the holder is under 18 and gets the
     * play-time rules.
     */
    private static final String MINOR_ID = "110105201506011238";

    /** The game's activity in front, as after MainActivity started it. */
    private static GameActivity startGame() {
        AuthActivityManager.getInstance().init();
        // setup runs create, start and resume, so this activity is resumed and in front when the
        // chain shows its dialogs.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static void waitForDialog(String text) throws InterruptedException {
        // The chain shows its dialogs after replies that arrive on other threads, so this polls
        // for the text instead of checking once.
        waitFor(text, () -> dialogTexts().contains(text));
    }

    private static void click(int id) {
        // Only the most recent dialog is searched. When a click opens the next dialog, a following
        // click lands on that new one, as in the two confirms of the companion test.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private static boolean anyDialogShowed(String text) {
        // Every dialog shown since the last reset is searched, so one that was shown and then
        // replaced still counts.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (texts(dialog.getWindow().getDecorView()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newerVersionOffersUpdateThenGoesOnToPrivacy() throws Exception {
        GameActivity game = startGame();
        // 1001 is below the version the update check answers with, so the update dialog is
        // offered. Confirming opens the download address as a view intent, and the chain then goes
        // on to the privacy dialog.
        AuthActivityManager.getInstance().updataApp(1001);
        waitForDialog("发现最新Mod版");
        assertTrue(dialogTexts().contains("新增剧情存档，修复已知问题"));
        click(R.id.confirm);
        Intent update = shadowOf(game).getNextStartedActivity();
        assertEquals("https://app-host.example/game/1001.apk", update.getDataString());
        waitForDialog("《隐私协议》");
    }

    @Test
    public void sameVersionOrFailedCheckGoesStraightToPrivacy() throws Exception {
        startGame();
        AuthActivityManager.getInstance().updataApp(1002);
        waitForDialog("《隐私协议》");
        // With 1002 the installed version matches, so no update dialog may have been shown on the
        // way to privacy.
        assertFalse(anyDialogShowed("发现最新Mod版"));

        // Clears the shown dialogs, so the next wait can't be met by the privacy dialog from the
        // first run.
        ShadowDialog.reset();
        // The update check fails for this version, and the chain still has to reach the privacy
        // dialog.
        AuthActivityManager.getInstance().updataApp(4040);
        waitForDialog("《隐私协议》");
    }

    /** Runs the chain for an app at its latest version until the country answer is handled. */
    private void runChainPastCountry() throws Exception {
        AuthActivityManager.getInstance().updataApp(1002);
        // The country request is made on another thread, so the test waits for it in the log and
        // then lets its answer be handled.
        waitFor("country request", () -> api.log.toString().contains("get_country"));
        settle();
    }

    @Test
    public void otherCountryEndsTheChain() throws Exception {
        // The country must be set before the chain starts, since the country answer is read during
        // the run.
        api.data.setProperty("country", "US");
        startGame();
        runChainPastCountry();
        // A country other than the served default stops the chain before any dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void privacyLinksOpenAgreementsAndAcceptStoresFlag() throws Exception {
        GameActivity game = startGame();
        AuthActivityManager.getInstance().updataApp(1002);
        waitForDialog("《隐私协议》");
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content);
        // The content holds two agreement links in order: the privacy agreement first, then the
        // user agreement.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        links[0].onClick(content);
        assertEquals(HttpConst.PRIVACY_AGREEMENT, shadowOf(game).getNextStartedActivity().getDataString());
        links[1].onClick(content);
        assertEquals(HttpConst.USER_AGREEMENT, shadowOf(game).getNextStartedActivity().getDataString());

        // Confirming stores "true" as the agreement flag. That flag is what lets later runs skip
        // this dialog.
        click(R.id.confirm);
        assertEquals("true", FileUtils.getSpFile(app, FileUtils.SP_TOAST_FILE_NAME));
        // No birthday known and no companion app: the manual real-name form.
        assertTrue(dialogTexts().contains("实名认证"));
    }

    @Test
    public void manualFormRefusesEmptyFieldsAndStoresAdultBirthday() throws Exception {
        startGame();
        AuthActivityManager.getInstance().updataApp(1002);
        waitForDialog("《隐私协议》");
        click(R.id.confirm);
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        // The form checks the name before the ID number, so the first empty submit reports the
        // missing name.
        click(R.id.confirm);
        assertEquals("请输入真实姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.idUserName)).setText("张三");
        click(R.id.confirm);
        assertEquals("请输入真实身份证号码", ShadowToast.getTextOfLatestToast());

        // A rejected id number: its message, and the request's thread ends.
        ((EditText) form.findViewById(R.id.idCertificateCode)).setText("110105199003071230");
        click(R.id.confirm);
        waitFor("rejection toast", () -> "身份证号码校验失败".equals(ShadowToast.getTextOfLatestToast()));
        // The rejected request runs on its own thread. Waiting until no stack holds HttpRequest
        // keeps that request from overlapping the next submission.
        waitFor("request thread ended", () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.toString(stack).contains(HttpRequest.class.getName())));

        ((EditText) form.findViewById(R.id.idCertificateCode)).setText(ADULT_ID);
        click(R.id.confirm);
        waitFor("success toast", () -> "实名认证成功，正在开始游戏".equals(ShadowToast.getTextOfLatestToast()));
        // The birthday is stored as epoch seconds of its midnight at +08:00. 1990-03-07 is 7370
        // days after the epoch, and 7370 × 86400 − 28800 gives 636739200.
        assertEquals(String.valueOf(LocalDate.of(1990, 3, 7).atStartOfDay(java.time.ZoneId.of("Asia/Shanghai")).toEpochSecond()),
                FileUtils.getSpFile(app, FileUtils.SP_AUTHENTICATION_FILE_NAME));
        assertFalse(form.isShowing());
    }

    @Test
    public void minorOutsidePlayTimeIsBlocked() throws Exception {
        // An empty holiday list means only the weekday rule decides the play time.
        api.data.setProperty("holidays", "");
        // A stored agreement flag makes the chain skip the privacy dialog and open the manual form
        // directly.
        FileUtils.saveSpFile(app, FileUtils.SP_TOAST_FILE_NAME, "true");
        startGame();
        AuthActivityManager.getInstance().updataApp(1002);
        // Agreed before: straight to the manual form.
        waitForDialog("实名认证");
        assertFalse(anyDialogShowed("《隐私协议》"));
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.idUserName)).setText("李四");
        ((EditText) form.findViewById(R.id.idCertificateCode)).setText(MINOR_ID);
        click(R.id.confirm);
        waitForDialog("健康游戏提示");
        assertTrue(dialogTexts().contains("未成年人(未满18周岁)仅可在周五、周六、周日和法定节假日每日20时至21时体验游戏"));
    }

    @Test
    public void companionAppGivesQuickCertification() throws Exception {
        api.data.setProperty("holidays", "");
        // A verified companion user born 12 years ago, so the quick path succeeds and then meets
        // the minor's block.
        MarketUserProvider.install(app, true, LocalDate.now().minusYears(12));
        GameActivity game = startGame();
        AuthActivityManager.getInstance().updataApp(1002);
        waitForDialog("《隐私协议》");
        click(R.id.confirm);
        assertTrue(dialogTexts().contains("快速实名认证"));
        click(R.id.confirm);
        // The quick path hands over to the companion app's own auth activity.
        assertEquals("com.mitanor.market.ui.activity.BfAuthActivity",
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        waitForDialog("健康游戏提示");
        // The birthday from the companion app is stored, so the stored value is positive.
        assertTrue(Long.parseLong(FileUtils.getSpFile(app, FileUtils.SP_AUTHENTICATION_FILE_NAME)) > 0);
    }

    @Test
    public void unverifiedCompanionUserIsAskedAgain() throws Exception {
        // The companion user is an adult but not verified, so the quick path fails and the manual
        // form follows with a toast.
        MarketUserProvider.install(app, false, LocalDate.now().minusYears(30));
        startGame();
        AuthActivityManager.getInstance().updataApp(1002);
        waitForDialog("《隐私协议》");
        click(R.id.confirm);
        click(R.id.confirm);
        waitForDialog("实名认证");
        assertEquals("快速实名认证失败，请手动实名认证", ShadowToast.getTextOfLatestToast());
        // The quick link in the manual form, with the same unverified user.
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        // The quick-certification link is the last span in the form's content. With the same
        // unverified user it leaves the form open and stores no birthday.
        links[links.length - 1].onClick(content);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(FileUtils.getSpFile(app, FileUtils.SP_AUTHENTICATION_FILE_NAME));
    }

    @Test
    public void repliesWithoutDataOrMessageStillFail() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The /nodata path answers with code 1 and no data. Every other path answers with code
            // 0 and no message. Neither answer is usable, so both must end in onRequestFailed.
            byte[] reply = (exchange.getRequestURI().getPath().endsWith("nodata") ? "{\"code\":1}" : "{\"code\":0}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The callbacks come from the request threads, so the list is synchronized.
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        OnDownloadListener listener = new OnDownloadListener() {
            @Override
            public void onRequestFailed(int code, String msg) {
                failures.add(code + " " + msg);
            }
        };
        String url = "http://localhost:" + server.getAddress().getPort();
        try {
            HttpRequest.requestGet(new HashMap<>(), url + "/nodata?", listener);
            HttpRequest.requestGet(new HashMap<>(), url + "/nomsg?", listener);
            HttpRequest.requestPost(new JSONObject(), url + "/nomsg", listener);
            waitFor("three failures", () -> failures.size() == 3);
        } finally {
            // Stopping in finally frees the port even when the wait times out.
            server.stop(0);
        }
        // The three requests finish in any order, so the failures are sorted before comparing.
        // That leaves the two code 0 replies first and the code 1 reply last.
        Collections.sort(failures);
        assertEquals("[0 数据异常请联系在线客服, 0 数据异常请联系在线客服, 1 数据异常请联系在线客服]", failures.toString());
    }

    @Test
    public void agreedAdultSeesNothing() throws Exception {
        FileUtils.saveSpFile(app, FileUtils.SP_TOAST_FILE_NAME, "true");
        // A stored birthday in epoch seconds, like the one the form saves, marks the player as a
        // verified adult.
        FileUtils.saveSpFile(app, FileUtils.SP_AUTHENTICATION_FILE_NAME, "637257600");
        startGame();
        runChainPastCountry();
        // With the agreement and an adult birthday already stored, the chain finishes without a
        // single dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void privacyDialogDeferredToNextResumedActivity() throws Exception {
        GameActivity first = startGame();
        // The only activity is finished before the chain reaches privacy, so there is nowhere to
        // show the dialog yet.
        first.finish();
        runChainPastCountry();
        assertNull(ShadowDialog.getLatestDialog());

        // Resuming a new activity shows the pending privacy dialog.
        ActivityController<GameActivity> next = Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(dialogTexts().contains("《隐私协议》"));
        assertTrue(ShadowDialog.getLatestDialog().getContext() instanceof android.view.ContextThemeWrapper);
        // The dialog is built on a theme wrapper whose base is the newly resumed activity, not the
        // finished one.
        assertEquals(next.get(), ((android.view.ContextThemeWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }
}
