package dev.aspec.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f080065;

        public static int ic_launcher_foreground = 0x7f080066;

        public static int ic_notification = 0x7f080067;

        public static int splash = 0x7f080075;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_background = 0x7f0d0001;

        public static int ic_launcher_foreground = 0x7f0d0002;

        public static int ic_launcher_round = 0x7f0d0003;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;

        public static int title_activity_main = 0x7f0e0028;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;

        public static int AppTheme_NoActionBar = 0x7f0f0006;
    }

    public static final class xml {
        private xml() {}

        public static int automotive_app_desc = 0x7f110000;

        public static int config = 0x7f110001;

        public static int file_paths = 0x7f110002;
    }
}
