package org.elranix.port.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Hooks a port may override. Every method has an empty default, so a port overrides only what it
 * needs.
 */
public interface PortHooks {
    /** Extra actions for the failure dialog. Null adds none. */
    default Consumer<AlertDialog> failureActions(Activity host, String key, AlertDialog.Builder setup) {
        // Null means the failure dialog gets no extra actions.
        return null;
    }

    /** Adds a port's own actions to the launcher layout. */
    default void addLauncherActions(Activity host, LinearLayout header) {}

    /** Why a value may not be saved for an option, or null to allow it. */
    default String optionProblem(Context context, String key, String value) {
        return null;
    }

    /**
     * A port's condition for an option. Returning text shows a confirmation with that text before
     * saving: Enable saves, Cancel leaves the stored value alone. Null saves.
     */
    default CharSequence optionWarning(Context context, String key, String value) {
        return null;
    }

    /** An option's own editor view, or null. */
    default View optionEditor(Context context, String key) {
        return null;
    }

    /** Results of whatever {@link #optionEditor} launched. True when the result was handled here. */
    default boolean optionResult(Activity host, int request, int result, Intent data) {
        return false;
    }

    /** Pieces the port needs beyond the generic file check. Empty by default. */
    default List<String> missing(Context context, String gameId, String renderer, File base) {
        return Collections.emptyList();
    }

    /** What should be said when the files are present but the installation still will not work, or null. */
    default String installationProblem(Context context, String gameId, String renderer, File base) {
        return null;
    }

    /** A port's own check of the installation; throws when it fails. */
    default void verifyInstallation(Context context, String gameId, String renderer, File base)
            throws IOException {}

    /** The port's chosen renderer, or null. */
    default String renderer(Context context) {
        return null;
    }

    /** Chooses the renderer through the port's own choice path. */
    default void setRenderer(Context context, String choice) {}

    /** A warning about the renderer choice, or null. */
    default String rendererWarning(Context context, String gameId, String renderer, String baseline) {
        return null;
    }

    /** A reason the renderer choice cannot work, or null. */
    default String rendererProblem(Context context, String gameId, String renderer, String baseline) {
        return null;
    }

    /** Called before launch to adjust the launch intent. */
    default void prepare(Context context, String distribution, Intent intent) {}

    /** Libraries the port packs itself. Empty by default. */
    default Set<String> packedLibraries(Context context) {
        return Collections.emptySet();
    }

    /**
     * Makes the required libraries available for a mode. Returns the directory holding them, or
     * null to use the app's native library directory.
     */
    default File checkLibraries(Context context, String mode, List<String> required)
            throws IOException {
        // Null means the caller loads from the app's native library directory.
        return null;
    }

    /** Cleans up after {@link #checkLibraries}, whether or not the check succeeded. */
    default void checkedLibraries(Context context, String mode, File packed) {}

    /** Moves data written by earlier builds to the current form. */
    default void migrate(Context context) {}

    /** Path of the log file for a game, or null. */
    default String logFile(Context context, String gameId) {
        return null;
    }

    /** An offer to show at start, or null. The answer comes through {@link #startOfferAnswer}. */
    default String[] startOffer(Context context) {
        return null;
    }

    /** The answer to {@link #startOffer}. True by default. */
    default boolean startOfferAnswer(Context context, boolean accepted) {
        return true;
    }

    /** Whether to offer {@link #startOfferEtc2}. False by default. */
    default boolean offerEtc2(
            Context context,
            boolean vulkan,
            boolean texturesDropped,
            boolean missingTexture,
            boolean missingClasses,
            boolean askedIgnoringDrops) {
        return false;
    }

    /** The ETC2 offer to show at start, or null. */
    default String[] startOfferEtc2(Context context) {
        return null;
    }

    /** A tab-scoped {@link #startOffer}. Defaults to the shared one. */
    default String[] startOffer(Context context, String tab) {
        // The tab-scoped overloads delegate to the shared ones. A port that overrides only the
        // shared versions therefore covers every tab, and a port can override one tab-scoped
        // method to special-case a tab.
        return startOffer(context);
    }

    /** Answer to {@link #startOffer}(Context, String). Defaults to {@link #startOfferAnswer}. */
    default boolean startOfferAnswer(Context context, String tab, boolean accepted) {
        return startOfferAnswer(context, accepted);
    }

    /** A tab-scoped {@link #offerEtc2}. Defaults to the shared one. */
    default boolean offerEtc2(
            Context context,
            String tab,
            boolean vulkan,
            boolean texturesDropped,
            boolean missingTexture,
            boolean missingClasses,
            boolean askedIgnoringDrops) {
        // Passes every flag through unchanged, so both overloads answer alike unless a port
        // overrides one of them.
        return offerEtc2(context, vulkan, texturesDropped, missingTexture,
                missingClasses, askedIgnoringDrops);
    }

    /** {@link #startOfferEtc2} scoped to a tab. Defaults to the per-context method. */
    default String[] startOfferEtc2(Context context, String tab) {
        return startOfferEtc2(context);
    }

    /**
     * Instantiates the class named by the spec's hooks through its no-argument constructor. A new
     * object is made on every call, so hooks cannot keep state between calls through this method.
     * An empty name yields the all-defaults hooks. So does a class that is missing, has no usable
     * constructor, or does not implement PortHooks; these cases are logged.
     */
    static PortHooks of(Context context) {
        String name = Spec.get(context).hooks;
        if (!name.isEmpty()) {
            try {
                return (PortHooks) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e("Launcher", "hooks " + name + ": " + e);
            }
        }
        // The anonymous class inherits every default, so callers never have to check for null.
        return new PortHooks() {};
    }
}
