package org.elranix.port;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130771968;
        public static final int ic_launcher_background = 2130771969;
        public static final int ic_launcher_foreground = 2130771970;
        public static final int ic_launcher_monochrome = 2130771971;
        public static final int ic_notify = 2130771972;
        public static final int tool_45_degree = 2130771973;
        public static final int tool_day_night = 2130771974;
        public static final int tool_design = 2130771975;
        public static final int tool_eyedropper = 2130771976;
        public static final int tool_hand = 2130771977;
        public static final int tool_redo = 2130771978;
        public static final int tool_sledgehammer = 2130771979;
        public static final int tool_top_down = 2130771980;
        public static final int tool_undo = 2130771981;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
    }

    public static final class string {
        public static final int cancel = 2130903040;
        public static final int cheat_menu_hint = 2130903041;
        public static final int choose_target = 2130903042;
        public static final int choose_tool = 2130903043;
        public static final int close = 2130903044;
        public static final int done = 2130903045;
        public static final int edit_text = 2130903046;
        public static final int enable = 2130903047;
        public static final int engine_start_failed = 2130903048;
        public static final int field_changed = 2130903049;
        public static final int field_too_long = 2130903050;
        public static final int fill_armed = 2130903051;
        public static final int fill_busy = 2130903052;
        public static final int fill_cancelled = 2130903053;
        public static final int fill_changed = 2130903054;
        public static final int fill_disarmed = 2130903055;
        public static final int fill_rejected = 2130903056;
        public static final int fill_unknown = 2130903057;
        public static final int floor_swipe_hint = 2130903058;
        public static final int gamepad_help = 2130903059;
        public static final int gestures_help = 2130903060;
        public static final int image_mismatch = 2130903061;
        public static final int interface_settings = 2130903062;
        public static final int invalid_text = 2130903063;
        public static final int loading = 2130903064;
        public static final int lower_object = 2130903065;
        public static final int mods_ui_hint = 2130903066;
        public static final int mods_ui_title = 2130903067;
        public static final int neighborhood_backup_count = 2130903068;
        public static final int neighborhood_backup_generation = 2130903069;
        public static final int neighborhood_backup_progress = 2130903070;
        public static final int neighborhood_backup_unavailable = 2130903071;
        public static final int neighborhood_load_failed = 2130903072;
        public static final int neighborhood_recovery_cause = 2130903073;
        public static final int neighborhood_recovery_confirm = 2130903074;
        public static final int neighborhood_recovery_done = 2130903075;
        public static final int neighborhood_recovery_error = 2130903076;
        public static final int neighborhood_recovery_file = 2130903077;
        public static final int neighborhood_recovery_file_warning = 2130903078;
        public static final int neighborhood_recovery_paths = 2130903079;
        public static final int neighborhood_recovery_remove = 2130903080;
        public static final int neighborhood_recovery_saved = 2130903081;
        public static final int neighborhood_recovery_title = 2130903082;
        public static final int neighborhood_recovery_town = 2130903083;
        public static final int neighborhood_recovery_town_warning = 2130903084;
        public static final int neighborhood_recovery_working = 2130903085;
        public static final int object_height_buttons = 2130903086;
        public static final int object_height_buttons_summary = 2130903087;
        public static final int object_height_unconfirmed = 2130903088;
        public static final int place = 2130903089;
        public static final int place_hint = 2130903090;
        public static final int port_settings_restart = 2130903091;
        public static final int profile_open_failed = 2130903092;
        public static final int profile_write_denied = 2130903093;
        public static final int raise_object = 2130903094;
        public static final int rotate = 2130903095;
        public static final int rotate_busy = 2130903096;
        public static final int rotate_cancelled = 2130903097;
        public static final int rotate_rejected = 2130903098;
        public static final int rotate_unknown = 2130903099;
        public static final int scale_busy = 2130903100;
        public static final int scale_pending = 2130903101;
        public static final int scale_status = 2130903102;
        public static final int scale_value = 2130903103;
        public static final int selected_object = 2130903104;
        public static final int settings_save_failed = 2130903105;
        public static final int show_game_tools = 2130903106;
        public static final int swipe_basics = 2130903107;
        public static final int swipe_behaviors = 2130903108;
        public static final int swipe_body = 2130903109;
        public static final int swipe_breed = 2130903110;
        public static final int swipe_brows = 2130903111;
        public static final int swipe_career = 2130903112;
        public static final int swipe_chemistry = 2130903113;
        public static final int swipe_chin = 2130903114;
        public static final int swipe_clothing = 2130903115;
        public static final int swipe_coat = 2130903116;
        public static final int swipe_collar = 2130903117;
        public static final int swipe_cosmetics = 2130903118;
        public static final int swipe_costume = 2130903119;
        public static final int swipe_eyes = 2130903120;
        public static final int swipe_face_preset = 2130903121;
        public static final int swipe_face_shape = 2130903122;
        public static final int swipe_facial_hair = 2130903123;
        public static final int swipe_glasses = 2130903124;
        public static final int swipe_hair = 2130903125;
        public static final int swipe_head = 2130903126;
        public static final int swipe_hobbies = 2130903127;
        public static final int swipe_interests = 2130903128;
        public static final int swipe_jewelry = 2130903129;
        public static final int swipe_makeup = 2130903130;
        public static final int swipe_memories = 2130903131;
        public static final int swipe_mouth = 2130903132;
        public static final int swipe_needs = 2130903133;
        public static final int swipe_nose = 2130903134;
        public static final int swipe_paused = 2130903135;
        public static final int swipe_personality = 2130903136;
        public static final int swipe_relationships = 2130903137;
        public static final int swipe_rewards = 2130903138;
        public static final int swipe_roommates = 2130903139;
        public static final int swipe_simology = 2130903140;
        public static final int swipe_speed1 = 2130903141;
        public static final int swipe_speed2 = 2130903142;
        public static final int swipe_speed3 = 2130903143;
        public static final int swipe_stubble = 2130903144;
        public static final int take_photo = 2130903145;
        public static final int target_area_diameter = 2130903146;
        public static final int target_area_hint = 2130903147;
        public static final int target_area_label = 2130903148;
        public static final int target_changed = 2130903149;
        public static final int target_ground = 2130903150;
        public static final int target_object = 2130903151;
        public static final int testing_cheats_hint = 2130903152;
        public static final int text_busy = 2130903153;
        public static final int text_cancelled = 2130903154;
        public static final int text_unknown = 2130903155;
        public static final int time_controls = 2130903156;
        public static final int time_swipe_hint = 2130903157;
        public static final int tool_45_degree = 2130903158;
        public static final int tool_day_night = 2130903159;
        public static final int tool_design = 2130903160;
        public static final int tool_eyedropper = 2130903161;
        public static final int tool_hand = 2130903162;
        public static final int tool_redo = 2130903163;
        public static final int tool_sledgehammer = 2130903164;
        public static final int tool_top_down = 2130903165;
        public static final int tool_undo = 2130903166;
        public static final int tools_menu = 2130903167;
        public static final int ui_swipe_controls = 2130903168;
        public static final int unpacking_engine = 2130903169;
        public static final int wait_command = 2130903170;
    }

    public static final class style {
        public static final int PortDialog = 2130968576;
    }

    public static final class xml {
        public static final int game_mode_config = 2131034112;
    }
}
