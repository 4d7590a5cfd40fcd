package com.dradavex.cidle.resources;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static final int fb_app_id = 0x7f0b0014;
        public static final int gp_app_id = 0x7f0b001e;
    }

    public static final class layout {
        private layout() {}
        public static final int main = 0x7f08000f;
    }

    public static final class id {
        private id() {}
        public static final int button1 = 0x7f060020;
        public static final int button2 = 0x7f060021;
    }

    public static final class drawable {
        private drawable() {}
        public static final int app_icon = 0x7f050000;
        public static final int closebutton = 0x7f050002;
        public static final int noteiconlarge = 0x7f05002c;
        public static final int noteiconsmall = 0x7f05002d;
    }

}
