package ru.ralbevel.student;

public final class R {

    public static final class color {
        public static int vector_bg = 2131100265;
        public static int vector_dark = 2131100266;
        public static int vector_red = 2131100267;
        public static int vector_white = 2131100270;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230933;
        public static int ic_stat_notify = 2131230945;
        public static int logo_horizontal_dark = 2131230946;
        public static int logo_horizontal_white = 2131230947;
        public static int logo_v_mark = 2131230948;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820574;
        public static int gcm_defaultSenderId = 2131820699;
        public static int google_api_key = 2131820700;
        public static int google_app_id = 2131820701;
        public static int google_crash_reporting_api_key = 2131820702;
        public static int google_storage_bucket = 2131820703;
        public static int project_id = 2131820853;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_VectorStudent = 2131886728;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132017152;

        private xml() {
        }
    }

    private R() {
    }
}
