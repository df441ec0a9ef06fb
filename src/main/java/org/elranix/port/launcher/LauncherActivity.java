/*
 * Builds the launcher screen in code and routes a Play tap, or an incoming intent asking to play,
 * to the game. onResume rebuilds the list each time the screen returns, so install status and
 * recorded failures are current. Each distribution gets a title, a status line, a renderer radio
 * group and a start button. A tap goes through offer, which may first show the hooks' dialog, and
 * then start, which resumes a running game or launches a new one with the chosen renderer.
 */
package org.elranix.port.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.function.Consumer;

/** The program's start: one row a distribution of the spec, each with its renderers and Play button. */
public final class LauncherActivity extends Activity {
    private Spec spec;
    private PortHooks hooks;
    private Ui ui;
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The handler is installed before anything else here runs, so it is in place for the rest
        // of onCreate.
        Failure.installLauncherHandler(this);
        Failure.qaLauncherCrash();
        // Spec.get throws on a broken spec.json, so the launcher fails here instead of showing an
        // empty list.
        spec = Spec.get(this);
        hooks = PortHooks.of(this);
        ui = new Ui(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
        // An intent carrying the play extras starts the game at once.
        play(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for the new request.
        setIntent(intent);
        play(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything is rebuilt on each resume, so the views from the last pass are dropped first.
        content.removeAllViews();
        Failure.Explanation crash = Failure.launcher(this);
        if (crash != null) content.addView(ui.label(Failure.launcherCard(this, crash), 14, 0xFFB3261E));
        hooks.addLauncherActions(this, content);
        for (Spec.Distribution distribution : spec.distributions) {
            Failure.Explanation failure = Failure.game(this, spec, distribution);
            content.addView(ui.label(Texts.of(this, distribution.title), 20, ui.text));
            // A check mark when every part is installed and a cross otherwise; a recorded failure
            // adds its short cause after a dot.
            String status = Install.ready(this, spec, distribution) ? "\u2713" : "\u2717";
            if (failure != null) status += " \u00b7 " + failure.shortCause;
            content.addView(ui.label(status, 14, ui.muted));
            content.addView(renderers(distribution));
            Button play = new Button(this);
            play.setText(Failure.start(this));
            play.setOnClickListener(view -> offer(distribution));
            content.addView(play);
            // The failure dialog opens only for a failure not yet marked as shown.
            if (Failure.unseen(this, distribution.id, failure)) explain(distribution, failure);
        }
    }

    /** The spec's renderers that this Android runs, as one choice; the checked one is the one Start plays. */
    private RadioGroup renderers(Spec.Distribution distribution) {
        RadioGroup group = new RadioGroup(this);
        String renderer = renderer(distribution);
        for (Spec.Mode mode : spec.modes) {
            // Modes that need a newer Android than the device are left out, so a saved renderer
            // among them leaves no button checked.
            if (mode.minSdk > Build.VERSION.SDK_INT) continue;
            RadioButton choice = new RadioButton(this);
            choice.setText(Texts.of(this, mode.title));
            group.addView(choice);
            // Only the button for the current renderer starts checked.
            choice.setChecked(mode.id.equals(renderer));
            choice.setOnClickListener(view -> {
                // The choice is saved per distribution and also passed to the hooks, whose answer
                // renderer() then prefers.
                State.put(this, "choices", "renderer." + distribution.id, mode.id);
                hooks.setRenderer(this, mode.id);
            });
        }
        return group;
    }

    private String renderer(Spec.Distribution distribution) {
        String renderer = hooks.renderer(this);
        // A non-null renderer from the hooks wins; otherwise the saved choice for this
        // distribution, else the spec's default mode.
        return renderer != null ? renderer : State.get(this, "choices", "renderer." + distribution.id, spec.defaultMode);
    }

    /** Plays the distribution that Launch.openLauncher asked to play. */
    private void play(Intent intent) {
        // An unknown or missing distribution id gives null, and nothing is played.
        Spec.Distribution distribution = spec.distribution(intent.getStringExtra(Launch.EXTRA_DISTRIBUTION));
        if (distribution != null && intent.getBooleanExtra(Launch.EXTRA_PLAY, false)) offer(distribution);
    }

    /** Shows the hooks' start offer, if any, and plays once it is answered. */
    private void offer(Spec.Distribution distribution) {
        // The array holds the title, the message, the positive button text and the negative button
        // text, in that order.
        String[] offer = hooks.startOffer(this, distribution.id);
        if (offer == null) {
            start(distribution);
            return;
        }
        // The dialog cannot be cancelled, so the game starts only through one of the two answers,
        // and each answer is passed to the hooks first.
        ui.dialog().setTitle(offer[0]).setMessage(offer[1])
                .setPositiveButton(offer[2], (dialog, which) -> answer(distribution, true))
                .setNegativeButton(offer[3], (dialog, which) -> answer(distribution, false))
                .setCancelable(false)
                .show();
    }

    private void answer(Spec.Distribution distribution, boolean accepted) {
        hooks.startOfferAnswer(this, distribution.id, accepted);
        start(distribution);
    }

    private void start(Spec.Distribution distribution) {
        // A game already running for this distribution is brought back instead of starting a
        // second one.
        if (Launch.running(this, distribution)) {
            Launch.resume(this, distribution);
            return;
        }
        try {
            Launch.start(this, distribution, renderer(distribution), hooks);
        } catch (ActivityNotFoundException e) {
            // A missing game activity shows its message instead of crashing; String.valueOf covers
            // a null message.
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /** Explains a failed launch once, with the hooks' actions and a Copy button. */
    private void explain(Spec.Distribution distribution, Failure.Explanation failure) {
        // OK only closes the dialog; the hooks may add buttons to the builder and return a
        // callback that needs the shown dialog.
        AlertDialog.Builder builder = Failure.dialog(this, ui, failure, null)
                .setPositiveButton(android.R.string.ok, null);
        Consumer<AlertDialog> actions = hooks.failureActions(this, distribution.id, builder);
        AlertDialog dialog = builder.show();
        // The callback runs only after show, once the dialog's buttons exist.
        if (actions != null) actions.accept(dialog);
        // Copy passes the failure report to Diagnostics.copy and reports the outcome through
        // Failure.copied.
        Failure.bindCopy(dialog, () -> Failure.copied(this, Diagnostics.copy(this, failure.report(this))));
        // Marking it shown keeps onResume from opening the same dialog again.
        Failure.shown(this, distribution.id, failure);
    }
}
