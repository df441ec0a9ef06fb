package org.elranix.port.launcher;

import android.util.Log;

/** Background work of the launcher. */
final class Work {
    /** The progress of one piece of work, in bytes. */
    static final class Job {
        volatile long total;
        volatile long done;
    }

    private Work() {}

    static void warn(String message, Throwable error) {
        Log.w("Launcher", message, error);
    }
}
