package org.elranix.port.launcher;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/** The native libraries the renderers may load. */
final class Renderers {
    private Renderers() {}

    /** The file names in the app's native library folder and those the port packs itself. */
    static Set<String> libraries(Context context) {
        Set<String> names = new HashSet<>(PortHooks.of(context).packedLibraries(context));
        String[] files = new java.io.File(context.getApplicationInfo().nativeLibraryDir).list();
        if (files != null) names.addAll(java.util.Arrays.asList(files));
        return names;
    }
}
