/*
 * Builds LauncherActivity through Robolectric's activity lifecycle and checks what the user meets:
 * the distribution list and play button, bringing a running game back, play extras, explaining a
 * failed launch, picking a renderer and the crash card. The play button is always found by the
 * text Failure.start gives. Each test then reads the started intent, the State records or the
 * latest dialog to see the result. Every test runs as a 64-bit device, so the 32-bit start offer
 * does not interrupt the play path.
 */
package org.elranix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;

import java.util.Collections;
import java.util.Properties;

import org.elranix.port.GameActivity;
import org.elranix.port.GameStart;
import org.elranix.port.ShadowGameActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The launcher's jobs, through LauncherActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void sixtyFourBit() {
        // A 64-bit device gets no start offer; the offer has its own test.
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
    }

    @Test
    public void opensWithOneRowPerDistributionAndPlayStartsTheGame() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View screen = launcher.getWindow().getDecorView();
        // The whole list of screen texts is the assertion message, so a failure shows what the
        // screen held.
        assertTrue(GameStart.texts(screen).toString(), GameStart.texts(screen).contains("Legacy"));
        GameStart.find(screen, Failure.start(launcher)).performClick();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals("org.elranix.port.GameActivity", game.getComponent().getClassName());
        // The game intent carries the distribution id and the default renderer gles as extras.
        assertEquals("legacy", game.getStringExtra(Launch.EXTRA_DISTRIBUTION));
        assertEquals("gles", game.getStringExtra(Launch.EXTRA_RENDERER));
        // Pressing play writes the launch record before the game runs: started=1 and the
        // launcher's build string, the value Launch.refusal later compares against.
        Properties record = State.read(launcher, State.launch("legacy"));
        assertEquals("1", record.getProperty("started"));
        assertEquals(Launch.build(launcher), record.getProperty("build"));
        // The last distribution played is remembered in the choices record.
        assertEquals("legacy", State.get(launcher, "choices", "last", null));
    }

    @Test
    public void playBringsARunningGameBackInsteadOfStartingAnother() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ActivityManager manager = launcher.getSystemService(ActivityManager.class);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // A process named with the ":game" suffix and an app task whose base activity is
        // GameActivity are set up to look like a running game.
        process.processName = launcher.getPackageName() + ":game";
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(launcher, "org.elranix.port.GameActivity");
        shadowOf(task).setTaskInfo(info);
        shadowOf(manager).setAppTasks(Collections.singletonList(task));
        GameStart.find(launcher.getWindow().getDecorView(), Failure.start(launcher)).performClick();
        // The existing task is moved to the front and no new activity is started.
        assertTrue(shadowOf(task).hasMovedToFront());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void openLauncherExtrasPlayAtOnce() {
        // EXTRA_PLAY together with a distribution makes the launcher start the game during its own
        // setup, with no click.
        Intent intent = new Intent().putExtra(Launch.EXTRA_DISTRIBUTION, "legacy").putExtra(Launch.EXTRA_PLAY, true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals("org.elranix.port.GameActivity", game.getComponent().getClassName());
    }

    @Test
    public void aFailedLaunchIsExplainedOnceWithAWorkingCopy() {
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // recordStart and then recordFailure with the current build leave a record that counts as
        // a refusal, so the next launcher must explain it.
        Launch.recordStart(State.folder(first), "legacy", Launch.build(first), "gles");
        Launch.recordFailure(State.folder(first), "legacy", "The engine refused the game files.");

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(GameStart.texts(dialog.getWindow().getDecorView()).contains("The engine refused the game files."));
        // Besides the dialog, the screen's text holds a middle dot followed by a space.
        assertTrue(GameStart.texts(launcher.getWindow().getDecorView()).toString().contains("\u00b7 "));
        // The neutral button copies the report to the clipboard and shows a toast, and the dialog
        // stays open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(dialog.isShowing());
        ClipboardManager clipboard = launcher.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .contains("The engine refused the game files."));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        dialog.dismiss();

        // A third launcher shows no dialog, so the failure is explained only once.
        ShadowDialog.reset();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRendererFailureIsExplainedAndTheRendererPickedInTheListIsPlayed() {
        GameStart.device();
        GameActivity game = GameStart.game().get();
        // Device lost and report not skipped; the game's return intent must bring up a dialog that
        // lists the first piece of advice as a bullet.
        ShadowGameActivity.rendererFailed(game, "vkQueueSubmit: VK_ERROR_DEVICE_LOST", true, false);
        ShadowDialog.reset();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spec spec = Spec.get(launcher);
        // advice[0] comes from the same Failure.game explanation, prefixed with the bullet the
        // dialog uses.
        String advice = "\u2022 " + Failure.game(launcher, spec, spec.distribution("legacy")).advice[0];
        assertTrue(advice, GameStart.texts(dialog.getWindow().getDecorView()).contains(advice));
        dialog.dismiss();

        View screen = launcher.getWindow().getDecorView();
        // OpenGL ES is still checked after the failure, so clicking Vulkan (Turnip) must change
        // what play sends.
        assertTrue(((android.widget.RadioButton) GameStart.find(screen, "OpenGL ES")).isChecked());
        GameStart.find(screen, "Vulkan (Turnip)").performClick();
        GameStart.find(screen, Failure.start(launcher)).performClick();
        Intent play = shadowOf(launcher).getNextStartedActivity();
        assertEquals("vulkan-turnip", play.getStringExtra(Launch.EXTRA_RENDERER));
        // The picked renderer goes out as an extra and is also stored in the launch record.
        assertEquals("vulkan-turnip", State.get(launcher, State.launch("legacy"), "renderer", null));
        GameStart.device();
        GameStart.game(play);
        // The game passes vulkan-turnip to nativeRenderer as code 3.
        assertEquals(3, ShadowGameActivity.renderer);
    }

    @Test
    public void theListLeavesOutRenderersThatNeedANewerAndroid() {
        int sdk = android.os.Build.VERSION.SDK_INT;
        // SDK_INT is a static shared by later tests in the same JVM, so it is lowered to 28 only
        // here and restored in finally.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 28);
        try {
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            View screen = launcher.getWindow().getDecorView();
            assertNotNull(GameStart.find(screen, "OpenGL ES"));
            // No row with the text Vulkan is shown at API level 28.
            assertNull(GameStart.find(screen, "Vulkan"));
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void theLastLauncherCrashShowsAsACard() {
        // a new launcher process: the handler is installed once per process
        ReflectionHelpers.setStaticField(Failure.class, "handlerInstalled", false);
        // Building the launcher installs the default uncaught-exception handler that is fetched
        // next and called directly.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // The crash passed here must be kept, so that a later launcher can show it.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken row"));
        } catch (RuntimeException rethrown) {
            // the previous handler may pass the exception on
        }
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The expected card text is launcherCard applied to the crash Failure.launcher returns.
        String card = Failure.launcherCard(again, Failure.launcher(again));
        assertTrue(GameStart.texts(again.getWindow().getDecorView()).contains(card));
    }
}
