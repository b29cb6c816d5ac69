/*
 * Reads and writes booleans in the app's default shared preferences. putBool's apply() saves to
 * disk in the background, but getBool sees the new value at once, and keys never stored read as
 * false.
 */
package key.mouse.bluetooth.bluetoothmousekey.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {

    public static void putBool(String key, boolean value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
        prefs.edit().putBoolean( key, value ).apply();
    }


    public static boolean getBool(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( key, false );
    }

}
