package com.bellavik.tvquiz;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f040000;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030002;
        public static int ic_launcher_foreground = 0x7f030001;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_bg = 0x7f010000;
        private color() {}
    }

    public static final class drawable {
        public static int banner = 0x7f020000;
        public static int miniapp_code = 0x7f020001;
        private drawable() {}
    }
}
