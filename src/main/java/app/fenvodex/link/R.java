package app.fenvodex.link;

/**
 * 合并资源类
 *
 */

public final class R {
    public static final class drawable {
        public static int icon = 2131165371;
        public static int splash = 2131165409;
        public static int splash_for_android11 = 2131165410;
        private drawable() { }
    }

    public static final class string {
        public static int app_name = 2131623964;
        private string() { }
    }

    public static final class style {
        public static int DCloudActivityTheme = 2131689636;
        public static int DCloudActivityWithSPlashTheme = 2131689637;
        public static int DCloudSplashTheme = 2131689638;
        public static int DCloudTranslucentTheme = 2131689641;
        private style() { }
    }

    public static final class xml {
        public static int network_security_config = 2131820546;
        private xml() { }
    }

    private R() { }
}
