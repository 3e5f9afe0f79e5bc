package com.teltario.robotrtcsdk;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130903123;
        public static final int colorScheme = 2130903195;
        public static final int scopeUris = 2130903481;
        public static final int circleCrop = 2130903179;
        public static final int imageAspectRatio = 2130903288;
        public static final int imageAspectRatioAdjust = 2130903289;
        public static final int layout_aspectRatio = 2130903313;
        public static final int layout_widthPercent = 2130903373;
        public static final int layout_heightPercent = 2130903360;
        public static final int layout_marginPercent = 2130903366;
        public static final int layout_marginLeftPercent = 2130903365;
        public static final int layout_marginTopPercent = 2130903369;
        public static final int layout_marginRightPercent = 2130903367;
        public static final int layout_marginBottomPercent = 2130903363;
        public static final int layout_marginStartPercent = 2130903368;
        public static final int layout_marginEndPercent = 2130903364;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131034272;
        public static final int common_google_signin_btn_text_dark_default = 2131034273;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034274;
        public static final int common_google_signin_btn_text_dark_focused = 2131034275;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034276;
        public static final int common_google_signin_btn_text_light = 2131034277;
        public static final int common_google_signin_btn_text_light_default = 2131034278;
        public static final int common_google_signin_btn_text_light_disabled = 2131034279;
        public static final int common_google_signin_btn_text_light_focused = 2131034280;
        public static final int common_google_signin_btn_text_light_pressed = 2131034281;
        public static final int common_google_signin_btn_tint = 2131034282;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165869;
        public static final int common_google_signin_btn_icon_dark = 2131165870;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165871;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165872;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165873;
        public static final int common_google_signin_btn_icon_disabled = 2131165874;
        public static final int common_google_signin_btn_icon_light = 2131165875;
        public static final int common_google_signin_btn_icon_light_focused = 2131165876;
        public static final int common_google_signin_btn_icon_light_normal = 2131165877;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165878;
        public static final int common_google_signin_btn_text_dark = 2131165879;
        public static final int common_google_signin_btn_text_dark_focused = 2131165880;
        public static final int common_google_signin_btn_text_dark_normal = 2131165881;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165882;
        public static final int common_google_signin_btn_text_disabled = 2131165883;
        public static final int common_google_signin_btn_text_light = 2131165884;
        public static final int common_google_signin_btn_text_light_focused = 2131165885;
        public static final int common_google_signin_btn_text_light_normal = 2131165886;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165887;
        public static final int googleg_disabled_color_18 = 2131165917;
        public static final int googleg_standard_color_18 = 2131165918;
        public static final int ic_stat_name = 2131166199;
    }

    public static final class id {
        public static final int adjust_height = 2131230802;
        public static final int adjust_width = 2131230803;
        public static final int auto = 2131230820;
        public static final int dark = 2131231036;
        public static final int icon_only = 2131231244;
        public static final int light = 2131231330;
        public static final int none = 2131231504;
        public static final int standard = 2131231764;
        public static final int wide = 2131231954;
        public static final int local_video_layout = 2131231367;
        public static final int local_video_view = 2131231368;
        public static final int remote_video_layout = 2131231578;
        public static final int remote_video_view = 2131231579;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296265;
    }

    public static final class layout {
        public static final int fragment_callee = 2131427424;
        public static final int fragment_caller = 2131427425;
    }

    public static final class string {
        public static final int app_name = 2131689583;
        public static final int backend_ip = 2131689597;
        public static final int baidu_push_api_key = 2131689598;
        public static final int common_google_play_services_enable_button = 2131689667;
        public static final int common_google_play_services_enable_text = 2131689668;
        public static final int common_google_play_services_enable_title = 2131689669;
        public static final int common_google_play_services_install_button = 2131689670;
        public static final int common_google_play_services_install_text = 2131689671;
        public static final int common_google_play_services_install_title = 2131689672;
        public static final int common_google_play_services_notification_channel_name = 2131689673;
        public static final int common_google_play_services_notification_ticker = 2131689674;
        public static final int common_google_play_services_unknown_issue = 2131689675;
        public static final int common_google_play_services_unsupported_text = 2131689676;
        public static final int common_google_play_services_update_button = 2131689677;
        public static final int common_google_play_services_update_text = 2131689678;
        public static final int common_google_play_services_update_title = 2131689679;
        public static final int common_google_play_services_updating_text = 2131689680;
        public static final int common_google_play_services_wear_update_text = 2131689681;
        public static final int common_open_on_phone = 2131689685;
        public static final int common_signin_button_text = 2131689694;
        public static final int common_signin_button_text_long = 2131689695;
        public static final int fcm_fallback_notification_channel_label = 2131689711;
        public static final int socket_ip = 2131690606;
        public static final int tray__authority = 2131690615;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130903179, 2130903288, 2130903289};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public static final int[] PercentLayout_Layout = {2130903313, 2130903360, 2130903363, 2130903364, 2130903365, 2130903366, 2130903367, 2130903368, 2130903369, 2130903373};
        public static final int PercentLayout_Layout_layout_aspectRatio = 0;
        public static final int PercentLayout_Layout_layout_heightPercent = 1;
        public static final int PercentLayout_Layout_layout_marginBottomPercent = 2;
        public static final int PercentLayout_Layout_layout_marginEndPercent = 3;
        public static final int PercentLayout_Layout_layout_marginLeftPercent = 4;
        public static final int PercentLayout_Layout_layout_marginPercent = 5;
        public static final int PercentLayout_Layout_layout_marginRightPercent = 6;
        public static final int PercentLayout_Layout_layout_marginStartPercent = 7;
        public static final int PercentLayout_Layout_layout_marginTopPercent = 8;
        public static final int PercentLayout_Layout_layout_widthPercent = 9;

        public static final int[] SignInButton = {2130903123, 2130903195, 2130903481};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
