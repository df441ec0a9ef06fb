/*
 * Tests how GameActivity turns in-game touches, gamepad input, pen input and the back key into
 * native engine calls. Each test sets static fields on ShadowGameActivity that decide what the
 * engine reports: the touch context bits, the UI pick, the hit kind, the targets and the cheat
 * flags. It then starts a focused game through Gestures and drives it with synthetic events.
 * Finally it checks the calls recorded in ShadowGameActivity.calls, either in order with
 * assertSent or by value with Gestures.sent. The static fields and the preferences stay shared
 * with the running game, so a test changes the engine's answers mid-test by reassigning them and
 * then idling long enough for the game's poll to see the change.
 */
package org.elranix.port;

import static org.elranix.port.Gestures.assertSent;
import static org.elranix.port.Gestures.closeHint;
import static org.elranix.port.Gestures.focusedGame;
import static org.elranix.port.Gestures.idle;
import static org.elranix.port.Gestures.root;
import static org.elranix.port.Gestures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The controls a player uses inside the game, on the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class InGameControlsTest {
    @Before
    public void device() {
        // Runs before each test, so every test starts from the device setup GameStart provides
        // before it assigns its own ShadowGameActivity fields.
        GameStart.device();
    }

    /**
     * Passes x and y as both coordinate pairs, so the target is a single point. The name goes in
     * as UTF-8 bytes and comes back as the button text that GameStart.find looks up in the
     * chooser.
     */
    private static GameActivity.WorldTarget target(int x, int y, long key, String name) {
        return new GameActivity.WorldTarget(x, y, x, y, key, name.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aTapOnSeveralTargetsLetsThePlayerChooseOne() {
        // touchContext is a bit set: 128 alone is live mode, as set again further down, and 2 adds
        // the options panel on top.
        ShadowGameActivity.touchContext = 128 | 2; // the options over live mode
        ShadowGameActivity.testingCheats = true;
        // uiPick is {kind, x, y}, with x and y as fractions of the view. With two targets under a
        // world tap, the game offers a choice instead of clicking at once.
        ShadowGameActivity.uiPick = new float[] {2, .5f, .5f}; // the world
        ShadowGameActivity.hitKind = 2;
        ShadowGameActivity.targets = new GameActivity.WorldTarget[] {
            target(600, 300, 7, "Chair"), target(700, 320, 9, "Lamp")};
        GameActivity game = focusedGame().get();
        // The target area slider (radius 16 at first) dragged to its top: a radius of 48.
        assertNotNull(GameStart.find(root(game), game.getString(R.string.target_area_diameter, 32)));
        Gestures.finger(game, MotionEvent.ACTION_DOWN, 286, 200);
        Gestures.finger(game, MotionEvent.ACTION_MOVE, 286, 60);
        Gestures.finger(game, MotionEvent.ACTION_UP, 286, 60);
        assertEquals(48, GamePreferences.targetRadius());

        // Clearing bit 2 closes the options panel. Live mode then raises a hint dialog, which must
        // be closed before taps reach the game.
        ShadowGameActivity.touchContext = 128;
        idle(300);
        closeHint();
        // Turns on the testing cheats switch, which shows up below as key 160 held down around the
        // mouse click.
        GameStart.find(root(game), "testingcheats").performClick();
        tap(game, 160, 235);
        // The chooser lists each target by name. Picking Lamp must confirm target 9 at 700, 320,
        // not the Chair.
        GameStart.find(root(game), "Lamp").performClick();
        idle(300);
        // The chosen target is confirmed, then clicked with Shift held for the testing cheats.
        assertSent("nativeTouchConfirmTarget 700 320 9", "nativeMouseMove 0.546875 0.4787234 false",
            "nativeKey 160 true", "nativeMouseButton 0 true", "nativeMouseButton 0 false", "nativeKey 160 false");
        // The chooser closes once a target is picked, so the other name is gone from the view.
        assertNull(GameStart.find(root(game), "Chair"));
    }

    /**
     * Starts the game twice on the same profile. The first start must show all six hints and the
     * second start none, so each hint's shown state outlives the destroyed activity.
     */
    @Test
    public void eachHintIsShownOnce() throws Exception {
        // the game's documents folder, beside the neighborhoods the recovery names
        File neighborhoods = ReflectionHelpers.callStaticMethod(NeighborhoodRecovery.class, "root",
            ReflectionHelpers.ClassParameter.from(File.class, GameStart.profile()));
        // mkdirs returns false if the folder already exists, so the assertion needs a fresh
        // Downloads folder. The expected hints begin with the mods title.
        File downloads = new File(neighborhoods.getParentFile(), "Downloads");
        assertTrue(downloads.mkdirs() && new File(downloads, "mod.package").createNewFile());
        ShadowGameActivity.touchContext = 128;
        ShadowGameActivity.uiLayoutSet = 1; // the adaptive layout that mods may change
        ShadowGameActivity.floorButtonUsed = true;
        ShadowGameActivity.testingCheats = true;
        ShadowGameActivity.uiPick = new float[] {1 | 128, .5f, .5f}; // the more button
        // The expected order follows how hintsOfOneStart collects the hints: first the dialogs as
        // they come, then the three toast hints in its fixed loop order, and last the target area
        // hint from the options panel.
        List<String> hints = new ArrayList<>();
        for (int id : new int[] {R.string.mods_ui_title, R.string.time_controls, R.string.floor_swipe_hint,
                R.string.testing_cheats_hint, R.string.cheat_menu_hint, R.string.target_area_hint}) {
            hints.add(RuntimeEnvironment.getApplication().getString(id));
        }
        assertEquals(hints, hintsOfOneStart());
        assertEquals(Collections.emptyList(), hintsOfOneStart());
    }

    /** Plays once, taps the more button, opens the options; returns the hints seen, then quits. */
    private List<String> hintsOfOneStart() {
        // Resets the recorded dialogs, toasts and calls, and the started flag, so the checks below
        // see only this start.
        ShadowDialog.reset();
        ShadowToast.reset();
        ShadowGameActivity.calls.clear();
        ShadowGameActivity.started = false;
        ActivityController<GameActivity> controller = focusedGame();
        GameActivity game = controller.get();
        List<String> hints = new ArrayList<>();
        // Closes each hint dialog in turn. The loop ends when the latest dialog is null or already
        // dismissed, and each hint is taken as its window's first text.
        for (Dialog dialog; (dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing(); closeHint()) {
            hints.add(GameStart.texts(dialog.getWindow().getDecorView()).get(0));
        }
        tap(game, 160, 235);
        // The centre tap lands on the more button given by uiPick, so a left mouse press must
        // reach the engine.
        assertSent("nativeMouseButton 0 true");
        // These three hints appear as toasts, and a hint counts only if its toast was shown since
        // the reset.
        for (int id : new int[] {R.string.floor_swipe_hint, R.string.testing_cheats_hint, R.string.cheat_menu_hint}) {
            if (ShadowToast.showedToast(game.getString(id))) hints.add(game.getString(id));
        }
        // Opens the options over live mode. The target area label must always be there, but its
        // hint only on a first start.
        ShadowGameActivity.touchContext = 128 | 2;
        idle(300);
        List<String> texts = GameStart.texts(root(game));
        assertTrue(texts.contains(game.getString(R.string.target_area_label)));
        if (texts.contains(game.getString(R.string.target_area_hint))) hints.add(game.getString(R.string.target_area_hint));
        ShadowGameActivity.touchContext = 128;
        // Destroys the activity, so the second start builds a new one and shows only the hints the
        // game has not yet marked as shown.
        controller.pause().stop().destroy();
        return hints;
    }

    @Test
    public void touchGamepadAndPenReachTheEngine() {
        ShadowGameActivity.touchContext = 512; // build mode
        ShadowGameActivity.uiPick = new float[] {1, .25f, .5f}; // a button
        GameActivity game = focusedGame().get();
        // The view is 320x470, so the tap at 80, 235 becomes 0.25, 0.5. The game warps the pointer
        // there and moves it before pressing and releasing.
        tap(game, 80, 235);
        assertSent("nativeMouseWarp 0.25 0.5", "nativeMouseMove 0.25 0.5 false",
            "nativeMouseButton 0 true", "nativeMouseButton 0 false");

        // The left stick moves the gamepad's pointer right, the right stick pans the camera.
        Gestures.stick(game, MotionEvent.AXIS_X, 1, MotionEvent.AXIS_RX, 1);
        // Both sticks are held for 100 ms and then centred. The last warp must lie right of
        // centre, and the first camera value must be negative.
        idle(100);
        Gestures.stick(game, MotionEvent.AXIS_X, 0, MotionEvent.AXIS_RX, 0);
        idle(100);
        List<float[]> warps = Gestures.sent("nativeMouseWarp");
        assertTrue(warps.get(warps.size() - 1)[0] > .5f);
        assertTrue(Gestures.sent("nativeTouchCamera").get(0)[0] < 0);

        // The pen hovers, presses its side button while hovering, then taps.
        Gestures.pen(game, MotionEvent.ACTION_HOVER_ENTER, 0, 160, 94);
        // With the primary stylus button down while hovering at 160, 94 (0.5, 0.2), the engine
        // gets a press and release of mouse button 1. The following hover with no buttons ends
        // that press.
        Gestures.pen(game, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.BUTTON_STYLUS_PRIMARY, 160, 94);
        Gestures.pen(game, MotionEvent.ACTION_HOVER_MOVE, 0, 160, 94);
        // A pen touch acts as a left click at its point: 240, 235 becomes 0.75, 0.5.
        Gestures.pen(game, MotionEvent.ACTION_DOWN, 0, 240, 235);
        idle(100);
        Gestures.pen(game, MotionEvent.ACTION_UP, 0, 240, 235);
        idle(300);
        assertSent("nativeMouseMove 0.5 0.2 false", "nativeMouseButton 1 true", "nativeMouseButton 1 false",
            "nativeMouseMove 0.75 0.5 false", "nativeMouseButton 0 true", "nativeMouseButton 0 false");
    }

    @Test
    public void backClosesEachMenuThenReachesTheGame() {
        ShadowGameActivity.touchContext = 128;
        ShadowGameActivity.uiPick = new float[] {2, .5f, .5f}; // the world
        ShadowGameActivity.targets = new GameActivity.WorldTarget[] {
            target(600, 300, 7, "Chair"), target(700, 320, 9, "Lamp")};
        // Turns the game tools option on, so buy mode shows the tools button used below.
        RuntimeEnvironment.getApplication().getSharedPreferences("controls", 0).edit()
            .putBoolean("show_game_tools", true).apply();
        GameActivity game = focusedGame().get();
        closeHint();
        tap(game, 160, 235);
        assertNotNull(GameStart.find(root(game), "Chair"));
        back(game);
        assertNull(GameStart.find(root(game), "Chair"));

        ShadowGameActivity.touchContext = 256; // buy mode, where the tools button is
        idle(300);
        GameStart.find(root(game), game.getString(R.string.tools_menu)).performClick();
        assertNotNull(GameStart.find(root(game), game.getString(R.string.tool_hand)));
        back(game);
        assertNull(GameStart.find(root(game), game.getString(R.string.tool_hand)));

        ShadowGameActivity.touchContext = 128;
        ShadowGameActivity.uiPick = new float[] {1 | 128, .5f, .5f}; // the more button
        // Holding 500 ms over the more button opens the cheat dialog, where a quick tap would only
        // click.
        Gestures.finger(game, MotionEvent.ACTION_DOWN, 160, 235);
        idle(500);
        Gestures.finger(game, MotionEvent.ACTION_UP, 160, 235);
        Dialog cheats = ShadowDialog.getLatestDialog();
        assertTrue(cheats.isShowing());
        back(game);
        assertFalse(cheats.isShowing());
        // Back on the cheat dialog cancels the cheat request and sends no key.
        assertSent("nativeCheatsCancel");
        assertFalse(ShadowGameActivity.sent("nativeKey"));

        // With no menu open, back reaches the engine as key 27 down and up, the same key the photo
        // bar's cancel sends.
        back(game);
        assertSent("nativeKey 27 true", "nativeKey 27 false");

        // A pie menu open in the middle of the view: back probes the centre and closes the pie.
        ShadowGameActivity.uiPick = new float[] {1 | 1 << 14, .25f, .75f}; // the pie's dismiss point
        // Clearing the calls makes get(0) the probe sent by this back press.
        ShadowGameActivity.calls.clear();
        back(game);
        float[] probe = Gestures.sent("nativeTouchUiPick").get(0);
        assertEquals(.5f, probe[0], 0);
        assertEquals(.5f, probe[1], 0);
        // Closing the pie consumes back, so no key is sent.
        assertFalse(ShadowGameActivity.sent("nativeKey"));
    }

    private static void back(GameActivity game) {
        // This KeyEvent constructor leaves the event times at zero. The 300 ms idle lets the game
        // act on the release before the caller checks.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(300);
    }
}
