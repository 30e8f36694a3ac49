/*
 * Maps each named drawable to a fixed int identifier held as a static final constant, in one class
 * that cannot be extended or instantiated. The values run from 0x7f080007 to 0x7f080183 in steps
 * of one, and the 381 names are sorted by character code, so each value follows its name's place
 * in that order. No methods read or write shared state; callers only read the constants. Each one
 * is a compile-time constant, so javac copies the number into every class that names it, and a
 * changed value reaches those callers only once they are recompiled.
 */
package com.tellavio.fakechat.fakenger;

/**
 * Being final with only a private constructor, the class is reached only through static reads; for
 * example R$drawable.default_user yields 0x7f080084.
 */
public final class R$drawable {
    /**
     * Lowest value in the table, and each later line adds exactly one, so an entry's value is
     * 0x7f080007 plus its zero-based index. For example, abc_btn_check_material_anim is index 4,
     * and 0x7f080007 + 4 gives 0x7f08000b, the value it holds.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080007;
    public static final int abc_action_bar_item_background_material = 0x7f080008;
    public static final int abc_btn_borderless_material = 0x7f080009;
    public static final int abc_btn_check_material = 0x7f08000a;
    public static final int abc_btn_check_material_anim = 0x7f08000b;
    /**
     * Digit suffixes are compared as text, not as numbers, so the _000 name gets the lower value
     * (0x7f08000c) and the _015 name the next one (0x7f08000d).
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000c;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000d;
    public static final int abc_btn_colored_material = 0x7f08000e;
    public static final int abc_btn_default_mtrl_shape = 0x7f08000f;
    public static final int abc_btn_radio_material = 0x7f080010;
    public static final int abc_btn_radio_material_anim = 0x7f080011;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080012;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080013;
    /**
     * The zero padding keeps text order and numeric order the same for this pair: "00001" sorts
     * before "00012" at the fourth character, so 0x7f080014 comes before 0x7f080015.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080014;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080015;
    public static final int abc_cab_background_internal_bg = 0x7f080016;
    public static final int abc_cab_background_top_material = 0x7f080017;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080018;
    public static final int abc_control_background_material = 0x7f080019;
    public static final int abc_dialog_material_background = 0x7f08001a;
    public static final int abc_edit_text_material = 0x7f08001b;
    public static final int abc_ic_ab_back_material = 0x7f08001c;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001d;
    public static final int abc_ic_clear_material = 0x7f08001e;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001f;
    public static final int abc_ic_go_search_api_material = 0x7f080020;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080021;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080022;
    public static final int abc_ic_menu_overflow_material = 0x7f080023;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080024;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080025;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080026;
    public static final int abc_ic_search_api_material = 0x7f080027;
    public static final int abc_ic_star_black_16dp = 0x7f080028;
    public static final int abc_ic_star_black_36dp = 0x7f080029;
    public static final int abc_ic_star_black_48dp = 0x7f08002a;
    public static final int abc_ic_star_half_black_16dp = 0x7f08002b;
    public static final int abc_ic_star_half_black_36dp = 0x7f08002c;
    public static final int abc_ic_star_half_black_48dp = 0x7f08002d;
    public static final int abc_ic_voice_search_api_material = 0x7f08002e;
    public static final int abc_item_background_holo_dark = 0x7f08002f;
    public static final int abc_item_background_holo_light = 0x7f080030;
    public static final int abc_list_divider_material = 0x7f080031;
    public static final int abc_list_divider_mtrl_alpha = 0x7f080032;
    public static final int abc_list_focused_holo = 0x7f080033;
    public static final int abc_list_longpressed_holo = 0x7f080034;
    public static final int abc_list_pressed_holo_dark = 0x7f080035;
    public static final int abc_list_pressed_holo_light = 0x7f080036;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080037;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080038;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f080039;
    public static final int abc_list_selector_disabled_holo_light = 0x7f08003a;
    public static final int abc_list_selector_holo_dark = 0x7f08003b;
    public static final int abc_list_selector_holo_light = 0x7f08003c;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003d;
    public static final int abc_popup_background_mtrl_mult = 0x7f08003e;
    public static final int abc_ratingbar_indicator_material = 0x7f08003f;
    public static final int abc_ratingbar_material = 0x7f080040;
    public static final int abc_ratingbar_small_material = 0x7f080041;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080042;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080043;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080044;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080045;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080046;
    public static final int abc_seekbar_thumb_material = 0x7f080047;
    public static final int abc_seekbar_tick_mark_material = 0x7f080048;
    public static final int abc_seekbar_track_material = 0x7f080049;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f08004a;
    public static final int abc_spinner_textfield_background_material = 0x7f08004b;
    public static final int abc_switch_thumb_material = 0x7f08004c;
    public static final int abc_switch_track_mtrl_alpha = 0x7f08004d;
    public static final int abc_tab_indicator_material = 0x7f08004e;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004f;
    public static final int abc_text_cursor_material = 0x7f080050;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080051;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7f080052;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080053;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080054;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080055;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7f080056;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080057;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f080058;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080059;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08005a;
    public static final int abc_textfield_search_material = 0x7f08005b;
    /**
     * Closes the run of names that start with "abc_", which fills 0x7f080007 through 0x7f08005c.
     * 0x5c - 0x07 + 1 = 0x56, which is 86 entries, one per line from the top of the table to here.
     */
    public static final int abc_vector_test = 0x7f08005c;
    /**
     * Follows the "abc_" run because the third characters differ and 'o' (0x6f) sorts after 'c'
     * (0x63), so the value simply continues at 0x7f08005d.
     */
    public static final int above_shadow = 0x7f08005d;
    public static final int attachment_24dp = 0x7f08005e;
    public static final int avd_hide_password = 0x7f08005f;
    public static final int avd_show_password = 0x7f080060;
    public static final int btn_checkbox_checked_mtrl = 0x7f080061;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080062;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f080063;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080064;
    public static final int btn_radio_off_mtrl = 0x7f080065;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080066;
    public static final int btn_radio_on_mtrl = 0x7f080067;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080068;
    public static final int call_icon = 0x7f080069;
    /**
     * "call_icon" comes before "camera_icon_black" because 'l' sorts before 'm' at the third
     * character. Each value is still the previous one plus one: 0x7f080069 then 0x7f08006a.
     */
    public static final int camera_icon_black = 0x7f08006a;
    /**
     * Underscore is 0x5f, below every lowercase letter, so "camera_" sorts before "camerav". That
     * places camera_icon_black at 0x7f08006a, ahead of this entry at 0x7f08006b.
     */
    public static final int cameraview_focus_marker_fill = 0x7f08006b;
    public static final int cameraview_focus_marker_outline = 0x7f08006c;
    public static final int common_full_open_on_phone = 0x7f08006d;
    public static final int common_google_signin_btn_icon_dark = 0x7f08006e;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f08006f;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f080070;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f080071;
    public static final int common_google_signin_btn_icon_disabled = 0x7f080072;
    public static final int common_google_signin_btn_icon_light = 0x7f080073;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f080074;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f080075;
    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f080076;
    public static final int common_google_signin_btn_text_dark = 0x7f080077;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f080078;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f080079;
    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f08007a;
    public static final int common_google_signin_btn_text_disabled = 0x7f08007b;
    public static final int common_google_signin_btn_text_light = 0x7f08007c;
    public static final int common_google_signin_btn_text_light_focused = 0x7f08007d;
    public static final int common_google_signin_btn_text_light_normal = 0x7f08007e;
    public static final int common_google_signin_btn_text_light_normal_background = 0x7f08007f;
    public static final int conversation_placeholder = 0x7f080080;
    public static final int crop_image_menu_flip = 0x7f080081;
    public static final int crop_image_menu_rotate_left = 0x7f080082;
    public static final int crop_image_menu_rotate_right = 0x7f080083;
    /**
     * All values rise strictly, so no two fields share a number. Because they are compile-time
     * constants, any of them can serve as a case label in a switch over drawable identifiers
     * without clashing with another.
     */
    public static final int default_user = 0x7f080084;
    public static final int default_user_female = 0x7f080085;
    public static final int default_user_in_call = 0x7f080086;
    public static final int design_bottom_navigation_item_background = 0x7f080087;
    public static final int design_fab_background = 0x7f080088;
    public static final int design_ic_visibility = 0x7f080089;
    public static final int design_ic_visibility_off = 0x7f08008a;
    public static final int design_password_eye = 0x7f08008b;
    public static final int design_snackbar_background = 0x7f08008c;
    /**
     * The hex-like suffixes are ordinary text here: digits sort before letters, so the emoji_
     * names ending in digits take 0x7f08008d through 0x7f080092. The emoji_ios_ name follows at
     * 0x7f080093 because 'i' sorts after '2'.
     */
    public static final int emoji_1f44d = 0x7f08008d;
    public static final int emoji_1f606 = 0x7f08008e;
    public static final int emoji_1f620 = 0x7f08008f;
    public static final int emoji_1f622 = 0x7f080090;
    public static final int emoji_1f62e = 0x7f080091;
    public static final int emoji_2764 = 0x7f080092;
    public static final int emoji_ios_1f618 = 0x7f080093;
    public static final int facebook = 0x7f080094;
    public static final int five_stars = 0x7f080095;
    public static final int four_dots = 0x7f080096;
    public static final int funsta = 0x7f080097;
    public static final int gmail = 0x7f080098;
    public static final int googleg_disabled_color_18 = 0x7f080099;
    public static final int googleg_standard_color_18 = 0x7f08009a;
    public static final int gradient_call_bg = 0x7f08009b;
    public static final int gradient_story_reply_bg = 0x7f08009c;
    public static final int hangouts = 0x7f08009d;
    /**
     * Starts the run of names beginning "ic_", which ends at 0x7f0800f4. 0xf4 - 0x9e + 1 = 0x57,
     * which is 87 consecutive values, one per line through ic_volume_up_white_24dp.
     */
    public static final int ic_action_compose = 0x7f08009e;
    public static final int ic_add_black_24dp = 0x7f08009f;
    public static final int ic_add_black_36dp = 0x7f0800a0;
    public static final int ic_arrow_back_black_24dp = 0x7f0800a1;
    public static final int ic_arrow_back_white_24dp = 0x7f0800a2;
    public static final int ic_auto_black_24dp = 0x7f0800a3;
    public static final int ic_brightness_2_black_24dp = 0x7f0800a4;
    public static final int ic_calendar_black_24dp = 0x7f0800a5;
    public static final int ic_call_black_24dp = 0x7f0800a6;
    public static final int ic_call_end_black_24dp = 0x7f0800a7;
    public static final int ic_camera_alt_white_24dp = 0x7f0800a8;
    public static final int ic_chat_bubble_outline_black_24dp = 0x7f0800a9;
    public static final int ic_check_black_24dp = 0x7f0800aa;
    public static final int ic_check_circle_black_24dp = 0x7f0800ab;
    public static final int ic_check_circle_outline_black_24dp = 0x7f0800ac;
    public static final int ic_clear_black_24dp = 0x7f0800ad;
    public static final int ic_close_black_24dp = 0x7f0800ae;
    public static final int ic_color_lens_black_24dp = 0x7f0800af;
    public static final int ic_compass = 0x7f0800b0;
    public static final int ic_contacts_black_24dp = 0x7f0800b1;
    public static final int ic_date_range_black_24dp = 0x7f0800b2;
    public static final int ic_delete_black_24dp = 0x7f0800b3;
    public static final int ic_edit_black_24dp = 0x7f0800b4;
    public static final int ic_favorite_black_24dp = 0x7f0800b5;
    public static final int ic_flip_black_24dp = 0x7f0800b6;
    /**
     * Within a shared stem the next differing word decides the order: "add" sorts before "black",
     * so ic_group_add_black_24dp (0x7f0800b7) and its white form come before ic_group_black_24dp
     * (0x7f0800b9).
     */
    public static final int ic_group_add_black_24dp = 0x7f0800b7;
    public static final int ic_group_add_white_24dp = 0x7f0800b8;
    public static final int ic_group_black_24dp = 0x7f0800b9;
    public static final int ic_group_black_30dp = 0x7f0800ba;
    public static final int ic_help_outline_black_24dp = 0x7f0800bb;
    public static final int ic_home_black_24dp = 0x7f0800bc;
    public static final int ic_info_outline_black_24dp = 0x7f0800bd;
    public static final int ic_keyboard_arrow_left_black_24dp = 0x7f0800be;
    public static final int ic_keyboard_arrow_right_black_24dp = 0x7f0800bf;
    public static final int ic_launcher_foreground = 0x7f0800c0;
    public static final int ic_lock_open_red_24dp = 0x7f0800c1;
    public static final int ic_markunread_black_24dp = 0x7f0800c2;
    public static final int ic_menu_arrow_down_black_24dp = 0x7f0800c3;
    public static final int ic_menu_arrow_up_black_24dp = 0x7f0800c4;
    public static final int ic_message_white_24dp = 0x7f0800c5;
    public static final int ic_mic_white_24dp = 0x7f0800c6;
    public static final int ic_mode_edit_white_24dp = 0x7f0800c7;
    public static final int ic_more_horiz_black_24dp = 0x7f0800c8;
    public static final int ic_more_vert_black_24dp = 0x7f0800c9;
    public static final int ic_mtrl_checked_circle = 0x7f0800ca;
    public static final int ic_mtrl_chip_checked_black = 0x7f0800cb;
    public static final int ic_mtrl_chip_checked_circle = 0x7f0800cc;
    public static final int ic_mtrl_chip_close_circle = 0x7f0800cd;
    public static final int ic_pause_black_24dp = 0x7f0800ce;
    public static final int ic_person_add_black_24dp = 0x7f0800cf;
    public static final int ic_person_add_white_24dp = 0x7f0800d0;
    public static final int ic_person_black_24dp = 0x7f0800d1;
    public static final int ic_photo_black_48dp = 0x7f0800d2;
    public static final int ic_photo_camera_black_48dp = 0x7f0800d3;
    public static final int ic_play_arrow_black_24dp = 0x7f0800d4;
    public static final int ic_play_arrow_white_36dp = 0x7f0800d5;
    public static final int ic_receive_black_24dp = 0x7f0800d6;
    public static final int ic_repeat_black_24dp = 0x7f0800d7;
    public static final int ic_rotate_left_black_24dp = 0x7f0800d8;
    public static final int ic_rotate_right_black_24dp = 0x7f0800d9;
    public static final int ic_save_white_24dp = 0x7f0800da;
    public static final int ic_schedule_black_24dp = 0x7f0800db;
    public static final int ic_screen_share_black_24dp = 0x7f0800dc;
    public static final int ic_search_black_24dp = 0x7f0800dd;
    /**
     * Names are placed only by text order, never grouped by meaning, so ic_seen_24_dp (0x7f0800de)
     * and ic_unseen_24_dp (0x7f0800ee) sit sixteen values apart.
     */
    public static final int ic_seen_24_dp = 0x7f0800de;
    public static final int ic_send_black_24dp = 0x7f0800df;
    public static final int ic_settings_black_24dp = 0x7f0800e0;
    public static final int ic_share_black_24dp = 0x7f0800e1;
    public static final int ic_smartphone_blue_48px = 0x7f0800e2;
    public static final int ic_smiley = 0x7f0800e3;
    public static final int ic_speech_bubble = 0x7f0800e4;
    public static final int ic_speech_bubble_square = 0x7f0800e5;
    public static final int ic_star_black_24dp = 0x7f0800e6;
    public static final int ic_status_plus = 0x7f0800e7;
    public static final int ic_stay_current_portrait_black_24dp = 0x7f0800e8;
    public static final int ic_supervisor_account_black_24dp = 0x7f0800e9;
    public static final int ic_switch_camera_black_24dp = 0x7f0800ea;
    public static final int ic_text_fields_black_24dp = 0x7f0800eb;
    public static final int ic_text_fields_white_24dp = 0x7f0800ec;
    public static final int ic_touch_app_black_24dp = 0x7f0800ed;
    public static final int ic_unseen_24_dp = 0x7f0800ee;
    public static final int ic_video_library_black_24dp = 0x7f0800ef;
    public static final int ic_videocam_black_24dp = 0x7f0800f0;
    public static final int ic_videocam_white_24dp = 0x7f0800f1;
    public static final int ic_videogame_asset_black_24dp = 0x7f0800f2;
    public static final int ic_volume_off_black_24dp = 0x7f0800f3;
    public static final int ic_volume_up_white_24dp = 0x7f0800f4;
    public static final int info_icon = 0x7f0800f5;
    public static final int insta_gradient = 0x7f0800f6;
    public static final int instagram = 0x7f0800f7;
    public static final int layer_list_message_delivered = 0x7f0800f8;
    public static final int layer_list_message_sent = 0x7f0800f9;
    public static final int mic_icon = 0x7f0800fa;
    public static final int mic_icon_white = 0x7f0800fb;
    public static final int mic_off_icon = 0x7f0800fc;
    public static final int mtrl_dialog_background = 0x7f0800fd;
    public static final int mtrl_dropdown_arrow = 0x7f0800fe;
    public static final int mtrl_ic_arrow_drop_down = 0x7f0800ff;
    public static final int mtrl_ic_arrow_drop_up = 0x7f080100;
    public static final int mtrl_ic_cancel = 0x7f080101;
    public static final int mtrl_ic_error = 0x7f080102;
    public static final int mtrl_popupmenu_background = 0x7f080103;
    public static final int mtrl_popupmenu_background_dark = 0x7f080104;
    public static final int mtrl_tabs_default_indicator = 0x7f080105;
    public static final int navigation_empty_icon = 0x7f080106;
    public static final int no_videos = 0x7f080107;
    public static final int notification_action_background = 0x7f080108;
    public static final int notification_bg = 0x7f080109;
    /**
     * A name that is a whole prefix of another always sorts first: notification_bg_low takes
     * 0x7f08010a, one below notification_bg_low_normal at 0x7f08010b.
     */
    public static final int notification_bg_low = 0x7f08010a;
    public static final int notification_bg_low_normal = 0x7f08010b;
    public static final int notification_bg_low_pressed = 0x7f08010c;
    public static final int notification_bg_normal = 0x7f08010d;
    public static final int notification_bg_normal_pressed = 0x7f08010e;
    public static final int notification_icon_background = 0x7f08010f;
    public static final int notification_template_icon_bg = 0x7f080110;
    public static final int notification_template_icon_low_bg = 0x7f080111;
    public static final int notification_tile_bg = 0x7f080112;
    public static final int notify_panel_notification_icon_bg = 0x7f080113;
    public static final int qrcode = 0x7f080114;
    public static final int selector_blue_press = 0x7f080115;
    public static final int selector_call_mic = 0x7f080116;
    public static final int selector_call_volume = 0x7f080117;
    public static final int selector_dark_press = 0x7f080118;
    public static final int selector_insta_gradient_press = 0x7f080119;
    public static final int selector_seen_unseen_check = 0x7f08011a;
    public static final int selector_settings = 0x7f08011b;
    public static final int selector_whatsmock_press = 0x7f08011c;
    public static final int selector_white_press = 0x7f08011d;
    public static final int sff = 0x7f08011e;
    public static final int shape_alert_dialog_custom_bg = 0x7f08011f;
    public static final int shape_alert_dialog_custom_bg_dark = 0x7f080120;
    public static final int shape_blue_visualizer_bg = 0x7f080121;
    public static final int shape_circle_audio_bg_fill = 0x7f080122;
    public static final int shape_circle_call_accept_green = 0x7f080123;
    public static final int shape_circle_call_button_overlay_white = 0x7f080124;
    public static final int shape_circle_call_button_overlay_white_dark = 0x7f080125;
    public static final int shape_circle_call_end_bg = 0x7f080126;
    public static final int shape_circle_call_reject_red = 0x7f080127;
    public static final int shape_circle_dark_grey_fill = 0x7f080128;
    public static final int shape_circle_dark_mode_dark_grey_fill = 0x7f080129;
    public static final int shape_circle_green_fill = 0x7f08012a;
    public static final int shape_circle_light_grey_fill = 0x7f08012b;
    public static final int shape_circle_messenger_blue = 0x7f08012c;
    public static final int shape_circle_messenger_blue_border = 0x7f08012d;
    public static final int shape_circle_messenger_blue_for_color_change_fix = 0x7f08012e;
    public static final int shape_circle_notification_red_black_border = 0x7f08012f;
    public static final int shape_circle_notification_red_white_border = 0x7f080130;
    public static final int shape_circle_online_green_black_border = 0x7f080131;
    public static final int shape_circle_online_green_white_border = 0x7f080132;
    public static final int shape_circle_very_light_grey_fill = 0x7f080133;
    public static final int shape_circle_video_call_button_checked = 0x7f080134;
    public static final int shape_circle_white_border = 0x7f080135;
    public static final int shape_circle_white_border_bold = 0x7f080136;
    public static final int shape_circle_white_fill = 0x7f080137;
    /**
     * Plain and dark forms are interleaved by text order. This bare prefix takes 0x7f080138 and
     * sorts ahead of all its extensions. Its "_dark" form lands at 0x7f08013d, after the "_bottom"
     * and "_center" pairs, because 'b' and 'c' sort before 'd'.
     */
    public static final int shape_incoming_message = 0x7f080138;
    public static final int shape_incoming_message_bottom = 0x7f080139;
    public static final int shape_incoming_message_bottom_dark = 0x7f08013a;
    public static final int shape_incoming_message_center = 0x7f08013b;
    public static final int shape_incoming_message_center_dark = 0x7f08013c;
    public static final int shape_incoming_message_dark = 0x7f08013d;
    public static final int shape_incoming_message_top = 0x7f08013e;
    public static final int shape_incoming_message_top_dark = 0x7f08013f;
    /**
     * Follows directly after the last incoming entry at 0x7f08013f because "outgoing" sorts after
     * "incoming". The five outgoing entries fill 0x7f080140 through 0x7f080144.
     */
    public static final int shape_outgoing_message = 0x7f080140;
    public static final int shape_outgoing_message_bottom = 0x7f080141;
    public static final int shape_outgoing_message_center = 0x7f080142;
    public static final int shape_outgoing_message_media = 0x7f080143;
    public static final int shape_outgoing_message_top = 0x7f080144;
    public static final int shape_round_corner_main_blue_bg = 0x7f080145;
    /**
     * "round_" sorts before "rounde" because underscore (0x5f) is below 'e' (0x65). So both
     * shape_round_corner_ entries (0x7f080145, 0x7f080146) come ahead of every shape_rounder_
     * entry, which starts at 0x7f080147.
     */
    public static final int shape_round_corner_menu_label_bg = 0x7f080146;
    public static final int shape_rounder_corner_white_border = 0x7f080147;
    public static final int shape_rounder_dark_mode_dark_grey = 0x7f080148;
    public static final int shape_rounder_light_grey = 0x7f080149;
    /**
     * A trailing digit makes a longer name, so this follows its prefix shape_rounder_light_grey:
     * 0x7f080149 then 0x7f08014a.
     */
    public static final int shape_rounder_light_grey2 = 0x7f08014a;
    public static final int shape_rounder_very_light_grey = 0x7f08014b;
    public static final int shape_rounder_white = 0x7f08014c;
    public static final int shape_spalsh_bg_gradient = 0x7f08014d;
    /**
     * Text order breaks numeric order for these suffixes. _1 is 0x7f08014e, then _10 and _11 are
     * 0x7f08014f and 0x7f080150, and only then _2 at 0x7f080151, because "10" sorts before "2".
     * Code that loops over the numbers 1 to 11 cannot compute these values by adding the number to
     * a base.
     */
    public static final int shape_theme_color_1 = 0x7f08014e;
    public static final int shape_theme_color_10 = 0x7f08014f;
    public static final int shape_theme_color_11 = 0x7f080150;
    public static final int shape_theme_color_2 = 0x7f080151;
    public static final int shape_theme_color_3 = 0x7f080152;
    public static final int shape_theme_color_4 = 0x7f080153;
    public static final int shape_theme_color_5 = 0x7f080154;
    public static final int shape_theme_color_6 = 0x7f080155;
    public static final int shape_theme_color_7 = 0x7f080156;
    public static final int shape_theme_color_8 = 0x7f080157;
    public static final int shape_theme_color_9 = 0x7f080158;
    /**
     * Here the five suffixes are single digits, so text and numeric order agree and gradient n
     * equals 0x7f080158 + n. For example, gradient 3 is 0x7f08015b.
     */
    public static final int shape_theme_gradient_1 = 0x7f080159;
    public static final int shape_theme_gradient_2 = 0x7f08015a;
    public static final int shape_theme_gradient_3 = 0x7f08015b;
    public static final int shape_theme_gradient_4 = 0x7f08015c;
    public static final int shape_theme_gradient_5 = 0x7f08015d;
    public static final int shape_write_message_border = 0x7f08015e;
    public static final int shape_write_message_border_dark_mode = 0x7f08015f;
    public static final int smilie_icon = 0x7f080160;
    public static final int splash_image = 0x7f080161;
    public static final int test_custom_background = 0x7f080162;
    public static final int thumbs_up_icon = 0x7f080163;
    public static final int thumbs_up_inverse_icon = 0x7f080164;
    public static final int tooltip_frame_dark = 0x7f080165;
    public static final int tooltip_frame_light = 0x7f080166;
    public static final int transparent = 0x7f080167;
    public static final int twitter = 0x7f080168;
    /**
     * Begins the run of names starting "ucrop_", which ends at 0x7f08017b. 0x17b - 0x169 + 1 =
     * 0x13, which is 19 consecutive values.
     */
    public static final int ucrop_crop = 0x7f080169;
    public static final int ucrop_ic_angle = 0x7f08016a;
    public static final int ucrop_ic_crop = 0x7f08016b;
    public static final int ucrop_ic_crop_unselected = 0x7f08016c;
    public static final int ucrop_ic_cross = 0x7f08016d;
    public static final int ucrop_ic_done = 0x7f08016e;
    public static final int ucrop_ic_next = 0x7f08016f;
    public static final int ucrop_ic_reset = 0x7f080170;
    public static final int ucrop_ic_rotate = 0x7f080171;
    public static final int ucrop_ic_rotate_unselected = 0x7f080172;
    public static final int ucrop_ic_scale = 0x7f080173;
    public static final int ucrop_ic_scale_unselected = 0x7f080174;
    public static final int ucrop_rotate = 0x7f080175;
    public static final int ucrop_scale = 0x7f080176;
    public static final int ucrop_shadow_upside = 0x7f080177;
    public static final int ucrop_vector_ic_crop = 0x7f080178;
    public static final int ucrop_vector_loader = 0x7f080179;
    public static final int ucrop_vector_loader_animated = 0x7f08017a;
    public static final int ucrop_wrapper_controls_shape = 0x7f08017b;
    public static final int unread_indicator = 0x7f08017c;
    public static final int video_icon = 0x7f08017d;
    public static final int video_icon_white = 0x7f08017e;
    public static final int video_off_icon = 0x7f08017f;
    public static final int wallpaper_icon = 0x7f080180;
    public static final int whatsapp = 0x7f080181;
    public static final int whatsapp_24dp = 0x7f080182;
    /**
     * Highest value and 381st entry: 0x7f080007 + 380 (0x17c) gives 0x7f080183. That confirms the
     * table has no gaps or repeats from its first line to here.
     */
    public static final int whatsmock = 0x7f080183;

    /**
     * Takes the place of the default public no-argument constructor the compiler would otherwise
     * add, so code outside the class cannot create instances. The empty body does nothing, since
     * the class has no instance state to set up.
     */
    private R$drawable() {
    }
}
