package com.briridex.mediaanywhere.service.mediaserver;

import android.content.Context;
import android.content.SharedPreferences;

import com.briridex.mediaanywhere.Application;

import java.util.UUID;

/**
 * One UUID for this installation: made on first use and kept in the app's preferences, so the
 * devices keep their UDN across launches.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    public synchronized UUID getDeviceUuid() {
        SharedPreferences prefs = Application.getInstance().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        return UUID.fromString(id);
    }
}
