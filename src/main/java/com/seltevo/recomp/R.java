package com.seltevo.recomp;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2130837504;

        private mipmap() {}
    }

    public static final class drawable {
        public static int home_bg = 2130771968;

        private drawable() {}
    }
}
