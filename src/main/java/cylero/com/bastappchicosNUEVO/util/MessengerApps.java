/*
 * Caches whether three messaging apps are installed, as boolean preferences keyed by their package
 * names, and reads those cached flags back. storeMessengerInstalled must run first: until then
 * every saved check returns its default false, so isAnyMessengerMissing reports true.
 */
package cylero.com.bastappchicosNUEVO.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class MessengerApps {


    static public void storeMessengerInstalled(Context context){
        PackageManager pack = context.getPackageManager();

        BooleanPrefs.writeBoolean(context,"com.whatsapp",isPackageInstalled("com.whatsapp", pack));
        BooleanPrefs.writeBoolean(context,"org.telegram.messenger",isPackageInstalled("org.telegram.messenger", pack));
        BooleanPrefs.writeBoolean(context,"com.facebook.orca",isPackageInstalled("com.facebook.orca", pack));

    }

    /**
     * An absent package makes getPackageInfo throw NameNotFoundException, which becomes false; the
     * returned info itself is discarded.
     */
    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static  boolean isFacebookSaved(Context context){
        //com.facebook.orca
        return BooleanPrefs.readBoolean(context,"com.facebook.orca",false);
    }

    public static  boolean isTelegramSaved(Context context){
        ///org.telegram.messenger
        return BooleanPrefs.readBoolean(context,"org.telegram.messenger",false);
    }

    public static  boolean isWhatsappSaved(Context context){
        //com.whatsapp
        return BooleanPrefs.readBoolean(context,"com.whatsapp",false);
    }

    public static  boolean isAnyMessengerMissing(Context context){
        return !isWhatsappSaved(context) || !isTelegramSaved(context) || !isFacebookSaved(context);
    }
}
