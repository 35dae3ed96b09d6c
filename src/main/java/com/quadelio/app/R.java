package com.quadelio.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_emergency = 0x7f04001b;
        public static int ic_launcher_background = 0x7f04001c;
        public static int ic_launcher_foreground = 0x7f04001d;
        public static int ic_launcher_monochrome = 0x7f04001e;
        public static int ic_notification = 0x7f04001f;
        public static int ic_pause = 0x7f040020;
        public static int ic_skip_next = 0x7f040021;
        public static int ic_skip_previous = 0x7f040022;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int accessibility_service_description = 0x7f090000;
        public static int accessibility_service_label = 0x7f090001;
        public static int app_name = 0x7f090003;
    }

    public static final class style {
        private style() {}
        public static int Theme_Quadelio = 0x7f0a000a;
        public static int Theme_Quadelio_Lockdown = 0x7f0a000b;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f0c0000;
    }
}
