package com.mitanor.archiver.sdkplugin;

public final class R {
    private R() {}
    public static final class drawable {
        public static final int bf_dialog_archive_bg = 0x80010000;
        public static final int bf_dialog_btn_bg = 0x80010001;
        public static final int bf_dialog_round_drawable = 0x80010002;
        public static final int bf_dialog_title_bg = 0x80010003;
        public static final int bf_download_btn_bg = 0x80010004;
        public static final int bf_edit_round_drawable = 0x80010005;
        public static final int bf_greenprogress = 0x80010006;
        public static final int bf_ic_age_12 = 0x80010007;
        public static final int bf_ic_age_16 = 0x80010008;
        public static final int bf_ic_age_8 = 0x80010009;
        public static final int bf_icon_float_ball = 0x8001000a;
        public static final int bf_icon_float_left = 0x8001000b;
        public static final int bf_icon_float_right = 0x8001000c;
        public static final int bf_main_bg = 0x8001000d;
        public static final int bf_selector_btn_green = 0x8001000e;
        public static final int bf_splash = 0x8001000f;
        private drawable() {}
    }

    public static final class id {
        public static final int app_download = 0x7f800000;
        public static final int app_icon = 0x7f800001;
        public static final int app_name = 0x7f800002;
        public static final int app_summary = 0x7f800003;
        public static final int archive_date = 0x7f800004;
        public static final int archive_dialog_layout = 0x7f800005;
        public static final int archive_name = 0x7f800006;
        public static final int archive_version_name = 0x7f800007;
        public static final int bf_dialog_confirm = 0x7f800008;
        public static final int bf_dialog_content = 0x7f800009;
        public static final int bf_dialog_title = 0x7f80000a;
        public static final int bf_pop_web = 0x7f80000b;
        public static final int btn = 0x7f80000c;
        public static final int btnDivider = 0x7f80000d;
        public static final int cancel = 0x7f80000e;
        public static final int confirm = 0x7f80000f;
        public static final int content = 0x7f800010;
        public static final int dialog_app_icon = 0x7f800011;
        public static final int dialog_app_info_ll = 0x7f800012;
        public static final int dialog_app_name = 0x7f800013;
        public static final int dialog_bottom = 0x7f800014;
        public static final int dialog_content = 0x7f800015;
        public static final int dialog_layout = 0x7f800016;
        public static final int dialog_line = 0x7f800017;
        public static final int dialog_ll = 0x7f800018;
        public static final int download_rl = 0x7f800019;
        public static final int download_title = 0x7f80001a;
        public static final int float_ball_image = 0x7f80001b;
        public static final int float_ball_left = 0x7f80001c;
        public static final int float_ball_right = 0x7f80001d;
        public static final int float_ball_view = 0x7f80001e;
        public static final int hd_btn_cancel = 0x7f80001f;
        public static final int hd_btn_hidden = 0x7f800020;
        public static final int home_bg = 0x7f800021;
        public static final int idCertificateCode = 0x7f800022;
        public static final int idUserName = 0x7f800023;
        public static final int progress_bar = 0x7f800024;
        public static final int progress_num = 0x7f800025;
        public static final int title = 0x7f800026;
        private id() {}
    }

    public static final class layout {
        public static final int bf_activity_archive = 0x80030000;
        public static final int bf_activity_main = 0x80030001;
        public static final int bf_dialog = 0x80030002;
        public static final int bf_dialog_archive = 0x80030003;
        public static final int bf_dialog_hidden_floating = 0x80030004;
        public static final int bf_layout_dialog_authentication = 0x80030005;
        public static final int bf_layout_dialog_default = 0x80030006;
        public static final int bf_layout_dialog_rapid_certification = 0x80030007;
        public static final int bf_layout_float_ball = 0x80030008;
        public static final int bf_layout_overlay_permission_granted = 0x80030009;
        public static final int bf_layout_privacy_agreement = 0x8003000a;
        public static final int bf_pop_main = 0x8003000b;
        public static final int bf_updata_dialog_default = 0x8003000c;
        private layout() {}
    }

    public static final class xml {
        public static final int by_file_path = 0x80040000;
        private xml() {}
    }
}
