package hu.daldatia.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A natív réteg beállításai (szerver URL, eszköz-id, auth token, nyelv) az app
 * SharedPreferences-ében; a webapp a configure hívással tölti fel.
 */
public final class IrrConfig {
    private static final String PREFS = "irr_native";

    private IrrConfig() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A kulcs értéke, vagy null, ha nincs beállítva. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /** Beállítja a kulcsot; null érték törli (kijelentkezés). */
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) editor.remove(key);
        else editor.putString(key, value);
        editor.apply();
    }

    /** A szerver alap-URL-je, vagy null, ha nincs bejelentkezve. */
    public static String serverUrl(Context context) {
        return getString(context, "native.serverUrl");
    }

    /** Igaz, ha a szerver URL, az eszköz-id és az auth token is be van állítva. */
    public static boolean isConfigured(Context context) {
        return serverUrl(context) != null
                && getString(context, "native.deviceId") != null
                && getString(context, "native.authToken") != null;
    }
}
