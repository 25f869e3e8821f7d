package app.branevo.backup;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_backup = 2131034112;
        public static int ic_harbour = 2131034119;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;

        private xml() {}
    }
}
