// Stand-in for JieLi's OTA library (not served by any registry): holds the application context.
package com.jieli.jl_bt_ota.util;

import android.content.Context;

public class CommonUtil {
    private static Context mainContext;

    public static void setMainContext(Context context) {
        mainContext = context == null ? null : context.getApplicationContext();
    }

    public static Context getMainContext() {
        return mainContext;
    }
}
