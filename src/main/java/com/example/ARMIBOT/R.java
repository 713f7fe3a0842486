package com.example.ARMIBOT;

public final class R {

    private R() {
    }

    public static final class color {

        public static int black = 2131034145;

        public static int blue_button = 2131034146;

        public static int blue_text = 2131034147;

        public static int dark_background = 2131034162;

        public static int dark_panel = 2131034163;

        public static int gray_button = 2131034210;

        public static int gray_text = 2131034211;

        public static int green_text = 2131034212;

        public static int ic_launcher_background = 2131034215;

        public static int orange_button = 2131034842;

        public static int purple_200 = 2131034851;

        public static int purple_500 = 2131034852;

        public static int purple_700 = 2131034853;

        public static int status_ap = 2131034860;

        public static int status_disable = 2131034861;

        public static int status_enable = 2131034862;

        public static int status_mqtt = 2131034863;

        public static int teal_200 = 2131034870;

        public static int teal_700 = 2131034871;

        public static int white = 2131034874;

        private color() {
        }
    }

    public static final class drawable {

        public static int bg_button_green = 2131165306;

        public static int bg_button_outline = 2131165307;

        public static int bg_field = 2131165308;

        public static int bg_panel = 2131165309;

        public static int ic_launcher_background = 2131165333;

        public static int ic_launcher_foreground = 2131165334;

        public static int ps5_button = 2131165415;

        public static int ps5_button_red = 2131165416;

        public static int ps5_controller_bg = 2131165417;

        public static int shape_direction_bottom = 2131165418;

        public static int shape_direction_circle = 2131165419;

        public static int shape_direction_top = 2131165420;

        private drawable() {
        }
    }

    public static final class id {

        public static int btnBindDevice = 2131230818;

        public static int btnCancelBind = 2131230819;

        public static int btnConfirmBind = 2131230820;

        public static int btnEnterControl = 2131230821;

        public static int btnLogin = 2131230822;

        public static int btnLogout = 2131230823;

        public static int btnRegister = 2131230824;

        public static int btn_ap_switch = 2131230825;

        public static int btn_camera = 2131230826;

        public static int btn_check_update = 2131230827;

        public static int btn_config_wifi = 2131230828;

        public static int btn_front_light = 2131230829;

        public static int btn_get = 2131230830;

        public static int btn_mid_light = 2131230831;

        public static int btn_mqtt_connect = 2131230832;

        public static int btn_rear_light = 2131230833;

        public static int btn_save = 2131230834;

        public static int btn_show_camera = 2131230835;

        public static int btn_show_tank = 2131230836;

        public static int btn_update = 2131230837;

        public static int btn_zero_pose = 2131230838;

        public static int carPoseView = 2131230843;

        public static int deviceListContainer = 2131230891;

        public static int emptyHint = 2131230917;

        public static int etAccount = 2131230922;

        public static int etBindDeviceId = 2131230923;

        public static int etBindName = 2131230924;

        public static int etEmail = 2131230925;

        public static int etPairCode = 2131230926;

        public static int etPassword = 2131230927;

        public static int etPassword2 = 2131230928;

        public static int etPhone = 2131230929;

        public static int etUsername = 2131230930;

        public static int et_custom_ip = 2131230931;

        public static int et_pwd = 2131230932;

        public static int et_ssid = 2131230933;

        public static int iv_camera = 2131230982;

        public static int left_joystick_view = 2131230989;

        public static int left_top_buttons = 2131230990;

        public static int light_buttons = 2131230992;

        public static int linkLogin = 2131230996;

        public static int linkRegister = 2131230997;

        public static int radio_group = 2131231116;

        public static int rb_ap = 2131231118;

        public static int rb_ap_mode = 2131231119;

        public static int rb_custom = 2131231120;

        public static int rb_home_wifi = 2131231121;

        public static int rb_sta = 2131231122;

        public static int rg_wifi_mode = 2131231126;

        public static int right_control_area = 2131231129;

        public static int right_joystick_view = 2131231131;

        public static int top_bar = 2131231233;

        public static int tvDeviceId = 2131231243;

        public static int tvDeviceMeta = 2131231244;

        public static int tvDeviceName = 2131231245;

        public static int tvOnline = 2131231246;

        public static int tv_angles = 2131231247;

        public static int tv_log = 2131231248;

        public static int tv_log_container = 2131231249;

        public static int tv_phone_status = 2131231250;

        public static int tv_raw_udp = 2131231251;

        public static int tv_status_ap = 2131231252;

        public static int tv_status_mqtt = 2131231253;

        public static int tv_status_sta = 2131231254;

        public static int udp_status = 2131231255;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_devices = 2131427356;

        public static int activity_login = 2131427357;

        public static int activity_main = 2131427358;

        public static int activity_register = 2131427359;

        public static int dialog_bind_device = 2131427376;

        public static int dialog_camera_switch = 2131427377;

        public static int dialog_wifi_config = 2131427378;

        public static int dialog_wifi_settings = 2131427379;

        public static int item_device = 2131427380;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 2131689500;

        public static int app_slogan = 2131689501;

        public static int btn_bind = 2131689509;

        public static int btn_bind_device = 2131689510;

        public static int btn_login = 2131689511;

        public static int btn_logout = 2131689512;

        public static int btn_register = 2131689513;

        public static int devices_title = 2131689525;

        public static int empty_device = 2131689526;

        public static int enter_control = 2131689527;

        public static int front_light = 2131689533;

        public static int hint_account = 2131689535;

        public static int hint_device_id = 2131689536;

        public static int hint_device_name = 2131689537;

        public static int hint_email = 2131689538;

        public static int hint_pair_code = 2131689539;

        public static int hint_password = 2131689540;

        public static int hint_password2 = 2131689541;

        public static int hint_phone = 2131689542;

        public static int hint_username = 2131689543;

        public static int link_to_login = 2131689546;

        public static int link_to_register = 2131689547;

        public static int login_subtitle = 2131689548;

        public static int login_title = 2131689549;

        public static int mid_light = 2131689588;

        public static int offline = 2131689651;

        public static int online = 2131689652;

        public static int rear_light = 2131689658;

        public static int register_title = 2131689659;

        public static int reset_pose = 2131689660;

        private string() {
        }
    }

    public static final class style {

        public static int Base_Theme_CarBTController = 2131755097;

        public static int Theme_CarBTController = 2131755554;

        private style() {
        }
    }

    public static final class xml {

        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
