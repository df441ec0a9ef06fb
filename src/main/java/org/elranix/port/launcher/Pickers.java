/*
 * Chooses between the system document picker and the app's FileBrowserActivity for opening a
 * folder or a file, and starts whichever applies. pick consults preferBuiltIn and state, and
 * stores the launch time in a shared static field. When a pick comes back cancelled, instantCancel
 * compares against that time and counts quick cancels. Two such cancels make preferBuiltIn pick
 * the built-in browser for the rest of the process. state also remembers which documents package,
 * if any, is disabled, which disabledPackage reports and openSettings can open.
 */
package org.elranix.port.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

final class Pickers {
    /**
     * state returns OK, DISABLED or MISSING, while DRIVER is passed as a picker mode next to
     * FOLDER and ZIP and widens the MIME types in systemIntent.
     */
    static final int OK = 0, DISABLED = 1, MISSING = 2, GOG = 3, DRIVER = 4;
    static final int FOLDER = 1;
    static final int ZIP = 2;
    // Packages whose disabled state explains a missing system picker.
    static final String[] DOCUMENTS_UI = {"com.google.android.documentsui", "com.android.documentsui"};
    /**
     * A cancel that arrives sooner than this many milliseconds after launch counts as instant.
     */
    private static final long INSTANT_CANCEL_MS = 400;

    /**
     * Uptime of the last system-picker launch, or 0 when none is pending; instantCancel and
     * resetInstantCancels clear it.
     */
    private static long launched;
    /**
     * Cancel count for this process; no method here lowers it, so once it reaches 2 preferBuiltIn
     * stays true until the process restarts.
     */
    private static int instantCancels;
    private static String disabledPackage;

    private Pickers() {}

    static int state(Context context) {
        PackageManager packages = context.getPackageManager();
        // Cleared before the scan so a package enabled since the last call is no longer reported;
        // if both packages are disabled, the later one in DOCUMENTS_UI is kept.
        disabledPackage = null;
        for (String name : DOCUMENTS_UI) {
            try {
                // An uninstalled package throws IllegalArgumentException, which the catch skips.
                int value = packages.getApplicationEnabledSetting(name);
                if (value == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        || value == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                        || value == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED)
                    disabledPackage = name;
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Both a tree picker and a file picker must resolve; if either is absent the result is
        // DISABLED when a documents package was found disabled, else MISSING.
        boolean hasTree = !packages.queryIntentActivities(
                systemIntent(FOLDER, null), 0).isEmpty();
        boolean hasFile = !packages.queryIntentActivities(
                systemIntent(ZIP, null), 0).isEmpty();
        if (hasTree && hasFile) return OK;
        return disabledPackage != null ? DISABLED : MISSING;
    }

    static String disabledPackage() {
        return disabledPackage;
    }

    /**
     * The built-in browser wins when the stored "builtInBrowser" choice is "1" or after two
     * instant cancels.
     */
    static boolean preferBuiltIn(Context context) {
        return "1".equals(State.get(context, "choices", "builtInBrowser", "0"))
                || instantCancels >= 2;
    }

    static Intent systemIntent(int mode, File start) {
        Intent intent;
        if (mode == FOLDER) intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            // Every mode other than FOLDER takes this branch; DRIVER also accepts shared-library
            // types, and the other modes accept only the zip types and octet-stream.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mode == DRIVER
                    ? new String[]{"application/zip", "application/x-zip-compressed",
                    "application/x-zip", "application/x-sharedlib", "application/x-shared-library",
                    "application/octet-stream"}
                    : new String[]{"application/zip", "application/x-zip-compressed",
                    "application/x-zip", "application/octet-stream"});
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // EXTRA_INITIAL_URI is set only when Storage maps the start file to a document URI.
        Uri uri = start != null ? Storage.documentOf(start) : null;
        if (uri != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        return intent;
    }

    static boolean pick(Activity activity, int mode, int request, File start, boolean folders) {
        // With folders true, or when the system picker is not preferred or not usable, the
        // built-in browser opens; a failing system launch also falls through to it, so the method
        // always returns true.
        if (!folders && !preferBuiltIn(activity) && state(activity) == OK) {
            try {
                // Recorded before starting so instantCancel can time the round trip.
                launched = SystemClock.uptimeMillis();
                activity.startActivityForResult(systemIntent(mode, start), request);
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.w("Launcher", "system picker: " + e);
            }
        }
        Intent intent = new Intent(activity, FileBrowserActivity.class).putExtra("mode", mode);
        if (start != null) intent.putExtra("start", start.getAbsolutePath());
        activity.startActivityForResult(intent, request);
        return true;
    }

    static boolean instantCancel() {
        // Example: a cancel 250 ms after launch counts (250 < 400), one at 400 ms does not;
        // launched is cleared either way, so one launch counts at most once.
        boolean quick = launched != 0
                && SystemClock.uptimeMillis() - launched < INSTANT_CANCEL_MS;
        launched = 0;
        if (quick) instantCancels++;
        return quick;
    }

    // Forgets the last launch time, so the next cancel is not counted as instant.
    static void resetInstantCancels() {
        launched = 0;
    }

    static void openSettings(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null)));
        } catch (ActivityNotFoundException e) {
            // Falls back to the general app list when the details screen for the package cannot be
            // opened.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }
}
