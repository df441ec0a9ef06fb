package org.elranix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.system.Os;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G1: the game starts from the launcher's Play on the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    @Before
    public void device() {
        GameStart.device();
    }

    @Test
    public void playStartsTheEngineAndTheLoadingViewGoesAtTheFirstFrame() throws Exception {
        GameActivity game = GameStart.game().get();
        assertFalse(game.isFinishing());
        assertTrue(ShadowGameActivity.calls.toString(), ShadowGameActivity.sent("nativeStart "));
        assertEquals("legacy", Os.getenv("PORT_DISTRIBUTION"));
        assertEquals("gles", Os.getenv("PORT_RENDERER"));
        assertFalse(GameStart.texts(game.getWindow().getDecorView()).contains(game.getString(R.string.loading)));
        assertTrue(new java.io.File(game.getFilesDir(), "runtime/.ready").isFile());
    }
}
