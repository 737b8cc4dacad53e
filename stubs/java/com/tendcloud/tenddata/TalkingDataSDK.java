/*
 * Stand-in for the TalkingData SDK's TalkingDataSDK (com.tendcloud.tenddata), which is not served
 * here. There is no OAID provider on this device, so getOAID answers null; the device ID is made
 * once and kept in the app's storage; the reporting calls log what they report.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class TalkingDataSDK {
    private static final String TAG = "TalkingDataSDK";
    private static final String PREFS_NAME = "tenddata_device";
    private static final String DEVICE_ID_KEY = "device_id";

    public static String getOAID(Context context) {
        return null;
    }

    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).commit();
        }
        return deviceId;
    }

    public static void onRegister(String accountId, TalkingDataProfile profile, String invitationCode) {
        Log.i(TAG, "onRegister " + accountId + " " + profile);
    }

    public static void onLogin(String accountId, TalkingDataProfile profile) {
        Log.i(TAG, "onLogin " + accountId + " " + profile);
    }

    public static void onEvent(Context context, String eventId, double value, Map<String, Object> parameters) {
        Log.i(TAG, "onEvent " + eventId + " " + value + " " + parameters);
    }
}
