package com.meltetro.unity_util;

public final class R {

    private R() {}

    public static final class string {

        public static final int app_name = 2131492894;


        private string() {}
    }


}
