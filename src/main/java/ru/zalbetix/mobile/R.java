package ru.zalbetix.mobile;

public final class R {
    private R() {
    }

    public static final class color {
        public static int zalbetix_launcher_background = 2130837508;

        private color() {
        }
    }

    public static final class drawable {
        public static int zalbetix = 2130968576;
        public static int zalbetix_launcher_foreground = 2130968577;
        public static int zalbetix_tv_banner = 2130968578;
        public static int mobile_audio = 2130968585;
        public static int mobile_bridge = 2130968586;
        public static int mobile_cancel = 2130968587;
        public static int mobile_connect = 2130968588;
        public static int mobile_disconnect = 2130968589;
        public static int mobile_down = 2130968590;
        public static int mobile_expand = 2130968591;
        public static int mobile_folder = 2130968592;
        public static int mobile_info = 2130968593;
        public static int mobile_monitor = 2130968594;
        public static int mobile_muted = 2130968595;
        public static int mobile_phone = 2130968596;
        public static int mobile_record = 2130968597;
        public static int mobile_restore = 2130968598;
        public static int mobile_settings = 2130968599;
        public static int mobile_stoprecording = 2130968600;
        public static int mobile_text_input = 2130968601;
        public static int mobile_turbo = 2130968602;
        public static int mobile_update_check = 2130968603;
        public static int saved_pc = 2130968617;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int zalbetix_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int phone_control_description = 2131296340;

        private string() {
        }
    }

    public static final class style {
        public static int ZalbeTixTheme = 2131361792;

        private style() {
        }
    }

    public static final class xml {
        public static int phone_control = 2131492864;

        private xml() {
        }
    }
}
