package com.quanelor.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050033;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070057;
    }

    public static final class id {
        private id() {}
        public static int widget_btn = 0x7f0800af;
    }

    public static final class layout {
        private layout() {}
        public static int widget_quick = 0x7f0b0027;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
        public static int quick_widget_info = 0x7f100001;
    }
}
