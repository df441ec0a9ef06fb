/*
 * Drives the interface settings dialog the game opens from its gear button, and the editors behind
 * its TS2 Extender entries. Setup starts the game with window focus and touch context 2, the state
 * in which the gear is found. One test covers the UI scale bar, two preference checkboxes, launch
 * options and reopening with START. The others cover the TS2Extender.ini editor and its 64 KiB
 * limit, and importing an LC ZIP through the file browser, where a valid ZIP replaces the
 * profile's TS2Extender.zip byte for byte and an invalid one leaves it as it was.
 */
package org.elranix.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.elranix.port.launcher.FileBrowserActivity;
import org.elranix.port.launcher.Launch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The interface settings dialog and the TS2 Extender option's own editors. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A short INI used as the ZIP's and the editor's content, so it can be told apart from the
     * defaults that begin with [General].
     */
    private static final String INI = "[Splash]\nEnabled = false\n";

    private GameActivity game;

    @Before
    public void gameOnItsOptionsScreen() {
        GameStart.device();
        // Touch context 2 puts the game on the screen whose gear button settings() clicks.
        ShadowGameActivity.touchContext = 2;
        // The game's window has the focus, as on a device once the game shows.
        game = GameStart.game().windowFocusChanged(true).get();
    }

    @Test
    public void theGearOpensScaleCheckboxesAndLaunchOptionsAndStartOpensItToo() {
        AlertDialog settings = settings();
        // The engine is busy: the scale is sent, the busy toast shows, and on close the pending one.
        ShadowGameActivity.accept = false;
        SeekBar scale = (SeekBar) find(settings, SeekBar.class);
        // The listener is called directly around setProgress, as a real drag would start and stop
        // it, so the scale goes out when the drag ends.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(scale).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(scale);
        scale.setProgress(50);
        drag.onStopTrackingTouch(scale);
        // Progress 50 goes out as a scale of 150; the call list is the failure message, so a
        // mismatch shows what was sent.
        assertTrue(ShadowGameActivity.calls.toString(), ShadowGameActivity.sent("nativeTouchSetUiScale 150"));
        assertEquals(game.getString(R.string.scale_busy), ShadowToast.getTextOfLatestToast());

        // Each click flips a checkbox; swipe controls start on and game tools off, so after one
        // click each the preferences read false and true.
        click(settings, game.getString(R.string.ui_swipe_controls));
        click(settings, game.getString(R.string.show_game_tools));
        assertFalse(GamePreferences.uiSwipeControls());
        assertTrue(GamePreferences.showGameTools());

        // The extender entry toggles its launch option, stored as "1" once on.
        click(settings, "TS2 Extender");
        assertEquals("1", Launch.option(game, "ts2_extender"));
        // The overlay entry's label carries the current choice; it opens a list whose item at
        // index 1 stores fps_counter "1" and relabels the entry.
        click(settings, "Performance overlay: Off");
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = choices.getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("1", Launch.option(game, "fps_counter"));
        assertTrue(GameStart.texts(settings.getWindow().getDecorView()).contains("Performance overlay: Frame rate"));

        // Closing is what reports the refused scale: after 300 ms the pending toast names 150 and
        // 100.
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameStart.idle(Duration.ofMillis(300));
        assertEquals(game.getString(R.string.scale_pending, 150, 100), ShadowToast.getTextOfLatestToast());

        // A gamepad START press with the settings closed opens a new dialog rather than the old
        // one.
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START,
                0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD));
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(settings, again);
        assertTrue(again.isShowing());
        assertTrue(GameStart.texts(again.getWindow().getDecorView()).contains(game.getString(R.string.ui_swipe_controls)));
    }

    @Test
    public void theIniEditorShowsTheDefaultsThenTheZipsIniAndSavesTheFile() throws IOException {
        AlertDialog settings = settings();
        AlertDialog editor = editor(settings);
        // With no ZIP and no saved INI the editor offers the defaults.
        assertTrue(text(editor).startsWith("[General]\n"));
        editor.dismiss();

        // Once the profile holds a ZIP, its INI is what the editor opens.
        lcZip(new File(profile(), "TS2Extender.zip"), INI, true);
        editor = editor(settings);
        assertEquals(INI, text(editor));
        ((EditText) find(editor, EditText.class)).setText(INI + "VerticalCoverage = 0.8\n");
        // Saving closes the editor and writes TS2Extender.ini in the profile; the next editor
        // opens that file rather than the ZIP's copy.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(editor.isShowing());
        assertEquals(INI + "VerticalCoverage = 0.8\n", read(new File(profile(), "TS2Extender.ini")));
        assertEquals(INI + "VerticalCoverage = 0.8\n", text(editor(settings)));
    }

    @Test
    public void anIniOverItsLimitIsNeitherSavedNorOpened() throws IOException {
        // The saved INI in the profile, whose length shows whether a save went through.
        File ini = new File(profile(), "TS2Extender.ini");
        AlertDialog settings = settings();
        AlertDialog editor = editor(settings);
        ((EditText) find(editor, EditText.class)).setText("x".repeat(64 << 10));
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(64 << 10, ini.length());

        editor = editor(settings);
        ((EditText) find(editor, EditText.class)).setText("x".repeat((64 << 10) + 1));
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(editor.isShowing());
        assertEquals("Could not open or save TS2Extender.ini", ShadowToast.getTextOfLatestToast());
        assertEquals(64 << 10, ini.length());
        editor.dismiss();

        // A file already over the limit on disk is refused when the editor opens.
        Files.write(ini.toPath(), "x".repeat((64 << 10) + 1).getBytes(StandardCharsets.UTF_8));
        ShadowToast.reset();
        // No new editor opens, so the latest dialog is still the one just dismissed, and the same
        // error toast shows.
        assertEquals(editor, editor(settings));
        assertEquals("Could not open or save TS2Extender.ini", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anLcZipPickedInTheFileBrowserBecomesTheProfilesArchive() throws IOException {
        File picked = lcZip(new File(downloads(), "lc.zip"), INI, true);
        // The imported archive must be the picked ZIP copied whole.
        assertEquals("TS2 Extender ZIP imported", importZip(picked));
        assertArrayEquals(Files.readAllBytes(picked.toPath()),
                Files.readAllBytes(new File(profile(), "TS2Extender.zip").toPath()));
    }

    @Test
    public void anInvalidLcZipIsRefusedAndTheArchiveStays() throws IOException {
        // A valid archive already in place, whose bytes must survive each refused import.
        File archive = lcZip(new File(profile(), "TS2Extender.zip"), INI, true);
        byte[] before = Files.readAllBytes(archive.toPath());
        File noAsi = lcZip(new File(downloads(), "no-asi.zip"), INI, false);
        File bigIni = lcZip(new File(downloads(), "big-ini.zip"), "x".repeat((64 << 10) + 1), true);
        File notZip = new File(downloads(), "not.zip");
        Files.write(notZip.toPath(), INI.getBytes(StandardCharsets.UTF_8));
        // Three ways to fail: no ASI entry, an INI over 65536 bytes, and a file that is not a ZIP
        // at all.
        for (File zip : new File[] {noAsi, bigIni, notZip}) {
            assertEquals(zip.getName(), "Could not import the LC ZIP", importZip(zip));
            assertArrayEquals(before, Files.readAllBytes(archive.toPath()));
        }
        // A refused import leaves no second ZIP behind in the profile.
        assertEquals(1, profile().list((folder, name) -> name.endsWith(".zip")).length);
    }

    private static File profile() {
        return GameStart.profile();
    }

    private static File downloads() {
        // The public Downloads folder, where the ZIPs to import are written for the file browser
        // to list.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** An LC ZIP with the given INI, and with or without the ASI it needs. */
    private static File lcZip(File file, String ini, boolean asi) throws IOException {
        // Creates the parent folder, since the profile or Downloads may not exist yet.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            if (asi) {
                // The ASI entry holds only two bytes; its presence is all that separates a valid
                // ZIP from the noAsi one.
                zip.putNextEntry(new ZipEntry("TSBin/TS2Extender.asi"));
                zip.write(new byte[] {'M', 'Z'});
            }
            // The INI entry is written in every case.
            zip.putNextEntry(new ZipEntry("TSBin/TS2Extender.ini"));
            zip.write(ini.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String text(AlertDialog editor) {
        return ((EditText) find(editor, EditText.class)).getText().toString();
    }

    /** The TS2Extender.ini editor, opened from the settings dialog (the last dialog when none opens). */
    private static AlertDialog editor(AlertDialog settings) {
        // When the editor refuses to open no new dialog appears, so this returns whichever dialog
        // was shown last.
        click(settings, "TS2Extender.ini");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Imports a zip as a user does: Import LC ZIP, the zip clicked in the file browser, the
     * browser's result handed back to the game. Returns the toast that tells the outcome.
     */
    private String importZip(File zip) {
        // A fresh settings dialog each time, so one test can import several ZIPs.
        click(settings(), "Import LC ZIP");
        // The file browser is started with this intent, and the same intent builds it here and
        // later matches the result.
        Intent pick = shadowOf(game).getNextStartedActivity();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, pick).setup().get();
        ListView list = (ListView) find(browser.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are file names; clicking the one that matches should finish the
            // browser with its result.
            if (zip.getName().equals(list.getAdapter().getItem(i))) list.performItemClick(list, i, i);
        }
        assertTrue(browser.isFinishing());
        // The toast is cleared so the wait below sees only the toast of this import.
        ShadowToast.reset();
        // Hands the browser's result code and data back to the game as the answer to the pick.
        shadowOf(game).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        // The import reports later, so this waits until its toast appears.
        GameStart.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the settings dialog with the gear button the options screen shows. */
    private AlertDialog settings() {
        View gear = GameStart.find(game.getWindow().getDecorView(), game.getString(R.string.interface_settings));
        gear.performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, String text) {
        GameStart.find(dialog.getWindow().getDecorView(), text).performClick();
    }

    private static View find(AlertDialog dialog, Class<?> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    private static View find(View view, Class<?> type) {
        // Depth-first: the first view of the type in child order is returned, or null when there
        // is none.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
