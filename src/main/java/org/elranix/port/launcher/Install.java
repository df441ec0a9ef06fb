package org.elranix.port.launcher;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Where a distribution's parts are installed, and the archives that hold a part instead. */
final class Install {
    private Install() {}

    /** The folder of a part: the one chosen for it, else one in the app's external files. */
    static File folder(Context context, Spec spec, Spec.Distribution distribution, Spec.Part part) {
        String chosen = State.get(context, "choices", "part." + distribution.id + "." + part.id, "");
        if (!chosen.isEmpty()) return new File(chosen);
        File external = context.getExternalFilesDir(null);
        return new File(external != null ? external : context.getFilesDir(), distribution.id + "/" + part.id);
    }

    /** Whether every part is there: a folder with files in it, or an archive to mount. */
    static boolean ready(Context context, Spec spec, Spec.Distribution distribution) {
        for (Spec.Part part : distribution.parts) {
            String[] files = folder(context, spec, distribution, part).list();
            if ((files == null || files.length == 0) && mount(context, distribution, part).isEmpty()) return false;
        }
        return true;
    }

    /** The archive (a path or a content URI) that holds the part, or "" when it is a folder. */
    static String mount(Context context, Spec.Distribution distribution, Spec.Part part) {
        return State.get(context, "choices", "part." + distribution.id + "." + part.id + ".archive", "");
    }

    /** The index of the part's archive, written when the archive was checked. */
    static File archiveIndex(Context context, Spec.Distribution distribution, Spec.Part part) {
        return new File(State.folder(context), "archive-" + distribution.id + "-" + part.id + ".index");
    }

    static ParcelFileDescriptor openArchive(Context context, String archive) throws FileNotFoundException {
        return archive.startsWith("content:")
                ? context.getContentResolver().openFileDescriptor(Uri.parse(archive), "r")
                : ParcelFileDescriptor.open(new File(archive), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The texture cache's own root, beside the data folder rather than inside it. */
    static File textureCacheRoot(Context context, Spec spec, Spec.Distribution distribution, File data) {
        return new File(data.getParentFile(), data.getName() + "-textures");
    }
}
