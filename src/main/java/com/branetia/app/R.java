package com.branetia.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 0x7f040002;
    }

    public static final class drawable {
        private drawable() {}

        public static int logo = 0x7f06001f;
        public static int logo_dark = 0x7f060020;
    }

    public static final class style {
        private style() {}

        public static int Theme_BraneTia = 0x7f0d0010;
    }

    public static final class font {
        private font() {}

        public static int branetia_title_bold = 0x7f070000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0f0000;
    }
}
