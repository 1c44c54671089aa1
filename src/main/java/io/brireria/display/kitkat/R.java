package io.brireria.display.kitkat;

public final class R {
    private R() {}

    public static final class drawable {
        public static int brireria = 0x7f010000;
        private drawable() {}
    }

    public static final class raw {
        public static int digicert_global_root_g2 = 0x7f020000;
        private raw() {}
    }
}
