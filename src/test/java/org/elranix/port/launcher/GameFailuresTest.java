/*
 * Drives GameActivity through GameStart and the ShadowGameActivity shadow, then checks what
 * reaches the launcher: the launch record stored under State.launch("legacy"), the update banner,
 * each start failure and each engine callback. Each failing case must leave a "failed" reason in
 * that record and start LauncherActivity with an intent. The explained helper builds a launcher
 * from that intent and looks for the same reason in its dialog. GameStart.device() runs before
 * every test and again before each later case within a test, so each case starts from that setup
 * rather than from what the previous case left.
 */
package org.elranix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.system.Os;

import java.io.File;
import java.util.Collections;

import org.elranix.port.GameActivity;
import org.elranix.port.GameStart;
import org.elranix.port.R;
import org.elranix.port.ShadowGameActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The launch record and update banner, the start failures and the engine callbacks, as the launcher sees them. */
@RunWith(RobolectricTestRunner.class)
public class GameFailuresTest {
    @Before
    public void device() {
        GameStart.device();
    }

    /** The game went back to the launcher, which explains the recorded reason. */
    private static void explained(GameActivity game, String reason) {
        // getNextStartedActivity takes the intent the game started; if the game never handed
        // control back, this is null and the next line fails on getComponent.
        Intent back = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        // The reason is read from the legacy launch record, so the game must have written it
        // before it started the launcher.
        assertEquals(reason, State.get(game, State.launch("legacy"), "failed", null));
        // Clearing earlier dialogs makes getLatestDialog below return this launcher's dialog, not
        // one left over from the game or a previous case.
        ShadowDialog.reset();
        // The launcher is built from the game's own intent, as on the real return path, so any
        // extras the game put in it reach LauncherActivity.
        Robolectric.buildActivity(LauncherActivity.class, back).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reason doubles as the assertion message, so a failure shows which text was missing.
        assertTrue(reason, GameStart.texts(dialog.getWindow().getDecorView()).contains(reason));
    }

    @Test
    public void theFirstFrameIsRecordedAndANewVersionAnnouncedOnce() {
        // The update record is written before the game starts, so the game finds version name 9.9
        // to announce.
        State.update(org.robolectric.RuntimeEnvironment.getApplication(), "update", data -> {
            data.setProperty("versionCode", "99");
            data.setProperty("versionName", "9.9");
        });
        GameActivity game = GameStart.game().get();
        // reached=1 shows the first frame was recorded; the shadow reports FIRST_FRAME once
        // nativeStart has returned true.
        assertEquals("1", State.get(game, State.launch("legacy"), "reached", null));
        String banner = Texts.fmt(game, 97, "9.9");
        assertTrue(GameStart.texts(game.getWindow().getDecorView()).contains(banner));
        // The version name also reaches the engine through the process environment.
        assertEquals("9.9", Os.getenv("PORT_UPDATE_VERSION"));
        // A second start with the same update record must not show the banner again, so the
        // announcement is made only once.
        GameActivity again = GameStart.game().get();
        assertFalse(GameStart.texts(again.getWindow().getDecorView()).contains(banner));
    }

    @Test
    public void startFailuresGoBackToTheLauncherWhichExplainsThem() throws Exception {
        // A plain empty file is created at the profile path before the game starts, and the game
        // is then expected to record profile_open_failed for it.
        File profile = GameStart.profile();
        profile.getParentFile().mkdirs();
        assertTrue(profile.createNewFile());
        GameActivity unwritable = GameStart.game().get();
        String reason = State.get(unwritable, State.launch("legacy"), "failed", "");
        // The format's second argument is left empty, so only the fixed start of the message is
        // compared and any detail after it may vary.
        assertTrue(reason, reason.startsWith(unwritable.getString(R.string.profile_open_failed, profile.getPath(), "")));
        explained(unwritable, reason);
        // Deleting the file keeps it from affecting the later cases.
        profile.delete();

        GameStart.device();
        // With startResult false, nativeStart refuses, so the game must finish and explain itself
        // with R.string.engine_start_failed.
        ShadowGameActivity.startResult = false;
        GameActivity refused = GameStart.game().get();
        assertTrue(refused.isFinishing());
        explained(refused, refused.getString(R.string.engine_start_failed));

        GameStart.device();
        // The legacy game archive choice is pointed at a game.zip next to the profile's folder;
        // the launch is then expected to be explained with text 251.
        Launch.adopt(org.robolectric.RuntimeEnvironment.getApplication(),
                Collections.singletonMap("part.legacy.game.archive", new File(profile.getParent(), "game.zip").getPath()));
        GameActivity unmounted = GameStart.game().get();
        explained(unmounted, Texts.t(unmounted, 251));
        // Putting null removes the choice so later cases do not inherit the archive.
        State.put(unmounted, "choices", "part.legacy.game.archive", null);

        GameStart.device();
        File lock = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "runtime.lock");
        // The delete succeeding shows runtime.lock exists as a file after device(); a directory is
        // put in its place.
        assertTrue(lock.delete() && lock.mkdirs());
        GameActivity noResources = GameStart.game().get();
        // started stays false, so the engine never started successfully.
        assertFalse(ShadowGameActivity.started);
        // The expected reason is read back from the record itself, with "?" as default, so this
        // case checks only that whatever was recorded reaches the launcher dialog.
        explained(noResources, State.get(noResources, State.launch("legacy"), "failed", "?"));
    }

    @Test
    public void engineExitsAndRendererFailuresGoBackToTheLauncher() {
        GameActivity game = GameStart.game().get();
        // Exit status 0 is recorded as exit=0 and still returns to the launcher; no explanation is
        // checked for it.
        ShadowGameActivity.exited(game, 0);
        assertEquals("0", State.get(game, State.launch("legacy"), "exit", null));
        assertEquals(LauncherActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        GameStart.device();
        game = GameStart.game().get();
        // A nonzero status such as 67 must come back explained with R.string.image_mismatch.
        ShadowGameActivity.exited(game, 67);
        explained(game, game.getString(R.string.image_mismatch));

        GameStart.device();
        game = GameStart.game().get();
        // The arguments are the failure text, deviceLost true and skipReport false.
        ShadowGameActivity.rendererFailed(game, "vkQueueSubmit: VK_ERROR_DEVICE_LOST", true, false);
        assertTrue(game.isFinishing());
        Intent back = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        Spec spec = Spec.get(game);
        // Failure.game, given the spec's legacy distribution, yields the explanation the launcher
        // shows; the test checks its renderer kind and then looks for its cause in the dialog.
        Failure.Explanation failure = Failure.game(game, spec, spec.distribution("legacy"));
        assertEquals("lost", failure.renderer.kind);
        ShadowDialog.reset();
        Robolectric.buildActivity(LauncherActivity.class, back).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(GameStart.texts(dialog.getWindow().getDecorView()).contains(failure.cause));
    }

    @Test
    public void theStartOfferOnA32BitDeviceArmsMinimalGraphicsOnce() {
        // An empty list of 64-bit ABIs makes the device look 32-bit, which is the case the start
        // offer is for.
        ShadowBuild.setSupported64BitAbis(new String[0]);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        GameStart.find(launcher.getWindow().getDecorView(), Failure.start(launcher)).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing play only brings up the offer; nothing starts until it is accepted.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work queued by the click run before the started intent is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent play = shadowOf(launcher).getNextStartedActivity();
        GameStart.game(play);
        assertEquals("1", Os.getenv("PORT_OPTION_MINIMAL_GRAPHICS"));
        // PORT_MINIMAL_GRAPHICS_ONCE must name a file that exists once the game has started.
        assertTrue(new File(Os.getenv("PORT_MINIMAL_GRAPHICS_ONCE")).isFile());

        ShadowDialog.reset();
        // A second launcher on the same device starts the game straight away with no offer, so the
        // offer is shown only once.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        GameStart.find(launcher.getWindow().getDecorView(), Failure.start(launcher)).performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
