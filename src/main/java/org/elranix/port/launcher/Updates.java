package org.elranix.port.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Properties;

/** The installed version, and a newer one when the stored "update" record knows of it. */
final class Updates {
    static final class Info {
        final long versionCode;
        final String versionName;
        /** Where the new version can be had. */
        final String page;

        Info(long versionCode, String versionName, String page) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.page = page;
        }
    }

    private Updates() {}

    static String installedName(Context context) {
        PackageInfo info = info(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    static long installedCode(Context context) {
        PackageInfo info = info(context);
        return info != null ? info.getLongVersionCode() : 0;
    }

    /** The newer version recorded in "update", or null when there is none. */
    static Info available(Context context) {
        Properties update = State.read(context, "update");
        long code = State.getLong(update, "versionCode", 0);
        if (code <= installedCode(context)) return null;
        return new Info(code, update.getProperty("versionName", Long.toString(code)),
                update.getProperty("page", ""));
    }

    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
