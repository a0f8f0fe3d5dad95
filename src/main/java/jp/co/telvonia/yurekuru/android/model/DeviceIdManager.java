package jp.co.telvonia.yurekuru.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives this install a stable id, sent as "devicetoken" with the safety and felt-intensity posts.
 * It is a random UUID made on first use and kept in its own preferences, so it lasts until the
 * app's data is cleared. It holds only hex digits and hyphens, so it can go into JSON as is.
 */
public class DeviceIdManager {

    private static final String PREF_NAME = "device_id";
    private static final String KEY_DEVICE_ID = "device_id";

    private Context mContext;

    public DeviceIdManager(Context context) {
        mContext = context;
    }

    public String getDeviceId() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String deviceId = pref.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            pref.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }
}
