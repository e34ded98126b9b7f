package com.ixterix.pro.patron;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_monochrome = 2131230723;
        public static int ic_launcher_round = 2131230724;

    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130837508;
        public static int zemin = 2130837511;

    }

    public static final class xml {
        private xml() {}
        public static int veri_cikarma_kurallari = 2131492864;

    }

    public static final class string {
        private string() {}
        public static int uygulama_adi = 2131296265;

    }

    public static final class style {
        private style() {}
        public static int Tema_Patron = 2131361792;

    }
}
