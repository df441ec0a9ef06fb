package org.elranix.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.elranix.port.launcher.LauncherActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Not part of the test suite: starts the program under Robolectric, its host here, as a user
 * would: the launcher, then Play, then the game on the stand-in engine. It prints what each screen
 * shows and writes target/start-launcher.png and target/start-game.png. Run alone with
 * mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // the device's shared storage, which the game's profile lives in
        ShadowEnvironment.addExternalDir("external");
        ShadowGameActivity.reset();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        show("launcher", launcher);
        GameStart.find(launcher.getWindow().getDecorView(), "Start").performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        if (offer != null && offer.isShowing()) {
            System.out.println("START: offer: " + GameStart.texts(offer.getWindow().getDecorView()));
            offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent play = shadowOf(launcher).getNextStartedActivity();
        System.out.println("START: Start pressed, started " + play.getComponent().getClassName() + " " + play.getExtras());
        Activity game = Robolectric.buildActivity(GameActivity.class, play).setup().get();
        // the resources are prepared on a worker thread, then the engine starts and draws
        GameStart.until(() -> ShadowGameActivity.started);
        GameStart.idle(java.time.Duration.ofSeconds(1));
        System.out.println("START: the engine received " + ShadowGameActivity.calls);
        show("game", game);
    }

    private static void show(String name, Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("START: " + name + " shows " + GameStart.texts(decor));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/start-" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("START: " + name + " screenshot " + out.getAbsolutePath());
    }
}
