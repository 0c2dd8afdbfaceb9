package net.meltetia.nscore;

/**
 * Each constant is a compile-time int, so callers embed the value itself rather than reading this
 * field at run time. Editing a value here has no effect on code compiled against the old one until
 * that code is recompiled too.
 */
public final class R {

    /**
     * Ids used where a drawable is expected. Every value in this group is distinct, so reusing one
     * for a new name would make two names load the same image.
     */
    public static final class drawable {
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public static final int abc_action_bar_item_background_material = 2131230727;
        public static final int abc_btn_borderless_material = 2131230728;
        public static final int abc_btn_check_material = 2131230729;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public static final int abc_btn_colored_material = 2131230732;
        public static final int abc_btn_default_mtrl_shape = 2131230733;
        public static final int abc_btn_radio_material = 2131230734;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public static final int abc_cab_background_internal_bg = 2131230739;
        public static final int abc_cab_background_top_material = 2131230740;
        public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
        public static final int abc_control_background_material = 2131230742;
        public static final int abc_dialog_material_background = 2131230743;
        public static final int abc_edit_text_material = 2131230744;
        public static final int abc_ic_ab_back_material = 2131230745;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public static final int abc_ic_clear_material = 2131230747;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public static final int abc_ic_go_search_api_material = 2131230749;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public static final int abc_ic_menu_overflow_material = 2131230752;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public static final int abc_ic_search_api_material = 2131230756;
        public static final int abc_ic_star_black_16dp = 2131230757;
        public static final int abc_ic_star_black_36dp = 2131230758;
        public static final int abc_ic_star_black_48dp = 2131230759;
        public static final int abc_ic_star_half_black_16dp = 2131230760;
        public static final int abc_ic_star_half_black_36dp = 2131230761;
        public static final int abc_ic_star_half_black_48dp = 2131230762;
        public static final int abc_ic_voice_search_api_material = 2131230763;
        public static final int abc_item_background_holo_dark = 2131230764;
        public static final int abc_item_background_holo_light = 2131230765;
        public static final int abc_list_divider_mtrl_alpha = 2131230766;
        public static final int abc_list_focused_holo = 2131230767;
        public static final int abc_list_longpressed_holo = 2131230768;
        public static final int abc_list_pressed_holo_dark = 2131230769;
        public static final int abc_list_pressed_holo_light = 2131230770;
        public static final int abc_list_selector_background_transition_holo_dark = 2131230771;
        public static final int abc_list_selector_background_transition_holo_light = 2131230772;
        public static final int abc_list_selector_disabled_holo_dark = 2131230773;
        public static final int abc_list_selector_disabled_holo_light = 2131230774;
        public static final int abc_list_selector_holo_dark = 2131230775;
        public static final int abc_list_selector_holo_light = 2131230776;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230777;
        public static final int abc_popup_background_mtrl_mult = 2131230778;
        public static final int abc_ratingbar_indicator_material = 2131230779;
        public static final int abc_ratingbar_material = 2131230780;
        public static final int abc_ratingbar_small_material = 2131230781;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230782;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131230785;
        public static final int abc_scrubber_track_mtrl_alpha = 2131230786;
        public static final int abc_seekbar_thumb_material = 2131230787;
        public static final int abc_seekbar_tick_mark_material = 2131230788;
        public static final int abc_seekbar_track_material = 2131230789;
        public static final int abc_spinner_mtrl_am_alpha = 2131230790;
        public static final int abc_spinner_textfield_background_material = 2131230791;
        public static final int abc_switch_thumb_material = 2131230792;
        public static final int abc_switch_track_mtrl_alpha = 2131230793;
        public static final int abc_tab_indicator_material = 2131230794;
        public static final int abc_tab_indicator_mtrl_alpha = 2131230795;
        public static final int abc_text_cursor_material = 2131230796;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230797;
        public static final int abc_text_select_handle_left_mtrl_light = 2131230798;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230799;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131230800;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131230801;
        public static final int abc_text_select_handle_right_mtrl_light = 2131230802;
        public static final int abc_textfield_activated_mtrl_alpha = 2131230803;
        public static final int abc_textfield_default_mtrl_alpha = 2131230804;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230805;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131230806;
        public static final int abc_textfield_search_material = 2131230807;
        public static final int abc_vector_test = 2131230808;
        /**
         * Declaration order does not follow the values; ic_meltetia sits among larger values.
         * Lookups use only the value, so reordering lines is harmless.
         */
        public static final int noti_bg = 2131230821;
        public static final int noti_exit_select = 2131230822;
        public static final int noti_exit_unselect = 2131230823;
        public static final int ic_meltetia = 2131230819;
        public static final int noti_icon = 2131230824;
        public static final int noti_line = 2131230825;
        public static final int noti_pause_select = 2131230826;
        public static final int noti_pause_unselect = 2131230827;
        public static final int noti_play_select = 2131230828;
        public static final int noti_play_unselect = 2131230829;
        public static final int notification_action_background = 2131230830;
        public static final int notification_bg = 2131230831;
        public static final int notification_bg_low = 2131230832;
        public static final int notification_bg_low_normal = 2131230833;
        public static final int notification_bg_low_pressed = 2131230834;
        public static final int notification_bg_normal = 2131230835;
        public static final int notification_bg_normal_pressed = 2131230836;
        public static final int notification_icon_background = 2131230837;
        public static final int notification_template_icon_bg = 2131230838;
        public static final int notification_template_icon_low_bg = 2131230839;
        public static final int notification_tile_bg = 2131230840;
        public static final int notify_panel_notification_icon_bg = 2131230841;
    }

    /**
     * View ids, looked up by value inside inflated layouts. Gaps between values are allowed, and a
     * value missing from the current layout finds no view.
     */
    public static final class id {
        public static final int action0 = 2131296256;
        public static final int action_bar = 2131296257;
        public static final int action_bar_activity_content = 2131296258;
        public static final int action_bar_container = 2131296259;
        public static final int action_bar_root = 2131296260;
        public static final int action_bar_spinner = 2131296261;
        public static final int action_bar_subtitle = 2131296262;
        public static final int action_bar_title = 2131296263;
        public static final int action_container = 2131296264;
        public static final int action_context_bar = 2131296265;
        public static final int action_divider = 2131296266;
        public static final int action_image = 2131296267;
        public static final int action_menu_divider = 2131296268;
        public static final int action_menu_presenter = 2131296269;
        public static final int action_mode_bar = 2131296270;
        public static final int action_mode_bar_stub = 2131296271;
        public static final int action_mode_close_button = 2131296272;
        public static final int action_text = 2131296273;
        public static final int actions = 2131296274;
        public static final int activity_chooser_view_content = 2131296275;
        public static final int add = 2131296276;
        public static final int alertTitle = 2131296277;
        public static final int always = 2131296279;
        public static final int beginning = 2131296282;
        public static final int bottom = 2131296283;
        public static final int buttonPanel = 2131296295;
        public static final int cancel_action = 2131296296;
        public static final int checkbox = 2131296302;
        public static final int chronometer = 2131296303;
        public static final int collapseActionView = 2131296306;
        public static final int contentPanel = 2131296308;
        public static final int custom = 2131296310;
        public static final int customPanel = 2131296311;
        public static final int decor_content_parent = 2131296312;
        public static final int default_activity_button = 2131296313;
        public static final int disableHome = 2131296319;
        public static final int edit_query = 2131296320;
        public static final int end = 2131296321;
        public static final int end_padder = 2131296322;
        public static final int expand_activities_button = 2131296327;
        public static final int expanded_menu = 2131296328;
        public static final int home = 2131296334;
        public static final int homeAsUp = 2131296335;
        /**
         * Names from here on with a Noti prefix are views inside the ns_notification layout.
         */
        public static final int ibNotiCancel = 2131296337;
        public static final int ibNotiPlayPause = 2131296338;
        public static final int icon = 2131296342;
        public static final int icon_group = 2131296343;
        public static final int ifRoom = 2131296344;
        public static final int image = 2131296345;
        public static final int imageView2 = 2131296346;
        public static final int info = 2131296350;
        public static final int ivNotiIcon = 2131296360;
        public static final int line1 = 2131296368;
        public static final int line3 = 2131296369;
        public static final int listMode = 2131296371;
        public static final int list_item = 2131296372;
        public static final int media_actions = 2131296391;
        public static final int middle = 2131296393;
        public static final int multiply = 2131296395;
        public static final int never = 2131296397;
        public static final int none = 2131296398;
        public static final int normal = 2131296399;
        public static final int notification_background = 2131296400;
        public static final int notification_main_column = 2131296401;
        public static final int notification_main_column_container = 2131296402;
        public static final int parentPanel = 2131296409;
        public static final int pbNotiConnecting = 2131296411;
        public static final int progress_circular = 2131296416;
        public static final int progress_horizontal = 2131296417;
        public static final int radio = 2131296418;
        public static final int right_icon = 2131296420;
        public static final int right_side = 2131296421;
        public static final int screen = 2131296430;
        public static final int scrollIndicatorDown = 2131296432;
        public static final int scrollIndicatorUp = 2131296433;
        public static final int scrollView = 2131296434;
        public static final int search_badge = 2131296436;
        public static final int search_bar = 2131296437;
        public static final int search_button = 2131296438;
        public static final int search_close_btn = 2131296439;
        public static final int search_edit_frame = 2131296440;
        public static final int search_go_btn = 2131296441;
        public static final int search_mag_icon = 2131296442;
        public static final int search_plate = 2131296443;
        public static final int search_src_text = 2131296444;
        public static final int search_voice_btn = 2131296445;
        public static final int select_dialog_listview = 2131296446;
        public static final int shortcut = 2131296447;
        public static final int showCustom = 2131296448;
        public static final int showHome = 2131296449;
        public static final int showTitle = 2131296450;
        public static final int spacer = 2131296456;
        public static final int split_action_bar = 2131296457;
        public static final int src_atop = 2131296460;
        public static final int src_in = 2131296461;
        public static final int src_over = 2131296462;
        public static final int status_bar_latest_event_content = 2131296467;
        public static final int submenuarrow = 2131296468;
        public static final int submit_area = 2131296469;
        public static final int tabMode = 2131296477;
        public static final int text = 2131296478;
        public static final int text2 = 2131296479;
        public static final int textSpacerNoButtons = 2131296480;
        public static final int time = 2131296488;
        public static final int title = 2131296489;
        public static final int title_template = 2131296491;
        public static final int top = 2131296492;
        public static final int topPanel = 2131296493;
        public static final int tvNotiTitle = 2131296511;
        public static final int up = 2131296531;
        public static final int useLogo = 2131296532;
        public static final int withText = 2131296535;
        public static final int wrap_content = 2131296537;
    }

    /**
     * Layout ids for inflation. ns_notification is listed before notification_action although its
     * value is larger; only the value matters.
     */
    public static final class layout {
        public static final int abc_action_bar_title_item = 2131427328;
        public static final int abc_action_bar_up_container = 2131427329;
        public static final int abc_action_bar_view_list_nav_layout = 2131427330;
        public static final int abc_action_menu_item_layout = 2131427331;
        public static final int abc_action_menu_layout = 2131427332;
        public static final int abc_action_mode_bar = 2131427333;
        public static final int abc_action_mode_close_item_material = 2131427334;
        public static final int abc_activity_chooser_view = 2131427335;
        public static final int abc_activity_chooser_view_list_item = 2131427336;
        public static final int abc_alert_dialog_button_bar_material = 2131427337;
        public static final int abc_alert_dialog_material = 2131427338;
        public static final int abc_dialog_title_material = 2131427340;
        public static final int abc_expanded_menu_layout = 2131427341;
        public static final int abc_list_menu_item_checkbox = 2131427342;
        public static final int abc_list_menu_item_icon = 2131427343;
        public static final int abc_list_menu_item_layout = 2131427344;
        public static final int abc_list_menu_item_radio = 2131427345;
        public static final int abc_popup_menu_header_item_layout = 2131427346;
        public static final int abc_popup_menu_item_layout = 2131427347;
        public static final int abc_screen_content_include = 2131427348;
        public static final int abc_screen_simple = 2131427349;
        public static final int abc_screen_simple_overlay_action_mode = 2131427350;
        public static final int abc_screen_toolbar = 2131427351;
        public static final int abc_search_dropdown_item_icons_2line = 2131427352;
        public static final int abc_search_view = 2131427353;
        public static final int abc_select_dialog_material = 2131427354;
        public static final int ns_notification = 2131427406;
        public static final int notification_action = 2131427391;
        public static final int notification_action_tombstone = 2131427392;
        public static final int notification_media_action = 2131427393;
        public static final int notification_media_cancel_action = 2131427394;
        public static final int notification_template_big_media = 2131427395;
        public static final int notification_template_big_media_custom = 2131427396;
        public static final int notification_template_big_media_narrow = 2131427397;
        public static final int notification_template_big_media_narrow_custom = 2131427398;
        public static final int notification_template_custom_big = 2131427399;
        public static final int notification_template_icon_group = 2131427400;
        public static final int notification_template_lines_media = 2131427401;
        public static final int notification_template_media = 2131427402;
        public static final int notification_template_media_custom = 2131427403;
        public static final int notification_template_part_chronometer = 2131427404;
        public static final int notification_template_part_time = 2131427405;
        public static final int select_dialog_item_material = 2131427407;
        public static final int select_dialog_multichoice_material = 2131427408;
        public static final int select_dialog_singlechoice_material = 2131427409;
        public static final int support_simple_spinner_dropdown_item = 2131427410;
    }

    /**
     * String ids. The text lives in the resource table, so these ints stay the same across
     * languages.
     */
    public static final class string {
        public static final int abc_action_bar_home_description = 2131558407;
        public static final int abc_action_bar_home_description_format = 2131558408;
        public static final int abc_action_bar_home_subtitle_description_format = 2131558409;
        public static final int abc_action_bar_up_description = 2131558410;
        public static final int abc_action_menu_overflow_description = 2131558411;
        public static final int abc_action_mode_done = 2131558412;
        public static final int abc_activity_chooser_view_see_all = 2131558413;
        public static final int abc_activitychooserview_choose_application = 2131558414;
        public static final int abc_capital_off = 2131558415;
        public static final int abc_capital_on = 2131558416;
        public static final int abc_font_family_body_1_material = 2131558417;
        public static final int abc_font_family_body_2_material = 2131558418;
        public static final int abc_font_family_button_material = 2131558419;
        public static final int abc_font_family_caption_material = 2131558420;
        public static final int abc_font_family_display_1_material = 2131558421;
        public static final int abc_font_family_display_2_material = 2131558422;
        public static final int abc_font_family_display_3_material = 2131558423;
        public static final int abc_font_family_display_4_material = 2131558424;
        public static final int abc_font_family_headline_material = 2131558425;
        public static final int abc_font_family_menu_material = 2131558426;
        public static final int abc_font_family_subhead_material = 2131558427;
        public static final int abc_font_family_title_material = 2131558428;
        public static final int abc_search_hint = 2131558429;
        public static final int abc_searchview_description_clear = 2131558430;
        public static final int abc_searchview_description_query = 2131558431;
        public static final int abc_searchview_description_search = 2131558432;
        public static final int abc_searchview_description_submit = 2131558433;
        public static final int abc_searchview_description_voice = 2131558434;
        public static final int abc_shareactionprovider_share_with = 2131558435;
        public static final int abc_shareactionprovider_share_with_application = 2131558436;
        public static final int abc_toolbar_collapse_description = 2131558437;
        public static final int app_name = 2131558441;
        public static final int connection_error = 2131558457;
        public static final int search_menu_title = 2131558481;
        public static final int status_bar_notification_info_overflow = 2131558490;
    }
}
