package com.fentenia.play;

public final class R {

    private R() {}

    public static final class color {
        public static int exo_brand_accent = 0x7f060042;
        public static int exo_brand_on_surface = 0x7f060043;
        public static int exo_brand_primary = 0x7f060044;
        public static int ic_launcher_background = 0x7f06004d;

        private color() {}
    }

    public static final class drawable {
        public static int exo_controls_gradient_background = 0x7f08006d;
        public static int ic_launcher_background = 0x7f0800c7;
        public static int ic_launcher_foreground = 0x7f0800c8;
        public static int splash = 0x7f0800d7;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int custom_url_scheme = 0x7f110036;
        public static int gcm_defaultSenderId = 0x7f11006c;
        public static int google_api_key = 0x7f11006d;
        public static int google_app_id = 0x7f11006e;
        public static int google_crash_reporting_api_key = 0x7f11006f;
        public static int google_storage_bucket = 0x7f110070;
        public static int package_name = 0x7f110071;
        public static int project_id = 0x7f110072;
        public static int title_activity_main = 0x7f110075;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f120005;
        public static int AppTheme_NoActionBar = 0x7f120006;
        public static int AppTheme_NoActionBarLaunch = 0x7f120007;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f140000;
        public static int file_paths = 0x7f140001;

        private xml() {}
    }
}
