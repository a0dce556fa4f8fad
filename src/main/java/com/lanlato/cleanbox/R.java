package com.lanlato.cleanbox;

public final class R {
    private R() {}
    public static final class id {
        private id() {}
        public static int tabs = 0x7f080190;
        public static int list = 0x7f0800d8;
        public static int empty = 0x7f08009b;
        public static int progress = 0x7f080148;
        public static int btnDelete = 0x7f080058;
        public static int cb = 0x7f08005b;
        public static int name = 0x7f080117;
        public static int meta = 0x7f0800f5;
        public static int icon = 0x7f0800c1;
        public static int summary = 0x7f08018e;
        public static int subtitle = 0x7f08018d;
        public static int chevron = 0x7f080065;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int row_file = 0x7f0b0068;
        public static int row_group = 0x7f0b0069;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_photo = 0x7f07009c;
        public static int ic_video = 0x7f07009e;
        public static int ic_apps = 0x7f070086;
        public static int ic_chevron = 0x7f07008e;
        public static int ic_folder = 0x7f070091;
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }
    public static final class color {
        private color() {}
        public static int bg = 0x7f050021;
        public static int brand = 0x7f050022;
        public static int brand_dark = 0x7f050023;
        public static int danger = 0x7f050032;
        public static int muted = 0x7f0502f1;
        public static int surface = 0x7f050302;
        public static int text = 0x7f050309;
        public static int white = 0x7f05030c;
    }
    public static final class style {
        private style() {}
        public static int Theme_CleanBox = 0x7f100221;
    }
}
