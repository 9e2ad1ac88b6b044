package cz.talmeno.installer;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int encore_icon = 2130968576;
        public static int installer_banner = 2130968583;
        public static int installer_icon = 2130968584;
        public static int tv_banner = 2130968598;

        private drawable() {
        }
    }

    public static final class style {
        public static int InstallerTheme = 2131296256;

        private style() {
        }
    }

    public static final class xml {
        public static int update_paths = 2131427328;

        private xml() {
        }
    }
}
