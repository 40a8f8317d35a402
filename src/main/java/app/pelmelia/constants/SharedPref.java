/*
 * Reads and writes the app's settings by key in the default SharedPreferences. init must run
 * first, because every accessor resolves the preferences, and getApiEndpoint its default, from the
 * context stored there.
 */
package app.pelmelia.constants;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.pelmelia.R;

/** The app's stored settings, in the default SharedPreferences. Application gives it its context. */
public class SharedPref {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** A JSON array of API base URLs. */
    public static String getApiEndpoint() {
        // A stored value wins over the string resource, so the endpoint list can be replaced at
        // run time, as MainActivityTest does to prepend a dead endpoint.
        return prefs().getString("api_endpoint", context.getString(R.string.api_endpoint));
    }

    public static String getMacAddressNetWifi() {
        // Null until a MAC address has been stored.
        return prefs().getString("mac_address", null);
    }

    public static void setMacAddressNetWifi(String mac) {
        // apply writes to disk in the background, but the new value is visible to the getters at
        // once.
        prefs().edit().putString("mac_address", mac).apply();
    }

    public static String getUserPIN() {
        return prefs().getString("user_pin", null);
    }

    public static void setUserPIN(String pin) {
        prefs().edit().putString("user_pin", pin).apply();
    }

    public static String getUserExpiryDate() {
        // Defaults to an empty string rather than null, unlike the PIN and MAC getters.
        return prefs().getString("user_expiry_date", "");
    }

    public static void setUserExpiryDate(String text) {
        prefs().edit().putString("user_expiry_date", text).apply();
    }

    public static void setUserDurationCheckStatus(boolean checking) {
        prefs().edit().putBoolean("user_duration_check", checking).apply();
    }

    public static String getServersJsonData() {
        return prefs().getString("servers_json", null);
    }

    /**
     * Passing null removes the key, so getServersJsonData returns null again.
     */
    public static void setServersJsonData(String json) {
        prefs().edit().putString("servers_json", json).apply();
    }

    public static void setCurrentSelectServerID(int id) {
        prefs().edit().putInt("current_server_id", id).apply();
    }
}
