package org.elranix.port;

import static org.elranix.port.Gestures.assertSent;
import static org.elranix.port.Gestures.closeHint;
import static org.elranix.port.Gestures.finger;
import static org.elranix.port.Gestures.focusedGame;
import static org.elranix.port.Gestures.idle;
import static org.elranix.port.Gestures.pointerDown;
import static org.elranix.port.Gestures.sent;
import static org.elranix.port.Gestures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules that turn the player's touches and gamepad buttons into the engine's input. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    private static final float[] WORLD = {2, .5f, .5f};
    private static final float[] BUTTON = {1, .5f, .5f};

    private GameActivity game;

    @Before
    public void device() {
        GameStart.device();
        ShadowGameActivity.touchContext = 128;
        game = focusedGame().get();
        closeHint(); // the time controls hint of live mode, once
    }

    /** What the touch lands on (the stand-in answers the same everywhere); clears the calls. */
    private static void under(float[] pick, int context, long tool) {
        ShadowGameActivity.uiPick = pick;
        ShadowGameActivity.hitKind = (int) pick[0];
        ShadowGameActivity.touchContext = context;
        ShadowGameActivity.toolToken = tool;
        ShadowGameActivity.calls.clear();
    }

    @Test
    public void oneFingerGesturesBecomeClicksPansAndScrolls() {
        // A tap on a button is a left click on it.
        under(BUTTON, 512, 0);
        tap(game, 160, 235);
        assertSent("nativeMouseWarp 0.5 0.5", "nativeMouseMove 0.5 0.5 false",
            "nativeMouseButton 0 true", "nativeMouseButton 0 false");

        // A long press on a button is a right click.
        under(BUTTON, 512, 0);
        finger(game, MotionEvent.ACTION_DOWN, 160, 235);
        idle(500);
        finger(game, MotionEvent.ACTION_UP, 160, 235);
        idle(300);
        assertSent("nativeMouseButton 1 true", "nativeMouseButton 1 false");
        assertFalse(ShadowGameActivity.sent("nativeMouseButton 0"));

        // A drag on the world in live mode pans the camera.
        under(WORLD, 128, 0);
        finger(game, MotionEvent.ACTION_DOWN, 160, 235);
        finger(game, MotionEvent.ACTION_MOVE, 160, 329);
        finger(game, MotionEvent.ACTION_UP, 160, 329);
        assertSent("nativeTouchCameraContact true", "nativeTouchPan 0.5 0.5 0.5 0.7", "nativeTouchCameraContact false");
        assertFalse(ShadowGameActivity.sent("nativeMouseButton"));

        // A drag on a scrolling list turns the wheel: 4 units a pixel, 120 a notch.
        under(new float[] {1 | 8, .5f, .5f}, 512, 0);
        finger(game, MotionEvent.ACTION_DOWN, 160, 235);
        finger(game, MotionEvent.ACTION_MOVE, 160, 295);
        finger(game, MotionEvent.ACTION_UP, 160, 295);
        assertSent("nativeMouseWheel 120", "nativeMouseWheel 120");

        // A sideways swipe on a swipe control (the clock) scrolls it a step per 64 dp.
        under(new float[] {1 | 256, .5f, .5f}, 128, 0);
        finger(game, MotionEvent.ACTION_DOWN, 100, 235);
        finger(game, MotionEvent.ACTION_MOVE, 230, 235);
        finger(game, MotionEvent.ACTION_UP, 230, 235);
        assertEquals(2, (int) sent("nativeTouchScroll").get(0)[2]);

        // A tap on the world in build mode without a tool only tells the player to choose one.
        under(WORLD, 512, 0);
        tap(game, 160, 235);
        assertEquals(game.getString(R.string.choose_tool), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowGameActivity.sent("nativeMouseButton"));
    }

    @Test
    public void twoFingerGesturesMoveTheCameraAndThreeChangeTheFloor() {
        // Turning two fingers on the world turns the camera.
        under(WORLD, 128, 0);
        twoFingers(100, 235, 220, 235, 100, 265, 220, 205);
        float[] turn = sent("nativeTouchCamera").get(0);
        assertTrue(turn[2] < 0 && turn[4] == 0);

        // Spreading them zooms in.
        under(WORLD, 128, 0);
        twoFingers(100, 235, 220, 235, 70, 235, 250, 235);
        float[] zoom = sent("nativeTouchCamera").get(0);
        assertEquals((float) Math.log(1.5), zoom[3], 1e-4);
        assertEquals(0, zoom[2], 0);

        // Moving both up tilts it.
        under(WORLD, 128, 0);
        twoFingers(100, 235, 220, 235, 100, 135, 220, 135);
        float[] tilt = sent("nativeTouchCamera").get(0);
        assertEquals((float) (-100 / 470.0 * Math.PI), tilt[4], 1e-4);

        // A quick two-finger tap with a build tool backs out of the tool (the H key).
        under(WORLD, 512, 3);
        finger(game, MotionEvent.ACTION_DOWN, 100, 235);
        finger(game, pointerDown(1), 100, 235, 220, 235);
        finger(game, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 235, 220, 235);
        finger(game, MotionEvent.ACTION_UP, 100, 235);
        idle(300);
        assertSent("nativeKey 72 true", "nativeKey 72 false");

        // Three fingers swiped up change the floor up (Page Up).
        under(WORLD, 128, 0);
        finger(game, MotionEvent.ACTION_DOWN, 100, 300);
        finger(game, pointerDown(1), 100, 300, 160, 300);
        finger(game, pointerDown(2), 100, 300, 160, 300, 220, 300);
        finger(game, MotionEvent.ACTION_MOVE, 100, 240, 160, 240, 220, 240);
        finger(game, MotionEvent.ACTION_UP, 100, 240);
        idle(300);
        assertSent("nativeKey 33 true", "nativeKey 33 false");
    }

    /** Two fingers put down at the first two points and moved to the last two. */
    private void twoFingers(float... xy) {
        finger(game, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        finger(game, pointerDown(1), xy[0], xy[1], xy[2], xy[3]);
        finger(game, MotionEvent.ACTION_MOVE, xy[4], xy[5], xy[6], xy[7]);
        finger(game, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
            xy[4], xy[5], xy[6], xy[7]);
        finger(game, MotionEvent.ACTION_UP, xy[4], xy[5]);
        idle(300);
    }

    @Test
    public void gamepadButtonsBecomeClicksKeysAndCameraMoves() {
        // The gamepad's pointer starts in the middle, on a button.
        under(BUTTON, 512, 0);
        Gestures.button(game, KeyEvent.KEYCODE_BUTTON_A);
        assertSent("nativeMouseButton 0 true", "nativeMouseButton 0 false");
        under(BUTTON, 512, 0);
        Gestures.button(game, KeyEvent.KEYCODE_BUTTON_X);
        assertSent("nativeMouseButton 1 true", "nativeMouseButton 1 false");
        under(BUTTON, 512, 0);
        Gestures.button(game, KeyEvent.KEYCODE_BUTTON_Y);
        Gestures.button(game, KeyEvent.KEYCODE_BUTTON_B);
        Gestures.button(game, KeyEvent.KEYCODE_DPAD_UP);
        Gestures.button(game, KeyEvent.KEYCODE_DPAD_DOWN);
        assertSent("nativeKey 80 true", "nativeKey 80 false", "nativeKey 27 true", "nativeKey 27 false",
            "nativeMouseWarp 0.5 0.5", "nativeMouseWheel 120", "nativeMouseWarp 0.5 0.5", "nativeMouseWheel -120");

        // Held shoulder buttons orbit the camera, held triggers zoom it.
        under(BUTTON, 512, 0);
        hold(KeyEvent.KEYCODE_BUTTON_L1);
        hold(KeyEvent.KEYCODE_BUTTON_R2);
        float[] orbit = sent("nativeTouchCamera").get(0);
        float[] zoom = sent("nativeTouchCamera").get(sent("nativeTouchCamera").size() - 1);
        assertTrue(orbit[2] < 0 && orbit[3] == 0 && zoom[2] == 0 && zoom[3] > 0);

        // SELECT tells the buttons, START opens the settings.
        Gestures.button(game, KeyEvent.KEYCODE_BUTTON_SELECT);
        assertEquals(game.getString(R.string.gamepad_help), ShadowToast.getTextOfLatestToast());
        Gestures.button(game, KeyEvent.KEYCODE_BUTTON_START);
        assertTrue(GameStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
            .contains(game.getString(R.string.interface_settings)));
    }

    private void hold(int code) {
        Gestures.padKey(game, KeyEvent.ACTION_DOWN, code);
        idle(100);
        Gestures.padKey(game, KeyEvent.ACTION_UP, code);
        idle(100);
    }
}
