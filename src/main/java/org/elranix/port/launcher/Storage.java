package org.elranix.port.launcher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;

/** Questions about shared storage and the files in it. */
final class Storage {
    private Storage() {}

    /** Whether the descriptor can seek, as a mounted archive must (a pipe cannot). */
    static boolean seekable(ParcelFileDescriptor descriptor) {
        try {
            Os.lseek(descriptor.getFileDescriptor(), 0, OsConstants.SEEK_CUR);
            return true;
        } catch (ErrnoException e) {
            return false;
        }
    }

    /** Whether the app may read and write all of shared storage. */
    static boolean allFiles(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.isExternalStorageManager()
                : context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** The document URI of a file on the primary shared storage, or null for any other file. */
    static Uri documentOf(File file) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = file.getAbsolutePath();
        if (!path.equals(root) && !path.startsWith(root + "/")) return null;
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                "primary:" + path.substring(Math.min(path.length(), root.length() + 1)));
    }
}
