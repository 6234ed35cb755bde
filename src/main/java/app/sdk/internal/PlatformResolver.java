/*
 * Reads a string from the app's own manifest meta-data through the singleton's getPlatform,
 * picking the PackageManager call by API level; it returns null when the context is null, the
 * package lookup fails, or no such entry exists.
 */
package app.sdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PlatformResolver {
    public static final PlatformResolver INSTANCE = new PlatformResolver();

    public final String getPlatform(Context context) {
        if (context == null) {
            return null;
        }
        ApplicationInfo applicationInfo = null;
        try {
            // Android 13 (TIRAMISU) added the ApplicationInfoFlags overload; the int-flags form is
            // used for older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is logged, not rethrown, and leaves applicationInfo null.
            Logger.INSTANCE.logError("Command", "error while calling getPlatform", e, null);
        }
        // Bundle.getString also yields null when the key is absent.
        return (applicationInfo == null || applicationInfo.metaData == null) ? null : applicationInfo.metaData.getString("app.renlera.sdk.PLATFORM");
    }
}
