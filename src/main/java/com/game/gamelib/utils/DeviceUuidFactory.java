/*
 * Computes a device id once, then serves later calls from the device_id preferences file.
 */
package com.game.gamelib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

// 设备唯一标识: 由 ANDROID_ID 得出(没有时随机生成), 保存在应用的 SharedPreferences 中
public class DeviceUuidFactory {
    static final String PREFS_FILE = "device_id";
    static final String PREFS_DEVICE_ID = "device_uuid";

    public static synchronized String getDeviceUuid() {
        Context context = ContextHelper.self().getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String uuid = prefs.getString(PREFS_DEVICE_ID, null);
        if (uuid == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // nameUUIDFromBytes gives a name-based UUID, so the same ANDROID_ID always yields the
            // same string; with no ANDROID_ID, a random UUID is stored instead.
            uuid = (androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)) : UUID.randomUUID()).toString();
            // commit() writes before returning, and synchronized keeps two first calls in this
            // process from storing different ids.
            prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
        }
        return uuid;
    }
}
