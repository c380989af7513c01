package com.example.frontend;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int lyt_accent = 2131034219;
        public static int lyt_accent_dark = 2131034220;
        public static int lyt_accent_surface = 2131034221;
        public static int lyt_bg_card = 2131034222;
        public static int lyt_bg_card_elevated = 2131034223;
        public static int lyt_bg_dark = 2131034224;
        public static int lyt_bg_input = 2131034225;
        public static int lyt_bg_surface = 2131034226;
        public static int lyt_divider = 2131034227;
        public static int lyt_error = 2131034228;
        public static int lyt_gradient_end = 2131034229;
        public static int lyt_gradient_mid = 2131034230;
        public static int lyt_gradient_start = 2131034231;
        public static int lyt_info = 2131034232;
        public static int lyt_primary = 2131034233;
        public static int lyt_primary_dark = 2131034234;
        public static int lyt_primary_light = 2131034235;
        public static int lyt_primary_surface = 2131034236;
        public static int lyt_status_bar = 2131034237;
        public static int lyt_success = 2131034238;
        public static int lyt_text_hint = 2131034239;
        public static int lyt_text_on_primary = 2131034240;
        public static int lyt_text_primary = 2131034241;
        public static int lyt_text_secondary = 2131034242;
        public static int lyt_warning = 2131034243;
        public static int vit_campous_love_2_background = 2131035108;
        public static int vit_campous_love_background = 2131035109;
        public static int white = 2131035110;

        private color() {
        }
    }

    public static final class drawable {
        public static int badge_bg_sent = 2131165306;
        public static int badge_unread = 2131165307;
        public static int bg_button_danger = 2131165308;
        public static int bg_button_explore = 2131165309;
        public static int bg_button_outline = 2131165310;
        public static int bg_button_primary = 2131165311;
        public static int bg_card_dark = 2131165312;
        public static int bg_chat_bubble_received = 2131165313;
        public static int bg_chat_bubble_sent = 2131165314;
        public static int bg_chat_input = 2131165315;
        public static int bg_chat_send_btn = 2131165316;
        public static int bg_explore_card = 2131165317;
        public static int bg_gradient_main = 2131165318;
        public static int bg_gradient_overlay = 2131165319;
        public static int bg_input_dark = 2131165320;
        public static int bg_profile_header = 2131165321;
        public static int bg_settings_item = 2131165322;
        public static int circle_avatar_bg = 2131165331;
        public static int circle_avatar_dark = 2131165332;
        public static int email_badge_bg = 2131165357;
        public static int ic_launcher_background = 2131165372;
        public static int ic_launcher_foreground = 2131165373;
        public static int ic_notification = 2131165382;
        public static int ic_tick_double = 2131165384;
        public static int ic_tick_single = 2131165385;
        public static int search_bar_bg = 2131165518;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_delete = 2131230781;
        public static int action_delete_local = 2131230782;
        public static int action_edit = 2131230784;
        public static int btn_agree = 2131230830;
        public static int btn_apply_filters = 2131230831;
        public static int btn_block = 2131230832;
        public static int btn_change_photo = 2131230833;
        public static int btn_chat_send = 2131230834;
        public static int btn_decline = 2131230835;
        public static int btn_decline_reveal = 2131230836;
        public static int btn_filter = 2131230837;
        public static int btn_logout = 2131230838;
        public static int btn_message_anonymously = 2131230839;
        public static int btn_report = 2131230840;
        public static int btn_request_reveal = 2131230841;
        public static int btn_reset = 2131230842;
        public static int btn_save = 2131230843;
        public static int btn_send_message = 2131230844;
        public static int btn_start_search = 2131230845;
        public static int btn_submit = 2131230846;
        public static int btn_unblock = 2131230847;
        public static int chat_bubble_container = 2131230861;
        public static int content_container = 2131230878;
        public static int dropdown_branch = 2131230919;
        public static int dropdown_city = 2131230920;
        public static int dropdown_filter_branch = 2131230921;
        public static int dropdown_filter_city = 2131230922;
        public static int dropdown_filter_gender = 2131230923;
        public static int dropdown_filter_state = 2131230924;
        public static int dropdown_filter_year = 2131230925;
        public static int dropdown_gender = 2131230926;
        public static int dropdown_state = 2131230928;
        public static int empty_state = 2131230938;
        public static int empty_state_initial = 2131230939;
        public static int empty_state_no_results = 2131230940;
        public static int et_anonymous_name = 2131230947;
        public static int et_branch = 2131230948;
        public static int et_chat_input = 2131230949;
        public static int et_city = 2131230950;
        public static int et_full_name = 2131230951;
        public static int et_reg_no = 2131230952;
        public static int et_search = 2131230953;
        public static int et_state = 2131230954;
        public static int explore_empty_state = 2131230958;
        public static int filter_chips = 2131230964;
        public static int filter_chips_container = 2131230965;
        public static int fullscreen_overlay = 2131230978;
        public static int iv_avatar = 2131231014;
        public static int iv_back = 2131231015;
        public static int iv_blocked_profile = 2131231016;
        public static int iv_cancel_edit = 2131231017;
        public static int iv_chat_avatar = 2131231018;
        public static int iv_chat_back = 2131231019;
        public static int iv_clear = 2131231020;
        public static int iv_explore_fallback = 2131231021;
        public static int iv_explore_photo = 2131231022;
        public static int iv_fullscreen_image = 2131231023;
        public static int iv_message_status = 2131231024;
        public static int iv_profile = 2131231025;
        public static int iv_profile_avatar = 2131231026;
        public static int iv_profile_back = 2131231027;
        public static int iv_profile_photo = 2131231028;
        public static int iv_profile_pic = 2131231029;
        public static int iv_recent_chat_profile = 2131231030;
        public static int iv_search = 2131231031;
        public static int iv_send_icon = 2131231032;
        public static int iv_success_icon = 2131231033;
        public static int layout_chat_profile = 2131231038;
        public static int layout_edit_mode = 2131231039;
        public static int login_button = 2131231049;
        public static int main = 2131231051;
        public static int main_home = 2131231052;
        public static int main_pending = 2131231053;
        public static int profile_photo_container = 2131231178;
        public static int progress_bar = 2131231179;
        public static int progress_explore = 2131231181;
        public static int progress_loading = 2131231183;
        public static int progress_save = 2131231184;
        public static int progress_search = 2131231185;
        public static int progress_spinner = 2131231186;
        public static int row_about = 2131231199;
        public static int row_blocked_users = 2131231200;
        public static int row_branch = 2131231201;
        public static int row_gender = 2131231202;
        public static int row_location = 2131231204;
        public static int row_notifications = 2131231205;
        public static int row_report_history = 2131231206;
        public static int rv_blocked_users = 2131231207;
        public static int rv_chat_messages = 2131231208;
        public static int rv_recent_chats = 2131231209;
        public static int rv_results = 2131231210;
        public static int steps_container = 2131231268;
        public static int tab_layout = 2131231275;
        public static int til_branch = 2131231307;
        public static int til_city = 2131231308;
        public static int til_filter_branch = 2131231309;
        public static int til_filter_city = 2131231310;
        public static int til_filter_gender = 2131231311;
        public static int til_filter_state = 2131231312;
        public static int til_filter_year = 2131231313;
        public static int til_full_name = 2131231314;
        public static int til_gender = 2131231315;
        public static int til_reg_no = 2131231316;
        public static int til_state = 2131231317;
        public static int tv_app_name = 2131231338;
        public static int tv_blocked_name = 2131231339;
        public static int tv_branch = 2131231340;
        public static int tv_chat_message_edited = 2131231341;
        public static int tv_chat_message_text = 2131231342;
        public static int tv_chat_message_time = 2131231343;
        public static int tv_chat_title = 2131231344;
        public static int tv_connected_since = 2131231345;
        public static int tv_connection_status = 2131231346;
        public static int tv_cooldown_banner = 2131231347;
        public static int tv_display_email = 2131231348;
        public static int tv_display_name = 2131231349;
        public static int tv_edit_preview = 2131231350;
        public static int tv_email = 2131231351;
        public static int tv_empty = 2131231352;
        public static int tv_explore_branch = 2131231353;
        public static int tv_explore_location = 2131231354;
        public static int tv_explore_name = 2131231355;
        public static int tv_explore_reg_no = 2131231356;
        public static int tv_firebase_room_id = 2131231357;
        public static int tv_full_name = 2131231358;
        public static int tv_gender = 2131231359;
        public static int tv_location = 2131231360;
        public static int tv_name = 2131231361;
        public static int tv_profile_branch = 2131231362;
        public static int tv_profile_gender = 2131231363;
        public static int tv_profile_location = 2131231364;
        public static int tv_profile_name = 2131231365;
        public static int tv_profile_reg_no = 2131231366;
        public static int tv_profile_status = 2131231367;
        public static int tv_recent_chat_name = 2131231368;
        public static int tv_recent_chat_preview = 2131231369;
        public static int tv_reg_no = 2131231370;
        public static int tv_reveal_text = 2131231371;
        public static int tv_save_text = 2131231372;
        public static int tv_status_badge = 2131231373;
        public static int tv_step_1 = 2131231374;
        public static int tv_step_2 = 2131231375;
        public static int tv_step_3 = 2131231376;
        public static int tv_swipe_hint = 2131231377;
        public static int tv_tagline = 2131231378;
        public static int tv_terms_content = 2131231379;
        public static int tv_unread_badge = 2131231380;
        public static int tv_verification_badge = 2131231381;
        public static int tv_verify_subtitle = 2131231382;
        public static int tv_verify_title = 2131231383;
        public static int view_logo_glow = 2131231391;
        public static int view_pager = 2131231393;
        public static int vp_explore = 2131231403;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_blocked_users = 2131427357;
        public static int activity_chat = 2131427358;
        public static int activity_chat_partner_profile = 2131427359;
        public static int activity_chat_placeholder = 2131427360;
        public static int activity_home = 2131427361;
        public static int activity_main = 2131427362;
        public static int activity_my_profile = 2131427363;
        public static int activity_pending_verification = 2131427364;
        public static int activity_profile_setup = 2131427365;
        public static int activity_search = 2131427366;
        public static int activity_user_profile = 2131427367;
        public static int dialog_image_fullscreen = 2131427384;
        public static int dialog_terms = 2131427385;
        public static int dropdown_item_dark = 2131427386;
        public static int fragment_chats = 2131427387;
        public static int fragment_explore = 2131427388;
        public static int fragment_filter_bottom_sheet = 2131427389;
        public static int item_blocked_user = 2131427392;
        public static int item_chat_message = 2131427393;
        public static int item_explore_card = 2131427394;
        public static int item_recent_chat = 2131427395;
        public static int item_search_result = 2131427396;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_message_actions = 2131558400;
        public static int menu_message_received_actions = 2131558401;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        public static int vit_campous_love_2 = 2131623938;
        public static int vit_campous_love_2_foreground = 2131623939;
        public static int vit_campous_love_2_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_lyt = 2131820571;
        public static int app_name = 2131820573;
        public static int firebase_database_url = 2131820621;
        public static int gcm_defaultSenderId = 2131820622;
        public static int google_api_key = 2131820623;
        public static int google_app_id = 2131820624;
        public static int google_crash_reporting_api_key = 2131820625;
        public static int google_storage_bucket = 2131820626;
        public static int project_id = 2131820755;
        public static int terms_and_conditions = 2131820763;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Frontend = 2131886168;
        public static int LYT_UpdateDialog = 2131886383;
        public static int Theme_Frontend = 2131886767;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {
        }
    }
}
