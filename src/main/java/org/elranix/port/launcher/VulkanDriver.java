package org.elranix.port.launcher;

import android.content.Context;

import java.io.File;

/** The Vulkan drivers a user may put in place of the one the app carries. */
enum VulkanDriver {
    TURNIP, PANVK;

    /** The driver file chosen for this kind, or null when none is chosen or it is gone. */
    File chosen(Context context) {
        String path = State.get(context, "choices", "driver." + name().toLowerCase(java.util.Locale.ROOT), "");
        File file = new File(path);
        return !path.isEmpty() && file.isFile() ? file : null;
    }

    /** What tells one driver file from another, for the probe's key; "none" without one. */
    static String identity(File driver) {
        return driver == null ? "none" : driver.getName() + ":" + driver.length() + ":" + driver.lastModified();
    }
}
