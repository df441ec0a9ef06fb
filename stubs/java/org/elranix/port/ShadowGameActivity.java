/**
 * Stands in for the native game engine behind GameActivity's native methods, which this build does
 * not carry. Under Robolectric it answers every native from plain state that tests and a start
 * runner set, and records the input and commands the Java side sends.
 */
package org.elranix.port;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

/**
 * Answers GameActivity's natives on the JVM. It extends ShadowActivity because Robolectric's
 * ActivityController casts the shadow of any activity to ShadowActivity. Robolectric runs the
 * resetter only for shadows that come from a ShadowProvider, so tests call reset() themselves.
 */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
    /** HUD state bit 31: the first frame is drawn (drops the loading view, allows the FPS overlay). */
    public static final long FIRST_FRAME = 0x80000000L;

    // Receipt statuses as GameActivity (text, cheats) and TouchLayer (fill, rotate, height) read them.
    /** No such request; the Java side shows its "unknown" message. */
    public static final int UNKNOWN = 0;
    /** Still in progress: the serial is kept and polled every 250 ms. */
    public static final int PENDING = 1;
    /** Done: text applied, cheat sent (a catalog request then reads the rows), fill/rotate applied. */
    public static final int DONE = 2;
    /** Ended without a notice for text (the editor closes); drops the object preview. */
    public static final int ENDED = 3;
    /** Refused: text field changed, fill/rotate rejected, cheat not accepted. */
    public static final int REFUSED = 4;
    /** Cancelled before it ran. */
    public static final int CANCELLED = 5;
    /** The engine is busy with another command. */
    public static final int BUSY = 6;
    /** Drops the object preview; otherwise an unknown failure. */
    public static final int DROPPED = 7;

    /** Every input or command the Java side sent, one readable entry each, oldest first. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    /** What nativeStart returns. */
    public static boolean startResult;
    /** Set once nativeStart returned true; FIRST_FRAME is then reported. */
    public static boolean started;
    /** The activity nativeStart was last called on. */
    public static GameActivity activity;
    /** HUD state bits besides FIRST_FRAME (the Java side reads only bit 31). */
    public static long hudState;
    /** The touch context, a TouchLayer value such as LIVE 128, BUY 256, BUILD 512, OPTIONS 2. */
    public static int touchContext;
    /** The tool token; its low 32 bits are the tool (1 hand, 2 a held object, 7 town lot). */
    public static long toolToken;
    /** The game size: width in the low 32 bits, height in the high 32 bits. */
    public static long gameSize;
    /** Changes whenever the game's interface layout changes. */
    public static long layoutEpoch;
    /** The interface scale in percent that the engine applies. */
    public static int uiScale;
    /** Whether nativeTouchSetUiScale changes uiScale (false: the request stays unapplied). */
    public static boolean uiScaleApplies;
    /** The UI element under a touch: {kind, x, y} with x and y in 0..1, or null for nothing. */
    public static float[] uiPick;
    /** The hit kind at any point (low two bits: 1 a UI element, 2 the world). */
    public static int hitKind;
    /** The targets around a world point. */
    public static GameActivity.WorldTarget[] targets;
    /** The rows of a cheat catalog ("name\thelp" each). */
    public static String[] cheatRows;
    /** The UTF-8 text of the field under a touch, or null when there is none. */
    public static byte[] textField;
    /** Whether the game allows testing cheats. */
    public static boolean testingCheats;
    /** The frame limit in FPS, 0 for none. */
    public static int fpsLimit;
    /** The renderer asked for by nativeRenderer: 0 legacy, 1 gles, 2 vulkan, 3 turnip, 4 panvk. */
    public static int renderer;
    /** The active renderer code; negative means the one asked for. */
    public static int rendererActive;
    /** "vendor\nrenderer\ndriver version". */
    public static String gpuStrings;
    /** Recent frame times in microseconds, newest last. */
    public static int[] frameTimes;
    /** What nativeUiLayoutSet returns (1: the adaptive layout is set). */
    public static int uiLayoutSet;
    /** Whether the photo mode is up. */
    public static boolean photo;
    /** Whether the rewards panel is open. */
    public static boolean rewards;
    /** The fill kind of the current tool (1 or 2 allow a room fill). */
    public static int fillKind;
    /** The cost of the held object, negative for none. */
    public static int objectCost;
    /** Whether the held object can be previewed. */
    public static boolean objectPreview;
    /** Whether the held object can change height. */
    public static boolean heightCapable;
    /** The swipe feedback (see TouchLayer.pollCommands for its layout). */
    public static long swipeFeedback;
    /** Whether the floor button was used. */
    public static boolean floorButtonUsed;
    /** The owner of a scrollable element under the last touch, 0 for none. */
    public static long scrollOwner;
    /** The engine's cursor. */
    public static long cursor;
    /** The surface last handed over, or null. */
    public static Object surface;
    /** Whether the engine is paused. */
    public static boolean paused;
    /** What the boolean command natives return. */
    public static boolean accept;
    /** Status of text replacements, cheat requests, room fills, rotations and height changes. */
    public static int textStatus, cheatStatus, fillStatus, rotateStatus, heightStatus;

    /** The last serial given out; each request takes the next one. */
    private static int serial;
    private static int textSerial, cheatSerial, fillSerial, rotateSerial, heightSerial, drag;
    private static boolean textCancelled, cheatCancelled;
    private static byte[] textPending;

    static {
        reset();
    }

    @RealObject private GameActivity realGame;

    @Resetter
    public static void reset() {
        calls.clear();
        startResult = true;
        started = false;
        activity = null;
        hudState = 0;
        touchContext = 0;
        toolToken = 0;
        gameSize = size(1280, 720);
        layoutEpoch = 1;
        uiScale = 100;
        uiScaleApplies = true;
        uiPick = null;
        hitKind = 0;
        targets = new GameActivity.WorldTarget[0];
        cheatRows = new String[0];
        textField = null;
        testingCheats = false;
        fpsLimit = 0;
        renderer = 1;
        rendererActive = -1;
        gpuStrings = "Stand-in vendor\nStand-in renderer\nStand-in driver 1.0";
        frameTimes = new int[0];
        uiLayoutSet = 0;
        photo = false;
        rewards = false;
        fillKind = 0;
        objectCost = -1;
        objectPreview = true;
        heightCapable = true;
        swipeFeedback = 0;
        floorButtonUsed = false;
        scrollOwner = 0;
        cursor = 0;
        surface = null;
        paused = false;
        accept = true;
        textStatus = cheatStatus = fillStatus = rotateStatus = heightStatus = DONE;
        serial = textSerial = cheatSerial = fillSerial = rotateSerial = heightSerial = drag = 0;
        textCancelled = cheatCancelled = false;
        textPending = null;
    }

    /** Whether any recorded call starts with prefix. */
    public static boolean sent(String prefix) {
        for (String call : calls) if (call.startsWith(prefix)) return true;
        return false;
    }

    /** A game size value for width x height. */
    public static long size(int width, int height) {
        return (long) height << 32 | (width & 0xffffffffL);
    }

    /** A receipt: the serial in bits 32-63, the status in bits 0-7. */
    public static long receipt(int serial, int status) {
        return (long) serial << 32 | (status & 0xff);
    }

    /** The engine reports its exit, as the native side calls GameActivity.nativeExited. */
    public static void exited(GameActivity activity, int status) {
        callBack(activity, "nativeExited", new Class<?>[] {int.class}, status);
    }

    /** The engine reports a renderer failure, as the native side calls nativeRendererFailed. */
    public static void rendererFailed(GameActivity activity, String failure, boolean deviceLost,
        boolean skipReport) {
        callBack(activity, "nativeRendererFailed",
            new Class<?>[] {String.class, boolean.class, boolean.class},
            failure, deviceLost, skipReport);
    }

    private static void callBack(GameActivity activity, String name, Class<?>[] types,
        Object... args) {
        try {
            Method method = GameActivity.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(activity, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void record(Object... parts) {
        StringBuilder call = new StringBuilder();
        for (Object part : parts) {
            if (call.length() > 0) call.append(' ');
            call.append(part);
        }
        calls.add(call.toString());
    }

    /** The status of the last request of one kind; unknown for any other serial. */
    private static long status(int asked, int last, int status, boolean cancelled) {
        if (asked == 0 || asked != last) return receipt(asked, UNKNOWN);
        return receipt(asked, cancelled ? CANCELLED : status);
    }

    @Implementation
    protected boolean nativeStart(String gameDir, String userData, String assets, String arguments,
        boolean verbose) {
        record("nativeStart", gameDir, userData, assets, arguments, verbose);
        activity = realGame;
        started = startResult;
        return startResult;
    }

    @Implementation
    protected static void nativeSurface(Object value) {
        record("nativeSurface", value == null ? "null" : "surface");
        surface = value;
    }

    @Implementation
    protected static void nativePause(boolean value) {
        record("nativePause", value);
        paused = value;
    }

    @Implementation
    protected static void nativeRenderer(int value, String libraryDir, String cacheDir) {
        record("nativeRenderer", value, libraryDir, cacheDir);
        renderer = value;
    }

    @Implementation
    protected static int nativeRendererActive() {
        return rendererActive >= 0 ? rendererActive : renderer;
    }

    /** Copies the newest frame times that fit into times and returns how many it copied. */
    @Implementation
    protected static long nativeFrameTimes(int[] times) {
        int count = Math.min(times.length, frameTimes.length);
        System.arraycopy(frameTimes, frameTimes.length - count, times, 0, count);
        return count;
    }

    @Implementation
    protected static String nativeGpuStrings() {
        return gpuStrings;
    }

    @Implementation
    protected static long nativeHudState() {
        return started ? hudState | FIRST_FRAME : hudState;
    }

    @Implementation
    protected static int nativeUiLayoutSet() {
        return uiLayoutSet;
    }

    @Implementation
    protected static void nativeKey(int key, boolean down) {
        record("nativeKey", key, down);
    }

    @Implementation
    protected static void nativeMouseMove(float x, float y, boolean left) {
        record("nativeMouseMove", x, y, left);
    }

    @Implementation
    protected static void nativeMouseWheel(int delta) {
        record("nativeMouseWheel", delta);
    }

    @Implementation
    protected static void nativeMouseWarp(float x, float y) {
        record("nativeMouseWarp", x, y);
    }

    @Implementation
    protected static void nativeMouseButton(int button, boolean down) {
        record("nativeMouseButton", button, down);
    }

    @Implementation
    protected static int nativeFpsLimit() {
        return fpsLimit;
    }

    @Implementation
    protected static long nativeTouchCursor() {
        return cursor;
    }

    @Implementation
    protected static boolean nativeTouchCamera(float x, float y, float turn, float zoom, float pitch) {
        record("nativeTouchCamera", x, y, turn, zoom, pitch);
        return accept;
    }

    @Implementation
    protected static void nativeTouchCameraContact(boolean down) {
        record("nativeTouchCameraContact", down);
    }

    @Implementation
    protected static boolean nativeTouchPan(float x, float y, float toX, float toY) {
        record("nativeTouchPan", x, y, toX, toY);
        return accept;
    }

    @Implementation
    protected static boolean nativeTouchPanCas(float delta) {
        record("nativeTouchPanCas", delta);
        return accept;
    }

    /** Asks to replace the open field's text; on DONE the field holds the new bytes. */
    @Implementation
    protected static long nativeTouchReplaceText(byte[] bytes) {
        record("nativeTouchReplaceText", new String(bytes, StandardCharsets.UTF_8));
        textSerial = ++serial;
        textCancelled = false;
        textPending = bytes.clone();
        return nativeTouchReplaceTextStatus(textSerial);
    }

    @Implementation
    protected static byte[] nativeTouchReadText(float x, float y) {
        record("nativeTouchReadText", x, y);
        return textField;
    }

    @Implementation
    protected static long nativeTouchReplaceTextStatus(int asked) {
        long receipt = status(asked, textSerial, textStatus, textCancelled);
        if ((int) receipt == DONE && textPending != null) {
            textField = textPending;
            textPending = null;
        }
        return receipt;
    }

    @Implementation
    protected static void nativeTouchCancelText() {
        record("nativeTouchCancelText");
        // Only a request still pending is cancelled; a finished one keeps its status.
        if (textSerial != 0 && textStatus == PENDING) {
            textCancelled = true;
            textPending = null;
        }
    }

    @Implementation
    protected static int nativeTouchContext() {
        return touchContext;
    }

    @Implementation
    protected static long nativeTouchGameSize() {
        return gameSize;
    }

    @Implementation
    protected static long nativeTouchLayoutEpoch() {
        return layoutEpoch;
    }

    @Implementation
    protected static boolean nativeTouchScroll(float x, float y, int steps, int context, long size,
        long epoch) {
        record("nativeTouchScroll", x, y, steps, context, size, epoch);
        return accept;
    }

    @Implementation
    protected static boolean nativeTouchFling(float x, float y, int steps, int context, long size,
        long epoch, long owner) {
        record("nativeTouchFling", x, y, steps, context, size, epoch, owner);
        return accept;
    }

    @Implementation
    protected static void nativeTouchStopFling() {
        record("nativeTouchStopFling");
    }

    @Implementation
    protected static boolean nativeTouchRewards() {
        return rewards;
    }

    @Implementation
    protected static boolean nativeTouchClearCatalog() {
        record("nativeTouchClearCatalog");
        return accept;
    }

    @Implementation
    protected static boolean nativeTouchCatalogInfo(float x, float y, int context, long size,
        long epoch) {
        record("nativeTouchCatalogInfo", x, y, context, size, epoch);
        return accept;
    }

    @Implementation
    protected static int nativeTouchHitKind(float x, float y) {
        return hitKind;
    }

    @Implementation
    protected static float[] nativeTouchUiPick(float x, float y, float radius) {
        record("nativeTouchUiPick", x, y, radius);
        return uiPick;
    }

    @Implementation
    protected static boolean nativeTouchObjectPreview(long token) {
        record("nativeTouchObjectPreview", token);
        return objectPreview;
    }

    @Implementation
    protected static boolean nativeTouchObjectHeightCapable(long token) {
        return heightCapable;
    }

    @Implementation
    protected static long nativeTouchHeightObject(float x, float y, long token, int context, long size,
        long epoch, int steps) {
        record("nativeTouchHeightObject", x, y, token, context, size, epoch, steps);
        heightSerial = ++serial;
        return receipt(heightSerial, heightStatus);
    }

    /** Begins a drag and returns its id, or 0 when refused. */
    @Implementation
    protected static int nativeCsDragBegin(int kind, float x, float y, long epoch) {
        record("nativeCsDragBegin", kind, x, y, epoch);
        return accept ? ++drag : 0;
    }

    @Implementation
    protected static void nativeCsDragSample(int id, int phase, float x, float y, float dx, float dy) {
        record("nativeCsDragSample", id, phase, x, y, dx, dy);
    }

    @Implementation
    protected static boolean nativeCsPoint(float x, float y, int value, long epoch) {
        record("nativeCsPoint", x, y, value, epoch);
        return accept;
    }

    @Implementation
    protected static void nativeCsCancelPoint() {
        record("nativeCsCancelPoint");
    }

    @Implementation
    protected static boolean nativeTouchToolMenu(int tool, int context, long size, long epoch) {
        record("nativeTouchToolMenu", tool, context, size, epoch);
        return accept;
    }

    @Implementation
    protected static long nativeTouchToolToken() {
        return toolToken;
    }

    @Implementation
    protected static long nativeTouchFillRoom(float x, float y, long token, int context, long size,
        long epoch) {
        record("nativeTouchFillRoom", x, y, token, context, size, epoch);
        fillSerial = ++serial;
        return receipt(fillSerial, fillStatus);
    }

    @Implementation
    protected static long nativeTouchFillRoomStatus(int asked) {
        return status(asked, fillSerial, fillStatus, false);
    }

    @Implementation
    protected static int nativeTouchFillKind() {
        return fillKind;
    }

    @Implementation
    protected static int nativeTouchObjectCost() {
        return objectCost;
    }

    @Implementation
    protected static long nativeTouchRotateObject(float x, float y, long token, int context, long size,
        long epoch, int steps) {
        record("nativeTouchRotateObject", x, y, token, context, size, epoch, steps);
        rotateSerial = ++serial;
        return receipt(rotateSerial, rotateStatus);
    }

    /** Answers rotations and height changes alike: TouchLayer polls both through this native. */
    @Implementation
    protected static long nativeTouchRotateObjectStatus(int asked) {
        return asked != 0 && asked == heightSerial ? status(asked, heightSerial, heightStatus, false)
            : status(asked, rotateSerial, rotateStatus, false);
    }

    @Implementation
    protected static long nativeTouchSwipeFeedback() {
        return swipeFeedback;
    }

    @Implementation
    protected static boolean nativeTouchFloorButtonUsed() {
        return floorButtonUsed;
    }

    @Implementation
    protected static GameActivity.WorldTarget[] nativeTouchTargets(float x, float y, int radius) {
        return targets;
    }

    @Implementation
    protected static boolean nativeTouchConfirmTarget(int x, int y, long key) {
        record("nativeTouchConfirmTarget", x, y, key);
        return accept;
    }

    @Implementation
    protected static boolean nativeTouchPhoto() {
        return photo;
    }

    @Implementation
    protected static long nativeTouchScrollOwner() {
        return scrollOwner;
    }

    @Implementation
    protected static boolean nativeTouchSetUiScale(int percent) {
        record("nativeTouchSetUiScale", percent);
        if (accept && uiScaleApplies) uiScale = percent;
        return accept;
    }

    @Implementation
    protected static int nativeTouchUiScale() {
        return uiScale;
    }

    @Implementation
    protected static boolean nativeTestingCheats() {
        return testingCheats;
    }

    /** A null input asks for the catalog, whose rows nativeCheatsRows then returns. */
    @Implementation
    protected static long nativeCheatsRequest(String input) {
        record("nativeCheatsRequest", input);
        cheatSerial = ++serial;
        cheatCancelled = false;
        return receipt(cheatSerial, cheatStatus);
    }

    @Implementation
    protected static String[] nativeCheatsRows(int asked) {
        return cheatRows;
    }

    @Implementation
    protected static long nativeCheatsStatus(int asked) {
        return status(asked, cheatSerial, cheatStatus, cheatCancelled);
    }

    @Implementation
    protected static void nativeCheatsCancel() {
        record("nativeCheatsCancel");
        if (cheatSerial != 0 && cheatStatus == PENDING) cheatCancelled = true;
    }
}
