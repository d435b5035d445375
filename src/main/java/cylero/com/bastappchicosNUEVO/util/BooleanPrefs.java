/*
 * Reads and writes single boolean flags in the app's default shared preferences. Reads fall back
 * to the given default and writes report false when no preferences object is available.
 */
package cylero.com.bastappchicosNUEVO.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BooleanPrefs {
    static public boolean readBoolean(Context context, String key, boolean defValue) {
        //This will fetch the Default SharedPreferences file
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (null != settings) {
            return settings.getBoolean(key, defValue);
        }
        return defValue;
    }

    static public boolean writeBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(key, value);
            // commit writes synchronously and returns whether the value reached storage, which
            // becomes this method's result.
            return editor.commit();
        }
        return false;
    }
}
