package com.cyvirel.bluetooth.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private static SharedPreferences prefs = null;
    private static boolean clockSetting = false;
    private static byte hour = 0;
    private static byte minute = 0;

    /**
     * Loads only on the first call; later contexts are ignored. Stored ints are narrowed to byte.
     */
    public static void loadSettings(Context context) {
        if(prefs == null) {
            prefs = context.getSharedPreferences("BTLight", Context.MODE_PRIVATE);
            clockSetting = prefs.getBoolean("clocksetting", false);
            hour = (byte)prefs.getInt("hour", 0);
            minute = (byte)prefs.getInt("minute", 0);
        }
    }
}
