package com.brilezo.app;

/**
 * ID delle risorse dell'app.
 */
public final class R {

    private R() {}

    // --- Classi di risorse ---

    public static final class style {
        private style() {}
        public static int Theme_BrileZo = 2131361801;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class color {
        private color() {}
        public static int bg = 2130837506;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968584;
        public static int ic_logo = 2130968585;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296259;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131492864;
    }
}
