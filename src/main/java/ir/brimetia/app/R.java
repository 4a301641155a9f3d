package ir.brimetia.app;

/** Resource IDs. */
public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034168;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int splash = 2131165296;
        public static int widget_bg = 2131165300;
    }
    public static final class id {
        private id() {}
        public static int w_bar = 2131230911;
        public static int w_chg = 2131230912;
        public static int w_coin = 2131230913;
        public static int w_gold = 2131230914;
        public static int w_list = 2131230915;
        public static int w_oz = 2131230916;
        public static int w_root = 2131230917;
        public static int w_sub = 2131230918;
        public static int w_time = 2131230919;
        public static int w_usd = 2131230920;
        public static int w_val = 2131230921;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int widget_pf = 2131427374;
        public static int widget_prices = 2131427375;
        public static int widget_sym = 2131427376;
        public static int widget_thermo = 2131427377;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
        public static int title_activity_main = 2131558441;
        public static int widget_desc = 2131558442;
        public static int widget_pf_desc = 2131558443;
        public static int widget_sym_desc = 2131558444;
        public static int widget_thermo_desc = 2131558445;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }
    public static final class xml {
        private xml() {}
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int widget_pf_info = 2131755010;
        public static int widget_prices_info = 2131755011;
        public static int widget_sym_info = 2131755012;
        public static int widget_thermo_info = 2131755013;
    }
}
