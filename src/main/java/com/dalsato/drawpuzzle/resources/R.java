package com.dalsato.drawpuzzle.resources;

public final class R {

    public static final class drawable {
        public static final int app_icon = 2131099742;

        private drawable() {
        }
    }

    private R() {
    }
}
