package com.landaRen;

public final class R {
    private R() {
    }

    public static final class string {
        public final static int app_name = 2131492893;

        private string() {
        }
    }
}
