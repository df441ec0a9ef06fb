/*
 * Checks the performance overlay the game adds when the launcher's fps_counter choice asks for
 * one. rows stores the choice, starts the game with fixed frame times and GPU strings, draws each
 * FpsOverlay found under the content root onto a 320 by 470 bitmap, and rebuilds the rows from the
 * canvas history. Choice "1" gives the frame graph and the frame times, "2" one row per HudField,
 * and "0" no overlay.
 */
package org.elranix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elranix.port.GameActivity;
import org.elranix.port.GameStart;
import org.elranix.port.ShadowGameActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

/** The performance overlay that the fps_counter choice asks for, fed by the engine. */
@RunWith(RobolectricTestRunner.class)
public class FpsOverlayTest {
    /**
     * The row expected from the frame times 10 000 and 20 000, shown as 10.0 and 20.0 ms.
     */
    private static final String FRAME_TIMES = "Min / max frame time (ms): 10.0 / 20.0 (67 FPS)";

    @Before
    public void device() {
        GameStart.device();
    }

    @Test
    public void theOverlayShowsTheFrameRowsAtOneAndEveryRowAtTwo() {
        assertEquals(Arrays.asList("graph of 2 frames", FRAME_TIMES), rows("1"));
        List<String> all = rows("2");
        // The graph counts as a row, so the list is as long as HudField has values.
        assertEquals(HudField.values().length, all.size());
        assertTrue(all.toString(), all.containsAll(Arrays.asList("graph of 2 frames", FRAME_TIMES,
            "Graphics processor: Vendor Model", "Graphics driver: Driver 2",
            "Renderer and API version: vulkan (turnip)",
            "Display, refresh rate and FPS limit: 320x470, 60 Hz, 30 FPS")));
        assertNull(rows("0"));
    }

    /**
     * Plays with this fps_counter choice stored in the launcher; returns the overlay's rows as it
     * draws them (the graph as "graph of n frames", then one text a row), or null without one.
     */
    private static List<String> rows(String mode) {
        // Clears what the last run left, so each choice starts from the same values.
        ShadowGameActivity.reset();
        ShadowGameActivity.frameTimes = new int[] {10_000, 20_000};
        ShadowGameActivity.rendererActive = 3;
        ShadowGameActivity.fpsLimit = 30;
        ShadowGameActivity.gpuStrings = "Vendor\nModel\nDriver 2";
        // The choice is stored in the launcher's choices before the game starts.
        assertTrue(State.put(RuntimeEnvironment.getApplication(), "choices", "option.fps_counter", mode));
        ActivityController<GameActivity> game = GameStart.game();
        game.windowFocusChanged(true);
        // 600 ms lets the engine start and the overlay be added before it is looked for.
        GameStart.idle(Duration.ofMillis(600));
        assertTrue(ShadowGameActivity.sent("nativeStart "));
        // The content view's first child is the game's layout; the overlay is looked for among its
        // children.
        ViewGroup root = (ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        List<String> rows = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (!(root.getChildAt(i) instanceof FpsOverlay)) continue;
            Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
            root.getChildAt(i).draw(canvas);
            ShadowCanvas drawn = shadowOf(canvas);
            rows = new ArrayList<>();
            for (int text = 0; text < drawn.getTextHistoryCount(); text++) rows.add(drawn.getDrawnTextEvent(text).text);
            // Each text row has a backing rectangle; the graph has one and a bar a frame.
            int bars = drawn.getRectPaintHistoryCount() - rows.size() - 1;
            if (bars > 0) rows.add(0, "graph of " + bars + " frames");
        }
        // Tearing the game down keeps this run from affecting the next choice's.
        game.pause().stop().destroy();
        return rows;
    }
}
