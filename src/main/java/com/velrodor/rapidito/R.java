package com.velrodor.rapidito;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099737;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230858;
        public static int ic_launcher_foreground = 2131230859;
        public static int splash = 2131230879;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623966;
        public static int custom_url_scheme = 2131624017;
        public static int package_name = 2131624036;
        public static int title_activity_main = 2131624039;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131820545;
        public static int file_paths = 2131820546;

        private xml() {
        }
    }
}
