package com.selleza.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        public static int piano = 0x7f0700e1;

        private drawable() {}
    }

    public static final class id {
        public static int fab_keyboard = 0x7f0800a0;
        public static int keyboard_panel = 0x7f0800cc;
        public static int webview = 0x7f0801c2;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Bisque = 0x7f100221;

        private style() {}
    }
}
