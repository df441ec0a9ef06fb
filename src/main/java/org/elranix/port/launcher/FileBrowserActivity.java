/*
 * Lets the user walk the file system and pick a folder, a .zip file, or in driver mode a .zip or
 * .so file, and returns the absolute path as the activity result. onCreate builds the views in
 * code, picks the start folder and calls show. show refills the shared entries list and the names
 * adapter in the same order, so a list position maps to its File. Tapping a folder calls show
 * again. Tapping a file, or OK in folder mode, calls done, which sets RESULT_OK with the path
 * under the extra that pickedPath reads back.
 */
package org.elranix.port.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The built-in file browser, for devices whose system picker is missing or closes at once. Extras:
 * "mode" (Pickers.FOLDER, ZIP or DRIVER) and "start", the folder it opens in. The chosen path
 * comes back as the result.
 */
public final class FileBrowserActivity extends Activity {
    /**
     * Extra key shared by done, which writes the result, and pickedPath, which reads it.
     */
    private static final String PATH = "path";

    /**
     * One of Pickers.FOLDER, ZIP or DRIVER; it decides whether the OK button appears and which
     * files takes lets through.
     */
    private int mode;
    /**
     * The folder now listed; the OK button's listener reads it at click time, so it returns
     * whichever folder show last set.
     */
    private File folder;
    /**
     * Files in the same order as the names adapter rows, so index i here is row i in the list.
     */
    private final List<File> entries = new ArrayList<>();
    private TextView where;
    private ArrayAdapter<String> names;

    /** Opens the browser for a .zip file. */
    public static void pickZip(Activity activity, int request, File start) {
        // start must not be null, since its absolute path is taken here.
        activity.startActivityForResult(new Intent(activity, FileBrowserActivity.class)
                .putExtra("mode", Pickers.ZIP)
                .putExtra("start", start.getAbsolutePath()), request);
    }

    /** The absolute path of the chosen file or folder, or null. */
    public static String pickedPath(Intent data) {
        // A cancelled pick with no data intent gives null instead of throwing.
        return data == null ? null : data.getStringExtra(PATH);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a mode extra the browser behaves as the zip picker.
        mode = getIntent().getIntExtra("mode", Pickers.ZIP);
        String start = getIntent().getStringExtra("start");
        // Falls back to external storage when start is missing or is not an existing directory,
        // for example a folder deleted since it was saved.
        folder = start != null && new File(start).isDirectory()
                ? new File(start) : Environment.getExternalStorageDirectory();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        where = new TextView(this);
        layout.addView(where);
        if (mode == Pickers.FOLDER) {
            Button choose = new Button(this);
            choose.setText(android.R.string.ok);
            choose.setOnClickListener(view -> done(folder));
            layout.addView(choose);
        }
        ListView list = new ListView(this);
        names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(names);
        // position indexes entries directly, which works because show adds to entries and names
        // together.
        list.setOnItemClickListener((parent, view, position, id) -> {
            File entry = entries.get(position);
            if (entry.isDirectory()) show(entry);
            else done(entry);
        });
        // Height 0 with weight 1 lets the list take all the space left under the path and the
        // button.
        layout.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        show(folder);
    }

    /** Lists the parent, the folders and the files the mode takes, folders first. */
    private void show(File shown) {
        folder = shown;
        where.setText(shown.getAbsolutePath());
        entries.clear();
        names.clear();
        File parent = shown.getParentFile();
        if (parent != null) {
            entries.add(parent);
            names.add("..");
        }
        // listFiles gives null for a folder it cannot read; the empty array then lists only the
        // parent row.
        File[] files = shown.listFiles();
        if (files == null) files = new File[0];
        // Folders sort before files, and within each group names compare ignoring case, so folders
        // "Data" and "maps" come before the file "a.zip".
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        for (File file : files) {
            if (file.isDirectory() || takes(file.getName().toLowerCase(Locale.ROOT))) {
                entries.add(file);
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }

    private boolean takes(String name) {
        // In folder mode no file is listed, only folders.
        if (mode == Pickers.FOLDER) return false;
        // Names arrive lower-cased, so "GAME.ZIP" matches; .so files are listed only in driver
        // mode.
        return name.endsWith(".zip") || mode == Pickers.DRIVER && name.endsWith(".so");
    }

    private void done(File chosen) {
        setResult(RESULT_OK, new Intent().putExtra(PATH, chosen.getAbsolutePath()));
        finish();
    }
}
