package com.milavia.quimera;

public final class R {

    private R() {
    }


    public static final class id {

        public static final int btnQuimera = 2131296440;

        private id() {
        }
    }

    public static final class layout {

        public static final int component_btn = 2131492911;

        private layout() {
        }
    }
}
