/*
 * Robolectric tests that start GameActivity with the intent the launcher's Play produces, against
 * the shadowed engine, and check what the start leaves behind: the environment the engine is
 * given, the runtime ready marker, the session log, and the loading or splash view that must go
 * once the first frame arrives. Each test begins from GameStart.device(), which prepares shared
 * storage, a 64-bit ABI and fresh shadows. The extender test also writes a small ZIP into the game
 * profile and checks that its files were staged.
 */
package org.elranix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.system.Os;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.elranix.port.launcher.Launch;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game starts from the launcher's Play on the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    @Before
    public void device() {
        // Runs before every test, so flags from one start, such as ShadowGameActivity.started, do
        // not carry into the next.
        GameStart.device();
    }

    @Test
    public void playStartsTheEngineAndTheLoadingViewGoesAtTheFirstFrame() throws Exception {
        GameActivity game = GameStart.game().get();
        assertFalse(game.isFinishing());
        // The recorded calls serve as the failure message, so a missing nativeStart shows what was
        // sent instead.
        assertTrue(ShadowGameActivity.calls.toString(), ShadowGameActivity.sent("nativeStart "));
        // Without any choice the distribution is legacy and the renderer gles, and both reach the
        // engine as process environment variables.
        assertEquals("legacy", Os.getenv("PORT_DISTRIBUTION"));
        assertEquals("gles", Os.getenv("PORT_RENDERER"));
        // GameStart.game idles 500 ms after the start, long enough for the first frame to remove
        // the loading text.
        assertFalse(GameStart.texts(game.getWindow().getDecorView()).contains(game.getString(R.string.loading)));
        assertTrue(new java.io.File(game.getFilesDir(), "runtime/.ready").isFile());
        assertTrue(new File(GameStart.profile(), SessionLog.LOG).isFile());
    }

    /** A TS2 Extender LC ZIP with its ASI, INI and splash picture. */
    static void extenderZip(File zip, String ini) throws Exception {
        // A genuine PNG rather than arbitrary bytes, so the splash can be decoded and shown.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("TSBin/TS2Extender.asi"));
            // A single byte suffices, since these checks only need the entry to exist.
            out.write(1);
            out.putNextEntry(new ZipEntry("TSBin/TS2Extender.ini"));
            out.write(ini.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("TSBin/Splash/Legacy.png"));
            out.write(png.toByteArray());
        }
    }

    @Test
    public void withTheExtenderOnItsFilesAreStagedAndItsSplashShownUntilTheFirstFrame() throws Exception {
        // Turns the extender option on before Play builds its intent.
        Launch.adopt(RuntimeEnvironment.getApplication(), Collections.singletonMap("option.ts2_extender", "1"));
        extenderZip(new File(GameStart.profile(), ExtenderAssets.ZIP_NAME),
                "[Splash]\nVerticalCoverage=0.25\n");
        // Built directly instead of through GameStart.game, which idles 500 ms and would remove
        // the splash before it could be checked.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, GameStart.play()).setup();
        GameStart.until(() -> ShadowGameActivity.started);
        // The staging folder is read from the environment the game hands to the engine; the splash
        // picture lands there as Splash.png.
        File staged = new File(Os.getenv("S2_TS2_EXTENDER_ASSETS"));
        assertTrue(new File(staged, "TS2Extender.ini").isFile());
        assertTrue(new File(staged, "Splash.png").isFile());
        assertTrue(splash(game.get().getWindow().getDecorView()));
        // Half a second of the game's poll lets the first frame arrive and the splash go.
        GameStart.idle(Duration.ofMillis(500));
        assertFalse(splash(game.get().getWindow().getDecorView()));
    }

    private static boolean splash(View view) {
        // Any ImageView found by this depth-first search counts as the splash.
        if (view instanceof ImageView) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (splash(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
