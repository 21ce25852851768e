package com.sec.android.gallery3d.rcl.provider;

public final class R {
    public static final class bool {
        public static final int isTablet = 2131230728;
    }

    public static final class color {
        public static final int default_background = 2131296321;
        public static final int done_button_show_background_on_color = 2131296335;
        public static final int done_button_show_background_on_color_for_grace = 2131296336;
        public static final int done_button_show_background_on_color_stroke = 2131296337;
        public static final int done_button_show_background_on_color_stroke_for_grace = 2131296338;
        public static final int gallery_button_text_color = 2131296370;
        public static final int gallery_picker_button_view_count_text_color = 2131296371;
        public static final int gallery_picker_button_view_done_text_color = 2131296372;
        public static final int gallery_picker_gallery_button_bg_color = 2131296373;
        public static final int gallery_picker_gallery_button_bg_color_for_grace = 2131296374;
        public static final int gallery_picker_view_bg_color = 2131296375;
        public static final int gallery_picker_view_gif_bg_color = 2131296376;
        public static final int gridview_thumbnail_focus_border = 2131296377;
        public static final int gridview_thumbnail_outline_color = 2131296378;
        public static final int text_color_black = 2131296479;
        public static final int white_color = 2131296509;
        public static final int winset_checkbox_bg_tint_color = 2131296527;
        public static final int winset_checkbox_on_tint_color = 2131296528;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131361862;
        public static final int activity_vertical_margin = 2131361863;
        public static final int gallery_button_text_size = 2131362072;
        public static final int gridview_thumbnail_focus_border_width = 2131362073;
        public static final int pick_count_text_size = 2131362189;
        public static final int pick_done_text_size = 2131362190;
        public static final int picker_gallery_button_size = 2131362191;
        public static final int picker_gallery_button_size_for_tablet = 2131362192;
        public static final int picker_gallery_button_text_max_length = 2131362193;
        public static final int picker_gridview_button_layout_height = 2131362194;
        public static final int picker_gridview_button_layout_margin = 2131362195;
        public static final int picker_gridview_item_spacing = 2131362196;
        public static final int picker_gridview_item_thumbnail_height = 2131362197;
        public static final int picker_gridview_item_thumbnail_width = 2131362198;
        public static final int picker_gridview_item_video_icon_size = 2131362199;
        public static final int search_no_item_text_size = 2131362217;
        public static final int thumbnail_resolution_amount_high = 2131362242;
        public static final int thumbnail_resolution_amount_low = 2131362243;
        public static final int thumbnail_resolution_amount_medium = 2131362244;
    }

    public static final class drawable {
        public static final int accessibility_show_button_background = 2130837602;
        public static final int accessibility_show_button_background_for_grace = 2130837603;
        public static final int checkbox_btn = 2130837658;
        public static final int focus_box = 2130837715;
        public static final int gallery = 2130837716;
        public static final int gallery_btn_background_ripple_effect = 2130837717;
        public static final int gallery_btn_check_bg = 2130837718;
        public static final int gallery_btn_uncheck_bg = 2130837719;
        public static final int gallery_for_grace = 2130837720;
        public static final int gallery_ic_private_thumbnail_mtrl = 2130837721;
        public static final int gallery_ic_time_selected = 2130837722;
        public static final int gallery_ic_video = 2130837723;
        public static final int gridview_thumbnail_outline = 2130837724;
        public static final int ic_launcher = 2130837725;
        public static final int item_background_selector = 2130837732;
        public static final int ripple_drawable = 2130837833;
        public static final int thumbnail_image_error = 2130837842;
        public static final int thumbnail_video_error = 2130837843;
        public static final int tw_ab_bottom_02_transparent_mtrl = 2130837844;
    }

    public static final class id {
        public static final int border = 2131427497;
        public static final int checkbox = 2131427433;
        public static final int crossapp_gallery_picker_button_layout = 2131427493;
        public static final int expand = 2131427502;
        public static final int from_gallery_text = 2131427498;
        public static final int gallery_button = 2131427390;
        public static final int no_item_layout = 2131427491;
        public static final int pick_count = 2131427494;
        public static final int pick_done = 2131427495;
        public static final int picker_empty_text = 2131427492;
        public static final int picker_gridview = 2131427490;
        public static final int picker_gridview_item_tag_mediaitem_id = 2131427333;
        public static final int private_icon = 2131427500;
        public static final int ripple = 2131427501;
        public static final int thumbnail = 2131427496;
        public static final int video_icon = 2131427499;
    }

    public static final class integer {
        public static final int gridview_column_num = 2131492881;
        public static final int gridview_column_num_for_tablet = 2131492882;
    }

    public static final class layout {
        public static final int crossapp_gallery_picker = 2130968622;
        public static final int crossapp_gallery_picker_item = 2130968623;
    }

    public static final class string {
        public static final int app_name = 2131624006;
        public static final int done = 2131624070;
        public static final int empty_set_description_no_items = 2131624085;
        public static final int error_exceed_max_size = 2131624087;
        public static final int expand = 2131624089;
        public static final int from_gallery = 2131624098;
        public static final int gallery = 2131624099;
        public static final int maximum_selection_number_exceeded = 2131624117;
        public static final int pictures = 2131624185;
        public static final int speak_button = 2131624224;
        public static final int speak_double_tap_to_attach_file = 2131624225;
        public static final int speak_item_selected = 2131624226;
        public static final int speak_item_unselected = 2131624227;
        public static final int speak_tickbox = 2131624228;
        public static final int ultra_power_saving_mode = 2131624282;
        public static final int unsupported_file = 2131624291;
        public static final int videos = 2131624292;
    }
}
