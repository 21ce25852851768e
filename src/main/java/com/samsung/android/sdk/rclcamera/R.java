package com.samsung.android.sdk.rclcamera;

public final class R {
    public static final class attr {
        public static final int textStroke = 2130772078;
        public static final int textStrokeColor = 2130772080;
        public static final int textStrokeWidth = 2130772079;
    }

    public static final class dimen {
        public static final int __cp__af_base_height = 2131362368;
        public static final int __cp__af_base_width = 2131362369;
        public static final int __cp__af_control_height = 2131362370;
        public static final int __cp__af_control_width = 2131362371;
        public static final int __cp__bluetooth_keyboard_rect_width = 2131362372;
        public static final int __cp__error_status_text_size = 2131362373;
        public static final int __cp__error_status_text_width = 2131362374;
        public static final int __cp__flash_button_height = 2131362375;
        public static final int __cp__flash_button_margin_left = 2131362419;
        public static final int __cp__flash_button_margin_right = 2131362376;
        public static final int __cp__flash_button_width = 2131362377;
        public static final int __cp__gallery_button_height = 2131362378;
        public static final int __cp__gallery_button_margin_bottom = 2131362379;
        public static final int __cp__gallery_button_margin_right = 2131362420;
        public static final int __cp__gallery_button_width = 2131362380;
        public static final int __cp__preview_align_margin = 2131362381;
        public static final int __cp__recoding_pause_stop_text_height = 2131362382;
        public static final int __cp__recoding_pause_stop_text_size = 2131362383;
        public static final int __cp__record_button_height = 2131362384;
        public static final int __cp__record_button_margin_bottom = 2131362385;
        public static final int __cp__record_button_margin_right = 2131362421;
        public static final int __cp__record_button_width = 2131362386;
        public static final int __cp__recording_icon_height = 2131362387;
        public static final int __cp__recording_icon_width = 2131362388;
        public static final int __cp__recording_pause_resume_button_height = 2131362389;
        public static final int __cp__recording_pause_resume_button_width = 2131362390;
        public static final int __cp__recording_pause_resume_group_width = 2131362391;
        public static final int __cp__recording_pause_resume_layout_margin_bottom = 2131362392;
        public static final int __cp__recording_pause_resume_layout_margin_left = 2131362393;
        public static final int __cp__recording_pause_resume_layout_margin_right = 2131362394;
        public static final int __cp__recording_pause_resume_layout_padding_left = 2131362395;
        public static final int __cp__recording_size_progressbar_group_margin = 2131362396;
        public static final int __cp__recording_size_progressbar_height = 2131362397;
        public static final int __cp__recording_size_progressbar_margin_left = 2131362398;
        public static final int __cp__recording_size_progressbar_margin_right = 2131362399;
        public static final int __cp__recording_size_progressbar_width = 2131362400;
        public static final int __cp__recording_stop_button_height = 2131362401;
        public static final int __cp__recording_stop_button_margin_bottom = 2131362402;
        public static final int __cp__recording_stop_button_margin_right = 2131362422;
        public static final int __cp__recording_stop_button_width = 2131362403;
        public static final int __cp__recording_text_size = 2131362404;
        public static final int __cp__recording_time_text_height = 2131362405;
        public static final int __cp__recording_time_text_margin_bottom = 2131362406;
        public static final int __cp__recording_time_text_margin_right = 2131362423;
        public static final int __cp__recording_time_text_size = 2131362407;
        public static final int __cp__recording_time_text_width = 2131362408;
        public static final int __cp__shutter_button_height = 2131362409;
        public static final int __cp__shutter_button_layout_margin_bottom = 2131362410;
        public static final int __cp__shutter_button_layout_margin_right = 2131362424;
        public static final int __cp__shutter_button_margin_bottom = 2131362425;
        public static final int __cp__shutter_button_margin_left = 2131362411;
        public static final int __cp__shutter_button_margin_right = 2131362412;
        public static final int __cp__shutter_button_margin_top = 2131362426;
        public static final int __cp__shutter_button_width = 2131362413;
        public static final int __cp__switch_button_height = 2131362414;
        public static final int __cp__switch_button_margin_bottom = 2131362415;
        public static final int __cp__switch_button_margin_right = 2131362427;
        public static final int __cp__switch_button_width = 2131362416;
        public static final int __cp__touch_af_area_margin_left = 2131362417;
        public static final int __cp__touch_af_area_margin_right = 2131362418;
    }

    public static final class drawable {
        public static final int __cp__camera_main_btn_01_shutter = 2130837504;
        public static final int __cp__camera_main_btn_01_shutter_pressed = 2130837505;
        public static final int __cp__camera_main_btn_01_stop = 2130837506;
        public static final int __cp__camera_main_btn_01_stop_pressed = 2130837507;
        public static final int __cp__camera_main_btn_02_pause = 2130837508;
        public static final int __cp__camera_main_btn_02_rec = 2130837509;
        public static final int __cp__camera_main_btn_02_recorder = 2130837510;
        public static final int __cp__camera_main_btn_02_recorder_pressed = 2130837511;
        public static final int __cp__camera_main_btn_02_rgallery = 2130837512;
        public static final int __cp__camera_main_btn_02_switch = 2130837513;
        public static final int __cp__camera_progress_bar_bg = 2130837514;
        public static final int __cp__camera_progress_bar_bg2 = 2130837515;
        public static final int __cp__camera_quick_menu_ic_flash_auto = 2130837516;
        public static final int __cp__camera_quick_menu_ic_flash_off = 2130837517;
        public static final int __cp__camera_quick_menu_ic_flash_on = 2130837518;
        public static final int __cp__camera_record_ic_pause = 2130837519;
        public static final int __cp__camera_record_ic_rec = 2130837520;
        public static final int __cp__provider_capture_button = 2130837521;
        public static final int __cp__provider_gallery_button = 2130837522;
        public static final int __cp__provider_keyboard_focus = 2130837523;
        public static final int __cp__provider_preview_black_rect = 2130837524;
        public static final int __cp__provider_record_button = 2130837525;
        public static final int __cp__provider_record_stop_button = 2130837526;
        public static final int __cp__provider_recording_progressbar = 2130837527;
        public static final int __cp__provider_ripple_effect = 2130837528;
        public static final int __cp__provider_switch_button = 2130837529;
        public static final int __cp__provider_transition_effect = 2130837530;
        public static final int __cp__switch__provider_transition_effect = 2130837531;
        public static final int camera_af_base = 2130837629;
        public static final int camera_af_control = 2130837630;
        public static final int camera_caf_w = 2130837631;
    }

    public static final class id {
        public static final int __cp__shutter_box_margin = 2131427386;
        public static final int __cp__textureView = 2131427396;
        public static final int __cp__textureViewWithMargin = 2131427395;
        public static final int af_base = 2131427456;
        public static final int af_control = 2131427457;
        public static final int capture_button = 2131427392;
        public static final int empty_button = 2131427391;
        public static final int empty_switch_button = 2131427394;
        public static final int error_status_text = 2131427397;
        public static final int flash_button = 2131427385;
        public static final int gallery_button = 2131427390;
        public static final int main_buttons = 2131427388;
        public static final int record_button = 2131427389;
        public static final int recording_cursize_text = 2131427400;
        public static final int recording_icon = 2131427407;
        public static final int recording_maxsize_text = 2131427401;
        public static final int recording_pause_resume = 2131427404;
        public static final int recording_pause_resume_button = 2131427405;
        public static final int recording_size = 2131427399;
        public static final int recording_stop_button = 2131427403;
        public static final int recording_stop_button_group = 2131427408;
        public static final int recording_time_text = 2131427406;
        public static final int relativeLayout = 2131427398;
        public static final int switch_button = 2131427393;
        public static final int touchAfMargin = 2131427402;
        public static final int touchAfMarginRight = 2131427387;
    }

    public static final class integer {
        public static final int __cp__pressed_fade_in_time = 2131492864;
        public static final int __cp__pressed_fade_out_time = 2131492865;
        public static final int __cp__zoom_divide_factor = 2131492866;
        public static final int __cp__zoom_velocity = 2131492867;
        public static final int animation_duration_normal = 2131492871;
    }

    public static final class layout {
        public static final int __cp__camera_ui = 2130968576;
        public static final int __cp__main = 2130968577;
        public static final int __cp__message_ui = 2130968578;
        public static final int __cp__recording_ui = 2130968579;
        public static final int af_ui = 2130968605;
    }

    public static final class string {
        public static final int __cp__camera_security_enter = 2131623944;
        public static final int __cp__camera_unable_to_use = 2131623945;
        public static final int __cp__cannot_start_camera_msg = 2131623946;
        public static final int __cp__cannot_start_camera_msg_during_video_call = 2131623947;
        public static final int __cp__flash = 2131623948;
        public static final int __cp__gallery = 2131623949;
        public static final int __cp__message_size_limited = 2131623950;
        public static final int __cp__microphone_restrict = 2131623951;
        public static final int __cp__not_enough_space = 2131623952;
        public static final int __cp__not_supported_zoom_toast_popup = 2131623953;
        public static final int __cp__option_auto = 2131623954;
        public static final int __cp__option_off = 2131623955;
        public static final int __cp__option_on = 2131623956;
        public static final int __cp__pause = 2131623957;
        public static final int __cp__plugged_low_batt_msg = 2131623958;
        public static final int __cp__record = 2131623959;
        public static final int __cp__recording_call_multiwindow_msg = 2131623960;
        public static final int __cp__recording_call_rinning_msg = 2131623961;
        public static final int __cp__recording_pause = 2131623962;
        public static final int __cp__recording_resume = 2131623963;
        public static final int __cp__recording_using_earphone_mic = 2131623964;
        public static final int __cp__resume = 2131623965;
        public static final int __cp__shutter = 2131623966;
        public static final int __cp__stop = 2131623967;
        public static final int __cp__switch_camera = 2131623968;
        public static final int __cp__temperature_too_high_change_flash_off = 2131623969;
        public static final int __cp__temperature_too_high_flash_off = 2131623970;
        public static final int __cp__temperature_too_high_recording_disable = 2131623971;
        public static final int __cp__video_reach_size_limit = 2131623972;
    }

    public static final class styleable {
        public static final int[] StrokeTextView = new int[]{R.attr.textStroke, R.attr.textStrokeWidth, R.attr.textStrokeColor};
        public static final int StrokeTextView_textStroke = 0;
        public static final int StrokeTextView_textStrokeColor = 2;
        public static final int StrokeTextView_textStrokeWidth = 1;
    }
}
