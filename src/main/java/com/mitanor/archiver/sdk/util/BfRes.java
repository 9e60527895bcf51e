/*
 * Collects in one place the plugin file names passed to AssetsViewHelper, grouped by the lookup
 * they go to. Each value is used twice. With its extension removed it becomes the resource name
 * searched in the resource table. As written, it becomes the file name used for the assets
 * fallback. Renaming a constant without renaming the file therefore breaks both lookups.
 */
package com.mitanor.archiver.sdk.util;

/**
 * 插件资源文件名字符串常量集中定义。
 */
public final class BfRes {

    private BfRes() {
    }

    /**
     * 与 {@code AssetsViewHelper} 中 toResourceName 的逻辑一致：去掉文件扩展名。
     */
    static String toResourceNameLike(String fileNameWithExt) {
        // This copies AssetsViewHelper.toResourceName, so the two must be changed together. For
        // example "bf_dialog.xml" becomes "bf_dialog" and null becomes "".
        if (fileNameWithExt == null) {
            return "";
        }
        int dot = fileNameWithExt.lastIndexOf('.');
        int slash = fileNameWithExt.lastIndexOf('/');
        if (dot > slash + 1) {
            return fileNameWithExt.substring(0, dot);
        }
        return fileNameWithExt;
    }

    // --------------------------------------------------------------------------
    // assets 文件
    // --------------------------------------------------------------------------
    public static final String ASSET_ARCHIVE_ZIP = "archive.zip";
    public static final String ASSET_MAIN_BG_XOR = "bf_main_bg.dat";

    public static final String ASSET_MITANOR_JSON = "mitanor.json";

    // --------------------------------------------------------------------------
    // layout-xml  →  同名 assets / res/layout
    // --------------------------------------------------------------------------
    public static final String LAYOUT_ACTIVITY_ARCHIVE = "bf_activity_archive.xml";
    /**
     * getAssetsLayout resolves these either as the layout resource with the same name and no
     * extension, or from the layout folder in the assets.
     */
    public static final String LAYOUT_ACTIVITY_MAIN = "bf_activity_main.xml";
    public static final String LAYOUT_DIALOG = "bf_dialog.xml";
    public static final String LAYOUT_DIALOG_ARCHIVE = "bf_dialog_archive.xml";
    public static final String LAYOUT_DIALOG_AUTHENTICATION = "bf_layout_dialog_authentication.xml";
    public static final String LAYOUT_DIALOG_DEFAULT = "bf_layout_dialog_default.xml";
    public static final String LAYOUT_DIALOG_UPDATE_DEFAULT = "bf_updata_dialog_default.xml";
    public static final String LAYOUT_FLOAT_BALL = "bf_layout_float_ball.xml";
    public static final String LAYOUT_OVERLAY_PERMISSION_GRANTED = "bf_layout_overlay_permission_granted.xml";
    /**
     * MainPopWindow passes this same file name as a literal string.
     */
    public static final String LAYOUT_POP_MAIN = "bf_pop_main.xml";
    public static final String LAYOUT_PRIVACY_AGREEMENT = "bf_layout_privacy_agreement.xml";
    public static final String LAYOUT_DIALOG_HIDDEN_FLOATING = "bf_dialog_hidden_floating.xml";

    // --------------------------------------------------------------------------
    // drawable-xml
    // --------------------------------------------------------------------------
    public static final String DRAWABLE_DIALOG_ARCHIVE_BG = "bf_dialog_archive_bg.xml";
    public static final String DRAWABLE_DIALOG_BTN_BG = "bf_dialog_btn_bg.xml";
    /**
     * This is the background that MainPopWindow applies to its content view.
     */
    public static final String DRAWABLE_DIALOG_ROUND = "bf_dialog_round_drawable.xml";
    public static final String DRAWABLE_DIALOG_TITLE_BG = "bf_dialog_title_bg.xml";
    public static final String DRAWABLE_DOWNLOAD_BTN_BG = "bf_download_btn_bg.xml";
    public static final String DRAWABLE_EDIT_ROUND = "bf_edit_round_drawable.xml";
    public static final String DRAWABLE_GREEN_PROGRESS = "bf_greenprogress.xml";
    public static final String DRAWABLE_SELECTOR_BTN_GREEN = "bf_selector_btn_green.xml";

    // --------------------------------------------------------------------------
    // 位图/启动页（getImageFromAssetsFile / SplashView 等）
    // --------------------------------------------------------------------------
    public static final String IMG_ICON_FLOAT_BALL = "bf_icon_float_ball.png";
    public static final String IMG_ICON_FLOAT_LEFT = "bf_icon_float_left.png";
    public static final String IMG_ICON_FLOAT_RIGHT = "bf_icon_float_right.png";
    /**
     * The three age badges match the ages 8, 12 and 16 that SplashView handles.
     */
    public static final String IMG_IC_AGE_8 = "bf_ic_age_8.png";
    public static final String IMG_IC_AGE_12 = "bf_ic_age_12.png";
    public static final String IMG_IC_AGE_16 = "bf_ic_age_16.png";
    public static final String IMG_MAIN_BG = "bf_main_bg.png";
    /**
     * These are read through getImageFromAssetsFile, which looks for a drawable resource first and
     * then an asset file.
     */
    public static final String IMG_SPLASH = "bf_splash.png";
}
