package hu.daldatia.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f060048;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f080077;
        public static int ic_launcher_foreground = 0x7f080078;
        public static int ic_siren = 0x7f080079;
        public static int ic_stat_irr = 0x7f08007a;
        public static int irr_splash_icon = 0x7f08007c;
        public static int splash = 0x7f08008a;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_monochrome = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
    }

    public static final class raw {
        private raw() {}

        public static int irr_critical = 0x7f100001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;
        public static int custom_url_scheme = 0x7f110038;
        public static int gcm_defaultSenderId = 0x7f110045;
        public static int google_api_key = 0x7f110049;
        public static int google_app_id = 0x7f11004a;
        public static int google_crash_reporting_api_key = 0x7f11004b;
        public static int google_storage_bucket = 0x7f11004c;
        public static int package_name = 0x7f11004e;
        public static int project_id = 0x7f11004f;
        public static int title_activity_main = 0x7f110052;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f120005;
        public static int AppTheme_NoActionBar = 0x7f120006;
        public static int AppTheme_NoActionBarLaunch = 0x7f120007;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f140000;
        public static int file_paths = 0x7f140001;
    }
}
