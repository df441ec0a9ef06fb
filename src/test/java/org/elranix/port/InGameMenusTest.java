/*
 * Tests the dialogs and bars the game shows over the engine: the cheat menu and console, the text
 * field editor, the tools ring, the photo bar and the held-object controls. device() builds a
 * fresh focused game for each test. The context and touch helpers set ShadowGameActivity fields
 * and then idle 300 ms so the game's poll acts on them. cheatStatus, textStatus and accept set how
 * the engine answers the game's next request, and calls records what the game sent. sentSince
 * reads calls from a saved size, so a check counts only what one step sent. The dialog helpers
 * always work on the latest dialog Robolectric recorded.
 */
package org.elranix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The menus and bars the game shows over the engine, driven as a player drives them. */
@RunWith(RobolectricTestRunner.class)
public class InGameMenusTest {
    /** Hit kinds: a UI element that is a text field, and the world. */
    private static final int TEXT_FIELD = 0x10 | 1, WORLD = 2;

    /**
     * Replaced before every test by device(), so no activity carries over between tests.
     */
    private GameActivity game;

    @Before
    public void device() {
        GameStart.device();
        // The shown game window has the focus, as Android gives it (Robolectric's setup does not).
        game = GameStart.game().windowFocusChanged(true).get();
        GameStart.idle(Duration.ofMillis(300));
    }

    /** The engine moves to a touch context and the game's poll sees it. */
    private void context(int context) {
        ShadowGameActivity.touchContext = context;
        GameStart.idle(Duration.ofMillis(300));
    }

    /** A finger on the middle of the screen over an element of the given hit kind, held for ms. */
    private void touch(int kind, long ms) {
        // Sets both the pick and the hit kind to the same value, so the game gets the same answer
        // whichever query it makes for the touch.
        ShadowGameActivity.uiPick = new float[] {kind, .5f, .5f};
        ShadowGameActivity.hitKind = kind;
        View screen = game.getWindow().getDecorView();
        // Aims at the decor view's centre, which matches the 0.5, 0.5 in the pick.
        float x = screen.getWidth() / 2f, y = screen.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        GameStart.idle(Duration.ofMillis(ms));
        // The release reuses the press's downTime, so both form one gesture. ms sets its length:
        // 50 ms counts as a tap, and 600 ms on the more button counts as a long press.
        game.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        GameStart.idle(Duration.ofMillis(300));
    }

    private View view(String text) {
        return GameStart.find(game.getWindow().getDecorView(), text);
    }

    private void click(String text) {
        View view = view(text);
        // On failure, the message lists every text on screen to show what was there instead.
        assertNotNull(text + " in " + GameStart.texts(game.getWindow().getDecorView()), view);
        view.performClick();
        GameStart.idle(Duration.ofMillis(300));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        // Reads the list adapter's items as strings, in list order.
        for (int i = 0; i < dialog.getListView().getCount(); i++) items.add(String.valueOf(dialog.getListView().getItemAtPosition(i)));
        return items;
    }

    private static void choose(AlertDialog dialog, int item) {
        // Clicks by position with no row view, using the position as the id as well.
        dialog.getListView().performItemClick(null, item, item);
        GameStart.idle(Duration.ofMillis(300));
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        GameStart.idle(Duration.ofMillis(300));
    }

    /** The dialog's text input. */
    private static EditText editor(AlertDialog dialog) {
        return editor(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order. It returns the first EditText found, or null when the tree has
     * none.
     */
    private static EditText editor(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editor(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Calls sent since the given count whose text starts with prefix. */
    private static List<String> sentSince(int from, String prefix) {
        List<String> found = new ArrayList<>();
        // subList starts at the saved size, so only calls made after that point are scanned. A
        // from larger than the list size throws IndexOutOfBoundsException.
        for (String call : ShadowGameActivity.calls.subList(from, ShadowGameActivity.calls.size())) {
            if (call.startsWith(prefix)) found.add(call);
        }
        return found;
    }

    @Test
    public void longPressOnTheMoreButtonOpensTheCheatMenuAndConsole() {
        // A tab splits a row into its command and help. kaching therefore carries the help shown
        // later in the console, while aging and sethour have none.
        ShadowGameActivity.cheatRows = new String[] {"kaching\tkaching: adds money", "aging", "sethour"};
        touch(TouchLayer.MORE_BUTTON | 1, 600);
        // Opening the menu first asks the engine for its cheat list, with null as the command.
        assertTrue(ShadowGameActivity.sent("nativeCheatsRequest null"));
        AlertDialog groups = dialog();
        assertTrue(groups.isShowing());
        List<String> labels = items(groups);
        // Each group label is its title plus the count of listed commands in parentheses. Index 0
        // is the group the next steps open.
        String[] titles = CheatCommands.groups(false);
        assertEquals(titles[0] + " (1)", labels.get(0));
        assertEquals(titles[1] + " (1)", labels.get(1));
        assertEquals(titles[4] + " (1)", labels.get(4));
        assertEquals(titles[6] + " (1)", labels.get(6));

        choose(groups, 0);
        AlertDialog group = dialog();
        // The group list shows only command names; the help after the tab stays out.
        assertEquals(List.of("kaching"), items(group));
        choose(group, 0);
        AlertDialog console = dialog();
        EditText input = editor(console);
        assertEquals("kaching", input.getText().toString());
        // The console text is the command, a blank line, then the help under a fixed heading.
        assertTrue(GameStart.texts(console.getWindow().getDecorView()).toString(),
            GameStart.texts(console.getWindow().getDecorView()).contains("kaching\n\nOriginal game syntax and help:\nkaching: adds money"));

        // Sent, then refused and busy answers; Execute keeps the console open for another try.
        press(console, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowGameActivity.sent("nativeCheatsRequest kaching"));
        assertEquals("Command sent to the game", ShadowToast.getTextOfLatestToast());
        // A refused answer gives a toast and keeps the console open; a busy answer below gives the
        // wait text.
        ShadowGameActivity.cheatStatus = ShadowGameActivity.REFUSED;
        press(console, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The game could not accept the command."));
        ShadowGameActivity.cheatStatus = ShadowGameActivity.BUSY;
        press(console, AlertDialog.BUTTON_POSITIVE);
        assertEquals(game.getString(R.string.wait_command), ShadowToast.getTextOfLatestToast());
        // Text with a line break is rejected on the field itself before anything is sent.
        input.setText("motherlode\nkaching");
        press(console, AlertDialog.BUTTON_POSITIVE);
        assertEquals(game.getString(R.string.invalid_text), input.getError().toString());

        // A pending command disables Execute until the engine answers; Close cancels it.
        input.setText("sethour 9");
        // While the answer is pending, Execute stays disabled. After DONE, the next poll shows the
        // success toast and enables it again.
        ShadowGameActivity.cheatStatus = ShadowGameActivity.PENDING;
        press(console, AlertDialog.BUTTON_POSITIVE);
        assertFalse(console.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ShadowGameActivity.cheatStatus = ShadowGameActivity.DONE;
        GameStart.idle(Duration.ofMillis(300));
        assertEquals("Command sent to the game", ShadowToast.getTextOfLatestToast());
        assertTrue(console.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ShadowGameActivity.cheatStatus = ShadowGameActivity.PENDING;
        press(console, AlertDialog.BUTTON_POSITIVE);
        // Saving the size makes the check below see only calls made by Close. Exactly one cancel
        // must be sent.
        int before = ShadowGameActivity.calls.size();
        press(console, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(console.isShowing());
        assertEquals(List.of("nativeCheatsCancel"), sentSince(before, "nativeCheatsCancel"));
        assertEquals("Command cancelled before execution", ShadowToast.getTextOfLatestToast());

        // The console from the group list starts empty with its help; Back cancels a pending command.
        ShadowGameActivity.cheatStatus = ShadowGameActivity.DONE;
        touch(TouchLayer.MORE_BUTTON | 1, 600);
        // The neutral button on the group list opens an empty console showing the general help.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        console = dialog();
        assertTrue(GameStart.texts(console.getWindow().getDecorView()).contains(
            "Enter a game command. Select a cheat in the list to read its original syntax."));
        editor(console).setText("aging off");
        ShadowGameActivity.cheatStatus = ShadowGameActivity.PENDING;
        press(console, AlertDialog.BUTTON_POSITIVE);
        before = ShadowGameActivity.calls.size();
        // Back acts like Close: it dismisses the console and cancels the pending command.
        game.onBackPressed();
        assertFalse(console.isShowing());
        assertFalse(sentSince(before, "nativeCheatsCancel").isEmpty());
    }

    @Test
    public void tappingAGameTextFieldOpensTheTextEditor() {
        ShadowGameActivity.textField = "Smith".getBytes(StandardCharsets.UTF_8);
        // A 50 ms tap on a text field reads the field from the engine and opens the editor filled
        // with its current text.
        touch(TEXT_FIELD, 50);
        assertTrue(ShadowGameActivity.sent("nativeTouchReadText "));
        AlertDialog editor = dialog();
        assertTrue(GameStart.texts(editor.getWindow().getDecorView()).contains(game.getString(R.string.edit_text)));
        EditText input = editor(editor);
        assertEquals("Smith", input.getText().toString());

        // A NUL character is refused on the field, and nothing is sent to the engine.
        input.setText("Sm\0ith");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertEquals(game.getString(R.string.invalid_text), input.getError().toString());
        assertFalse(ShadowGameActivity.sent("nativeTouchReplaceText "));
        input.setText("Jones");
        // A refused answer keeps the editor open with the field_changed error. A pending answer
        // then disables OK until DONE closes the editor.
        ShadowGameActivity.textStatus = ShadowGameActivity.REFUSED;
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertEquals(game.getString(R.string.field_changed), input.getError().toString());
        assertTrue(editor.isShowing());
        ShadowGameActivity.textStatus = ShadowGameActivity.PENDING;
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertFalse(editor.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ShadowGameActivity.textStatus = ShadowGameActivity.DONE;
        GameStart.idle(Duration.ofMillis(300));
        assertFalse(editor.isShowing());
        // Exactly two replace calls are expected, one for the refused try and one for the accepted
        // one. The NUL text was never sent.
        assertEquals("[nativeTouchReplaceText Jones, nativeTouchReplaceText Jones]", sentSince(0, "nativeTouchReplaceText ").toString());
        assertEquals("Jones", new String(ShadowGameActivity.textField, StandardCharsets.UTF_8));

        touch(TEXT_FIELD, 50);
        editor = dialog();
        assertTrue(editor.isShowing());
        int before = ShadowGameActivity.calls.size();
        // Cancel closes the editor and tells the engine to cancel, with no replace.
        press(editor, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(editor.isShowing());
        assertFalse(sentSince(before, "nativeTouchCancelText").isEmpty());
        assertTrue(sentSince(before, "nativeTouchReplaceText ").isEmpty());

        // 129 bytes is refused with a toast and a cancel. No editor opens, so the latest dialog is
        // still the earlier dismissed one.
        ShadowGameActivity.textField = "x".repeat(129).getBytes(StandardCharsets.UTF_8);
        before = ShadowGameActivity.calls.size();
        touch(TEXT_FIELD, 50);
        assertEquals(game.getString(R.string.field_too_long), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("nativeTouchCancelText"), sentSince(before, "nativeTouchCancelText"));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void theToolsRingSendsEachToolWithTheModeItOpenedIn() {
        GamePreferences.showGameTools(true);
        context(TouchLayer.BUY);
        String[] tools = {"Hand", "Eyedropper", "Design", "Sledgehammer", "Day / night", "45° view",
            "Top-down view", "Undo", "Redo"};
        // Each tool call carries the game's size value read here, after the tool index and the
        // context.
        long size = ShadowGameActivity.gameSize;
        // The tool index is the position in this list, sent with 256 for buy mode. Each pick
        // closes the ring.
        for (int tool = 0; tool < tools.length; tool++) {
            click(game.getString(R.string.tools_menu));
            click(tools[tool]);
            assertTrue(ShadowGameActivity.calls.toString(),
                ShadowGameActivity.sent("nativeTouchToolMenu " + tool + " 256 " + size + " 1"));
            assertNull(view(tools[tool]));
        }
        // Turns engine refusal on, so Undo in build mode (index 7, context 512) brings the
        // choose_tool toast.
        ShadowGameActivity.accept = false;
        context(TouchLayer.BUILD);
        click(game.getString(R.string.tools_menu));
        click("Undo");
        assertTrue(ShadowGameActivity.sent("nativeTouchToolMenu 7 512 " + size + " 1"));
        assertEquals(game.getString(R.string.choose_tool), ShadowToast.getTextOfLatestToast());

        click(game.getString(R.string.tools_menu));
        assertNotNull(view("Redo"));
        // Leaving build mode while the ring is open closes it and sends nothing with the old
        // context.
        context(TouchLayer.BUY);
        assertNull(view("Redo"));
        assertFalse(ShadowGameActivity.sent("nativeTouchToolMenu 8 512"));
    }

    @Test
    public void thePhotoBarSendsTakePhotoAndCancelKeys() {
        // Makes the engine report photo mode, so live mode shows the photo bar.
        ShadowGameActivity.photo = true;
        context(TouchLayer.LIVE);
        // Live mode first shows the time controls hint; the player closes it.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        click(game.getString(R.string.take_photo));
        // Take photo sends key 67 down and up, and the bar's cancel sends key 27.
        assertTrue(ShadowGameActivity.calls.toString(), ShadowGameActivity.sent("nativeKey 67 true"));
        assertTrue(ShadowGameActivity.sent("nativeKey 67 false"));
        click(game.getString(R.string.cancel));
        assertTrue(ShadowGameActivity.sent("nativeKey 27 true"));
        assertTrue(ShadowGameActivity.sent("nativeKey 27 false"));
    }

    @Test
    public void objectControlsRotatePlaceAndCancelTheHeldObject() {
        // Tool token 2 and a cost of 150 make buy mode show the held object's price and its
        // rotate, place and cancel buttons.
        ShadowGameActivity.toolToken = 2;
        ShadowGameActivity.objectCost = 150;
        context(TouchLayer.BUY);
        assertTrue(GameStart.texts(game.getWindow().getDecorView()).contains("§ 150"));
        View rotate = view(game.getString(R.string.rotate));
        // Rotate stays disabled until the held object has been put down by a world touch.
        assertFalse(rotate.isEnabled());
        // The player puts the held object down on the lot, then rotates and places it.
        touch(WORLD, 50);
        assertTrue(rotate.isEnabled());
        click(game.getString(R.string.rotate));
        List<String> rotated = sentSince(0, "nativeTouchRotateObject ");
        assertEquals(1, rotated.size());
        // The rotate call must end with the tool token, context 256, the game size, 1 and -1,
        // whatever comes before them.
        assertTrue(rotated.get(0), rotated.get(0).matches(".* 2 256 " + ShadowGameActivity.gameSize + " 1 -1"));
        int before = ShadowGameActivity.calls.size();
        // Place clicks the left mouse button once, while cancel sends key 27 and clears the
        // catalog.
        click(game.getString(R.string.selected_object, game.getString(R.string.place)));
        assertEquals(List.of("nativeMouseButton 0 true", "nativeMouseButton 0 false"), sentSince(before, "nativeMouseButton"));
        click(game.getString(R.string.selected_object, game.getString(R.string.cancel)));
        assertTrue(ShadowGameActivity.sent("nativeKey 27 true"));
        assertTrue(ShadowGameActivity.sent("nativeTouchClearCatalog"));

        // On a lot in town only rotate stays; it turns the lot with the comma key.
        ShadowGameActivity.toolToken = 7;
        // With token 7 in town, place and the price are gone, and rotate sends key 188 instead of
        // a rotate call.
        context(TouchLayer.TOWN);
        assertNull(view(game.getString(R.string.selected_object, game.getString(R.string.place))));
        assertFalse(GameStart.texts(game.getWindow().getDecorView()).contains("§ 150"));
        click(game.getString(R.string.rotate));
        assertTrue(ShadowGameActivity.sent("nativeKey 188 true"));
    }
}
