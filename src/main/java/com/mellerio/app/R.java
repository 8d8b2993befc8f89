package com.mellerio.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f05003c;
        public static int splash_background = 0x7f050059;
        public static int system_bars = 0x7f050060;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070061;
        public static int ic_launcher_foreground = 0x7f070062;
        public static int ic_stat_mellerio = 0x7f070063;
        public static int splash = 0x7f070073;
        public static int mellerio_icon_glyph = 0x7f070077;
        public static int mellerio_icon_tile = 0x7f070078;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_monochrome = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
    }

    public static final class raw {
        private raw() {}

        public static int anniversary_reminder = 0x7f0d0000;
        public static int birthday_reminder = 0x7f0d0001;
        public static int daily_reminder = 0x7f0d0002;
        public static int doctor_appointment = 0x7f0d0003;
        public static int meeting_reminder = 0x7f0d0004;
        public static int monthly_reminder = 0x7f0d0005;
        public static int subscription_reminder = 0x7f0d0006;
        public static int urgent_notification = 0x7f0d0007;
        public static int mellerio_notification = 0x7f0d0008;
        public static int weekly_reminder = 0x7f0d0009;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0025;
        public static int package_name = 0x7f0e002a;
        public static int share_target_label = 0x7f0e002c;
        public static int title_activity_main = 0x7f0e002e;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;
    }
}
