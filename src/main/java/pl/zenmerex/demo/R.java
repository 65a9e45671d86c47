package pl.zenmerex.demo;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_zenmerex_launcher = 2131165292;

        private drawable() {
        }
    }

    public static final class style {
        public static int ZenmeRexTestLight = 2131558561;
        public static int ZenmeRexToolWindow = 2131558562;

        private style() {
        }
    }
}
