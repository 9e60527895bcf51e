/*
 * Shows a web page in a popup that sits beside the floating ball. The constructor builds the
 * content from the layout and round background found by AssetsViewHelper, which tries compiled
 * resources first and then the assets. It then configures the WebView and starts loading the page.
 * showPopupWindow asks FloatBallManager which side the ball is on and places the popup against
 * that edge of the activity's decor view. dismiss clears the manager reference that
 * showPopupWindow reads without a check, so an instance must be shown before it is dismissed.
 */
package com.mitanor.archiver.sdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.mitanor.archiver.sdk.floating.FloatBallManager;
import com.mitanor.archiver.sdk.util.AssetsViewHelper;
import com.mitanor.archiver.sdk.util.DensityUtil;
import com.mitanor.archiver.sdkplugin.R;

public class MainPopWindow extends PopupWindow {

    private WebView webView;
    private FloatBallManager mFloatBallManager;
    private final Activity mActivity;
    private boolean isHideFloat;

    public MainPopWindow(final Activity mActivity, FloatBallManager mFloatBallManager, String pageUrl) {
        this.mFloatBallManager = mFloatBallManager;
        this.mActivity = mActivity;
        // Both lookups return null when neither the resource table nor the assets contain the
        // file, and the two lines after this one call methods on the result.
        View contentView = AssetsViewHelper.with(mActivity).getAssetsLayout("bf_pop_main.xml");
        Drawable drawable = AssetsViewHelper.with(mActivity).getDrawable("bf_dialog_round_drawable.xml");
        contentView.setBackground(drawable);
        webView = contentView.findViewById(R.id.bf_pop_web);
        this.setContentView(contentView);
        // WRAP_CONTENT gives the popup the measured size of the inflated layout, so the layout
        // decides how large the popup is.
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Being focusable lets the WebView take key and text input, and outside-touchable means a
        // touch outside the popup closes it.
        this.setFocusable(true);// 设置弹出窗体可点击
        this.setOutsideTouchable(true);


        this.update();
        // The settings are applied before loadUrl, so the first request already runs with
        // JavaScript, DOM storage and the cache mode set.
        initWebViewSettings();
        initView(pageUrl);

    }

    private void initView(String pageUrl) {
        webView.loadUrl(pageUrl);
    }

    private void initWebViewSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//设置javascript打开新窗口
        webSettings.setLoadWithOverviewMode(true);//全屏加载
        webSettings.setBuiltInZoomControls(true);//显示缩放工具
        webSettings.setUseWideViewPort(true);//支持viewport

        //在加载html的时候，开启缓存的作用
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);//允许js使用HTML5本地存储
        webSettings.setDisplayZoomControls(false);//设置是否显示按钮
        //设置h5表单是否有缓存的功能
        webSettings.setSaveFormData(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//设置自适应屏幕
        webSettings.setLoadsImagesAutomatically(true);//支持自动加载图片
        //设置地理定位允许
        webSettings.setGeolocationEnabled(true);
        webSettings.setNeedInitialFocus(true);//设置是否需要初始化焦点
        webSettings.setSupportZoom(true);//支持缩放
        // File access is allowed, but the two lines after this stop pages loaded from file URLs
        // from reading other files or other origins.
        webSettings.setAllowFileAccess(true);// 设置允许访问文件数据
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);


        //5.0之后 解决http/https混合内容问题
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            //兼容模式：允许加载图片等被动混合内容
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //控制webview滚动条的显示
        webView.setHorizontalScrollBarEnabled(false);//滚动条水平
        webView.setScrollbarFadingEnabled(true);//滚动渐出

        //设置WebView背景透明
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setHorizontalScrollBarEnabled(false);  //设置消除滚动条白边
        webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);

    }

    @Override
    public void dismiss() {

        // After this call mFloatBallManager is null, so a later showPopupWindow on the same
        // instance would fail when it asks for the ball's location.
        super.dismiss();
        mFloatBallManager = null;

    }

    /**
     * 默认显示在左侧，根据当前悬浮球的位置，展示相应窗口的位置
     */
    public void showPopupWindow() {

        // A finishing activity's window can no longer host a new popup, so nothing is shown in
        // that case.
        if (!mActivity.isFinishing()) {

            // Repeat calls while the popup is visible do nothing, so the same window is never
            // added twice.
            if (isShowing()) {
                return;
            }

            // A location of 0 puts the popup against the left edge. Any other value puts it
            // against the right edge. In both cases the popup is vertically centred, and the 20 dp
            // x offset is measured inward from the chosen edge.
            if (mFloatBallManager.getFloatBallLocation() == 0) {

                this.showAtLocation(mActivity.getWindow().getDecorView(),
                        Gravity.START | Gravity.CENTER_VERTICAL,
                        DensityUtil.dip2px(mActivity, 20), 0);

            } else {

                this.showAtLocation(mActivity.getWindow().getDecorView(),
                        Gravity.END | Gravity.CENTER_VERTICAL,
                        DensityUtil.dip2px(mActivity, 20), 0);
            }

        }

    }

}
