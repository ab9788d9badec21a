package com.evlera.quickdraw;

public final class R {

    public static final class string {
        public static final int app_name = 2131427367;

        private string() {
        }
    }

    private R() {
    }
}
