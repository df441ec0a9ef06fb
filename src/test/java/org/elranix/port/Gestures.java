package org.elranix.port;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: the game started from Play with its window focused, as on a device, and the
 * player's fingers, pen and gamepad on it. The game's view is 320x470 px at density 1.
 */
final class Gestures {
    private Gestures() {}

    /** The started game once its window has focus. */
    static ActivityController<GameActivity> focusedGame() {
        ActivityController<GameActivity> game = GameStart.game();
        game.windowFocusChanged(true);
        idle(500);
        return game;
    }

    /** The game's root view: the surface, the touch layer and the controls. */
    static ViewGroup root(GameActivity game) {
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void idle(long millis) {
        GameStart.idle(Duration.ofMillis(millis));
    }

    /** Taps Done on the hint dialog that is up, as a new player does. */
    static void closeHint() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(300);
    }

    /** Sends a finger event with one x, y pair per finger (finger i has pointer id i). */
    static void finger(GameActivity game, int action, float... xy) {
        send(game, action, MotionEvent.TOOL_TYPE_FINGER, 0, xy);
    }

    /** A quick one-finger tap, then the time the game takes to press and release. */
    static void tap(GameActivity game, float x, float y) {
        finger(game, MotionEvent.ACTION_DOWN, x, y);
        idle(20);
        finger(game, MotionEvent.ACTION_UP, x, y);
        idle(300);
    }

    /** A finger put down on the second (index 1) or third (index 2) place of xy. */
    static int pointerDown(int index) {
        return MotionEvent.ACTION_POINTER_DOWN | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    /** Sends a pen touch (ACTION_DOWN/MOVE/UP) or hover (ACTION_HOVER_*) event. */
    static void pen(GameActivity game, int action, int buttons, float x, float y) {
        send(game, action, MotionEvent.TOOL_TYPE_STYLUS, buttons, x, y);
    }

    private static void send(GameActivity game, int action, int tool, int buttons, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = tool;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        boolean stylus = tool == MotionEvent.TOOL_TYPE_STYLUS;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, buttons,
            1, 1, 0, 0, stylus ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN, 0);
        int masked = event.getActionMasked();
        if (masked == MotionEvent.ACTION_HOVER_ENTER || masked == MotionEvent.ACTION_HOVER_MOVE
            || masked == MotionEvent.ACTION_HOVER_EXIT) {
            game.dispatchGenericMotionEvent(event);
        } else {
            game.dispatchTouchEvent(event);
        }
        event.recycle();
    }

    /** Presses and releases a gamepad button. */
    static void button(GameActivity game, int code) {
        padKey(game, KeyEvent.ACTION_DOWN, code);
        padKey(game, KeyEvent.ACTION_UP, code);
        idle(300);
    }

    static void padKey(GameActivity game, int action, int code) {
        long now = SystemClock.uptimeMillis();
        game.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    /** Moves the gamepad's sticks: axis, value pairs such as AXIS_X, 1. */
    static void stick(GameActivity game, float... axisValues) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < axisValues.length; i += 2) coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
            0, 0, 1, 1, 1, 0, InputDevice.SOURCE_JOYSTICK, 0);
        game.dispatchGenericMotionEvent(event);
        event.recycle();
    }

    /** Asserts that the engine got these calls in this order, with any others between them. */
    static void assertSent(String... expected) {
        int next = 0;
        for (String call : ShadowGameActivity.calls) {
            if (next < expected.length && call.equals(expected[next])) next++;
        }
        assertEquals(ShadowGameActivity.calls.toString(), expected.length, next);
    }

    /** The numbers sent with each recorded call of one native, oldest first. */
    static List<float[]> sent(String nativeName) {
        List<float[]> found = new ArrayList<>();
        for (String call : ShadowGameActivity.calls) {
            String[] parts = call.split(" ");
            if (!parts[0].equals(nativeName)) continue;
            float[] values = new float[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
                values[i - 1] = parts[i].equals("true") ? 1 : parts[i].equals("false") ? 0 : Float.parseFloat(parts[i]);
            }
            found.add(values);
        }
        return found;
    }
}
