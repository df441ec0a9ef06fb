/*
 * Calls s.g with the activity passed to show; a RuntimeException is logged as a warning instead of
 * propagating.
 */
package org.lorvolin.port135873;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try { s.g(activity); }
        catch (RuntimeException error) {
            Log.w("AV-PORT-135873", "Update check unavailable", error);
        }
    }
}
