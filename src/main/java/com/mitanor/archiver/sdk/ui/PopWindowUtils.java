/*
 * Builds and shows the SDK's modal screens that gate game start: an overlay-permission prompt, a
 * generic confirm dialog, a privacy agreement, real-name verification, and a minor play-time
 * block. The main path starts at showPrivacyAgreement. On agree, it reads the stored birthday and
 * computes an age. An unknown age or an age under 18 goes to showAuthentication. That either reads
 * the companion app's content provider (quick path) or shows a manual form that posts to a server.
 * A minor is then routed through getHolidayPeriods to showNonage, which exits the process outside
 * allowed play time. Three static fields let a privacy dialog that was deferred or lost be shown
 * again on the next resumed Activity. Every dialog loads its layout and drawables from assets by
 * file name, is hosted on currentActivity, and is sized by dialogWidth.
 */
package com.mitanor.archiver.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mitanor.archiver.sdk.auth.AuthActivityManager;
import com.mitanor.archiver.sdk.http.HttpRequest;
import com.mitanor.archiver.sdk.listener.OnDownloadListener;
import com.mitanor.archiver.sdk.util.AssetsViewHelper;
import com.mitanor.archiver.sdk.util.BirthdayToAgeUtils;
import com.mitanor.archiver.sdk.util.DateTimeUtils;
import com.mitanor.archiver.sdk.util.DensityUtil;
import com.mitanor.archiver.sdk.util.FileUtils;
import com.mitanor.archiver.sdk.util.Utils;
import com.mitanor.archiver.sdkplugin.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless helper apart from the three privacy fields below; every entry point is static and
 * builds views, so calls must come from the UI thread of the given Activity.
 */
public class PopWindowUtils {

    // 用户信息的 ContentProvider URI
    private static final String BF_USER_PROVIDER_URI = "content://com.mitanor.market.provider/tb_user";
    /**
     * Package of the companion app; explicit component intents to its auth activity use it, both
     * to probe whether that activity exists and to launch it.
     */
    private static final String BF_PACKAGE_NAME = "com.mitanor.market";
    private static final String BF_USER_PROVIDER_PATH = "tb_user";
    private static final String BF_USER_PROVIDER_AUTHORITY = "com.mitanor.market.provider";

    /**
     * Shows a centered PopupWindow instead of a Dialog, anchored to the activity's decor view. The
     * window is shown first and its text, icon and label are filled in afterwards; views update in
     * place, so the popup reflects them once laid out.
     */
    public static void showOverlayPermissionGrantedDialog(final Activity context, final WarnDialogClickListener onClickListener) {
        View view = AssetsViewHelper.with(context).getAssetsLayout("bf_layout_overlay_permission_granted.xml");

        final LinearLayout linearLayout = view.findViewById(R.id.dialog_app_info_ll);
        final ImageView icon = view.findViewById(R.id.dialog_app_icon);

        final TextView appName = view.findViewById(R.id.dialog_app_name);
        final TextView content = view.findViewById(R.id.dialog_content);
        final TextView cancel = view.findViewById(R.id.cancel);
        final TextView ok = view.findViewById(R.id.confirm);
        final PopupWindow popWindow = new PopupWindow(view);

        final Drawable drawable = AssetsViewHelper.with(context).getDrawable("bf_dialog_round_drawable.xml");
        popWindow.setBackgroundDrawable(drawable);

        // Width comes from dialogWidth so the popup keeps side margins on narrow screens; height
        // wraps its content.
        popWindow.setWidth(dialogWidth(context));
        popWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setClickable(true);
        // showAtLocation needs a live window token, so a finishing activity is skipped. The
        // listeners below are still attached, but nothing is on screen to click.
        if (context != null && !context.isFinishing()) {
            popWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
        content.setText("菜单版游戏需要开启应用上层显示权限");

        // When the current application info cannot be obtained, the whole icon-and-name row is
        // hidden instead of showing empty views.
        ApplicationInfo applicationInfo = Utils.getCurrentApplicationInfo(context);
        if (applicationInfo == null) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            icon.setImageDrawable(context.getPackageManager().getApplicationIcon(applicationInfo));
            appName.setText(context.getPackageManager().getApplicationLabel(applicationInfo));
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button reports to the listener first and dismisses afterwards, so the
                // callback runs while the popup is still attached.
                if (onClickListener != null) {
                    onClickListener.cancel();
                    popWindow.dismiss();
                }

            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.isOk();
                    popWindow.dismiss();
                }
            }
        });
    }

    /**
     * Generic two-button dialog that the caller fills with title, body and button labels. It is
     * non-cancelable, so only the two buttons can close it. Passing an empty cancelStr turns it
     * into a single-button dialog.
     */
    public static void showDefaultDialog(final Activity context, String titleStr, String contentStr, String cancelStr, String okStr, final WarnDialogClickListener onClickListener) {
        View view = AssetsViewHelper.with(context).getAssetsLayout("bf_updata_dialog_default.xml");

        final TextView content = view.findViewById(R.id.dialog_content);
        final TextView title = view.findViewById(R.id.title);
        final View btnDivider = view.findViewById(R.id.btnDivider);
        final TextView cancel = view.findViewById(R.id.cancel);
        final TextView ok = view.findViewById(R.id.confirm);
        // Lets a long body scroll inside the TextView instead of growing the dialog past the
        // screen.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The dialog attaches to whatever Activity is on top right now. The passed context is
        // still used for asset loading and width.
        final Activity host = currentActivity(context);
        final Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        Drawable drawable = AssetsViewHelper.with(context).getDrawable("bf_dialog_round_drawable.xml");
        window.setBackgroundDrawable(drawable);
        window.setLayout(dialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // Back key and outside taps are both ignored, so the user must pick a button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        view.setClickable(true);
        if (host != null && !host.isFinishing()) {
            dialog.show();
        }

        title.setText(titleStr);
        cancel.setText(cancelStr);
        // TextUtils.isEmpty treats null and "" alike, so either value hides the cancel button and
        // its divider, leaving ok as the only button.
        if (TextUtils.isEmpty(cancelStr)) {
            cancel.setVisibility(View.GONE);
            btnDivider.setVisibility(View.GONE);
        }
        ok.setText(okStr);

        content.setText(contentStr);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.cancel();
                    dialog.dismiss();
                }

            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.isOk();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The caller computes age, with 0 meaning no birthday is known. With 0, the
     * method checks whether the companion's auth activity resolves: it does (quick certification
     * dialog) or it does not (manual form). A nonzero age below 18 goes straight to the play-time
     * check, e.g. 15 fetches holiday periods. An age of 18 or more does nothing.
     */
    public static void showAuthentication(Activity context, int age) {
        Activity host = currentActivity(context);
        // currentActivity returns null only when no top Activity is usable and the fallback itself
        // is null.
        if (host == null) {
            return;
        }
        if (age == 0) {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName(BF_PACKAGE_NAME, "com.mitanor.market.ui.activity.BfAuthActivity");
            intent.setComponent(cn);
            // queryIntentActivities returns the activities that can handle the explicit component,
            // so a count of 0 means the companion app or that activity is not installed.
            int size = host.getPackageManager().queryIntentActivities(intent, 0).size();
            if (size > 0) {
                showRapidCertification(host);
            } else {
                showAuthenticationDialog(host);
            }
        } else if (age < 18) {
            getHolidayPeriods(host);
        }
    }

    /**
     * The URLs are recorded before the host check, so a request made while no Activity is usable
     * is kept. It is shown later by onHostActivityResumed instead of being lost.
     */
    public static void showPrivacyAgreement(final Activity activity, final String privacyAgreementUrl, final String userAgreementUrl) {
        sPendingPrivacy = new String[]{privacyAgreementUrl, userAgreementUrl};
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.i("BfAuth", "隐私弹窗暂缓: 宿主不可用，等待下一次 resumed 补弹");
            return;
        }
        // The host is recorded before building, so a later resume of this same instance is
        // recognized and skipped.
        sPrivacyHost = activity;
        buildAndShowPrivacyDialog(activity, privacyAgreementUrl, userAgreementUrl);
    }

    /**
     * 宿主 Activity 恢复时调用：若有暂缓的隐私弹窗且该 Activity 是新实例，则在其上补弹。
     */
    public static void onHostActivityResumed(Activity activity) {
        // Null means either no privacy request was made or the user already answered; both buttons
        // clear it.
        if (sPendingPrivacy == null) {
            return;
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Reference comparison: the instance that already carries the dialog is skipped, so an
        // ordinary pause and resume does not stack a second copy.
        if (activity == sPrivacyHost) {
            return;
        }
        Log.i("BfAuth", "隐私弹窗补弹: 新实例 " + activity.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(activity)));
        // 关掉上一个挂载的弹窗，换新宿主实例补弹
        if (sActivePrivacyDialog != null) {
            // The old dialog's window may already be gone with its Activity, so dismiss failures
            // are swallowed. The reference is cleared either way.
            try { sActivePrivacyDialog.dismiss(); } catch (Throwable ignore) {}
            sActivePrivacyDialog = null;
        }
        sPrivacyHost = activity;
        // If building fails, the host is cleared but sPendingPrivacy stays set, so the next
        // resumed Activity tries again.
        try {
            buildAndShowPrivacyDialog(activity, sPendingPrivacy[0], sPendingPrivacy[1]);
        } catch (Throwable t) {
            sPrivacyHost = null;
            Log.w("BfAuth", "隐私弹窗补弹失败: " + t);
        }
    }

    /**
     * Builds the non-cancelable privacy dialog with two clickable agreement titles inside the body
     * text. sActivePrivacyDialog is recorded only when the dialog was actually shown. Both buttons
     * clear all three static privacy fields before doing anything else.
     */
    private static void buildAndShowPrivacyDialog(final Activity context, final String privacyAgreementUrl, final String userAgreementUrl) {
        View view = AssetsViewHelper.with(context).getAssetsLayout("bf_layout_privacy_agreement.xml");
        final TextView content = view.findViewById(R.id.dialog_content);
        final TextView cancel = view.findViewById(R.id.cancel);
        final TextView ok = view.findViewById(R.id.confirm);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        Drawable drawable = AssetsViewHelper.with(context).getDrawable("bf_dialog_round_drawable.xml");
        window.setBackgroundDrawable(drawable);
        window.setLayout(dialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        view.setClickable(true);
        // A finishing host gets no dialog, and sActivePrivacyDialog keeps its previous value;
        // onHostActivityResumed can still show it again on a new instance.
        if (context != null && !context.isFinishing()) {
            dialog.show();
            sActivePrivacyDialog = dialog;
            Log.i("BfAuth", "隐私弹窗已挂载: " + context.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(context)));
        }

        final String str = "在您使用我们服务前，请您务必审慎阅读、充分理解" +
                "《隐私协议》" + "和" + "《用户协议》" + "的条款，了解我们对您个人信息的处理规则。同时，您应该特别注意前述协议中免除或者限制我们责任的条款、对您权利限制的条款、约定争议解决方式和司法管辖条款。" +
                "如您已详细阅读并同意前述协议，请点击“同意”开始使用我们的服务。";

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str);

        // The searched title is a literal part of str, so indexOf finds it. The span length is
        // that literal's length, 6 characters, so exactly the bracketed title becomes clickable.
        int privacyStartPos = str.indexOf("《隐私协议》");
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the privacy URL with a VIEW intent, so whichever app handles that URI
                // (usually a browser) shows the agreement.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(privacyAgreementUrl));
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Agreement links are drawn green with no underline; the default underline is
                // removed after super sets it.
                ds.setColor(Color.parseColor("#31BC63"));
                ds.setUnderlineText(false);
            }
        }, privacyStartPos, privacyStartPos + "《隐私协议》".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Same span construction for the second title, which also appears once in str.
        int userProtocolStartPos = str.indexOf("《用户协议》");
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(userAgreementUrl));
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#31BC63"));
                ds.setUnderlineText(false);
            }
        }, userProtocolStartPos, userProtocolStartPos + "《用户协议》".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        content.setText(spannableStringBuilder);
        content.setGravity(Gravity.LEFT);
        // LinkMovementMethod is what routes touches to the ClickableSpans. A transparent highlight
        // stops the pressed link from being tinted.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setHighlightColor(Color.parseColor("#00000000"));

        // Declining clears the pending state so no later resume shows the dialog again, then
        // terminates the whole process.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sActivePrivacyDialog = null;
                sPendingPrivacy = null;
                sPrivacyHost = null;
                System.exit(0);
            }
        });
        // Accepting clears the state first, so even if the steps below throw, the dialog will not
        // be shown again.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sActivePrivacyDialog = null;
                sPendingPrivacy = null;
                sPrivacyHost = null;

                int age = 0;
                Activity activePrivacyHost = currentActivity(context);
                try {
                    // The acceptance flag file is written through FileUtils; a write failure is
                    // only logged and the flow continues.
                    FileUtils.saveSpFile(activePrivacyHost, "/mitanor_privacy_agreement.t", "true");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String birthDay = "";
                try {
                    // The stored value is a birthday in seconds as text; a missing file or read
                    // error leaves it empty.
                    birthDay = FileUtils.getSpFile(activePrivacyHost, "/mitanor_authentication.t");
                } catch (IOException e) {
                    e.printStackTrace();
                }


                // The stored seconds are multiplied by 1000 to give milliseconds for
                // BirthdayToAge, e.g. "1000000000" becomes 1000000000000. With no stored birthday
                // the value stays 0, which showAuthentication treats as unknown.
                if (!TextUtils.isEmpty(birthDay)) {
                    long time = Long.parseLong(birthDay);
                    age = BirthdayToAgeUtils.BirthdayToAge(time * 1000);
                }

                // An age of 18 or more needs no further checks, so the game simply continues.
                if (age >= 18) {
                    return;
                }
                // Exceptions from the verification flow are swallowed here so that accepting the
                // agreement never crashes the caller.
                if (activePrivacyHost != null && !activePrivacyHost.isFinishing()) {
                    try {
                        showAuthentication(activePrivacyHost, age);
                    } catch (Exception e) {
                    }
                }
            }
        });

    }

    // 宿主不可用时暂缓的隐私协议参数，在后续 resumed 时补弹
    private static String[] sPendingPrivacy;
    // 当前显示的隐私弹窗实例
    private static Dialog sActivePrivacyDialog;
    // 当前挂载隐私弹窗的宿主 Activity（用于判断"是否新实例"，避免重复重建）
    private static Activity sPrivacyHost;

    // 优先返回栈顶可用的 Activity，否则返回传入的 Activity
    private static Activity currentActivity(Activity fallback) {
        // Any Throwable from the manager falls through to the fallback, so this method itself
        // never throws.
        try {
            Activity top = AuthActivityManager.getInstance().getTopActivity();
            // A top Activity is used only while it is neither finishing nor destroyed, because a
            // dialog on a dead window would fail to show.
            if (top != null && !top.isFinishing() && !top.isDestroyed()) {
                return top;
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /**
     * Quick certification: launches the companion's auth activity, pauses 500 ms, then reads the
     * companion's user table. A null or empty cursor falls back to the manual form. Each row's
     * user_info JSON decides the outcome. A verified minor goes to the play-time check, a verified
     * adult gets a toast, and an unverified user gets the manual form.
     */
    private static void getClientUserInfo(final Activity context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        ComponentName cn = new ComponentName(BF_PACKAGE_NAME, "com.mitanor.market.ui.activity.BfAuthActivity");
        intent.setComponent(cn);
        context.startActivity(intent);
        try {
            // Blocks the calling thread for 500 ms between the launch and the provider query.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 读取用户信息
        Uri userUri = Uri.parse(BF_USER_PROVIDER_URI);
        Cursor cursor = context.getContentResolver().query(userUri, null, null, null, null);
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            showAuthenticationDialog(context);
            return;
        }
        while (cursor.moveToNext()) {
            // getColumnIndex returns -1 when the column is absent; an exception from that lookup
            // is not inside the try below.
            String userInfo = cursor.getString(cursor.getColumnIndex("user_info"));
            try {
                JSONObject jsonObject = new JSONObject(userInfo);
                //是否实名
                boolean isRealName = jsonObject.optBoolean("is_realname");
                //实名年龄
                int realAge = jsonObject.optInt("real_age");
                //实名生日
                long realBirthday = jsonObject.optLong("real_birthday");
                // Only a verified user's birthday is stored, so an unverified one is asked again
                // on the next launch. Age decisions here use the provider's real_age directly
                // instead of recomputing it from the birthday.
                if (isRealName) {
                    FileUtils.saveSpFile(context, "/mitanor_authentication.t", "" + realBirthday);
                    if (realAge < 18) {
                        getHolidayPeriods(context);
                    } else {
                        Toast.makeText(context, "百分网快速实名认证成功，正在开始游戏", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showAuthenticationDialog(context);
                    Toast.makeText(context, "快速实名认证失败，请手动实名认证", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        cursor.close();
    }

    /**
     * Button callbacks for the two warn dialogs. cancel defaults to a no-op, so isOk is the only
     * abstract method and a lambda can implement the interface.
     */
    public interface WarnDialogClickListener {
        void isOk();

        default void cancel() {
        }
    }


    /**
     * Explains the quick certification service and offers two choices. Cancel dismisses, pauses
     * 500 ms, then shows the manual form. Ok runs getClientUserInfo on the current top Activity
     * and dismisses.
     */
    private static void showRapidCertification(final Activity context) {
        View view = AssetsViewHelper.with(context).getAssetsLayout("bf_layout_dialog_rapid_certification.xml");

        final TextView title = view.findViewById(R.id.title);
        final TextView content = view.findViewById(R.id.dialog_content);
        final TextView cancel = view.findViewById(R.id.cancel);
        final TextView ok = view.findViewById(R.id.confirm);
        final Drawable titleDrawable = AssetsViewHelper.with(context).getDrawable("bf_dialog_title_bg.xml");
        title.setBackground(titleDrawable);

        // Hosted on the top Activity, while the visibility check below tests the passed context.
        Dialog dialog = new Dialog(currentActivity(context));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        final Drawable drawable = AssetsViewHelper.with(context).getDrawable("bf_dialog_round_drawable.xml");
        window.setBackgroundDrawable(drawable);
        window.setLayout(dialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        view.setClickable(true);
        if (context != null && !context.isFinishing()) {
            dialog.show();
        }

        String contentStr = "该游戏已接入百分网游戏盒子快速实名认证服务。如果你已经在百分网游戏盒子通过了《国家网络游戏防沉迷实名认证系统》的真实认证，此服务可以帮助你：" +
                " \n" +
                "  1.快速通过游戏内的实名认证流程；" +
                " \n" +
                "  2.保护个人敏感信息安全，不泄露给第三方。\n";

        content.setText(contentStr);
        content.setGravity(Gravity.LEFT);
        // The text has no spans, so the movement method and transparent highlight only keep
        // styling consistent with the other dialogs.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setHighlightColor(Color.parseColor("#00000000"));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The top Activity is looked up again at click time, because it may have changed
                // since the dialog opened.
                showAuthenticationDialog(currentActivity(context));
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The provider query runs before dismiss, so this dialog stays visible during the
                // 500 ms pause inside getClientUserInfo.
                getClientUserInfo(currentActivity(context));
                dialog.dismiss();
            }
        });
    }

    /**
     * Manual real-name form for a name and an ID number, posted to the server; it also offers a
     * quick-certification link. The dismiss listener ends the process unless a birthday is stored.
     * Every path that closes the form therefore saves the birthday before calling dismiss.
     */
    private static void showAuthenticationDialog(final Activity context) {
        View view = AssetsViewHelper.with(context).getAssetsLayout("bf_layout_dialog_authentication.xml");
        final TextView title = view.findViewById(R.id.title);
        final TextView content = view.findViewById(R.id.dialog_content);
        final TextView ok = view.findViewById(R.id.confirm);
        final EditText userName = view.findViewById(R.id.idUserName);
        final EditText certificateCode = view.findViewById(R.id.idCertificateCode);

        final Drawable titleDrawable = AssetsViewHelper.with(context).getDrawable("bf_dialog_title_bg.xml");
        // setBackgroundDrawable is the older name for setBackground; both apply the asset
        // drawable.
        title.setBackgroundDrawable(titleDrawable);

        final Drawable editDrawable = AssetsViewHelper.with(context).getDrawable("bf_edit_round_drawable.xml");
        userName.setBackgroundDrawable(editDrawable);
        certificateCode.setBackgroundDrawable(AssetsViewHelper.with(context).getDrawable("bf_edit_round_drawable.xml"));

        final Drawable okDrawable = AssetsViewHelper.with(context).getDrawable("bf_selector_btn_green.xml");
        ok.setBackgroundDrawable(okDrawable);

        Dialog dialog = new Dialog(currentActivity(context));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        final Drawable drawable = AssetsViewHelper.with(context).getDrawable("bf_dialog_round_drawable.xml");
        window.setBackgroundDrawable(drawable);
        window.setLayout(dialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        view.setClickable(true);
        // Runs on every dismissal. Both success paths (quick link and server reply) store the
        // birthday before calling dismiss, so this check passes for them.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String birthday = null;
                try {
                    birthday = FileUtils.getSpFile(context, "/mitanor_authentication.t");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A null or empty birthday, from a missing file or a failed read, is taken to mean
                // the user is unverified, and the process exits.
                if (TextUtils.isEmpty(birthday)) {
                    System.exit(0);
                }
            }
        });
        if (context != null && !context.isFinishing()) {
            dialog.show();
        }


        String contentStr = "根据" + "《防止未成年人沉迷网络游戏的规定》" + "需完成实名认证后才能开始网络游戏。点击百分网快速认证>>";
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(contentStr);
        // The regulation title is a literal part of the text, so indexOf finds it; the span covers
        // exactly that title and opens USER_NONAGE.
        int regulationStartPos = contentStr.indexOf("《防止未成年人沉迷网络游戏的规定》");
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(USER_NONAGE));
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#999999"));
                ds.setUnderlineText(false);
            }
        }, regulationStartPos, regulationStartPos + "《防止未成年人沉迷网络游戏的规定》".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Second span: the trailing quick-certification prompt, found the same way.
        int quickLinkStartPos = contentStr.indexOf("点击百分网快速认证>>");
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                final Intent intent = new Intent();
                ComponentName cn = new ComponentName(BF_PACKAGE_NAME, "com.mitanor.market.ui.activity.BfAuthActivity");
                intent.setComponent(cn);
                // Probes for the companion's auth activity first; zero resolvers shows a toast and
                // leaves the form open for manual entry.
                int size = context.getPackageManager().queryIntentActivities(intent, 0).size();

                if (size == 0) {
                    Toast.makeText(context, "百分网游戏盒子版本过低,请安装最新版百分网游戏盒子", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent2 = new Intent(Intent.ACTION_MAIN);
                ComponentName cn2 = new ComponentName(BF_PACKAGE_NAME, "com.mitanor.market.ui.activity.BfAuthActivity");
                intent2.setComponent(cn2);
                context.startActivity(intent2);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 读取用户信息
                Uri userUri = Uri.parse(BF_USER_PROVIDER_URI);
                // The same provider read as getClientUserInfo, but failures here only toast and
                // keep the form open instead of opening a new one.
                Cursor cursor = context.getContentResolver().query(userUri, null, null, null, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    Toast.makeText(context, "快速实名认证失败，请手动实名认证", Toast.LENGTH_SHORT).show();
                    return;
                }
                while (cursor.moveToNext()) {

                    String userInfo = cursor.getString(cursor.getColumnIndex("user_info"));
                    try {
                        JSONObject jsonObject = new JSONObject(userInfo);
                        //是否实名
                        boolean isRealName = jsonObject.optBoolean("is_realname");
                        //实名年龄
                        int realAge = jsonObject.optInt("real_age");
                        //实名生日
                        long realBirthday = jsonObject.optLong("real_birthday");
                        // Only a verified user closes the form, storing the birthday before the
                        // dismiss so that the dismiss listener finds it and does not exit. An
                        // unverified row keeps the form open with a toast, so the user can type
                        // their details.
                        if (isRealName) {
                            FileUtils.saveSpFile(context, "/mitanor_authentication.t", "" + realBirthday);
                            dialog.dismiss();
                            if (realAge < 18) {
                                // The 500 ms pause comes after dismiss and before the holiday
                                // request, and it runs on the click thread.
                                Thread.sleep(500);
                                getHolidayPeriods(context);
                            } else {
                                Toast.makeText(context, "百分网快速实名认证成功，正在开始游戏", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, "快速实名认证失败，请手动实名认证", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#31BC63"));
                // Unlike the grey regulation link, this action link is green and underlined.
                ds.setUnderlineText(true);
            }
        }, quickLinkStartPos, quickLinkStartPos + "点击百分网快速认证>>".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        content.setText(spannableStringBuilder);
        content.setGravity(Gravity.LEFT);
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setHighlightColor(Color.parseColor("#00000000"));


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both fields only have to be non-empty; no format check is applied to the name or
                // the ID number before sending.
                if (TextUtils.isEmpty(userName.getText().toString())) {
                    Toast.makeText(context, "请输入真实姓名", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(certificateCode.getText().toString())) {
                    Toast.makeText(context, "请输入真实身份证号码", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Request body keys are id_card and name; put with a non-null String key does not
                // throw in practice.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id_card", certificateCode.getText().toString());
                    jsonObject.put("name", userName.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String url = "https://api.gamebox.example/user_no_real_name";
                // The HTTP callbacks may arrive off the UI thread. Success is therefore moved onto
                // the UI thread with runOnUiThread before any view is touched.
                HttpRequest.requestPost(jsonObject, url, new OnDownloadListener() {
                    @Override
                    public void onRequestStart() {
                    }

                    @Override
                    public void onRequestSuccess(final JSONObject jsonObject) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    Thread.sleep(500);
                                    // The reply must carry birthday as a string of seconds; a
                                    // missing key or non-numeric value throws, is caught below,
                                    // and leaves the form open.
                                    String birthday = jsonObject.getString("birthday");
                                    // Saved before dismiss, so the dismiss listener sees a stored
                                    // birthday and does not exit.
                                    saveAuthentication(context, birthday);
                                    long time = Long.parseLong(birthday);
                                    // Seconds times 1000 gives milliseconds, the same conversion
                                    // as in the privacy accept handler; an age below 18 leads to
                                    // the play-time check.
                                    int age = BirthdayToAgeUtils.BirthdayToAge(time * 1000);
                                    if (age < 18) {
                                        getHolidayPeriods(context);
                                    } else {
                                        Toast.makeText(context, "实名认证成功，正在开始游戏", Toast.LENGTH_SHORT).show();
                                    }
                                    dialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                    }

                    @Override
                    public void onRequestFailed(int responseCode, String msg) {
                        // The callback thread has no Looper, so the Toast is shown on the UI
                        // thread and the callback thread ends.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });


            }
        });
    }

    /**
     * Fetches the holiday configuration with an empty parameter map. It collects the
     * holiday_periods array as strings and hands them to showNonage on the UI thread. A failed
     * request does nothing, so no block is shown.
     */
    private static void getHolidayPeriods(final Activity context) {
        final Map<String, String> map = new HashMap<>();
        String url = "https://api.gamebox.example/config_holiday?ver=1.1";
        HttpRequest.requestGet(map, url, new OnDownloadListener() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestSuccess(final JSONObject jsonObject) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A reply without holiday_periods throws JSONException, which is only
                            // logged, so no dialog appears.
                            JSONArray jsonArray = jsonObject.getJSONArray("holiday_periods");
                            final List<String> holidayPeriods = new ArrayList<>();
                            // Each array element is read with getString, so non-string entries are
                            // converted to their text form.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                holidayPeriods.add(jsonArray.getString(i));
                            }
                            showNonage(context, holidayPeriods);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void onRequestFailed(int responseCode, String msg) {

            }
        });
    }

    /**
     * Target of the regulation links in the manual form and the play-time dialog, opened with a
     * VIEW intent.
     */
    private static final String USER_NONAGE = "http://www.gov.cn/zhengce/zhengceku/2021-09/01/content_5634661.htm";

    /**
     * DateTimeUtils.isCanPlayTime decides from the holiday list whether play is allowed right now.
     * If it is, nothing is shown. Otherwise a non-cancelable dialog appears whose only button
     * exits the process.
     */
    private static void showNonage(final Activity context, final List<String> holidayPeriods) {
        boolean canPlayTime = DateTimeUtils.isCanPlayTime(holidayPeriods);
        if (canPlayTime) {
            return;
        }

        View view = AssetsViewHelper.with(context).getAssetsLayout("bf_layout_dialog_default.xml");
        final TextView title = view.findViewById(R.id.title);
        final TextView content = view.findViewById(R.id.dialog_content);
        final TextView cancel = view.findViewById(R.id.cancel);
        final Drawable okDrawable = AssetsViewHelper.with(context).getDrawable("bf_selector_btn_green.xml");
        // The layout's cancel view acts as the single button and gets the green selector
        // background.
        cancel.setBackgroundDrawable(okDrawable);
        final Drawable titleDrawable = AssetsViewHelper.with(context).getDrawable("bf_dialog_title_bg.xml");
        title.setBackgroundDrawable(titleDrawable);

        Dialog dialog = new Dialog(currentActivity(context));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        final Drawable drawable = AssetsViewHelper.with(context).getDrawable("bf_dialog_round_drawable.xml");
        window.setBackgroundDrawable(drawable);
        window.setLayout(dialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (context != null && !context.isFinishing()) {
            dialog.show();
        }

        final String str = "根据" + "《防止未成年人沉迷网络游戏的规定》" + "未成年人(未满18周岁)仅可在周五、周六、周日和法定节假日每日20时至21时体验游戏，感谢您的支持与理解。";
        view.setClickable(true);
        // Requests low-profile, fullscreen and hidden-navigation system UI through the dialog's
        // content view while the notice is up.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str);
        int regulationStartPos = str.indexOf("《防止未成年人沉迷网络游戏的规定》");
        // The span covers exactly the regulation title within str and opens USER_NONAGE.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(USER_NONAGE));
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#31BC63"));
                ds.setUnderlineText(false);
            }
        }, regulationStartPos, regulationStartPos + "《防止未成年人沉迷网络游戏的规定》".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        content.setText(spannableStringBuilder);
        content.setGravity(Gravity.LEFT);
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setHighlightColor(Color.parseColor("#00000000"));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss and exit are the only way out, so a minor outside allowed time cannot
                // continue.
                dialog.dismiss();
                System.exit(0);
            }
        });
    }

    /**
     * Stores the birthday string in the same file the privacy and dismiss checks read. IO errors
     * are only logged, and the caller carries on as if the save succeeded.
     */
    private static void saveAuthentication(Context context, String mitanorAuthentication) {
        try {
            FileUtils.saveSpFile(context, "/mitanor_authentication.t", mitanorAuthentication);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the smaller of 320 dp and the screen width minus 16 dp on each side. For example, if
     * 320 dp is 640 px and 16 dp is 32 px: a 720 px screen gives min(640, 656) = 640, and a 600 px
     * screen gives min(640, 536) = 536.
     */
    private static int dialogWidth(Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int horizontalMargin = DensityUtil.dip2px(context, 16);
        int prefer = DensityUtil.dip2px(context, 320);
        return Math.min(prefer, screenWidth - horizontalMargin * 2);
    }
}
