/*
 * Reads the option list for the launch's distribution and adds one widget per option to a panel,
 * skipping renderer settings and, in a 32-bit process, arm64-only options. Each widget reads its
 * current value through Launch.option and writes to the "choices" store under "option." plus the
 * key. Choice values pass the port's optionProblem and optionWarning hooks before they are stored,
 * and a refusal or failed store is shown as a toast. After each option's widget, any editor view
 * the hooks supply is appended.
 */
package org.elranix.port.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.elranix.port.R;

/**
 * Builds the launcher widgets for a game's options: checkboxes for "bool" options and choice
 * buttons for "choice" options. {@link PortHooks} decides whether a value is refused or warned
 * about.
 */
public final class PortOptions {
    private PortOptions() {}

    /** A stored upscaler value of "3" is replaced by "1". */
    public static void migrateUpscaler(Context context) {
        // Only the exact stored value "3" is rewritten; a missing value, read as null, or any
        // other value stays as it is.
        if ("3".equals(State.get(context, "choices", "option.render_upscaler", null)))
            State.put(context, "choices", "option.render_upscaler", "1");
    }

    /**
     * Adds the game's options to a panel, one widget each, chosen by the option's {@code type}.
     *
     * <p>{@code backupNote} shows beneath the "neighborhood_backups" toggle; it may be null.
     */
    public static void append(
            Context context, LinearLayout panel, Launch launch, String backupNote) {
        // Resolved once for the editor lookups at the end of the loop; the choice dialog resolves
        // the hooks again each time a value is picked.
        PortHooks hooks = PortHooks.of(context);
        for (Spec.Option option : Spec.get(context).options(launch.distribution())) {
            // The continue skips the hook editor too, so such options add nothing to this panel.
            if (option.rendererSetting) continue;
            // Same for arm64Only options in a 32-bit process.
            if (option.arm64Only && !android.os.Process.is64Bit()) continue;
            if ("bool".equals(option.type)) {
                    CheckBox box = new CheckBox(context);
                    box.setText(Texts.of(context, option.title));
                    box.setTextColor(Color.BLACK);
                    String saved = Launch.option(context, option);
                    // Both "1" and "true" count as checked; any other saved value, null included,
                    // leaves the box unchecked.
                    box.setChecked("1".equals(saved) || "true".equals(saved));
                    box.setOnClickListener(
                            view -> {
                                // Stores 1 or 0; a failed save restores the box.
                                if (!State.put(context, "choices", "option." + option.key, box.isChecked() ? "1" : "0")) {
                                    // The click has already toggled the box, so flipping it back
                                    // shows the value that is still stored.
                                    box.setChecked(!box.isChecked());
                                    Toast.makeText(
                                                    context,
                                                    context.getString(R.string.settings_save_failed),
                                                    Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                    panel.addView(box);
                    // The note appears only under this one key and only when text was given.
                    if ("neighborhood_backups".equals(option.key) && backupNote != null) {
                        TextView note = new TextView(panel.getContext());
                        note.setTextColor(Color.BLACK);
                        note.setText(backupNote);
                        panel.addView(note);
                    }
            } else if ("choice".equals(option.type)) {
                    Button button = new Button(context);
                    button.setAllCaps(false);
                    button.setTextColor(Color.BLACK);
                    Runnable label =
                            () -> {
                                String current = Launch.option(context, option);
                                // A stored value that is not among the choices gives -1, and the
                                // label then shows the raw value: with choices "0" and "1", a
                                // stored "5" shows the title followed by ": 5".
                                int index = option.choices.indexOf(current);
                                button.setText(
                                        Texts.of(context, option.title)
                                                + ": "
                                                + (index >= 0
                                                        ? Texts.of(
                                                                context, option.choiceTitles.get(index))
                                                        : current));
                            };
                    // Run once for the initial text and again by save after each successful store.
                    label.run();
                    button.setOnClickListener(
                            view -> {
                                // Titles are read by index, so choiceTitles must hold at least as
                                // many entries as choices.
                                String[] labels = new String[option.choices.size()];
                                for (int i = 0; i < labels.length; i++)
                                    labels[i] = Texts.of(context, option.choiceTitles.get(i));
                                // The checked row is the current value's index; -1, for a value
                                // not in the list, leaves no row checked.
                                AlertDialog dialog =
                                        new AlertDialog.Builder(context, R.style.PortDialog)
                                                .setTitle(Texts.of(context, option.title))
                                                .setSingleChoiceItems(
                                                        labels,
                                                        option.choices.indexOf(Launch.option(context, option)),
                                                        (chosen, which) -> {
                                                            // Rejects an index outside choices before it is used
                                                            // to read a value.
                                                            if (which < 0 || which >= option.choices.size())
                                                                return;
                                                            String value = option.choices.get(which);
                                                            // Persists and re-labels, or says why it would not.
                                                            Runnable save =
                                                                    () -> {
                                                                        // A refusal from optionProblem blocks the store and
                                                                        // becomes the toast text; with no refusal, a failed
                                                                        // State.put shows the generic save-failed text. Only
                                                                        // success refreshes the label and closes the list.
                                                                        String rejected =
                                                                                PortHooks.of(context)
                                                                                        .optionProblem(context, option.key, value);
                                                                        if (rejected == null
                                                                                && State.put(
                                                                                        context,
                                                                                        "choices",
                                                                                        "option." + option.key,
                                                                                        value)) {
                                                                            label.run();
                                                                            chosen.dismiss();
                                                                            return;
                                                                        }
                                                                        Toast.makeText(
                                                                                        context,
                                                                                        rejected != null
                                                                                                ? rejected
                                                                                                : context.getString(R.string
                                                                                                .settings_save_failed),
                                                                                        Toast.LENGTH_LONG)
                                                                                .show();
                                                                    };
                                                            // Warn but offer the override, or save straight through.
                                                            CharSequence why =
                                                                    PortHooks.of(context)
                                                                            .optionWarning(
                                                                                    context, option.key, value);
                                                            // Without a warning the save runs at once; with one,
                                                            // the list closes first and a confirmation opens,
                                                            // whose Enable runs the same save, optionProblem
                                                            // check included, and whose Cancel stores nothing.
                                                            if (why == null) save.run();
                                                            else {
                                                                chosen.dismiss();
                                                                new AlertDialog.Builder(context, R.style.PortDialog)
                                                                        .setTitle(Texts.of(context, option.title))
                                                                        .setMessage(why)
                                                                        .setPositiveButton(
                                                                                context.getString(R.string.enable),
                                                                                (ok, n) -> save.run())
                                                                        .setNegativeButton(
                                                                                context.getString(R.string.cancel),
                                                                                null)
                                                                        .show();
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        context.getString(R.string.cancel), null)
                                                .create();
                                dialog.show();
                                // Keeps the dialog out of forced dark mode.
                                if (Build.VERSION.SDK_INT >= 29)
                                    dialog.getWindow()
                                            .getDecorView()
                                            .setForceDarkAllowed(false);
                            });
                    panel.addView(button);
            }
            // Every option that reaches this point, of any type, may also get an editor view from
            // the hooks; an option of another type gets only that.
            View editor = hooks.optionEditor(context, option.key);
            if (editor != null) panel.addView(editor);
        }
    }

}
