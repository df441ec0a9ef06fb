/*
 * Checks the launcher's neighborhood recovery offer after the engine refuses to start while a
 * recorded town is named. Each test gets a profile holding town N001 with one package file.
 * failedLaunch makes the game fail and hands the intent it starts to a new launcher, which shows
 * the failure dialog. move presses a remove button in that dialog, confirms it and waits for the
 * done message, and recovered then looks for the item under the profile's Recovery folder. The
 * second test shows a record counts only when the profile it names, as read back, is this one.
 */
package org.elranix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.elranix.port.launcher.LauncherActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

/** The neighborhood recovery panel in the launcher's failure dialog, and its moves. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    private Context context;
    /**
     * The town folder made for each test; the tests check what is left in it after each move.
     */
    private File town;

    @Before
    public void aProfileWithATown() throws IOException {
        GameStart.device();
        context = RuntimeEnvironment.getApplication();
        // Built under the recovery's own root, so the test and the recovery agree on where towns
        // live.
        town = new File(neighborhoods(profile()), "N001");
        town.mkdirs();
        // The package file the first move takes away; its four bytes only make it exist as a file.
        Files.write(new File(town, "N001_Neighborhood.package").toPath(), new byte[] {'D', 'B', 'P', 'F'});
    }

    @Test
    public void afterAFailedLaunchTheFileThenTheTownMoveToRecovery() {
        // The record is written before each failed launch; the second half writes it again after
        // the first move.
        NeighborhoodRecovery.record(context, profile(), "N001");
        AlertDialog failure = failedLaunch();
        // Proves the launch got as far as asking the engine to start before the refusal.
        assertTrue(ShadowGameActivity.sent("nativeStart "));
        // The failure dialog names the recorded town as the cause.
        assertTrue(texts(failure).contains(context.getString(R.string.neighborhood_recovery_cause, "N001")));
        move(failure, R.string.neighborhood_recovery_file);
        assertFalse(new File(town, "N001_Neighborhood.package").exists());
        assertTrue(recovered("N001_Neighborhood.package").isFile());

        // The game still stops on that town: with the file gone, only the town can go.
        NeighborhoodRecovery.record(context, profile(), "N001");
        failure = failedLaunch();
        // With the package file gone the file button is no longer offered, so the second move has
        // to take the whole town folder.
        assertFalse(texts(failure).contains(context.getString(R.string.neighborhood_recovery_file)));
        move(failure, R.string.neighborhood_recovery_town);
        assertFalse(town.exists());
        assertTrue(recovered("N001").isDirectory());
    }

    @Test
    public void aRecordForAnotherProfileIsIgnored() throws IOException {
        // A second profile in another folder, with its own N001, whose record must not reach this
        // profile's dialog.
        File elsewhere = new File(context.getFilesDir(), "elsewhere/userdata");
        new File(neighborhoods(elsewhere), "N001").mkdirs();
        NeighborhoodRecovery.record(context, elsewhere, "N001");
        assertFalse(texts(failedLaunch()).contains(context.getString(R.string.neighborhood_recovery_town)));

        // A record written for this profile that names another one when it is read.
        NeighborhoodRecovery.record(context, profile(), "N001");
        File record = new File(context.getFilesDir(), "neighborhood-recovery.properties");
        Properties value = new Properties();
        try (FileInputStream input = new FileInputStream(record)) { value.load(input); }
        // Rewrites only the profile key of the stored properties, keeping the town and the rest of
        // the record as written.
        value.setProperty("profile", elsewhere.getPath());
        try (FileOutputStream output = new FileOutputStream(record)) { value.store(output, null); }
        AlertDialog failure = failedLaunch();
        assertFalse(texts(failure).contains(context.getString(R.string.neighborhood_recovery_town)));
        // The dialog falls back to the plain start failure, and the town's package stays where it
        // was.
        assertTrue(texts(failure).contains(context.getString(R.string.engine_start_failed)));
        assertTrue(new File(town, "N001_Neighborhood.package").isFile());
    }

    private static File profile() {
        return GameStart.profile();
    }

    /** The profile's neighborhoods folder, as the recovery names it. */
    private static File neighborhoods(File profile) {
        // Calls the private static root method by reflection, so the test builds the path the same
        // way the recovery does.
        return ReflectionHelpers.callStaticMethod(NeighborhoodRecovery.class, "root",
                ReflectionHelpers.ClassParameter.from(File.class, profile));
    }

    /** The engine refuses to start; the game goes back to the launcher, which explains it. */
    private static AlertDialog failedLaunch() {
        // With startResult false the engine start reports failure, after which the game starts the
        // launcher.
        ShadowGameActivity.startResult = false;
        GameActivity game = GameStart.game().get();
        // Clearing the dialog list makes getLatestDialog return only what the launcher shows.
        ShadowDialog.reset();
        // The launcher is built from the intent the game started, so it sees what the game passed
        // on about the failure.
        Robolectric.buildActivity(LauncherActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a remove button in the failure dialog, confirms, and waits for the outcome. */
    private void move(AlertDialog failure, int button) {
        GameStart.find(failure.getWindow().getDecorView(), context.getString(button)).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The move finishes later, so this polls until the latest dialog shows the done message.
        GameStart.until(() -> texts((AlertDialog) ShadowDialog.getLatestDialog())
                .contains(context.getString(R.string.neighborhood_recovery_done)));
        // Once the move is done the failure dialog must be closed.
        assertFalse(failure.isShowing());
    }

    /** The one item of that name in the profile's Recovery folder. */
    private static File recovered(String name) {
        // Lists the Recovery subfolders that hold an item of this name and requires exactly one of
        // them.
        File[] moves = new File(profile(), "Recovery").listFiles(folder -> new File(folder, name).exists());
        assertEquals(1, moves.length);
        return new File(moves[0], name);
    }

    private static List<String> texts(AlertDialog dialog) {
        return GameStart.texts(dialog.getWindow().getDecorView());
    }
}
