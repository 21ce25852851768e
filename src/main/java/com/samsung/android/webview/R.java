package com.samsung.android.webview;

public final class R {

    public static final class layout {

        public static final int webfragment = 2130968684;
        public static final int webfragment_v2 = 2130968685;
    }

    public static final class menu {

        public static final int popup = 2131755016;
    }

    public static final class color {

        public static final int crossapp_webview_bg_color = 2131296313;
        public static final int crossapp_webview_progress_color = 2131296314;
        public static final int crossapp_webview_title_bg_color = 2131296315;
        public static final int crossapp_webview_title_button_color = 2131296316;
        public static final int crossapp_webview_title_close_icon_tint = 2131296317;
        public static final int crossapp_webview_title_divider_bottom_color = 2131296318;
        public static final int crossapp_webview_title_divider_top_color = 2131296319;
        public static final int crossapp_webview_title_text_color = 2131296320;
        public static final int v2_crossapp_webview_bg_color = 2131296496;
        public static final int v2_crossapp_webview_close_button_color = 2131296497;
        public static final int v2_crossapp_webview_progress_color = 2131296498;
        public static final int v2_crossapp_webview_share_text_color = 2131296499;
        public static final int v2_crossapp_webview_title_bg_color = 2131296500;
        public static final int v2_crossapp_webview_title_divider_bottom_color = 2131296501;
        public static final int v2_crossapp_webview_title_divider_top_color = 2131296502;
        public static final int v2_crossapp_webview_title_more_button_color = 2131296503;
        public static final int v2_crossapp_webview_title_text_color = 2131296504;
    }

    public static final class dimen {

        public static final int activity_horizontal_margin = 2131361862;
        public static final int activity_vertical_margin = 2131361863;
        public static final int crossapp_webview_progressbar_height = 2131361944;
        public static final int crossapp_webview_title_close_icon_size = 2131361945;
        public static final int crossapp_webview_title_height = 2131361946;
        public static final int crossapp_webview_title_padding_start = 2131361947;
        public static final int crossapp_webview_title_space_between_items = 2131361948;
        public static final int crossapp_webview_title_text_size = 2131361949;
        public static final int more_button_left_margin = 2131362152;
        public static final int shortcut_gen_icon_font_size_dp = 2131362224;
        public static final int shortcut_gen_icon_round_dp = 2131362225;
        public static final int shortcut_gen_icon_size_dp = 2131362226;
        public static final int shortcut_icon_round_dp = 2131362227;
        public static final int shortcut_icon_size_dp = 2131362228;
        public static final int title_bar_menu_padding_left = 2131362249;
        public static final int title_bar_menu_padding_right = 2131362250;
        public static final int v2_close_button_padding = 2131362264;
        public static final int v2_margin_bottom_for_accessibility_show_button_shapes = 2131362265;
        public static final int v2_margin_top_for_accessibility_show_button_shapes = 2131362266;
        public static final int v2_more_button_margin_right = 2131362267;
        public static final int v2_progressbar_height = 2131362268;
        public static final int v2_progressbar_height_margin_bottom = 2131362269;
        public static final int v2_separator_bottom_height = 2131362270;
        public static final int v2_separator_top_height = 2131362271;
        public static final int v2_share_button_margin_right = 2131362272;
        public static final int v2_share_button_padding_left = 2131362273;
        public static final int v2_share_button_padding_right = 2131362274;
        public static final int v2_share_text_size = 2131362275;
        public static final int v2_title_bar_height = 2131362276;
        public static final int v2_title_bar_margin_top = 2131362277;
        public static final int v2_title_text_size = 2131362278;
    }

    public static final class drawable {

        public static final int accessibility_show_button = 2130837601;
        public static final int accessibility_show_more_button = 2130837604;
        public static final int accessibility_show_share_button = 2130837605;
        public static final int crossapp_webview_item_background_borderless_material = 2130837675;
        public static final int crossapp_webview_text_action_btn_background = 2130837676;
        public static final int crossapp_webview_text_action_btn_background_rgb = 2130837677;
        public static final int crossapp_webview_text_action_btn_material_light = 2130837678;
        public static final int internet_webview_ic_close = 2130837730;
        public static final int internet_webview_ic_close_grace = 2130837731;
        public static final int ripple = 2130837832;
        public static final int tw_ic_ab_back = 2130837850;
        public static final int tw_ic_ab_back_mtr = 2130837854;
        public static final int tw_ic_ab_more_mtrl = 2130837856;
        public static final int webview_progress_bg = 2130837879;
        public static final int webview_progress_bg_v2 = 2130837880;
    }

    public static final class id {

        public static final int custom_view_container = 2131427745;
        public static final int ic_close_x = 2131427739;
        public static final int more_button = 2131427741;
        public static final int popup_add_shortcut_on_home_screen = 2131427963;
        public static final int popup_add_to_bookmark = 2131427962;
        public static final int popup_open_in_browser = 2131427964;
        public static final int progress = 2131427742;
        public static final int separator_bottom = 2131427743;
        public static final int separator_top = 2131427737;
        public static final int share_button = 2131427740;
        public static final int title = 2131427418;
        public static final int titlebar = 2131427738;
        public static final int webview_stack = 2131427744;
    }

    public static final class string {

        public static final int webviewlibrary_action_settings = 2131624299;
        public static final int webviewlibrary_add_shortcut_to_homescreen = 2131624300;
        public static final int webviewlibrary_add_to_bookmark = 2131624301;
        public static final int webviewlibrary_back = 2131624302;
        public static final int webviewlibrary_chooser_title = 2131624303;
        public static final int webviewlibrary_close = 2131624304;
        public static final int webviewlibrary_close_web_view = 2131624305;
        public static final int webviewlibrary_loading = 2131624306;
        public static final int webviewlibrary_more = 2131624307;
        public static final int webviewlibrary_navigate_up = 2131624308;
        public static final int webviewlibrary_no_application_available = 2131624309;
        public static final int webviewlibrary_no_network_connection_data_roaming_disabled = 2131624310;
        public static final int webviewlibrary_no_network_connection_mobile_data_turned_off = 2131624311;
        public static final int webviewlibrary_open_in_browser = 2131624312;
        public static final int webviewlibrary_share = 2131624313;
        public static final int webviewlibrary_starting_download = 2131624314;
        public static final int webviewlibrary_unable_to_connect_to_mobile_networks_while_flight_mode_enabled = 2131624315;
        public static final int webviewlibrary_wifi_connection_required_and_try_again = 2131624316;
    }

    public static final class style {

        public static final int AppTheme = 2131689481;
    }
}
