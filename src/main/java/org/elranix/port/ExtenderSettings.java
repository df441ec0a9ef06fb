/*
 * Builds launcher controls for TS2 Extender: a button that opens an in-app editor for the
 * profile's TS2Extender.ini and, for an Activity, a button that picks a Legacy Collection ZIP.
 * importResult handles the picker's request code, copying the file on a background thread,
 * checking it with ExtenderAssets.zipIni and moving it in as the profile's archive. The editor
 * shows the existing INI, else the archive's INI, else DEFAULTS, and saves through AtomicFile
 * under the same 64 KiB cap.
 */
package org.elranix.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.elranix.port.launcher.FileBrowserActivity;
import org.elranix.port.launcher.Launch;

final class ExtenderSettings {
    /**
     * 64 << 10 is 65,536 bytes, the same cap ExtenderAssets applies to the INI.
     */
    private static final int MAX_BYTES = 64 << 10;
    /**
     * Identifies the ZIP picker in importResult, so it must not clash with the host activity's
     * other request codes.
     */
    private static final int PICK_LC_ZIP = 17244;
    /**
     * Used when neither an INI nor an archive exists; its [Splash] values match the defaults
     * ExtenderAssets.splash falls back to.
     */
    private static final String DEFAULTS =
            "[General]\nConsole = false\nSkipIntro = true\n\n"
            + "[Enhancements]\nSeparates4All = false\nFreeZodiac = false\nUIScale = false\n"
            + "UIScaleResolution = 1080\nShadowQuality = 0\nImposterQuality = 0\nDesignToolPrice = 15\n\n"
            + "[Sims 3 Camera]\nEnabled = false\nXSensitivity = 1.0\nYSensitivity = 1.0\n\n"
            + "[Fixes]\nFixRNG = true\nFixOFBUniform = true\nFixPinkFlashing = true\n"
            + "FixMakeupLag = true\nFixPoolShadows = true\nFixOutdoorShadows = true\nFixSun = true\n\n"
            + "[Misc]\nGenderedThumbnails = true\n\n[Splash]\nEnabled = true\nVerticalCoverage = 0.5\n\n"
            + "[Legacy]\nOceanReflections = false\n\n"
            + "[Advanced]\nExtendedLua = true\nExtendedSimAntics = true\nSingleCore = false\n"
            + "DisableGroupsCache = true\n";

    private ExtenderSettings() {}

    /**
     * Both the imported archive and the edited INI live in this shared-storage directory.
     */
    private static File profile() {
        return new File(Environment.getExternalStorageDirectory(), "Sims2/userdata");
    }

    /**
     * The import button is added only for an Activity context because pickZip takes an Activity;
     * labels follow the launcher language, Russian or English.
     */
    static View button(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button edit = new Button(context);
        edit.setText(ExtenderAssets.INI_NAME);
        edit.setAllCaps(false);
        edit.setOnClickListener(v -> open(context));
        layout.addView(edit);
        if (context instanceof Activity) {
            Button importZip = new Button(context);
            boolean ru = "ru".equals(Launch.language(context));
            importZip.setText(ru ? "Импортировать LC ZIP" : "Import LC ZIP");
            importZip.setAllCaps(false);
            importZip.setOnClickListener(v -> {
                try {
                    // Starts in the public Downloads directory; the chosen path comes back to
                    // importResult under PICK_LC_ZIP.
                    FileBrowserActivity.pickZip((Activity) context, PICK_LC_ZIP,
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context,
                            ru ? "Выбор файла недоступен"
                                    : "File picker unavailable",
                            Toast.LENGTH_LONG).show();
                }
            });
            layout.addView(importZip);
        }
        return layout;
    }

    /**
     * Returns true for the picker's request code even when cancelled or no path came back, so the
     * caller can treat the result as consumed; false means it belongs elsewhere. The copy runs on
     * a named thread and reports with a toast on the UI thread.
     */
    static boolean importResult(Activity activity, int request, int result, Intent data) {
        if (request != PICK_LC_ZIP) return false;
        String source = result == Activity.RESULT_OK ? FileBrowserActivity.pickedPath(data) : null;
        if (source == null) return true;
        boolean ru = "ru".equals(Launch.language(activity));
        new Thread(() -> {
            File staged = null;
            String message;
            try {
                File directory = profile();
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create game profile");
                // Staging inside the profile directory keeps the later move on one file system,
                // which ATOMIC_MOVE requires.
                staged = File.createTempFile("ts2extender-", ".zip", directory);
                try (InputStream input = new FileInputStream(source);
                     OutputStream output = Files.newOutputStream(staged.toPath())) {
                    long copied = 0;
                    int count;
                    byte[] buffer = new byte[8192];
                    while ((count = input.read(buffer)) != -1) {
                        copied += count;
                        // 32 << 20 is 33,554,432 bytes; counting copied bytes stops an oversized
                        // file without trusting a reported length.
                        if (copied > 32 << 20) throw new IOException("ZIP too large");
                        output.write(buffer, 0, count);
                    }
                }
                // Used only to validate: it throws if the .asi or INI entry is absent or the INI
                // is too large or the wrong length, so a bad ZIP never replaces the current
                // archive.
                ExtenderAssets.zipIni(staged);
                // REPLACE_EXISTING overwrites an earlier import; after the move staged no longer
                // exists, so finally deletes nothing.
                Files.move(staged.toPath(), new File(directory, ExtenderAssets.ZIP_NAME).toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                message = ru ? "Архив TS2 Extender импортирован" : "TS2 Extender ZIP imported";
            } catch (IOException | SecurityException e) {
                Log.w("Sims2", "TS2 Extender import", e);
                message = ru
                        ? "Не удалось импортировать LC ZIP"
                        : "Could not import the LC ZIP";
            } finally {
                // Removes the temporary copy on each failure path once it has been created.
                if (staged != null && staged.exists() && !staged.delete()) {
                    Log.w("Sims2", "Cannot remove temporary Extender ZIP");
                }
            }
            // message is assigned in several branches, so the lambda needs this effectively final
            // copy.
            String toast = message;
            activity.runOnUiThread(() -> Toast.makeText(activity, toast, Toast.LENGTH_LONG).show());
        }, "ts2-extender-import").start();
        return true;
    }

    /**
     * Any read failure other than a missing file shows a toast and opens no dialog.
     */
    private static void open(Context context) {
        File ini = new File(profile(), ExtenderAssets.INI_NAME);
        AtomicFile file = new AtomicFile(ini);
        boolean ru = "ru".equals(Launch.language(context));
        String error = ru
                ? "Не удалось открыть или сохранить TS2Extender.ini"
                : "Could not open or save TS2Extender.ini";
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.PortDialog);
        EditText editor = new EditText(builder.getContext());
        editor.setTypeface(Typeface.MONOSPACE);
        editor.setTextSize(14);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editor.setMinLines(6);
        editor.setMaxLines(10);
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setHorizontallyScrolling(false);
        // openRead prefers AtomicFile's backup when one exists, recovering from an interrupted
        // earlier save.
        try (FileInputStream input = file.openRead()) {
            long size = input.getChannel().size();
            // Rejected before allocation, which also keeps the int cast exact.
            if (size > MAX_BYTES) throw new IOException("INI too large");
            byte[] data = new byte[(int) size];
            new DataInputStream(input).readFully(data);
            editor.setText(new String(data, StandardCharsets.UTF_8));
        } catch (FileNotFoundException missing) {
            // FileNotFoundException while the file exists means it can't be read; opening nothing
            // avoids offering defaults that would overwrite it.
            if (ini.exists()) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                return;
            }
            File zip = new File(profile(), ExtenderAssets.ZIP_NAME);
            try {
                // Nothing is written here; the archive's INI or DEFAULTS only seed the editor
                // until Save.
                editor.setText(zip.isFile() ? ExtenderAssets.zipIni(zip) : DEFAULTS);
            } catch (IOException ignored) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                editor.setText(DEFAULTS);
            }
        } catch (IOException invalid) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog dialog = builder
                .setTitle(ExtenderAssets.INI_NAME)
                .setView(editor)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(ru ? "Сохранить" : "Save", null)
                .create();
        // The editor stays visible above the keyboard, which starts hidden.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();
        // setForceDarkAllowed exists from API 29; turning it off keeps the dialog's own style
        // colours.
        if (Build.VERSION.SDK_INT >= 29) {
            dialog.getWindow().getDecorView().setForceDarkAllowed(false);
        }
        // Set after show() because getButton returns null before then, and a builder listener
        // would dismiss the dialog even when saving fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            byte[] data = editor.getText().toString().getBytes(StandardCharsets.UTF_8);
            FileOutputStream output = null;
            try {
                // Counts encoded UTF-8 bytes, so non-ASCII text reaches the 65,536 limit with
                // fewer characters.
                if (data.length > MAX_BYTES) throw new IOException("INI too large");
                output = file.startWrite();
                output.write(data);
                file.finishWrite(output);
                dialog.dismiss();
            } catch (IOException save) {
                // failWrite discards the new file and keeps the previous INI; the dialog stays
                // open so the edits survive.
                if (output != null) file.failWrite(output);
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
