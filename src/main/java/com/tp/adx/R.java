package com.tp.adx;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int core_icon_close = 2131230993;
        public static final int core_loading = 2131230994;
        public static final int tp_adx_close_bg = 2131231188;
        public static final int tp_adx_close_n = 2131231189;
        public static final int tp_adx_close_p = 2131231190;
        public static final int tp_icon = 2131231193;
        public static final int tp_inner_ad_privacy = 2131231194;
        public static final int tp_inner_ad_tips = 2131231195;
        public static final int tp_inner_bg_bottom_clickbtn = 2131231196;
        public static final int tp_inner_bg_bottom_skip = 2131231197;
        public static final int tp_inner_bg_countdown = 2131231198;
        public static final int tp_inner_btn_bg_pressed = 2131231199;
        public static final int tp_inner_btn_close_pressed = 2131231200;
        public static final int tp_inner_btn_skip_pressed = 2131231201;
        public static final int tp_inner_ttd_black = 2131231202;
        public static final int tp_inner_ttd_gray = 2131231203;
        public static final int tp_inner_video_mute = 2131231204;
        public static final int tp_inner_video_no_mute = 2131231205;
        public static final int tp_inner_video_skip = 2131231206;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btn_close = 2131361947;
        public static final int btn_close_splash = 2131361948;
        public static final int btn_closevideo = 2131361949;
        public static final int btn_keepplay = 2131361950;
        public static final int native_outer_view = 2131362241;
        public static final int tp_drag_buttom = 2131362338;
        public static final int tp_img_close = 2131362339;
        public static final int tp_img_endcard = 2131362340;
        public static final int tp_img_mute = 2131362341;
        public static final int tp_img_skip = 2131362342;
        public static final int tp_inner_activity_main = 2131362343;
        public static final int tp_inner_activity_webview = 2131362344;
        public static final int tp_inner_detail = 2131362345;
        public static final int tp_inner_mediaview = 2131362346;
        public static final int tp_inner_privacy_tips = 2131362347;
        public static final int tp_inner_skip = 2131362348;
        public static final int tp_inner_time = 2131362349;
        public static final int tp_innerad_choices_container = 2131362350;
        public static final int tp_innerlayout_ad = 2131362351;
        public static final int tp_innerlayout_render = 2131362352;
        public static final int tp_innerlayout_skip = 2131362353;
        public static final int tp_innerll_ad_choices = 2131362354;
        public static final int tp_innerll_nativebanner = 2131362355;
        public static final int tp_innernative_ad_choice = 2131362356;
        public static final int tp_innernative_cta_btn = 2131362357;
        public static final int tp_innernative_icon_image = 2131362358;
        public static final int tp_innernative_main_image = 2131362359;
        public static final int tp_innernative_star = 2131362360;
        public static final int tp_innernative_text = 2131362361;
        public static final int tp_innernative_title = 2131362362;
        public static final int tp_innerstar_container = 2131362363;
        public static final int tp_innerstar_score = 2131362364;
        public static final int tp_innertv_countdown = 2131362365;
        public static final int tp_innertv_skip = 2131362366;
        public static final int tp_layout_ad = 2131362367;
        public static final int tp_layout_close = 2131362368;
        public static final int tp_layout_countdown = 2131362369;
        public static final int tp_layout_info = 2131362370;
        public static final int tp_layout_intersittial_webview = 2131362371;
        public static final int tp_layout_mute = 2131362372;
        public static final int tp_policy_agree_view = 2131362386;
        public static final int tp_policy_content_view = 2131362387;
        public static final int tp_policy_loading_view = 2131362388;
        public static final int tp_policy_reject_view = 2131362389;
        public static final int tp_policy_webview_area = 2131362390;
        public static final int tp_tips = 2131362394;
        public static final int tp_tv_ad = 2131362395;
        public static final int tp_tv_countdown = 2131362396;
        public static final int tp_tv_tips = 2131362398;
        public static final int tp_tx_appname = 2131362399;
        public static final int tv_desc = 2131362413;
        public static final int tv_title = 2131362414;

        private id() {
        }
    }

    public static final class layout {
        public static final int tp_activity_inner_web_view = 2131558546;
        public static final int tp_activity_layout_inner_fullscreen = 2131558547;
        public static final int tp_inner_dialog_skip = 2131558548;
        public static final int tp_inner_layout_mediavideo_detail = 2131558549;
        public static final int tp_innerlayout_native_banner_250_ad = 2131558550;
        public static final int tp_innerlayout_native_banner_90_ad = 2131558551;
        public static final int tp_innerlayout_native_banner_ad = 2131558552;
        public static final int tp_innerlayout_native_countdown = 2131558553;
        public static final int tp_innerlayout_native_splash_ad = 2131558554;
        public static final int tp_innerlayout_native_splash_landscape_ad = 2131558555;
        public static final int tp_layout_adinfo = 2131558556;
        public static final int tp_layout_consent = 2131558557;
        public static final int tp_layout_drap = 2131558558;
        public static final int tp_privace_policy_layout = 2131558564;

        private layout() {
        }
    }

    public static final class raw {
        public static final int license = 2131820549;
        public static final int omid_validation_verification_script_v1 = 2131820550;
        public static final int omsdk_v1 = 2131820551;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886167;
        public static final int dummy_button = 2131886247;
        public static final int dummy_content = 2131886248;
        public static final int title_activity_inner_web_view = 2131886335;
        public static final int tp_ad = 2131886336;
        public static final int tp_close_video = 2131886337;
        public static final int tp_close_video1 = 2131886338;
        public static final int tp_keep_play = 2131886339;
        public static final int tp_lost_reward = 2131886340;
        public static final int tp_skip = 2131886341;

        private string() {
        }
    }

    public static final class xml {
        public static final int tp_network_security_config = 2132082693;

        private xml() {
        }
    }
}
