package com.mividex.management;

public final class R {
    public static final class anim {
        public static final int c_bottom_menu_slide_down=0x7f040000;
        public static final int c_bottom_menu_slide_up=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int disable_btn=0x7f050001;
        public static final int main_button_label=0x7f050000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int main_button_img_heigth=0x7f060004;
        public static final int main_button_img_width=0x7f060003;
        public static final int main_button_label_gap=0x7f060005;
        public static final int main_button_label_size=0x7f060006;
        public static final int main_button_padding=0x7f060002;
    }
    public static final class drawable {
        public static final int back_button_selector=0x7f020000;
        public static final int background=0x7f020001;
        public static final int bg_card=0x7f020002;
        public static final int bg_transparent=0x7f020003;
        public static final int btn_back_normal=0x7f020004;
        public static final int btn_back_pressed=0x7f020005;
        public static final int btn_normal=0x7f020006;
        public static final int btn_pressed=0x7f020007;
        public static final int c_input_dialog_bg=0x7f020008;
        public static final int c_navigation_back_selector=0x7f020009;
        public static final int c_navigation_item_selector=0x7f02000a;
        public static final int c_tab_selector=0x7f02000b;
        public static final int change_pwd=0x7f02000c;
        public static final int changepwd_icon=0x7f02000d;
        public static final int default_bg=0x7f02000e;
        public static final int goback_button_selector=0x7f02000f;
        public static final int ic_launcher=0x7f020010;
        public static final int ic_right_arrow=0x7f020011;
        public static final int icon=0x7f020012;
        public static final int login_top_logo=0x7f020013;
        public static final int main_btn_item_color_selector=0x7f020014;
        public static final int main_btn_item_greencolor_selector=0x7f020015;
        public static final int main_button_on_bg=0x7f020016;
        public static final int main_button_selector=0x7f020017;
        public static final int navigation_back=0x7f020018;
        public static final int navigation_back_on=0x7f020019;
        public static final int navigation_black_bg=0x7f02001a;
        public static final int navigation_blue_bg=0x7f02001b;
        public static final int navigation_item=0x7f02001c;
        public static final int navigation_item_on=0x7f02001d;
        public static final int normal_button_bg=0x7f02001e;
        public static final int normal_button_on_bg=0x7f02001f;
        public static final int normal_button_selector=0x7f020020;
        public static final int round_button_bg=0x7f020021;
        public static final int signbutton=0x7f020022;
        public static final int tab_on=0x7f020023;
        public static final int title_bg=0x7f020024;
        public static final int transparent_bg=0x7f020025;
        public static final int verifypwd=0x7f020026;
        public static final int viewinfo=0x7f020027;
    }
    public static final class id {
        public static final int action_start=0x7f0a0019;
        public static final int action_stop=0x7f0a001a;
        public static final int action_switch=0x7f0a0018;
        public static final int btn_back=0x7f0a0005;
        public static final int c_btn_dialog_cancel=0x7f0a000b;
        public static final int c_btn_dialog_ok=0x7f0a000a;
        public static final int c_label_dialog_msg=0x7f0a0007;
        public static final int c_label_dialog_title=0x7f0a0006;
        public static final int c_text_dialog_input=0x7f0a0009;
        public static final int g_dialog_mid=0x7f0a0008;
        public static final int main_btn_conn_state=0x7f0a000d;
        public static final int main_btn_modify_pwd=0x7f0a000e;
        public static final int main_btn_signature=0x7f0a0011;
        public static final int main_btn_signature_one=0x7f0a0010;
        public static final int main_btn_switch=0x7f0a000c;
        public static final int main_btn_view_cert=0x7f0a000f;
        public static final int main_g_ctr_content=0x7f0a0004;
        public static final int main_g_ctr_title_left=0x7f0a0002;
        public static final int main_g_title_bar=0x7f0a0000;
        public static final int main_label_title=0x7f0a0001;
        public static final int main_pb_progress=0x7f0a0003;
        public static final int cp_text_confirm_passWord=0x7f0a0016;
        public static final int cp_text_new_passWord=0x7f0a0015;
        public static final int okButton=0x7f0a0017;
        public static final int cp_text_old_passWord=0x7f0a0014;
        public static final int oldPassWord=0x7f0a0012;
        public static final int textView3=0x7f0a0013;
    }
    public static final class layout {
        public static final int base=0x7f030000;
        public static final int btn_goback=0x7f030001;
        public static final int input_dialog=0x7f030002;
        public static final int main=0x7f030003;
        public static final int modify_password=0x7f030004;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int ESKERROR_ALG_UNSUPPORT=0x7f070020;
        public static final int ESKERROR_APUDSW_BASE=0x7f07001f;
        public static final int ESKERROR_BUFFER_TOO_SMALL=0x7f070025;
        public static final int ESKERROR_CANCEL=0x7f070027;
        public static final int ESKERROR_CERT_ENUM_END=0x7f070030;
        public static final int ESKERROR_CERT_READ=0x7f070032;
        public static final int ESKERROR_CERT_WRITE=0x7f07002f;
        public static final int ESKERROR_COMMUTICATION=0x7f07002e;
        public static final int ESKERROR_COMMUTICATION_INIT=0x7f07002d;
        public static final int ESKERROR_COS_CANCEL=0x7f070034;
        public static final int ESKERROR_COS_PINLOCK=0x7f070033;
        public static final int ESKERROR_DATA_LENGTH=0x7f070023;
        public static final int ESKERROR_DECRYPTE_FAILED=0x7f070029;
        public static final int ESKERROR_DEVICETYPE=0x7f07002c;
        public static final int ESKERROR_DEVICE_CONFIGING=0x7f07002b;
        public static final int ESKERROR_DEVICE_RESET=0x7f070031;
        public static final int ESKERROR_DEV_UNSUPPORT=0x7f07001d;
        public static final int ESKERROR_FAILED=0x7f070026;
        public static final int ESKERROR_KEY_LENGTH=0x7f070024;
        public static final int ESKERROR_NOT_INIT=0x7f07001c;
        public static final int ESKERROR_NO_DEVICE=0x7f070022;
        public static final int ESKERROR_PARAM=0x7f070021;
        public static final int ESKERROR_PIN_LEN=0x7f070028;
        public static final int ESKERROR_SIGNVERIFY_FAILED=0x7f07002a;
        public static final int ESKERROR_VERSION=0x7f07001e;
        public static final int action_start=0x7f070014;
        public static final int action_stop=0x7f070015;
        public static final int action_switch=0x7f070013;
        public static final int app_name=0x7f070010;
        public static final int btn_label_back=0x7f07003e;
        public static final int c_empty=0x7f070002;
        public static final int c_label_dialog_btn_cancel=0x7f070003;
        public static final int c_label_dialog_btn_ok=0x7f070001;
        public static final int c_label_dialog_title=0x7f070000;
        public static final int c_msg_http_conn_timeout=0x7f07000c;
        public static final int c_msg_http_download_finish=0x7f070007;
        public static final int c_msg_http_download_start=0x7f070008;
        public static final int c_msg_http_downloading=0x7f070009;
        public static final int c_msg_http_illegal_data_format=0x7f07000b;
        public static final int c_msg_http_preparing=0x7f070006;
        public static final int c_msg_http_request_error=0x7f07000a;
        public static final int c_msg_http_request_fail=0x7f070005;
        public static final int c_msg_n_download_finish=0x7f07000f;
        public static final int c_msg_n_download_update_error=0x7f07000e;
        public static final int c_msg_n_start_download_update=0x7f07000d;
        public static final int c_msg_network_not_available=0x7f070004;
        public static final int empty=0x7f070017;
        public static final int hello_world=0x7f070016;
        public static final int main_button_label_device_info=0x7f07001a;
        public static final int main_button_label_modify_pwd=0x7f070018;
        public static final int main_button_label_sg_signature=0x7f07001b;
        public static final int main_button_label_verify_pwd=0x7f070019;
        public static final int main_label_cert_mgr=0x7f070039;
        public static final int main_label_conn_state=0x7f070035;
        public static final int main_label_modify_pwd=0x7f070038;
        public static final int main_label_not_connected=0x7f070036;
        public static final int main_label_pwd_mgr=0x7f070037;
        public static final int main_label_sign=0x7f07003b;
        public static final int main_label_sign_hash=0x7f07003c;
        public static final int main_label_sign_message=0x7f07003d;
        public static final int main_label_view_cert=0x7f07003a;
        public static final int switch_mode=0x7f070012;
        public static final int title_name=0x7f070011;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int c_bottom_menu_animstyle=0x7f080006;
        public static final int c_navigation_bar=0x7f080004;
        public static final int c_navigation_container=0x7f080005;
        public static final int f_update_progress_label=0x7f080002;
        public static final int f_update_state_label=0x7f080003;
        public static final int main_btn_item=0x7f080007;
    }
}
