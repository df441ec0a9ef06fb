/*
 * Hosts the native game engine in a fullscreen activity. onCreate checks that the profile
 * directory is writable, unpacks or loads the native library, picks a renderer code and stacks a
 * surface, touch layer, gamepad layer, overlay controls and a loading screen in one FrameLayout,
 * then starts the engine once a background thread has prepared assets. The static `active` field
 * points at the current instance, and most paths check `active == this` and `started` so that a
 * superseded instance touches no native state. A 250 ms poller reads native HUD, context and
 * pending-request state and refreshes the overlays. Text edits and cheat commands are
 * asynchronous: native calls return a receipt packing a serial and a status, and the poller
 * follows the serial until a final status arrives.
 */
package org.elranix.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.elranix.port.launcher.FpsOverlay;
import org.elranix.port.launcher.Launch;
import org.elranix.port.launcher.PortHooks;
import org.elranix.port.launcher.PortOptions;

public final class GameActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * The instance that owns native input and the static entry points. onCreate replaces it with
     * the newest instance, and onDestroy clears it only if it still points at the instance being
     * destroyed.
     */
    private static GameActivity active;
    private Launch launch;
    /**
     * Context configured with the game language in onCreate. text() resolves strings through it
     * and falls back to the activity itself while it is still null.
     */
    private Context strings;
    private FrameLayout root;
    private TouchLayer touch;
    private GamepadLayer gamepad;
    private LinearLayout loadingView;
    /**
     * Set only after the native library loaded and the view tree was built. It stays false on
     * every failure path and while the engine is being unpacked, so lifecycle callbacks skip
     * native calls and overlay views that do not exist.
     */
    private boolean started;
    /**
     * Set once by the poller when the HUD state carries its first-frame bit. The FPS overlay,
     * testingcheats box and the one-time hints all wait for it.
     */
    private boolean firstFrame;
    /**
     * Insets in pixels from system bars, display cutout and rounded corners, computed by
     * applySafeInsets. They are used as margins for every overlay control and the FPS overlay.
     */
    private int safeLeft;
    private int safeTop;
    private int safeRight;
    private int safeBottom;
    private LinearLayout objectControls;
    private Button rotateButton;
    private Button placeButton;
    private Button cancelButton;
    private TextView objectCost;
    private Button settingsButton;
    private Button toolsButton;
    private LinearLayout photoControls;
    private FrameLayout targetRadiusPanel;
    private LinearLayout targetRadiusTextPanel;
    private TextView targetRadiusHint;
    private CheckBox testingCheats;
    private FrameLayout toolMenu;
    private WorldTargetMenu targetMenu;
    private File base;
    private String fpsMode;
    private FpsOverlay fpsOverlay;
    /**
     * Written by the mods scan thread and read by the poller on the UI thread, hence volatile.
     */
    private volatile boolean modsPresent;
    /**
     * Slot shared by the settings dialog and the one-time time and mods hint dialogs. While it is
     * non-null, inputOverlayOpen reports true, so no second hint or menu opens on top.
     */
    private AlertDialog settingsDialog;
    private TextView scaleStatus;
    /**
     * Scale percentage chosen in the settings dialog, kept within 100 to 300. lastSubmittedScale
     * is the last value sent to native code, so submitScale sends only changes, and scaleRequested
     * records that at least one value was sent while the dialog was open.
     */
    private int desiredScale;
    private int lastSubmittedScale;
    private boolean scaleRequested;
    /**
     * Serial of a pending native text replacement, or zero when none is pending. While it is
     * non-zero, new editors, cheats, tool menus and hints refuse to open.
     */
    private int textSerial;
    /**
     * True when the pending cheat request asked for the command catalog (null input) rather than a
     * command; a success receipt then opens the group list instead of a toast.
     */
    private boolean cheatCatalogRequest;
    private List<CheatCommands.Command> cheats;
    /**
     * Touch context, game size and layout epoch captured when the cheat menu opened.
     * cheatMenuValid compares them with live native values, so any change of screen or layout
     * invalidates the menu.
     */
    private int cheatMenuContext;
    private long cheatMenuSize;
    private long cheatMenuEpoch;
    /**
     * The tool menu's own snapshot of the same three values, checked by toolMenuValid and passed
     * along with the chosen tool.
     */
    private int toolMenuContext;
    private long toolMenuSize;
    private long toolMenuEpoch;
    /**
     * Highest refresh rate among the display modes at the current resolution. It is handed to
     * Surface.setFrameRate on API 30 and later.
     */
    private float preferredRefreshRate;
    private AlertDialog textDialog;
    private EditText textEditor;
    /**
     * Copy of the editor contents, refreshed from the field on dismissal or cancellation and
     * overwritten with the game's text when a new editor opens.
     */
    private String textDraft = "";
    /**
     * Serial of a pending cheat request, or zero. While it is non-zero, cheatUi reports an open
     * overlay, so input stays blocked even after the dialog has closed.
     */
    private int cheatSerial;
    private AlertDialog cheatDialog;

    /**
     * Formats a string resource through the game-language context. With no active instance it
     * returns an empty string instead of throwing.
     */
    static String text(int id, Object... args) {
        return active == null ? "" : (active.strings == null ? active : active.strings)
            .getString(id, args);
    }

    /**
     * Long toast on the active instance; does nothing when no instance is active.
     */
    static void touchNotice(String message) {
        if (active != null) {
            Toast.makeText(active, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The hint shows at most as often as GamePreferences.takeCheatMenuHint allows. It receives
     * whether the launch intent carried a "userdata" extra, that is, a non-default profile.
     */
    static void touchCheatMenuHint() {
        if (active != null
            && GamePreferences.takeCheatMenuHint(active.getIntent().getStringExtra("userdata") != null)) {
            touchNotice(text(R.string.cheat_menu_hint));
        }
    }

    /**
     * These static entry points let the touch layer reach the active instance. Each one does
     * nothing when no instance is active, and the instance methods add their own started and
     * overlay checks.
     */
    static void touchSettingsRequested() {
        if (active != null) active.showTouchSettings();
    }

    static void touchTextRequested(float x, float y) {
        if (active != null) active.showTextEditor(x, y);
    }

    static void touchObjectControlsChanged() {
        if (active != null) active.refreshObjectControls();
    }

    static void touchCheatsRequested() {
        if (active != null) active.showCheats();
    }

    /**
     * Opens a full-screen WorldTargetMenu for the given targets inside the safe area. It opens
     * only if the active instance has started, has window focus, shows no other overlay and
     * contextIsCurrent still holds. A chosen target reaches `choose` only if the reporting menu is
     * still the open one, this instance is still active and the menu reports itself current; the
     * menu is closed first, so input is restored before the callback runs.
     */
    static void chooseWorldTarget(WorldTarget[] targets, long context, BooleanSupplier contextIsCurrent,
        Consumer<WorldTarget> choose) {
        // Captured once, because `active` can change before the callbacks below run.
        GameActivity owner = active;
        if (owner == null || !owner.started || !owner.hasWindowFocus() || owner.inputOverlayOpen()
            || !contextIsCurrent.getAsBoolean()) {
            return;
        }
        FrameLayout root = owner.root;
        int width = root.getWidth();
        int height = root.getHeight();
        // Safe area in root coordinates. For example, width 2400 with safeLeft 80 and safeRight 80
        // gives horizontal bounds 80 to 2320.
        Rect safe = new Rect(owner.safeLeft, owner.safeTop, width - owner.safeRight,
            height - owner.safeBottom);
        WorldTargetMenu menu = new WorldTargetMenu(owner, width, height, safe, context, targets,
            contextIsCurrent,
            (shown, target) -> {
                // Drops results from a menu that has since been replaced or closed.
                if (owner.targetMenu != shown) return;
                boolean apply = active == owner && shown.isCurrent();
                owner.closeTargetMenu();
                if (apply) choose.accept(target);
            });
        // A click that lands on the menu view itself rather than on a target closes it.
        menu.setOnClickListener(v -> {
            if (owner.targetMenu == v) owner.closeTargetMenu();
        });
        owner.targetMenu = menu;
        // Game input stays blocked while the menu is up; closeTargetMenu recomputes it rather than
        // simply unblocking.
        owner.touch.setBlocked(true);
        if (owner.gamepad != null) owner.gamepad.setEnabledInput(false);
        root.addView(menu, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Does nothing when no menu is open. After removal, input is unblocked only if the window is
     * focused and no other overlay remains, and only for the started active instance.
     */
    private void closeTargetMenu() {
        if (targetMenu == null) return;
        root.removeView(targetMenu);
        targetMenu = null;
        if (active == this && started) {
            boolean blocked = !hasWindowFocus() || inputOverlayOpen();
            touch.setBlocked(blocked);
            if (gamepad != null) gamepad.setEnabledInput(!blocked);
        }
    }

    /**
     * True while any dialog, menu or pending cheat request should capture input. It gates every
     * new overlay and decides touch and gamepad blocking.
     */
    private boolean inputOverlayOpen() {
        return settingsDialog != null || textDialog != null
            || cheatUi() || targetMenu != null;
    }

    /**
     * Counts a pending cheat serial as open cheat UI even with no dialog showing, so input stays
     * blocked until the game answers.
     */
    private boolean cheatUi() {
        return cheatDialog != null || cheatSerial != 0 || toolMenu != null;
    }

    /**
     * Cheat texts are chosen by the first locale of the game-language context, not the system
     * locale.
     */
    private boolean cheatRussian() {
        return "ru".equals(strings.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    private String cheatText(String english, String russian) {
        return cheatRussian() ? russian : english;
    }

    /**
     * The cheat menu stays valid only while the context, game size and layout epoch all equal the
     * snapshot taken in showCheats.
     */
    private boolean cheatMenuValid() {
        return active == this && started && nativeTouchContext() == cheatMenuContext
            && nativeTouchGameSize() == cheatMenuSize
            && nativeTouchLayoutEpoch() == cheatMenuEpoch;
    }

    /**
     * Snapshots the screen state and blocks input before requesting the catalog with null input.
     * The receipt either completes at once or leaves a serial for the poller to follow.
     */
    private void showCheats() {
        if (active != this || !started || inputOverlayOpen() || textSerial != 0) return;
        cheatMenuContext = nativeTouchContext();
        cheatMenuSize = nativeTouchGameSize();
        cheatMenuEpoch = nativeTouchLayoutEpoch();
        touch.setBlocked(true);
        if (gamepad != null) gamepad.setEnabledInput(false);
        cheatCatalogRequest = true;
        handleCheatReceipt(nativeCheatsRequest(null));
    }

    /**
     * Every cheat dialog is shown through here. With a stale snapshot it dismisses the current
     * dialog, whose listener restores input, or restores input directly when none is open.
     * Otherwise the new dialog is stored before the old one is dismissed, so the old dismiss
     * listener sees it is no longer current and leaves input blocked.
     */
    private void showCheatDialog(AlertDialog.Builder builder) {
        if (!cheatMenuValid()) {
            if (cheatDialog != null) cheatDialog.dismiss();
            else if (active == this) {
                touch.setBlocked(!hasWindowFocus() || cheatSerial != 0);
                if (gamepad != null) gamepad.setEnabledInput(hasWindowFocus() && cheatSerial == 0);
            }
            return;
        }
        AlertDialog old = cheatDialog;
        AlertDialog dialog = builder.create();
        cheatDialog = dialog;
        if (old != null) old.dismiss();
        touch.setBlocked(true);
        if (gamepad != null) gamepad.setEnabledInput(false);
        refreshObjectControls();
        // Only dismissal of the current dialog acts. It cancels any pending request, and touch
        // stays blocked while a serial is still pending.
        dialog.setOnDismissListener(ignored -> {
            if (cheatDialog != dialog) return;
            cheatDialog = null;
            if (active == this) {
                if (cheatSerial != 0) nativeCheatsCancel();
                touch.setBlocked(!hasWindowFocus() || cheatSerial != 0);
                hideSystemUi();
                if (gamepad != null) gamepad.setEnabledInput(hasWindowFocus() && cheatSerial == 0);
            }
        });
        dialog.show();
        // Keeps API 29 and later from force-darkening the dialog, whose texts are set to black.
        if (Build.VERSION.SDK_INT >= 29) {
            dialog.getWindow().getDecorView().setForceDarkAllowed(false);
        }
    }

    /**
     * Base for cheat dialogs: a title plus a Close button that only dismisses.
     */
    private AlertDialog.Builder cheatBuilder(String title) {
        return new AlertDialog.Builder(this, R.style.PortDialog)
            .setTitle(title)
            .setNegativeButton(text(R.string.close), null);
    }

    /**
     * Lists each group with its command count; a group holding 3 parsed commands reads "Name (3)".
     * The Console button opens an empty console.
     */
    private void showCheatGroups() {
        String[] names = CheatCommands.groups(cheatRussian());
        String[] items = names.clone();
        int[] counts = new int[names.length];
        // group() is used directly as an index, so every parsed command's group must lie within
        // the names array.
        for (CheatCommands.Command command : cheats) counts[command.group()]++;
        for (int i = 0; i < items.length; i++) items[i] += " (" + counts[i] + ")";
        showCheatDialog(cheatBuilder(cheatText("Game cheats", "Читы игры"))
            .setItems(items, (ignored, group) -> showCheatGroup(group))
            .setNeutralButton(cheatText("Console", "Консоль"),
                (ignored, button) -> showCheatConsole("", "")));
    }

    /**
     * Collects the group's commands in parsed order. Picking one opens the console prefilled with
     * its input and help text.
     */
    private void showCheatGroup(int group) {
        List<CheatCommands.Command> commands = new ArrayList<>();
        for (CheatCommands.Command command : cheats)
            if (command.group() == group) commands.add(command);
        String[] items = new String[commands.size()];
        for (int i = 0; i < items.length; i++) items[i] = commands.get(i).title(cheatRussian());
        showCheatDialog(cheatBuilder(CheatCommands.groups(cheatRussian())[group])
            .setItems(items, (ignored, item) -> {
                CheatCommands.Command command = commands.get(item);
                showCheatConsole(command.input, command.help(cheatRussian()));
            })
            .setNeutralButton(cheatText("All groups", "Все группы"),
                (ignored, button) -> showCheatGroups()));
    }

    /**
     * Single-line editor limited to 128 characters, with the help text or a generic instruction
     * below it, inside a ScrollView for small screens.
     */
    private void showCheatConsole(String input, String help) {
        AlertDialog.Builder builder = cheatBuilder(cheatText("Game console", "Консоль игры"));
        LinearLayout layout = new LinearLayout(builder.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(getResources().getDisplayMetrics().density * 16);
        layout.setPadding(padding, padding, padding, padding);
        EditText editor = new EditText(builder.getContext());
        editor.setTextColor(Color.BLACK);
        editor.setSingleLine(true);
        editor.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editor.setImeOptions(EditorInfo.IME_ACTION_DONE
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
        editor.setText(input);
        editor.setSelection(editor.length());
        layout.addView(editor);
        TextView details = new TextView(builder.getContext());
        details.setTextColor(Color.BLACK);
        details.setText(help.isEmpty()
            ? cheatText("Enter a game command. Select a cheat in the list to read its original syntax.",
                "Введите команду игры. Выберите чит в списке, чтобы прочитать его исходный синтаксис.")
            : help);
        layout.addView(details);
        ScrollView scroll = new ScrollView(builder.getContext());
        scroll.addView(layout);
        // The positive button gets a null listener here. Its real handler is attached after show,
        // and replacing the button's click listener keeps the dialog open while the command runs.
        builder.setView(scroll)
            .setPositiveButton(cheatText("Execute", "Выполнить"), null)
            .setNeutralButton(cheatText("All groups", "Все группы"),
                (ignored, button) -> showCheatGroups());
        showCheatDialog(builder);
        // showCheatDialog may not have shown this builder; a null slot means no cheat dialog is up
        // to wire.
        AlertDialog dialog = cheatDialog;
        if (dialog == null) return;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            // Ignores clicks while a request is pending or after the screen changed.
            if (cheatSerial != 0 || !cheatMenuValid()) return;
            String command = editor.getText().toString().trim();
            // Rejects empty input and input containing NUL, newline or carriage return, marking
            // the field with an error instead of sending.
            if (command.isEmpty() || command.indexOf('\0') >= 0
                || command.indexOf('\n') >= 0 || command.indexOf('\r') >= 0) {
                editor.setError(text(R.string.invalid_text));
                return;
            }
            // Marks this as a command, so a success receipt yields the sent toast rather than
            // reparsing the catalog.
            cheatCatalogRequest = false;
            handleCheatReceipt(nativeCheatsRequest(command));
        });
        // The keyboard's Done action clicks Execute, but only while this dialog is still the
        // current one.
        editor.setOnEditorActionListener((ignored, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            if (cheatDialog == dialog)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        });
    }

    /**
     * Receipts pack the status in the low 8 bits and the serial in the upper 32;
     * 0x0000000700000001 decodes to serial 7, status 1. While a serial is pending, receipts for
     * any other serial are ignored.
     */
    private void handleCheatReceipt(long receipt) {
        int status = (int) receipt & 0xff;
        int serial = (int) (receipt >>> 32);
        if (cheatSerial != 0 && serial != cheatSerial) return;
        // Status 1 means accepted but not finished: keep the serial and disable Execute until the
        // poller sees a final status.
        if (status == 1) {
            cheatSerial = serial;
            if (cheatDialog != null)
                cheatDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            return;
        }
        cheatSerial = 0;
        // A successful catalog request on a still-valid screen replaces the command list from the
        // native rows and shows the groups.
        if (status == 2 && cheatCatalogRequest && cheatMenuValid()) {
            cheats = CheatCommands.parse(nativeCheatsRows(serial));
            showCheatGroups();
            return;
        }
        // Any other final status becomes a toast: 2 sent, 5 cancelled, 6 wait, anything else
        // rejected.
        touchNotice(status == 2
            ? cheatText("Command sent to the game", "Команда передана игре")
            : status == 5
            ? cheatText("Command cancelled before execution", "Команда отменена до выполнения")
            : status == 6
            ? text(R.string.wait_command)
            : cheatText("The game could not accept the command. Check its syntax and the current game mode.",
                "Игра не приняла команду. Проверьте синтаксис и текущий режим игры."));
        // Re-enables Execute after a final status and dismisses a stale dialog, whose listener
        // restores input. With no dialog open, input is restored here according to focus.
        if (cheatDialog != null) {
            Button send = cheatDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (send != null) send.setEnabled(true);
            if (!cheatMenuValid()) cheatDialog.dismiss();
        } else if (active == this) {
            touch.setBlocked(!hasWindowFocus());
            if (gamepad != null) gamepad.setEnabledInput(hasWindowFocus());
        }
    }

    /**
     * Rounded overlay button with a large glyph label. Minimum sizes are cleared so the layout
     * params alone set its size; the content description names the selected-object action.
     */
    private Button objectButton(String description, String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setContentDescription(text(R.string.selected_object, description));
        button.setTextSize(26);
        button.setTextColor(Color.rgb(35, 60, 112));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        float density = getResources().getDisplayMetrics().density;
        button.setPadding(Math.round(12 * density), 0, Math.round(12 * density), 0);
        button.setBackground(objectControlBackground(density));
        return button;
    }

    /**
     * Shared pill background: light fill, 22 dp corners and an outline at least 1 px wide.
     */
    private GradientDrawable objectControlBackground(float density) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(200, 211, 239));
        background.setCornerRadius(22 * density);
        background.setStroke(Math.max(1, Math.round(density)), Color.rgb(101, 126, 169));
        return background;
    }

    /**
     * Text label styled like the overlay buttons, for the target-radius panel.
     */
    private TextView targetRadiusText(int id, float density) {
        TextView text = new TextView(this);
        text.setText(text(id));
        text.setTextSize(14);
        text.setTextColor(Color.rgb(35, 60, 112));
        int horizontal = Math.round(12 * density);
        int vertical = Math.round(8 * density);
        text.setPadding(horizontal, vertical, horizontal, vertical);
        text.setBackground(objectControlBackground(density));
        return text;
    }

    /**
     * The slider panel sits 64 dp below the top safe edge at the right; the text panel goes to its
     * left. At density 2 with safeRight 0, the panel margin is 16 px and its width 104 px, so the
     * text's right margin is 16 + 104 + 16 = 136 px.
     */
    private void positionTargetRadiusControls(float density) {
        FrameLayout.LayoutParams panel =
            (FrameLayout.LayoutParams) targetRadiusPanel.getLayoutParams();
        panel.rightMargin = safeRight + Math.round(8 * density);
        panel.topMargin = safeTop + Math.round(64 * density);
        targetRadiusPanel.setLayoutParams(panel);
        FrameLayout.LayoutParams text = (FrameLayout.LayoutParams) targetRadiusTextPanel.getLayoutParams();
        text.rightMargin = panel.rightMargin + panel.width + Math.round(8 * density);
        text.topMargin = panel.topMargin;
        targetRadiusTextPanel.setLayoutParams(text);
    }

    /**
     * Builds every overlay control hidden. refreshObjectControls decides visibility on each poll,
     * and applySafeInsets moves them when the insets change.
     */
    private void createObjectControls(FrameLayout root) {
        float density = getResources().getDisplayMetrics().density;
        objectControls = new LinearLayout(this);
        objectControls.setOrientation(LinearLayout.VERTICAL);
        objectControls.setVisibility(View.GONE);
        rotateButton = objectButton(text(R.string.rotate), "↻");
        placeButton = objectButton(text(R.string.place), "✓");
        cancelButton = objectButton(text(R.string.cancel), "×");
        // The rotate button gets inverted colours and a plain description instead of the
        // selected-object phrase.
        GradientDrawable rotate = objectControlBackground(density);
        rotate.setColor(Color.rgb(35, 60, 112));
        rotateButton.setBackground(rotate);
        rotateButton.setTextColor(Color.WHITE);
        rotateButton.setContentDescription(text(R.string.rotate));
        objectCost = new TextView(this);
        objectCost.setTextColor(Color.WHITE);
        objectCost.setTextSize(16);
        objectCost.setGravity(Gravity.CENTER);
        objectControls.addView(objectCost);
        // Object panel order is the cost label, then rotate, place and cancel, each 52 by 48 dp.
        for (Button button : new Button[] { rotateButton, placeButton, cancelButton }) {
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(Math.round(52 * density), Math.round(48 * density));
            params.leftMargin = params.rightMargin = Math.round(4 * density);
            objectControls.addView(button, params);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        params.rightMargin = Math.round(8 * density);
        root.addView(objectControls, params);
        // Each handler acts only for the started active instance but always refreshes, so the
        // enabled states follow the preview's new state.
        rotateButton.setOnClickListener(ignored -> {
            if (active == this && started) touch.rotateObjectPreview();
            refreshObjectControls();
        });
        placeButton.setOnClickListener(ignored -> {
            if (active == this && started) touch.placeObjectPreview();
            refreshObjectControls();
        });
        cancelButton.setOnClickListener(ignored -> {
            if (active == this && started) touch.cancelObjectPreview();
            refreshObjectControls();
        });
        settingsButton = objectButton(text(R.string.interface_settings), "⚙");
        settingsButton.setContentDescription(text(R.string.interface_settings));
        settingsButton.setVisibility(View.GONE);
        FrameLayout.LayoutParams settings = new FrameLayout.LayoutParams(
            Math.round(52 * density), Math.round(48 * density),
            Gravity.TOP | Gravity.RIGHT);
        settings.rightMargin = settings.topMargin = Math.round(8 * density);
        root.addView(settingsButton, settings);
        settingsButton.setOnClickListener(ignored -> {
            if (active == this && started) showTouchSettings();
        });
        testingCheats = new CheckBox(this);
        testingCheats.setText("testingcheats");
        testingCheats.setTextColor(Color.rgb(35, 60, 112));
        testingCheats.setButtonTintList(ColorStateList.valueOf(Color.rgb(35, 60, 112)));
        testingCheats.setBackground(objectControlBackground(density));
        testingCheats.setMinHeight(Math.round(48 * density));
        testingCheats.setPadding(Math.round(6 * density), 0, Math.round(12 * density), 0);
        testingCheats.setVisibility(View.GONE);
        // Toggles go straight to the touch layer. refreshObjectControls unchecks the box when
        // native code disallows testing cheats, which also fires this listener with false.
        testingCheats.setOnCheckedChangeListener(
            (ignored, enabled) -> touch.testingCheats(enabled));
        FrameLayout.LayoutParams cheats = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            settings.gravity);
        cheats.rightMargin = settings.rightMargin;
        cheats.topMargin = settings.topMargin;
        root.addView(testingCheats, cheats);
        targetRadiusPanel = new FrameLayout(this);
        targetRadiusPanel.setClipChildren(false);
        targetRadiusPanel.setBackground(objectControlBackground(density));
        targetRadiusPanel.setVisibility(View.GONE);
        // The panel is 52 dp wide and 144 dp tall. The seek bar is given swapped dimensions and
        // rotated -90 degrees so it fills the panel vertically. Forcing LTR keeps the rotated
        // direction the same in right-to-left locales.
        int height = Math.round(144 * density);
        int width = Math.round(52 * density);
        SeekBar area = new SeekBar(this);
        area.setRotation(-90);
        area.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Progress is offset by MIN_TARGET_RADIUS, so progress 0 is the minimum radius. The
        // description reports the diameter, twice the radius.
        area.setMax(GamePreferences.MAX_TARGET_RADIUS - GamePreferences.MIN_TARGET_RADIUS);
        int savedRadius = GamePreferences.targetRadius();
        area.setProgress(savedRadius - GamePreferences.MIN_TARGET_RADIUS);
        area.setContentDescription(text(R.string.target_area_diameter, savedRadius * 2));
        area.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                // Only user drags save a radius; programmatic progress changes write nothing.
                if (!user) return;
                int radius = progress + GamePreferences.MIN_TARGET_RADIUS;
                GamePreferences.targetRadius(radius);
                seekBar.setContentDescription(text(R.string.target_area_diameter, radius * 2));
                targetRadiusHint.setVisibility(View.GONE);
                // Previews the target area at the new radius and hides the one-time hint once the
                // user interacts.
                touch.showTargetArea(radius);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                targetRadiusHint.setVisibility(View.GONE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        targetRadiusPanel.addView(area, new FrameLayout.LayoutParams(
            height, width, Gravity.CENTER));
        root.addView(targetRadiusPanel, new FrameLayout.LayoutParams(
            width, height, Gravity.TOP | Gravity.RIGHT));
        targetRadiusTextPanel = new LinearLayout(this);
        targetRadiusTextPanel.setOrientation(LinearLayout.VERTICAL);
        targetRadiusTextPanel.setGravity(Gravity.RIGHT);
        targetRadiusTextPanel.setVisibility(View.GONE);
        targetRadiusTextPanel.addView(targetRadiusText(R.string.target_area_label, density),
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The hint starts hidden; refreshObjectControls shows it once, the first time the panel
        // appears.
        targetRadiusHint = targetRadiusText(R.string.target_area_hint, density);
        targetRadiusHint.setVisibility(View.GONE);
        LinearLayout.LayoutParams hint = new LinearLayout.LayoutParams(
            Math.round(248 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
        hint.topMargin = Math.round(6 * density);
        targetRadiusTextPanel.addView(targetRadiusHint, hint);
        root.addView(targetRadiusTextPanel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.RIGHT));
        // Initial placement uses the current insets, which stay zero until the first inset pass.
        positionTargetRadiusControls(density);
        toolsButton = objectButton(text(R.string.tools_menu), "…");
        toolsButton.setContentDescription(text(R.string.tools_menu));
        toolsButton.setVisibility(View.GONE);
        FrameLayout.LayoutParams tools = new FrameLayout.LayoutParams(
            Math.round(52 * density), Math.round(48 * density),
            Gravity.BOTTOM | Gravity.RIGHT);
        tools.rightMargin = tools.bottomMargin = Math.round(8 * density);
        root.addView(toolsButton, tools);
        // Tap and long press both open the tool wheel; returning true keeps the long press from
        // also firing a click.
        toolsButton.setOnClickListener(ignored -> showToolMenu());
        toolsButton.setOnLongClickListener(ignored -> {
            showToolMenu();
            return true;
        });

        photoControls = new LinearLayout(this);
        photoControls.setVisibility(View.GONE);
        Button takePhoto = objectButton(text(R.string.take_photo), text(R.string.take_photo));
        Button closePhoto = objectButton(text(R.string.cancel), text(R.string.cancel));
        // Both photo buttons send a controller key through the touch layer, and photoKey checks
        // again that photo mode is still usable.
        takePhoto.setOnClickListener(ignored -> photoKey(67));
        closePhoto.setOnClickListener(ignored -> photoKey(27));
        for (Button button : new Button[] { takePhoto, closePhoto }) {
            button.setTextSize(14);
            button.setPadding(Math.round(12 * density), 0, Math.round(12 * density), 0);
            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(48 * density));
            buttonLayout.leftMargin = Math.round(6 * density);
            photoControls.addView(button, buttonLayout);
        }
        FrameLayout.LayoutParams photo = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.RIGHT);
        photo.rightMargin = photo.bottomMargin = Math.round(8 * density);
        root.addView(photoControls, photo);
    }

    /**
     * Photo controls require the live context, no open overlay and a native report that photo mode
     * is active.
     */
    private boolean canUsePhotoControls(int context) {
        return active == this && started && context == TouchLayer.LIVE && !inputOverlayOpen()
            && nativeTouchPhoto();
    }

    /**
     * The context is read fresh, so a click arriving after the mode changed is dropped.
     */
    private void photoKey(int key) {
        int context = nativeTouchContext();
        if (canUsePhotoControls(context)) touch.controllerKey(key);
    }

    /**
     * The FPS overlay fills the root minus the safe insets.
     */
    private FrameLayout.LayoutParams fpsLayout() {
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        layout.setMargins(safeLeft, safeTop, safeRight, safeBottom);
        return layout;
    }

    /**
     * Hides the overlay unless the first frame was seen and this instance is active and focused.
     * The fps_counter option is reread each time, and values other than "1" and "2" count as "0".
     */
    private void updateFpsOverlay() {
        if (!firstFrame || active != this || !hasWindowFocus()) {
            stopFpsOverlay();
            return;
        }
        String mode = launch.option("fps_counter");
        if (!"1".equals(mode) && !"2".equals(mode)) mode = "0";
        // A mode change tears down the old overlay and creates a new one. A null result from
        // FpsOverlay.create leaves no overlay.
        if (!mode.equals(fpsMode)) {
            if (fpsOverlay != null) {
                stopFpsOverlay();
                root.removeView(fpsOverlay);
                fpsOverlay = null;
            }
            fpsMode = mode;
            fpsOverlay = FpsOverlay.create(this, mode, GameActivity::nativeFrameTimes,
                GameActivity::fpsRenderer, GameActivity::nativeFpsLimit,
                GameActivity::nativeGpuStrings);
            // Index 1 places the overlay above the surface view and below the touch layer and
            // every other control.
            if (fpsOverlay != null) root.addView(fpsOverlay, 1, fpsLayout());
        }
        if (fpsOverlay != null) {
            fpsOverlay.setVisibility(View.VISIBLE);
            fpsOverlay.start();
        }
    }

    // Called from native code when the renderer fails.
    private void nativeRendererFailed(String failure, boolean deviceLost, boolean skipReport) {
        // Logs the failure, reports it unless skipReport is set, then reopens the launcher and
        // kills the whole process, so the next launch starts in a fresh process.
        Log.e("Sims2", "renderer failure (" + (deviceLost ? "GPU device lost" : "did not start")
            + "): " + failure);
        if (!skipReport) launch.rendererFailed(failure, deviceLost);
        Launch.openLauncher(this, launch.distribution());
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Label for the renderer code native code reports. Codes 0 and 2 to 4 match those chosen in
     * onCreate; 1 and any unknown code read as plain "gles".
     */
    private static String fpsRenderer() {
        switch (nativeRendererActive()) {
            case 0: return "gles (Direct3D 9 layer)";
            case 2: return "vulkan";
            case 3: return "vulkan (turnip)";
            case 4: return "vulkan (panvk)";
            default: return "gles";
        }
    }

    /**
     * Stops and hides the overlay but keeps it attached, so updateFpsOverlay can restart it while
     * the mode is unchanged.
     */
    private void stopFpsOverlay() {
        if (fpsOverlay != null) {
            fpsOverlay.stop();
            fpsOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Valid only for a snapshot taken in buy or build context, and only while context, size and
     * epoch are all unchanged.
     */
    private boolean toolMenuValid() {
        return active == this && started
            && (toolMenuContext == TouchLayer.BUY || toolMenuContext == TouchLayer.BUILD)
            && nativeTouchContext() == toolMenuContext
            && nativeTouchGameSize() == toolMenuSize
            && nativeTouchLayoutEpoch() == toolMenuEpoch;
    }

    /**
     * Input is unblocked only when focused and no settings, text or cheat dialog or pending cheat
     * remains. A target menu cannot be open here, because each menu refuses to open while the
     * other is up.
     */
    private void closeToolMenu() {
        if (toolMenu == null) return;
        root.removeView(toolMenu);
        toolMenu = null;
        if (active == this) {
            touch.setBlocked(!hasWindowFocus()
                || settingsDialog != null || textDialog != null
                || cheatDialog != null || cheatSerial != 0);
            if (gamepad != null) {
                gamepad.setEnabledInput(hasWindowFocus() && settingsDialog == null
                    && textDialog == null && cheatDialog == null && cheatSerial == 0);
            }
        }
        refreshObjectControls();
    }

    /**
     * Radial menu of nine tool buttons around a central close button on a translucent scrim. It
     * needs the game-tools preference, no other overlay or pending text, and a buy or build
     * snapshot.
     */
    private void showToolMenu() {
        if (active != this || !started || inputOverlayOpen() || textSerial != 0
            || !GamePreferences.showGameTools()) return;
        toolMenuContext = nativeTouchContext();
        toolMenuSize = nativeTouchGameSize();
        toolMenuEpoch = nativeTouchLayoutEpoch();
        if (!toolMenuValid()) return;
        touch.setBlocked(true);
        if (gamepad != null) gamepad.setEnabledInput(false);
        toolMenu = new FrameLayout(this);
        toolMenu.setBackgroundColor(0x9907172E);
        toolMenu.setOnClickListener(ignored -> closeToolMenu());
        // The array index is the tool number sent to nativeTouchToolMenu, so reordering changes
        // which tool each button requests. Labels and icons must stay parallel.
        int[] labels = {
            R.string.tool_hand, R.string.tool_eyedropper, R.string.tool_design,
            R.string.tool_sledgehammer, R.string.tool_day_night, R.string.tool_45_degree,
            R.string.tool_top_down, R.string.tool_undo, R.string.tool_redo
        };
        int[] icons = {
            R.drawable.tool_hand, R.drawable.tool_eyedropper, R.drawable.tool_design,
            R.drawable.tool_sledgehammer, R.drawable.tool_day_night, R.drawable.tool_45_degree,
            R.drawable.tool_top_down, R.drawable.tool_undo, R.drawable.tool_redo
        };
        float density = getResources().getDisplayMetrics().density;
        // The radius is the smaller of 36% of root height and 180 dp. A 1000 px root at density 2
        // gives min(360, 360) = 360 px.
        float radius = Math.min(root.getHeight() * .36f, 180 * density);
        for (int i = 0; i < labels.length; i++) {
            Button button = objectButton(text(labels[i]), text(labels[i]));
            button.setTextSize(13);
            button.setPadding(Math.round(4 * density), 0, Math.round(4 * density), 0);
            button.setContentDescription(text(labels[i]));
            button.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(Math.min(100 * density, .6f * radius)),
                Math.round(72 * density), Gravity.CENTER);
            // Button i sits at angle 2πi/9, clockwise from the top. With radius 360, tool 0 is at
            // (0, -360) and tool 1 at about (231, -276).
            double angle = 2 * Math.PI * i / labels.length;
            button.setTranslationX((float) Math.sin(angle) * radius);
            button.setTranslationY(-(float) Math.cos(angle) * radius);
            toolMenu.addView(button, params);
            int tool = i;
            // Validity is read before closing, and the snapshot is sent with the tool index. A
            // false return from native code shows the choose-tool notice.
            button.setOnClickListener(ignored -> {
                boolean valid = toolMenuValid();
                int context = toolMenuContext;
                long size = toolMenuSize;
                long epoch = toolMenuEpoch;
                closeToolMenu();
                if (valid && !nativeTouchToolMenu(tool, context, size, epoch))
                    touchNotice(text(R.string.choose_tool));
            });
        }
        Button close = objectButton(text(R.string.close), "×");
        close.setContentDescription(text(R.string.close));
        toolMenu.addView(close, new FrameLayout.LayoutParams(
            Math.round(56 * density), Math.round(56 * density), Gravity.CENTER));
        close.setOnClickListener(ignored -> closeToolMenu());
        root.addView(toolMenu, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        refreshObjectControls();
    }

    /**
     * Recomputes the visibility and enabled state of every overlay control from live native state.
     * It runs on each poll and after any overlay opens or closes.
     */
    private void refreshObjectControls() {
        if (objectControls == null || touch == null) return;
        boolean interactive = active == this && started && !inputOverlayOpen();
        // The object panel shows for object placement or for town-lot mode; town-lot mode hides
        // place and cancel, leaving only rotate.
        boolean objects = interactive && touch.objectControlsVisible();
        boolean townLot = interactive && touch.townLotControlsVisible();
        objectControls.setVisibility(objects || townLot ? View.VISIBLE : View.GONE);
        placeButton.setVisibility(townLot ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(townLot ? View.GONE : View.VISIBLE);
        int context = nativeTouchContext();
        boolean allowTestingCheats = nativeTestingCheats();
        // Unchecking here also tells the touch layer through the checkbox listener.
        if (!allowTestingCheats && testingCheats.isChecked())
            testingCheats.setChecked(false);
        boolean showTestingCheats =
            interactive && firstFrame && allowTestingCheats && context == TouchLayer.LIVE;
        testingCheats.setVisibility(showTestingCheats ? View.VISIBLE : View.GONE);
        // The testing-cheats hint shows once, decided by preferences, and only while the window is
        // focused.
        if (showTestingCheats && hasWindowFocus()
            && GamePreferences.takeTestingCheatsHint(getIntent().hasExtra("userdata"))) {
            touchNotice(text(R.string.testing_cheats_hint));
        }
        photoControls.setVisibility(canUsePhotoControls(context) ? View.VISIBLE : View.GONE);
        // Of MODAL, OPTIONS, LOADING and TEXT_FOCUS, only OPTIONS may be set for the settings
        // button to show.
        boolean settings = active == this && started && !inputOverlayOpen()
            && (context & (TouchLayer.MODAL | TouchLayer.OPTIONS | TouchLayer.LOADING
                | TouchLayer.TEXT_FOCUS)) == TouchLayer.OPTIONS;
        settingsButton.setVisibility(settings ? View.VISIBLE : View.GONE);
        // Target-radius controls need the settings-button conditions plus focus and the touch
        // layer's check that the options belong to a lot.
        boolean targetRadius = settings && hasWindowFocus() && touch.optionsInLot(context);
        targetRadiusPanel.setVisibility(targetRadius ? View.VISIBLE : View.GONE);
        targetRadiusTextPanel.setVisibility(targetRadius ? View.VISIBLE : View.GONE);
        if (!targetRadius) targetRadiusHint.setVisibility(View.GONE);
        else if (!GamePreferences.targetRadiusHintShown()) {
            targetRadiusHint.setVisibility(View.VISIBLE);
            GamePreferences.markTargetRadiusHintShown();
        }
        // Radius 0 hides the target-area preview.
        touch.showTargetArea(targetRadius ? GamePreferences.targetRadius() : 0);
        boolean tools = active == this && started && !inputOverlayOpen()
            && GamePreferences.showGameTools()
            && (context == TouchLayer.BUY || context == TouchLayer.BUILD);
        toolsButton.setVisibility(tools ? View.VISIBLE : View.GONE);
        // A negative cost means none to show; cost 120 displays as "§ 120".
        int cost = objects ? nativeTouchObjectCost() : -1;
        objectCost.setText(cost >= 0 ? "§ " + cost : "");
        objectCost.setVisibility(cost >= 0 ? View.VISIBLE : View.GONE);
        boolean preview = objects && touch.canUseObjectPreview();
        // Disabled buttons are dimmed to 45% opacity as well as disabled.
        rotateButton.setEnabled(preview || townLot);
        placeButton.setEnabled(preview);
        cancelButton.setEnabled(objects && touch.canCancelObject());
        rotateButton.setAlpha(preview || townLot ? 1f : .45f);
        placeButton.setAlpha(preview ? 1f : .45f);
    }

    /**
     * On API 30 and later the insets are the union of system bars and cutout. Older versions use
     * system window insets, widened on API 28 and 29 by the cutout's safe insets.
     */
    private void applySafeInsets(WindowInsets insets) {
        int left;
        int top;
        int right;
        int bottom;
        if (Build.VERSION.SDK_INT >= 30) {
            Insets safe = insets.getInsets(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            left = safe.left;
            top = safe.top;
            right = safe.right;
            bottom = safe.bottom;
        } else {
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
        }
        if (Build.VERSION.SDK_INT >= 28 && Build.VERSION.SDK_INT < 30
            && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            left = Math.max(left, cutout.getSafeInsetLeft());
            top = Math.max(top, cutout.getSafeInsetTop());
            right = Math.max(right, cutout.getSafeInsetRight());
            bottom = Math.max(bottom, cutout.getSafeInsetBottom());
        }
        // On API 31 and later each rounded corner widens its two edges by r(1 - √½), the inward
        // depth of the arc's 45-degree point; radius 100 px gives ceil(29.29) = 30. Indices below
        // BOTTOM_RIGHT are the top corners.
        if (Build.VERSION.SDK_INT >= 31) {
            for (int i = 0; i < 4; i++) {
                RoundedCorner corner = insets.getRoundedCorner(i);
                if (corner == null) continue;
                int inset = (int) Math.ceil(corner.getRadius() * (1 - Math.sqrt(.5)));
                if (i == RoundedCorner.POSITION_TOP_LEFT || i == RoundedCorner.POSITION_BOTTOM_LEFT)
                    left = Math.max(left, inset);
                else right = Math.max(right, inset);
                if (i < RoundedCorner.POSITION_BOTTOM_RIGHT)
                    top = Math.max(top, inset);
                else bottom = Math.max(bottom, inset);
            }
        }
        // Unchanged insets return early. Otherwise the target menu closes and touches are
        // released, because on-screen positions shift, and every control is re-margined.
        if (left == safeLeft && top == safeTop && right == safeRight && bottom == safeBottom) return;
        safeLeft = left;
        safeTop = top;
        safeRight = right;
        safeBottom = bottom;
        closeTargetMenu();
        if (touch != null) touch.releaseAll();
        FrameLayout.LayoutParams panel = (FrameLayout.LayoutParams) objectControls.getLayoutParams();
        panel.leftMargin = safeLeft;
        panel.rightMargin = safeRight + Math.round(8 * getResources().getDisplayMetrics().density);
        panel.topMargin = safeTop;
        panel.bottomMargin = safeBottom;
        objectControls.setLayoutParams(panel);
        FrameLayout.LayoutParams settings =
            (FrameLayout.LayoutParams) settingsButton.getLayoutParams();
        settings.leftMargin = safeLeft;
        settings.rightMargin = safeRight + Math.round(8 * getResources().getDisplayMetrics().density);
        settings.topMargin = safeTop + Math.round(8 * getResources().getDisplayMetrics().density);
        settings.bottomMargin = safeBottom;
        settingsButton.setLayoutParams(settings);
        FrameLayout.LayoutParams cheats = (FrameLayout.LayoutParams) testingCheats.getLayoutParams();
        cheats.rightMargin = settings.rightMargin;
        cheats.topMargin = settings.topMargin;
        testingCheats.setLayoutParams(cheats);
        positionTargetRadiusControls(getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams tools = (FrameLayout.LayoutParams) toolsButton.getLayoutParams();
        tools.rightMargin = safeRight + Math.round(8 * getResources().getDisplayMetrics().density);
        tools.bottomMargin = safeBottom + Math.round(8 * getResources().getDisplayMetrics().density);
        toolsButton.setLayoutParams(tools);
        if (fpsOverlay != null) fpsOverlay.setLayoutParams(fpsLayout());
        FrameLayout.LayoutParams photo = (FrameLayout.LayoutParams) photoControls.getLayoutParams();
        photo.rightMargin = tools.rightMargin;
        photo.bottomMargin = tools.bottomMargin;
        photoControls.setLayoutParams(photo);
    }

    /**
     * Null selects the default "userdata" directory. Any other name must be "userdata-qa-" plus 1
     * to 64 letters, digits, underscores or hyphens: "userdata-qa-run_1" passes,
     * "userdata-qa-../x" throws, so the name stays a single directory under base.
     */
    static String userdataName(String requested) {
        if (requested == null) return "userdata";
        if (!requested.matches("userdata-qa-[A-Za-z0-9_-]{1,64}"))
            throw new IllegalArgumentException("Invalid QA profile name");
        return requested;
    }

    /**
     * Builds an ascending, comma-separated list of distinct rounded refresh rates between 30 and
     * 240 among modes at the current resolution. Modes of 60.0, 90.0 and 119.9 give "60,90,120";
     * none gives an empty string.
     */
    static String displayRates(Display display) {
        Display.Mode current = display.getMode();
        TreeSet<Integer> detected = new TreeSet<>();
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
            int rate = Math.round(mode.getRefreshRate());
            if (rate >= 30 && rate <= 240) detected.add(rate);
        }
        StringBuilder rates = new StringBuilder();
        for (int rate : detected) {
            if (rates.length() > 0) rates.append(',');
            rates.append(rate);
        }
        return rates.toString();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Preferences and the launch record come first, because strings, options and failure
        // reporting all depend on them.
        GamePreferences.initControls(this);
        launch = Launch.attach(this);
        // Language comes from S2_STEAM_LANGUAGE, then S2_LANGUAGE, then the game_language option;
        // an empty value counts as unset.
        String language = System.getenv("S2_STEAM_LANGUAGE");
        if (language == null || language.isEmpty()) language = System.getenv("S2_LANGUAGE");
        if (language == null || language.isEmpty()) language = launch.option("game_language");
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(GamePreferences.gameLocale(language, Locale.getDefault()));
        strings = createConfigurationContext(configuration);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // On API 33 and later, back gestures reach onBackPressed through the dispatcher.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
        // The touch layer exists before the handoff below, so it can take over the previous
        // instance's pending command.
        touch = new TouchLayer(this, false);
        StylusInput.attach(touch);
        try {
            Os.setenv("S2_SYSTEM_LANGUAGE", GamePreferences.systemLanguage(Locale.getDefault()), true);
        } catch (ErrnoException e) {
            Log.w("Sims2", "System language: " + e);
        }
        // An older instance still marked active is stopped: polling, FPS overlay, target menu and
        // text session. Its pending touch command moves to the new layer and its touches are
        // released before this instance becomes active.
        if (active != null && active != this) {
            active.controlHandler.removeCallbacks(active.updateControls);
            active.stopFpsOverlay();
            active.closeTargetMenu();
            active.cancelTextSession();
            if (active.touch != null) {
                touch.takePendingCommand(active.touch);
                active.touch.releaseAll();
                active.touch.releaseLocal();
            }
        }
        active = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        WindowManager.LayoutParams parameters = getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= 28)
            parameters.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // Picks the fastest mode at the current resolution; with 60 Hz and 120 Hz modes available,
        // 120 Hz is requested.
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        Display.Mode fastest = current;
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                && mode.getPhysicalHeight() == current.getPhysicalHeight()
                && mode.getRefreshRate() > fastest.getRefreshRate()) fastest = mode;
        }
        parameters.preferredDisplayModeId = fastest.getModeId();
        preferredRefreshRate = fastest.getRefreshRate();
        try {
            Os.setenv("S2_DISPLAY_RATES", displayRates(display), true);
        } catch (ErrnoException e) {
            Log.w("Sims2", "Display rates: " + e);
        }
        getWindow().setAttributes(parameters);
        hideSystemUi();
        base = new File(Environment.getExternalStorageDirectory(), "Sims2");
        // Failures before the engine loads report to the launch record, reopen the launcher and
        // finish, leaving `started` false.
        String archiveProblem = launch.archiveProblem();
        if (archiveProblem != null) {
            launch.failed(archiveProblem);
            Launch.openLauncher(this, launch.distribution());
            finish();
            return;
        }
        File userData;
        try { userData = new File(base, userdataName(getIntent().getStringExtra("userdata"))); }
        catch (IllegalArgumentException e) { launch.failed(e.getMessage());
            Launch.openLauncher(this, launch.distribution()); finish(); return; }
        // Probes writability by creating and deleting a temp file in the profile directory.
        // Access-denied and read-only errors are reported as a storage failure; others as a
        // general open failure with the error text.
        try {
            Files.delete(Files.createTempFile(
                Files.createDirectories(userData.toPath()), "s2-write-", ".tmp"));
        } catch (IOException e) {
            Log.w("Sims2", "Cannot write game profile " + userData, e);
            String detail = e.getMessage();
            boolean denied = e instanceof AccessDeniedException
                || detail != null && (detail.contains("Permission denied")
                || detail.contains("Read-only file system"));
            if (denied) launch.storageFailed(text(R.string.profile_write_denied, userData.getPath()));
            else launch.failed(text(R.string.profile_open_failed, userData.getPath(),
                detail == null ? e.toString() : detail));
            Launch.openLauncher(this, launch.distribution());
            finish();
            return;
        }
        // When the engine still needs unpacking, a progress screen is shown instead. showUnpacking
        // recreates the activity afterwards, so onCreate runs again from the top.
        if (NativeLibrary.needsUnpack(this, "sims2")) {
            showUnpacking();
            return;
        }
        try {
            NativeLibrary.load(this, "sims2");
            String requestedRenderer = launch.renderer();
            // Maps the renderer option to the integer code native code and fpsRenderer use; any
            // unrecognised or missing value maps to 1.
            int renderer = "vulkan".equals(requestedRenderer) ? 2
                : "vulkan-turnip".equals(requestedRenderer)
                    || "turnip".equals(requestedRenderer) ? 3
                : "vulkan-panvk".equals(requestedRenderer)
                    || "panvk".equals(requestedRenderer) ? 4
                : "legacy".equals(requestedRenderer) ? 0
                : 1;
            nativeRenderer(renderer, getApplicationInfo().nativeLibraryDir,
                getCacheDir().getAbsolutePath());
        } catch (LinkageError | IOException e) {
            launch.failed(e.getMessage());
            Launch.openLauncher(this, launch.distribution());
            finish();
            return;
        }
        // Views are layered bottom to top: surface, touch layer, gamepad layer, overlay controls,
        // then the loading screen.
        started = true;
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= 29) root.setForceDarkAllowed(false);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(touch, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // Input-device callbacks for the gamepad layer run on controlHandler, the main looper.
        gamepad = new GamepadLayer(this, touch);
        root.addView(gamepad, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        ((InputManager) getSystemService(INPUT_SERVICE))
            .registerInputDeviceListener(gamepad, controlHandler);
        createObjectControls(root);
        // The insets are passed on unchanged after being recorded as margins.
        root.setOnApplyWindowInsetsListener((v, originalInsets) -> {
            applySafeInsets(originalInsets);
            return originalInsets;
        });
        // The loading screen covers the game until the poller sees the first frame and removes it.
        loadingView = new LinearLayout(this);
        loadingView.setOrientation(LinearLayout.VERTICAL);
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setBackgroundColor(Color.BLACK);
        ProgressBar spinner = new ProgressBar(this);
        loadingView.addView(spinner);
        TextView loadingText = new TextView(this);
        loadingText.setText(text(R.string.loading));
        loadingText.setTextColor(Color.WHITE);
        loadingText.setTextSize(18);
        loadingText.setGravity(Gravity.CENTER);
        loadingView.addView(loadingText);
        root.addView(loadingView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        hideSystemUi();
        // The extender option can be overridden by the qa_ts2_extender extra, but only for
        // non-default profiles and only with "0" or "1".
        String extender = launch.option("ts2_extender");
        String qaExtender = "userdata".equals(userData.getName()) ? null
            : getIntent().getStringExtra("qa_ts2_extender");
        if ("0".equals(qaExtender) || "1".equals(qaExtender)) extender = qaExtender;
        boolean enableExtender = "1".equals(extender) || "true".equals(extender);
        // Non-default profiles also skip the intro and may set the frame limit (5 to 8 only) and
        // the adaptive-interface option through environment variables for native code.
        if (!"userdata".equals(userData.getName())) {
            try { Os.setenv("PORT_SKIP_INTRO", "1", true); }
            catch (ErrnoException e) { Log.w("Sims2", "QA skip intro: " + e); }
            if ("0".equals(qaExtender) || "1".equals(qaExtender)) {
                try { Os.setenv("PORT_OPTION_TS2_EXTENDER", qaExtender, true); }
                catch (ErrnoException e) { Log.w("Sims2", "QA TS2 Extender: " + e); }
            }
            int qaFps = getIntent().getIntExtra("qa_fps", 0);
            if (qaFps >= 5 && qaFps <= 8) try {
                Os.setenv("S2_FPS_LIMIT", Integer.toString(qaFps), true);
            } catch (ErrnoException e) { Log.w("Sims2", "QA frame limit: " + e); }
            String uiLayout = getIntent().getStringExtra("qa_adaptive_ui");
            if ("0".equals(uiLayout) || "1".equals(uiLayout)) {
                try { Os.setenv("PORT_OPTION_ADAPTIVE_UI", uiLayout, true); }
                catch (ErrnoException e) { Log.w("Sims2", "QA adaptive interface: " + e); }
            }
        }
        // Only the default profile can arm the one-shot minimal-graphics run. The marker path
        // tells native code where the once-flag lives.
        if ("userdata".equals(userData.getName())) {
            File marker = GamePreferences.launcherFlag(this, "minimal-graphics.once");
            boolean armed = GamePreferences.armMinimalGraphics(marker, new File(userData,
                "Documents/EA Games/The Sims 2 Legacy/Config/port-graphics-before-minimal.txt"));
            if (armed) {
                try {
                    Os.setenv("PORT_OPTION_MINIMAL_GRAPHICS", "1", true);
                    Os.setenv("PORT_MINIMAL_GRAPHICS_ONCE", marker.getAbsolutePath(), true);
                } catch (ErrnoException e) {
                    Log.w("Sims2", "minimal graphics: " + e);
                }
            }
        }
        scanMods(userData);
        SessionLog.begin(this, userData);
        // Extra engine arguments come from args.txt under base, trimmed.
        String args = TouchLayer.readText(new File(base, "args.txt")).trim();
        launch.starting();
        // Asset preparation runs off the UI thread. The extender assets variable is cleared first,
        // so a failed or disabled preparation leaves no stale path; extender failures only show a
        // toast and do not stop the launch.
        new Thread(() -> {
            try {
                File assets = GameAssets.prepare(getAssets(), getFilesDir());
                ExtenderAssets.Splash splash = null;
                try {
                    Os.setenv("S2_TS2_EXTENDER_ASSETS", "", true);
                    File extenderAssets = enableExtender ? ExtenderAssets.prepare(this, userData) : null;
                    if (extenderAssets != null) {
                        Os.setenv("S2_TS2_EXTENDER_ASSETS", extenderAssets.getAbsolutePath(), true);
                        splash = ExtenderAssets.splash(extenderAssets, userData);
                    }
                } catch (IOException | ErrnoException e) {
                    Log.w("Sims2", "TS2 Extender ZIP: " + e);
                    runOnUiThread(() -> touchNotice("TS2 Extender ZIP: " + e.getMessage()));
                }
                ExtenderAssets.Splash launchSplash = splash;
                runOnUiThread(() -> {
                    // Skips the start if this instance was superseded or is finishing while assets
                    // were prepared.
                    if (active != this || isFinishing()) return;
                    if (launchSplash != null) {
                        ImageView artwork = new ImageView(this);
                        artwork.setImageBitmap(launchSplash.image);
                        artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // Before the first layout the view height is zero, so the display height
                        // is used. The splash takes coverage of it; 1080 px at coverage 0.5 gives
                        // 540 px.
                        int height = loadingView.getHeight();
                        if (height == 0) height = getResources().getDisplayMetrics().heightPixels;
                        loadingView.removeAllViews();
                        loadingView.addView(artwork, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            Math.round(height * launchSplash.coverage)));
                    }
                    // The presence of a "verbose" file under base turns on verbose engine output.
                    boolean verbose = new File(base, "verbose").exists();
                    if (!nativeStart(launch.folder("game").getAbsolutePath(),
                        userData.getAbsolutePath(), assets.getAbsolutePath(), args, verbose)) {
                        launch.failed(text(R.string.engine_start_failed));
                        Launch.openLauncher(this, launch.distribution());
                        finish();
                    }
                });
            } catch (IOException e) {
                runOnUiThread(() -> {
                    if (active != this) return;
                    launch.failed(e.getMessage());
                    Launch.openLauncher(this, launch.distribution());
                    finish();
                });
            }
        }, "Port resources").start();
    }

    // Called from native code when the engine exits.
    private void nativeExited(int status) {
        // Statuses 65 to 67 are reported as failures (67 with the image-mismatch text) and reopen
        // the launcher. Every status is passed to launch.exiting.
        if (status == 67) launch.failed(text(R.string.image_mismatch));
        else if (status == 65 || status == 66)
            launch.failed(text(R.string.engine_start_failed));
        launch.exiting(status, null);
        if (status >= 65 && status <= 67) Launch.openLauncher(this, launch.distribution());
    }

    /**
     * True for the active instance, or for any instance once none is active. A superseded instance
     * therefore leaves native sessions alone, while the last one can still cancel them.
     */
    private boolean ownsInput() {
        return active == this || active == null;
    }

    private final Handler controlHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs every 250 ms while this instance is active and started; it reschedules itself at the
     * end. onPause removes it and onResume posts a fresh run.
     */
    private final Runnable updateControls = new Runnable() {
        @Override
        public void run() {
            if (active != GameActivity.this || !started || touch == null) return;
            long state = nativeHudState();
            // Bit 0x80000000 of the HUD state is read as the first-frame flag. It removes the
            // loading screen exactly once.
            if (!firstFrame && (state & 0x80000000L) != 0) {
                firstFrame = true;
                root.removeView(loadingView);
                loadingView = null;
                launch.firstFrame(root);
                updateFpsOverlay();
            }
            // Context and tool token are synced and commands polled before the menus' validity
            // checks, so those checks see the latest state.
            touch.syncContext(nativeTouchContext());
            touch.syncToolToken(nativeTouchToolToken());
            touch.pollCommands();
            if (toolMenu != null && !toolMenuValid()) closeToolMenu();
            if (targetMenu != null && !targetMenu.isCurrent()) closeTargetMenu();
            refreshObjectControls();
            showModsHint();
            showTimeHint();
            showFloorHint();
            // Follows pending text and cheat serials until a final status clears them.
            if (textSerial != 0)
                handleTextReceipt(nativeTouchReplaceTextStatus(textSerial));
            if (cheatSerial != 0)
                handleCheatReceipt(nativeCheatsStatus(cheatSerial));
            // Shows the requested scale next to the one native code reports as applied.
            if (settingsDialog != null && scaleStatus != null)
                scaleStatus.setText(text(R.string.scale_status,
                    desiredScale, nativeTouchUiScale()));
            controlHandler.postDelayed(this, 250);
        }
    };

    /**
     * Sends the scale only if it differs from the last sent value. The value is recorded even when
     * native code refuses, so the busy notice is not repeated until the value changes.
     */
    private void submitScale() {
        if (active == this && desiredScale != lastSubmittedScale) {
            lastSubmittedScale = desiredScale;
            scaleRequested = true;
            if (!nativeTouchSetUiScale(desiredScale))
                touchNotice(text(R.string.scale_busy));
        }
    }

    /**
     * One-time hint in the live context with swipe controls enabled. It occupies the
     * settingsDialog slot, so other overlays wait until it is dismissed.
     */
    private void showTimeHint() {
        if (active != this || !started || !firstFrame || !hasWindowFocus()
            || settingsDialog != null || nativeTouchContext() != TouchLayer.LIVE
            || inputOverlayOpen() || textSerial != 0
            || !GamePreferences.uiSwipeControls() || GamePreferences.timeHintShown()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PortDialog);
        TextView message = new TextView(builder.getContext());
        message.setText(text(R.string.time_swipe_hint));
        message.setTextColor(Color.BLACK);
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        settingsDialog = builder.setTitle(text(R.string.time_controls))
            .setView(message)
            .setPositiveButton(text(R.string.done), null)
            .create();
        settingsDialog.setOnDismissListener(ignored -> {
            settingsDialog = null;
            if (active == this) {
                touch.setBlocked(!hasWindowFocus());
                hideSystemUi();
                if (gamepad != null) gamepad.setEnabledInput(hasWindowFocus());
            }
        });
        touch.setBlocked(true);
        if (gamepad != null) gamepad.setEnabledInput(false);
        refreshObjectControls();
        settingsDialog.show();
        // Marked shown right after display, so it appears once even if dismissed at once.
        GamePreferences.markTimeHintShown();
    }

    private void scanMods(File userData) {
        File downloads = new File(userData,
            "Documents/EA Games/The Sims 2 Legacy/Downloads");
        // The result lands in modsPresent, and the poller's showModsHint checks it.
        new Thread(() -> modsPresent = hasPackage(downloads, 0), "Mods scan").start();
    }

    /**
     * Depth-first search that stops at the first ".package" file, compared case-insensitively. An
     * unreadable directory yields false. The top level is depth 0, so at most nine levels are
     * searched.
     */
    static boolean hasPackage(File directory, int depth) {
        File[] entries = directory.listFiles();
        if (entries == null || depth > 8) return false;
        for (File entry : entries) {
            if (entry.isDirectory()) {
                if (hasPackage(entry, depth + 1)) return true;
            } else if (entry.getName().toLowerCase(Locale.ROOT).endsWith(".package")) {
                return true;
            }
        }
        return false;
    }

    /**
     * One-time hint when packages exist in Downloads and native code reports interface layout 1.
     */
    private void showModsHint() {
        if (!modsPresent || active != this || !started || !firstFrame || !hasWindowFocus()
            || settingsDialog != null || inputOverlayOpen() || textSerial != 0
            || nativeUiLayoutSet() != 1 || GamePreferences.modsHintShown()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PortDialog);
        TextView message = new TextView(builder.getContext());
        message.setText(text(R.string.mods_ui_hint));
        message.setTextColor(Color.BLACK);
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        settingsDialog = builder.setTitle(text(R.string.mods_ui_title))
            .setView(message)
            .setPositiveButton(text(R.string.done), null)
            .create();
        settingsDialog.setOnDismissListener(ignored -> {
            settingsDialog = null;
            if (active == this) {
                touch.setBlocked(!hasWindowFocus());
                hideSystemUi();
                if (gamepad != null) gamepad.setEnabledInput(hasWindowFocus());
            }
        });
        touch.setBlocked(true);
        if (gamepad != null) gamepad.setEnabledInput(false);
        refreshObjectControls();
        settingsDialog.show();
        GamePreferences.markModsHintShown();
    }

    /**
     * Shows a progress bar while the engine unpacks on a background thread, then recreates the
     * activity so onCreate loads the unpacked library.
     */
    private void showUnpacking() {
        launch.starting();
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.BLACK);
        TextView label = new TextView(this);
        label.setText(text(R.string.unpacking_engine));
        label.setTextColor(Color.WHITE);
        label.setTextSize(18);
        label.setGravity(Gravity.CENTER);
        view.addView(label);
        ProgressBar bar = new ProgressBar(
            this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        view.addView(bar, new LinearLayout.LayoutParams(
            Math.round(320 * getResources().getDisplayMetrics().density),
            LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(view);
        hideSystemUi();
        view.post(new Runnable() {
            @Override
            public void run() {
                long[] progress = NativeLibrary.progress();
                // Progress is read as done and total and scaled to 1000; 30 of 120 units shows
                // 250.
                if (progress != null) bar.setProgress((int)(progress[0] * 1000 / progress[1]));
                // Polling ends once the activity is finishing or destroyed.
                if (!isFinishing() && !isDestroyed()) view.postDelayed(this, 100);
            }
        });
        new Thread(() -> {
            try {
                NativeLibrary.prepare(this, "sims2");
                runOnUiThread(() -> {
                    // recreate() reruns onCreate, which now finds nothing to unpack.
                    if (!isFinishing() && !isDestroyed()) recreate();
                });
            } catch (IOException | RuntimeException | LinkageError e) {
                Log.e("Sims2", "engine unpack failed", e);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    launch.failed(String.valueOf(e.getMessage()));
                    Launch.openLauncher(this, launch.distribution());
                    finish();
                });
            }
        }, "Engine unpack").start();
    }

    /**
     * Toast shown once, after native code reports the floor button used in live, buy or build
     * context.
     */
    private void showFloorHint() {
        if (GamePreferences.floorHintShown() || !firstFrame || !hasWindowFocus()
            || inputOverlayOpen() || textSerial != 0) return;
        int context = nativeTouchContext();
        if ((context == TouchLayer.LIVE || context == TouchLayer.BUY || context == TouchLayer.BUILD)
            && nativeTouchFloorButtonUsed()) {
            touchNotice(text(R.string.floor_swipe_hint));
            GamePreferences.markFloorHintShown();
        }
    }

    /**
     * The current native scale is clamped to 100 to 300 and mapped to slider progress 0 to 200;
     * scale 150 becomes progress 50. Scale is submitted only when a drag ends and on dismissal,
     * not on every step.
     */
    private void showTouchSettings() {
        if (active != this || !started || inputOverlayOpen() || textSerial != 0) return;
        touch.setBlocked(true);
        desiredScale = Math.max(100, Math.min(300, nativeTouchUiScale()));
        lastSubmittedScale = desiredScale;
        scaleRequested = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PortDialog);
        Context context = builder.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        scaleStatus = new TextView(context);
        scaleStatus.setTextColor(Color.BLACK);
        scaleStatus.setText(text(R.string.scale_value, desiredScale));
        layout.addView(scaleStatus);
        SeekBar scale = new SeekBar(context);
        scale.setMax(200);
        scale.setProgress(desiredScale - 100);
        layout.addView(scale);
        scale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                desiredScale = progress + 100;
                scaleStatus.setText(text(R.string.scale_value, desiredScale));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Forces a submit at the end of the drag, even if the final value equals the
                // previous one.
                lastSubmittedScale = -1;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                submitScale();
            }
        });
        TextView help = new TextView(context);
        help.setTextColor(Color.BLACK);
        help.setText(text(R.string.gestures_help));
        // All touches are released before the swipe-controls preference changes.
        Consumer<Boolean> timeControls = enabled -> {
            touch.releaseAll();
            GamePreferences.uiSwipeControls(enabled);
        };
        controlOption(layout, R.string.ui_swipe_controls,
            GamePreferences.uiSwipeControls(), timeControls);
        controlOption(layout, R.string.show_game_tools,
            GamePreferences.showGameTools(), GamePreferences::showGameTools);
        TextView restartNote = new TextView(context);
        restartNote.setTextColor(Color.BLACK);
        restartNote.setText(text(R.string.port_settings_restart));
        layout.addView(restartNote);
        // Appends the shared port options to the same layout, followed by the gesture help.
        PortOptions.append(this, layout, launch, null);
        layout.addView(help);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        settingsDialog = builder.setTitle(text(R.string.interface_settings))
            .setView(scroll)
            .setPositiveButton(text(R.string.close), null)
            .create();
        // On dismissal, any unsent scale is submitted first. If native code then reports a
        // different value, the notice shows both; desired 200 with 150 applied names both numbers.
        settingsDialog.setOnDismissListener(ignored -> {
            submitScale();
            if (active == this && scaleRequested) {
                int applied = nativeTouchUiScale();
                if (applied != desiredScale)
                    touchNotice(text(R.string.scale_pending, desiredScale, applied));
            }
            settingsDialog = null;
            scaleStatus = null;
            if (active == this) {
                touch.setBlocked(!hasWindowFocus());
                hideSystemUi();
            }
        });
        settingsDialog.show();
        if (Build.VERSION.SDK_INT >= 29) {
            settingsDialog.getWindow().getDecorView().setForceDarkAllowed(false);
        }
    }

    /**
     * Checkbox set to the current value that reports every change to the given consumer.
     */
    private void controlOption(LinearLayout layout, int label, boolean enabled,
        Consumer<Boolean> changed) {
        CheckBox option = new CheckBox(layout.getContext());
        option.setText(text(label));
        option.setTextColor(Color.BLACK);
        option.setChecked(enabled);
        layout.addView(option);
        option.setOnCheckedChangeListener((ignored, checked) ->
            changed.accept(checked));
    }

    /**
     * Reads the text under the tap point from native code; null means nothing editable there. Text
     * longer than the editor's 128-character cap cancels the native session with a notice instead
     * of being truncated.
     */
    private void showTextEditor(float x, float y) {
        if (active != this || !started || inputOverlayOpen() || textSerial != 0) return;
        byte[] original = nativeTouchReadText(x, y);
        if (original == null) return;
        textDraft = new String(original, StandardCharsets.UTF_8);
        if (textDraft.length() > 128) {
            nativeTouchCancelText();
            touchNotice(text(R.string.field_too_long));
            return;
        }
        touch.setBlocked(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PortDialog);
        textEditor = new EditText(builder.getContext());
        textEditor.setTextColor(Color.BLACK);
        textEditor.setSingleLine(true);
        textEditor.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        textEditor.setImeOptions(EditorInfo.IME_ACTION_DONE
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        textEditor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
        textEditor.setText(textDraft);
        textEditor.setSelection(textEditor.length());
        textDialog = builder.setTitle(text(R.string.edit_text))
            .setView(textEditor)
            .setPositiveButton(text(R.string.done), null)
            .setNegativeButton(text(R.string.cancel), (dialog, which) -> cancelTextSession())
            .create();
        // Dialog buttons exist only after show, so the Done handler is attached here. It replaces
        // the default dismissal, and the dialog stays open while the request is pending.
        textDialog.setOnShowListener(dialog -> {
            textDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (textSerial != 0 || active != this) return;
                textDraft = textEditor.getText().toString();
                byte[] bytes = textDraft.getBytes(StandardCharsets.UTF_8);
                // The submission is limited to 512 UTF-8 bytes and must contain no NUL.
                if (bytes.length > 512 || textDraft.indexOf('\0') >= 0) {
                    textEditor.setError(text(R.string.invalid_text));
                    return;
                }
                handleTextReceipt(nativeTouchReplaceText(bytes));
            });
            textEditor.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_DONE) return false;
                if (textDialog != null)
                    textDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return true;
            });
            EditText editor = textEditor;
            editor.requestFocus();
            // The keyboard request is posted so it runs after focus settles, and it is dropped if
            // the editor was replaced or closed meanwhile.
            editor.post(() -> {
                if (active != this || textDialog == null || textEditor != editor) return;
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
            });
        });
        // Dismissal keeps the draft, cancels the native text session if this instance owns input,
        // and unblocks touch according to focus.
        textDialog.setOnDismissListener(dialog -> {
            if (textEditor != null) textDraft = textEditor.getText().toString();
            if (ownsInput()) nativeTouchCancelText();
            textDialog = null;
            textEditor = null;
            if (active == this) {
                touch.setBlocked(!hasWindowFocus());
                hideSystemUi();
            }
        });
        // The keyboard opens with the dialog, and the game window is not resized for it.
        textDialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        textDialog.show();
        if (Build.VERSION.SDK_INT >= 29) {
            textDialog.getWindow().getDecorView().setForceDarkAllowed(false);
        }
    }

    /**
     * Same receipt packing as the cheat path. Status 1 stores the serial and disables Done; 2 or 3
     * closes the editor. Other statuses set an error on the field, or show a toast with no editor,
     * and re-enable Done.
     */
    private void handleTextReceipt(long receipt) {
        int status = (int) receipt & 0xff;
        int serial = (int) (receipt >>> 32);
        if (textSerial != 0 && serial != textSerial) return;
        if (status == 1) {
            textSerial = serial;
            if (textDialog != null)
                textDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            return;
        }
        textSerial = 0;
        if (status == 2 || status == 3) {
            if (textDialog != null) textDialog.dismiss();
            return;
        }
        String message = status == 4 ? text(R.string.field_changed)
            : status == 5 ? text(R.string.text_cancelled)
            : status == 6 ? text(R.string.text_busy)
            : text(R.string.text_unknown);
        if (textEditor != null) textEditor.setError(message);
        else touchNotice(message);
        if (textDialog != null)
            textDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * Saves the draft and cancels the native text session only for a started instance that owns
     * input.
     */
    private void cancelTextSession() {
        if (textEditor != null) textDraft = textEditor.getText().toString();
        if (started && ownsInput()) nativeTouchCancelText();
    }

    /**
     * Legacy immersive flags for older versions; on API 30 and later the insets controller also
     * hides the bars and shows them only transiently on swipe.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The FPS overlay and the target menu follow focus; the gamepad is enabled only for the
        // focused active instance with no overlay open.
        updateFpsOverlay();
        if (!focused) closeTargetMenu();
        if (gamepad != null)
            gamepad.setEnabledInput(focused && active == this && !inputOverlayOpen());
        // A superseded instance only drops its local touch state and leaves shared native input
        // alone.
        if (active != this && active != null) {
            if (touch != null) touch.releaseLocal();
            return;
        }
        if (touch != null) {
            // Before the engine starts there is nothing to block, so local touches are just
            // released.
            if (started) touch.setBlocked(!focused || inputOverlayOpen());
            else touch.releaseLocal();
        }
        if (focused && active == this) hideSystemUi();
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer: launcher before start, then target menu, tool menu and
        // cheat UI; otherwise it goes to the game.
        if (!started) {
            Launch.openLauncher(this, launch.distribution());
            finish();
            return;
        }
        if (targetMenu != null) {
            closeTargetMenu();
            return;
        }
        if (toolMenu != null) {
            closeToolMenu();
            return;
        }
        if (active == this && cheatUi()) {
            nativeCheatsCancel();
            if (cheatDialog != null) cheatDialog.dismiss();
            return;
        }
        if (active == this) touch.back();
        hideSystemUi();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Hands the new surface to native code, hinting the preferred refresh rate on API 30 and
        // later.
        if (!started || active != this) return;
        Surface surface = holder.getSurface();
        if (Build.VERSION.SDK_INT >= 30) {
            surface.setFrameRate(preferredRefreshRate,
                Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        }
        nativeSurface(surface);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size change invalidates touch positions, so open menus and active touches are dropped.
        if (started && ownsInput() && touch != null) {
            closeTargetMenu();
            touch.releaseAll();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Passing null detaches the surface from native code after text and touch state are
        // cleared.
        if (started && ownsInput()) {
            closeTargetMenu();
            cancelTextSession();
            if (touch != null) touch.releaseAll();
            nativeSurface(null);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Activity results go to the port hooks, which the settings options may have launched.
        PortHooks.of(this).optionResult(this, request, result, data);
    }

    @Override
    protected void onPause() {
        // Polling stops first. The owning instance cancels cheats and text, releases touches and
        // pauses the engine; a superseded one only releases local touches.
        controlHandler.removeCallbacks(updateControls);
        stopFpsOverlay();
        closeTargetMenu();
        if (gamepad != null) gamepad.setEnabledInput(false);
        if (started) {
            if (ownsInput()) {
                nativeCheatsCancel();
                cancelTextSession();
                touch.releaseAll();
                nativePause(true);
            } else {
                touch.releaseLocal();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        updateFpsOverlay();
        if (gamepad != null)
            gamepad.setEnabledInput(active == this && hasWindowFocus() && !inputOverlayOpen());
        // removeCallbacks before post keeps a single poller chain running.
        if (started && active == this) {
            nativeTouchCameraContact(false);
            nativePause(false);
            controlHandler.removeCallbacks(updateControls);
            controlHandler.post(updateControls);
        }
    }

    @Override
    protected void onDestroy() {
        controlHandler.removeCallbacks(updateControls);
        stopFpsOverlay();
        closeTargetMenu();
        // The slot is cleared before dismissal, so the dialog's listener returns early;
        // cancellation and input release follow below.
        if (cheatDialog != null) {
            AlertDialog dialog = cheatDialog;
            cheatDialog = null;
            dialog.dismiss();
        }
        if (gamepad != null) {
            gamepad.release();
            ((InputManager) getSystemService(INPUT_SERVICE)).unregisterInputDeviceListener(gamepad);
        }
        if (touch != null) {
            if (started && ownsInput()) {
                nativeCheatsCancel();
                cancelTextSession();
                touch.releaseAll();
            } else {
                touch.releaseLocal();
            }
        }
        // Clears the static reference only if no newer instance has taken it.
        if (active == this) active = null;
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An open target menu gets keys first, then the gamepad layer for the focused active
        // instance, then normal dispatch.
        if (targetMenu != null && targetMenu.handlePadKey(event)) return true;
        return started && active == this && hasWindowFocus() && gamepad != null && gamepad.key(event)
            || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return started && active == this && hasWindowFocus() && gamepad != null && gamepad.motion(event)
            || super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch hides the gamepad pointer, and the event then dispatches normally.
        if (gamepad != null) gamepad.hidePointer();
        return super.dispatchTouchEvent(event);
    }

    /**
     * Native entry points. Several take the context, size and epoch snapshot so native code can
     * compare it with the current layout.
     */
    private native boolean nativeStart(String gameDir, String userData, String assets,
        String arguments, boolean verbose);
    private static native void nativeSurface(Object surface);
    private static native void nativePause(boolean paused);
    private static native void nativeRenderer(int renderer, String libraryDir, String cacheDir);
    static native int nativeRendererActive();
    private static native long nativeFrameTimes(int[] times);
    static native String nativeGpuStrings();
    /**
     * Packed HUD flags; the poller reads bit 0x80000000 as the first-frame flag.
     */
    private static native long nativeHudState();
    private static native int nativeUiLayoutSet();
    static native void nativeKey(int key, boolean down);
    static native void nativeMouseMove(float x, float y, boolean left);
    static native void nativeMouseWheel(int delta);
    static native void nativeMouseWarp(float x, float y);
    static native void nativeMouseButton(int button, boolean down);
    static native int nativeFpsLimit();
    static native long nativeTouchCursor();
    static native boolean nativeTouchCamera(float x, float y, float turn, float zoom, float pitch);
    static native void nativeTouchCameraContact(boolean down);
    static native boolean nativeTouchPan(float x, float y, float primaryX, float primaryY);
    static native boolean nativeTouchPanCas(float delta);
    /**
     * Returns a receipt with the serial in the upper 32 bits and the status in the low 8, decoded
     * by handleTextReceipt.
     */
    static native long nativeTouchReplaceText(byte[] bytes);
    static native byte[] nativeTouchReadText(float x, float y);
    static native long nativeTouchReplaceTextStatus(int serial);
    static native void nativeTouchCancelText();
    static native int nativeTouchContext();
    static native long nativeTouchGameSize();
    static native long nativeTouchLayoutEpoch();
    static native boolean nativeTouchScroll(float x, float y, int steps,
        int context, long size, long epoch);
    static native boolean nativeTouchFling(float x, float y, int steps, int context,
        long size, long epoch, long owner);
    static native void nativeTouchStopFling();
    static native boolean nativeTouchRewards();
    static native boolean nativeTouchClearCatalog();
    static native boolean nativeTouchCatalogInfo(float x, float y, int context, long size,
        long epoch);
    static native int nativeTouchHitKind(float x, float y);
    static native float[] nativeTouchUiPick(float x, float y, float radius);
    static native boolean nativeTouchObjectPreview(long token);
    static native boolean nativeTouchObjectHeightCapable(long token);
    static native long nativeTouchHeightObject(float x, float y, long token, int mode, long size,
        long epoch, int steps);
    static native int nativeCsDragBegin(int kind, float x, float y, long epoch);
    static native void nativeCsDragSample(int drag, int phase, float x, float y, float dx, float dy);
    static native boolean nativeCsPoint(float x, float y, int value, long epoch);
    static native void nativeCsCancelPoint();
    static native boolean nativeTouchToolMenu(int tool, int context, long size, long epoch);
    static native long nativeTouchToolToken();
    static native long nativeTouchFillRoom(float x, float y, long token,
        int context, long size, long epoch);
    static native long nativeTouchFillRoomStatus(int serial);
    static native int nativeTouchFillKind();
    static native int nativeTouchObjectCost();
    static native long nativeTouchRotateObject(float x, float y, long token,
        int context, long size, long epoch, int steps);
    static native long nativeTouchRotateObjectStatus(int serial);
    static native long nativeTouchSwipeFeedback();
    static native boolean nativeTouchFloorButtonUsed();
    static native WorldTarget[] nativeTouchTargets(float x, float y, int radius);
    static native boolean nativeTouchConfirmTarget(int actor, int object, long sourceToken);
    private static native boolean nativeTouchPhoto();
    static native long nativeTouchScrollOwner();
    static native boolean nativeTouchSetUiScale(int percent);
    static native int nativeTouchUiScale();
    static native boolean nativeTestingCheats();
    /**
     * Null input requests the catalog; the receipt uses the same packing as text receipts.
     */
    private static native long nativeCheatsRequest(String cheatInput);
    private static native String[] nativeCheatsRows(int serial);
    private static native long nativeCheatsStatus(int serial);
    private static native void nativeCheatsCancel();

    /**
     * Target returned by nativeTouchTargets and displayed by WorldTargetMenu: a position, an
     * anchor point, a key and the name as raw bytes, all fixed at construction.
     */
    static final class WorldTarget {
        final int x;
        final int y;
        final int anchorX;
        final int anchorY;
        final long key;
        final byte[] name;

        WorldTarget(int x, int y, int anchorX, int anchorY, long key, byte[] name) {
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.key = key;
            this.name = name;
        }
    }
}
