package org.elranix.port;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.elranix.port.launcher.LauncherActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: starts the game as the launcher's Play does, on the stand-in engine. */
public final class GameStart {
    private GameStart() {}

    /** A fresh device with shared storage, a 64-bit ABI (no start offer) and a fresh engine. */
    public static void device() {
        ShadowEnvironment.addExternalDir("external");
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        ShadowGameActivity.reset();
        ShadowLinuxEnv.reset();
        // the game runs in a process of its own: each start begins its session log again
        ReflectionHelpers.setStaticField(SessionLog.class, "begun", false);
    }

    /** The game's profile folder on shared storage, as the game names it. */
    public static File profile() {
        return ReflectionHelpers.callStaticMethod(ExtenderSettings.class, "profile");
    }

    /** The intent the launcher's Play starts the game with. */
    public static Intent play() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View start = find(launcher.getWindow().getDecorView(), "Start");
        start.performClick();
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The game started from Play, run until the engine started and showed its first frame. */
    public static ActivityController<GameActivity> game() {
        return game(play());
    }

    public static ActivityController<GameActivity> game(Intent intent) {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        until(() -> ShadowGameActivity.started || game.get().isFinishing());
        idle(Duration.ofMillis(500));
        return game;
    }

    /** Runs the main looper until the condition holds; worker threads post back to it. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the game's 250 ms poll run for a while. */
    public static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** The first visible view whose text or content description is the given one. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
