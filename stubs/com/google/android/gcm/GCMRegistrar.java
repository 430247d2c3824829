/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no package registry serves.
 * It has no Google service to ask: register asks nothing, and the registration id is the one that
 * GCMBaseIntentService keeps in the app's preferences when the host delivers a REGISTRATION intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.preference.PreferenceManager;

public final class GCMRegistrar {

    static final String PROPERTY_REG_ID = "gcm.stand-in.regId";

    private GCMRegistrar() {
    }

    /**
     * Nothing is checked here, unlike the library, which throws when the device or manifest is
     * unfit.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    public static void register(Context context, String... senderIds) {
    }
}
