/*
 * Writes whether SocketService is alive to the private preferences file SocketService, under the
 * key SocketServiceStatus.
 */
package com.talravik.sineemobile.service.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存SocketService的运行状态
 */
public class SocketServiceSP {
    private SharedPreferences preferences;

    private SocketServiceSP(Context context) {
        preferences = context.getSharedPreferences("SocketService", Context.MODE_PRIVATE);
    }

    /**
     * Not cached: the system already keeps one SharedPreferences per file.
     */
    public static SocketServiceSP getInstance(Context context) {
        return new SocketServiceSP(context);
    }

    public void saveSocketServiceStatus(boolean isAlive) {
        // apply() updates the in-memory value at once and writes the file in the background,
        // without reporting a result.
        preferences.edit().putBoolean("SocketServiceStatus", isAlive).apply();
    }
}
