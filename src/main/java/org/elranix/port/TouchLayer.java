/*
 * Turns raw touch streams on this full-screen overlay view into GameActivity calls: pointer moves
 * and button presses, virtual key taps, camera, pan, scroll and fling requests, and object
 * preview, rotate, height and fill commands. ACTION_DOWN takes a snapshot of the gesture's origin
 * (hit kind from nativeTouchUiPick, context, tool token, view size, game size and layout epoch),
 * and later steps check it through stableOrigin and drop the gesture when any part has changed.
 * Taps are deferred as Click objects whose press and release runnables run on the main-thread
 * Handler, and the long press fires 450 ms after the down. The keys map, held, pending and
 * cameraContact record what is currently pressed on the native side, so releaseAll and clear can
 * undo it. In castaway mode world gestures go through the nativeCs* point and drag calls instead
 * of mouse and camera calls.
 */
package org.elranix.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Translates touch gestures into game mouse, key and camera input. */
final class TouchLayer extends View {
  /**
   * Context bits compared against nativeTouchContext(). Several checks compare the whole value to
   * BUY, BUILD, LIVE or TOWN, so they match only when that bit is the only one set.
   */
  static final int MODAL = 1, OPTIONS = 2, CAS = 4, CHOOSER = 8, LOADING = 16;
  static final int LOT_INFO = 32, TOWN = 64, BUY = 256, BUILD = 512, LIVE = 128;
  /**
   * SWIPE_HORIZONTAL and SWIPE_VERTICAL are tested only against originKind, which holds hit-kind
   * bits, while TEXT_FOCUS is a context bit that most context comparisons mask out.
   */
  static final int TEXT_FOCUS = 1024, SWIPE_HORIZONTAL = 256, SWIPE_VERTICAL = 512;
  /**
   * Hit-kind bits read from the first float of the nativeTouchUiPick result: HOLD_BUTTON lets a
   * long press start a button capture, PAN_BACKGROUND lets a UI hit act as world for camera drags,
   * and PIE_DISMISS and PIE_ITEM change tap timing and the long-press rules.
   */
  private static final int HOLD_BUTTON = 1 << 16, PAN_BACKGROUND = 1 << 13;
  private static final int PIE_DISMISS = 1 << 14, PIE_ITEM = 1 << 15;
  static final int MORE_BUTTON = 1 << 7;
  /**
   * HIT_KIND is the two-bit hit-kind mask. Kind HIT_UI is a UI element, kind HIT_WORLD is the
   * world, and kind 0 is nothing. HEIGHT, ROTATE and FILL are command kinds.
   */
  private static final int HIT_KIND = 3, HIT_UI = 1, HIT_WORLD = 2;
  private static final int HEIGHT = 3, ROTATE = 1;
  /**
   * CS_MOVE, CS_UP and CS_CANCEL are the phase codes passed to nativeCsDragSample: a moving
   * sample, a finished drag and an abandoned drag.
   */
  private static final int FILL = 2, CS_MOVE = 3, CS_UP = 5, CS_CANCEL = 6;
  /**
   * Tool token that, in the exact TOWN context, makes world drags move the pointer and makes
   * rotation send the comma and period keys.
   */
  private static final int TOWN_LOT_TOOL = 7;
  /**
   * If any of these context bits is set, panning, camera motion and world validation are refused.
   */
  private static final int BLOCKERS = MODAL | OPTIONS | CHOOSER | LOADING | LOT_INFO;
  /**
   * originKind bits from 18 upward hold a horizontal offset, in game pixels, that startCapture
   * applies after pressing the button. The shift is unsigned, so all higher bits count.
   */
  private static final int DRAG_STEP_SHIFT = 18;
  private static final int ESC = 27;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Reference count per virtual key code. key() sends a native down only on the step from 0 to 1
   * and an up only on the step from 1 to 0, and clear() sends an up for every code still held.
   */
  private final Map<Integer, Integer> keys = new HashMap<>();
  private final boolean castaway;
  /**
   * threshold is 8 dp in pixels. Moving past it turns a tap into a drag, and chord and camera
   * checks use twice its value.
   */
  private final float density, threshold;
  private final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint targetAreaPaint =
      new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Labels drawn under the four stops of the time-speed slider, indexed by timeSpeed 0 to 3.
   */
  private static final String[] TIME_LABELS = {"Ⅱ", "1×", "2×", "3×"};
  /**
   * Last tool token passed to syncToolToken. Many checks cast tokens to int, so they compare only
   * the low 32 bits.
   */
  private long token;
  /**
   * The single deferred click. Its press and release runnables first check pending == this, so a
   * click that has been replaced or cleared does nothing.
   */
  private Click pending;
  /**
   * Click that pressed button 0 on the world with tool 1 in BUY or BUILD. syncToolToken compares
   * it against the next token change to detect a switch from tool 1 to tool 2 caused by that
   * press.
   */
  private Click pickupAnchor;
  private int tool, context;
  /**
   * Pointer id of the second finger used by pair(). It is -1 when there is no second finger, just
   * as pointer is -1 when no primary finger is tracked.
   */
  private int second = -1;
  /**
   * Midpoint, span and angle of the finger pair at the previous sample. movePair takes zoom, turn
   * and pitch deltas against these.
   */
  private float camX, camY, camDistance, camAngle;
  /**
   * gestureX/Y is the raw down position, downX/Y is the position snapped by nativeTouchUiPick (or
   * the raw one if nothing was hit), and lastX/Y is the previous sample, used for incremental
   * pans.
   */
  private float gestureX, gestureY, downX, downY, lastX, lastY;
  private boolean widgetSwipe, uiPan, cancelTap;
  /**
   * consumed means the gesture is already handled, so drag and tap processing skip it. held means
   * button 0 is down from startCapture. heldWorld means that capture is on the world outside CAS,
   * so cancelling it needs ESC.
   */
  private boolean consumed, cameraContact, dragging, camera, longPressed, held,
      heldWorld, heldButton, multi, chooserPaged, singleCamera, retired;
  /**
   * seenSwipe is the last nativeTouchSwipeFeedback value, so a notice appears only when the value
   * changes. swipeExpires is the uptime at which the notice hides, which clear() uses to
   * reschedule hideSwipe after it empties the handler.
   */
  private long seenSwipe, swipeExpires;
  private boolean swipeBaseline;
  private String swipeNotice;
  /**
   * targetAreaRadius is in game pixels and is scaled in onDraw. timeSpeed (0 to 3) comes from
   * originKind bits 11 and 12 and moves with horizontal widget swipes.
   */
  private int targetAreaRadius, timeSpeed;
  private boolean timeVisible, floorSwipe, testingCheats;
  private int pointer = -1;
  /**
   * tapMoved records whether the primary finger ever went past threshold. fillArmed is set by a
   * long press and makes the next lift send nativeTouchFillRoom. stream is true from ACTION_DOWN
   * to ACTION_UP, and other events are dropped while it is false.
   */
  private boolean tapMoved, floorDone, catalogDrag, objectTwist, fillArmed, stream;
  /**
   * Scroll distance gathered so far that has not yet become whole detent steps. It is signed and
   * clamped to ±8 detents.
   */
  private float scrollRest;
  /**
   * Origin snapshot taken at ACTION_DOWN. optionReturnContext keeps the lot or town context that
   * was active when OPTIONS opened, for back() and optionsInLot().
   */
  private int originKind, originContext, originWidth, originHeight, originFillKind,
      optionReturnContext;
  private long originToken, originSize, originEpoch;
  /**
   * blocked suppresses all input, and setBlocked keeps it true once retired is set.
   */
  private boolean blocked;
  private final Runnable hideSwipe = () -> { swipeNotice = null; invalidate(); };
  /**
   * chordPossible stays true while the touch could still be a quick chord: at most three fingers,
   * each within twice threshold of its start, and less than 750 ms since chordTime.
   */
  private boolean chordPossible;
  private long chordTime;
  private final Map<Integer, float[]> chordPoints = new HashMap<>();
  /**
   * FILL, ROTATE or HEIGHT. It chooses which status call pollCommands makes for commandSerial.
   */
  private int commandKind;
  /**
   * Fractional accumulators: zoomRest gathers log-scale pinch amounts until a whole wheel or zoom
   * step is reached, and turnRest gathers twist angle for object rotation.
   */
  private float zoomRest, turnRest;
  /**
   * Castaway two-finger state: the start midpoint and span, plus the turn arc gathered while
   * csPairMode is still undecided.
   */
  private float csPairX, csPairY, csPairSpan, csTurn;

  /**
   * csDrag is the handle returned by nativeCsDragBegin, with 0 meaning no drag. csPairMode is 0
   * until the pair gesture locks.
   */
  private int csDrag, csPairMode;

  /**
   * Serial of a rotate, height or fill command that is still waiting for a final status. While it
   * is nonzero, touches are released and swallowed and long press does nothing.
   */
  private int commandSerial;

  /**
   * Callback set from outside. releaseAll and releaseLocal run it before releasing finger input.
   */
  Runnable cancelStylus;
  private final OverScroller fling;
  /**
   * maxFling is the system limit capped at 4000 dp per second. With density 2 the cap is 8000
   * px/s.
   */
  private final int minFling, maxFling;
  /**
   * Advances an active fling every 32 ms. It feeds the scroller's position change into scrollBy
   * with fling=true and stops when the scroller finishes, the fling is cancelled, or the origin
   * snapshot no longer matches.
   */
  private final Runnable flingTick = new Runnable() {
    @Override public void run() {
      if (!flinging || !stableOrigin() || !fling.computeScrollOffset()) { stopFling(); return; }
      int nextX = fling.getCurrX(), nextY = fling.getCurrY();
      scrollBy(nextX - flingX, nextY - flingY, true);
      flingX = nextX;
      flingY = nextY;
      handler.postDelayed(this, 32);
    }
  };
  private VelocityTracker velocity;
  /**
   * Scroll owner reported at ACTION_DOWN and passed back with each fling step. A value of 0
   * disables flinging for the gesture.
   */
  private long flingOwner;
  private int flingX, flingY;
  private boolean scrollHorizontal, flinging;
  /**
   * Long-press action, posted 450 ms after ACTION_DOWN and removed by drags, second fingers and
   * lifts. It bails out if the touch has already become a drag, multi-touch or consumed gesture,
   * or if a command is waiting.
   */
  private final Runnable longPress = () -> {
    if (retired || blocked || pointer < 0 || dragging || multi || consumed || commandSerial != 0) return;
    longPressed = true;
    chordPossible = false;
    if ((originKind & MORE_BUTTON) != 0 && stableOrigin()) {
      consumed = true;
      GameActivity.touchCheatsRequested();
      return;
    }
    // The 0x41 test includes the HIT_UI bit, so only UI hits qualify. ACTION_MOVE uses the same
    // bits to start a catalog drag.
    if ((originKind & 0x41) == 0x41 &&
        (originContext & (BUY | BUILD)) != 0 && stableOrigin()) {
      consumed = true;
      GameActivity.nativeTouchCatalogInfo(downX / originWidth, downY / originHeight,
          originContext, originSize, originEpoch);
    }
    // Hold buttons without bits 0x14 get a button-0 capture at the snapped point. heldButton makes
    // the lift return the pointer to downX/downY if the finger never moved.
    if (!consumed && (originKind & HOLD_BUTTON) != 0 &&
        (originKind & 0x14) == 0 && stableOrigin()) {
      consumed = true;
      startCapture(downX, downY);
      heldButton = true;
    }
    // Long press on a plain UI element becomes a right click.
    if (!consumed && (originKind & HIT_KIND) == HIT_UI &&
        (originKind & 0x14) == 0 && stableOrigin()) {
      consumed = true;
      pending = new Click(downX, downY, originKind, originContext, originToken);
      // Button 1 with a zero delay: press runs on the next Handler turn and still rechecks pending
      // == this and the layout.
      pending.button = 1;
      handler.postDelayed(pending.press, 0);
    }
    // Fill is armed only for fill kind 1 or 2, a world hit, tool 3, the exact BUILD context, and
    // nothing else pressed. The lift of the same finger then sends the fill command, while a
    // second finger disarms it.
    if ((originFillKind == 1 || originFillKind == 2) && (originKind & HIT_KIND) == HIT_WORLD &&
        (int) originToken == 3 && originContext == BUILD && !held && pending == null &&
        keys.isEmpty() && stableOrigin()) {
      fillArmed = true;
      consumed = true;
      GameActivity.touchNotice(GameActivity.text(R.string.fill_armed));
    }
    // Haptic feedback plays whenever the early-return checks passed and the more-button branch did
    // not return, even if no branch consumed the press.
    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
  };

  /**
   * castaway picks the nativeCs* path for world input. For example, density 2.5 gives a threshold
   * of 20 px and caps maxFling at 10000 px/s.
   */
  TouchLayer(Context context, boolean castaway) {
    super(context);
    this.castaway = castaway;
    density = context.getResources().getDisplayMetrics().density;
    threshold = 8 * density;
    fling = new OverScroller(context);
    ViewConfiguration configuration = ViewConfiguration.get(context);
    minFling = configuration.getScaledMinimumFlingVelocity();
    maxFling = Math.min(configuration.getScaledMaximumFlingVelocity(), (int) (4000 * density));
  }

  /**
   * Makes one read call into a buffer of the file's length capped at 4096 bytes, then decodes the
   * bytes read as UTF-8. An empty file, a read of nothing, or an IOException all yield "".
   */
  static String readText(File file) {
    try (FileInputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[(int) Math.min(file.length(), 4096)];
      int count = input.read(buffer);
      return count > 0 ? new String(buffer, 0, count, StandardCharsets.UTF_8) : "";
    } catch (IOException ignored) {
      return "";
    }
  }

  /**
   * Applies a new context value. Comparisons ignore TEXT_FOCUS, and context is overwritten only at
   * the end, so every test above can still see the old value.
   */
  void syncContext(int value) {
    if ((context & ~TEXT_FOCUS) != (value & ~TEXT_FOCUS)) {
      swipeNotice = null;
      handler.removeCallbacks(hideSwipe);
      invalidate();
    }
    if (context != value && flinging) stopFling();
    // Remembers the lot or town bits only on the step into OPTIONS. For example, LIVE followed by
    // OPTIONS stores LIVE, which back() later maps to key code 112.
    if ((value & OPTIONS) != 0 && (context & OPTIONS) == 0 &&
        (context & (TOWN | BUY | BUILD | LIVE)) != 0) {
      optionReturnContext = context & (TOWN | BUY | BUILD | LIVE);
    }
    // The preview survives only while its mode equals the new value exactly, including the
    // TEXT_FOCUS bit.
    if (preview != null && preview.mode != value) preview = null;
    if (fillArmed && value != originContext) releaseAll();
    // Camera contact ends as soon as any overlay, text focus, CAS or loading bit appears.
    if (cameraContact && (value & (MODAL | OPTIONS | CAS | LOT_INFO |
        CHOOSER | LOADING | TEXT_FOCUS)) != 0) releaseAll();
    // A real context change, ignoring TEXT_FOCUS, abandons any held button, pending click or
    // camera gesture, so nothing stays pressed across screens.
    if ((context & ~TEXT_FOCUS) != (value & ~TEXT_FOCUS) &&
        (held || pending != null || camera || uiPan || singleCamera || cameraContact)) {
      releaseAll();
    }
    context = value;
  }

  /**
   * Called with the live tool token. pickup is true when a world button-0 press with tool 1 in BUY
   * or BUILD, still recorded as pickupAnchor, is followed by a change to tool 2 while the rest of
   * the origin is unchanged. In that case the gesture adopts the new token and a Preview at the
   * down point, so the drag carries on as a preview.
   */
  void syncToolToken(long value) {
    boolean pickup = token != value && (int) token == 1 &&
        (int) value == 2 && originToken == token &&
        (originKind & HIT_KIND) == HIT_WORLD &&
        (originContext == BUY || originContext == BUILD) &&
        pickupAnchor != null && pickupAnchor.expected == token &&
        !stream && !camera && !singleCamera && stableOriginForPickup();
    if (preview != null && preview.expected != value) preview = null;
    if (pickup) {
      originToken = value;
      preview = new Preview(downX, downY);
    }
    // Other token changes release gestures tied to the old tool: an armed fill, a world capture, a
    // world click not yet pressed or one that captures the world, or an active camera finger. In
    // the pickup case the pending click is kept so its release still runs.
    if (token != value &&
        (fillArmed || (held && (originKind & HIT_KIND) == HIT_WORLD) ||
        (pending != null && (pending.kind & HIT_KIND) == HIT_WORLD &&
        (!pending.down || pending.capturesWorld()) && !pickup) ||
        cameraContact && pointer >= 0)) {
      releaseAll();
    }
    // The anchor is valid for one token value only.
    if (token != value) pickupAnchor = null;
    token = value;
    tool = (int) value;
  }

  /**
   * Same as stableOrigin but without the tool-token check, because during a pickup the token is
   * expected to differ from originToken.
   */
  private boolean stableOriginForPickup() {
    return !retired && !blocked && getWidth() == originWidth &&
        getHeight() == originHeight &&
        GameActivity.nativeTouchContext() == originContext &&
        GameActivity.nativeTouchGameSize() == originSize &&
        GameActivity.nativeTouchLayoutEpoch() == originEpoch;
  }

  /**
   * Uses the lot bits of value, or the remembered return context when the OPTIONS screen carries
   * none. It is true for BUY, BUILD and LIVE and false for TOWN. For example, OPTIONS alone with a
   * remembered TOWN gives false.
   */
  boolean optionsInLot(int value) {
    int returnContext = value & (TOWN | BUY | BUILD | LIVE);
    return ((returnContext != 0 ? returnContext : optionReturnContext) &
        (BUY | BUILD | LIVE)) != 0;
  }

  /**
   * Redraws only when the radius changes. A radius of 0 hides the circle in onDraw.
   */
  void showTargetArea(int radius) {
    if (targetAreaRadius != radius) {
      targetAreaRadius = radius;
      invalidate();
    }
  }

  /**
   * Releases before updating the flag, so the button and key ups are still sent while retired is
   * false. Object controls are told to refresh because their visibility checks blocked.
   */
  void setBlocked(boolean value) {
    if (value) {
      swipeNotice = null;
      releaseAll();
    }
    blocked = retired || value;
    GameActivity.touchObjectControlsChanged();
  }

  boolean acceptsStylus() { return !retired && !blocked && commandSerial == 0; }

  /**
   * True while a finger stream is active, a click is pending, or button 0 is held by a capture.
   */
  boolean fingerOwnsCursor() { return stream || pending != null || held; }

  /**
   * Decides from the live context and tool, not the origin snapshot, whether a stylus contact at a
   * spot of hit kind value should pan. The tool rules mirror navigation(), and the contact must
   * also hit the world or a pan background with no blocker, CAS or text focus bit set.
   */
  boolean stylusPans(int value) {
    if (castaway) return false;
    int currentContext = GameActivity.nativeTouchContext();
    int currentTool = (int) GameActivity.nativeTouchToolToken();
    boolean gesturePan =
        ((currentContext & (TOWN | CAS)) != 0 &&
            (currentContext != TOWN || currentTool != TOWN_LOT_TOOL)) ||
        currentTool == 1 ||
        ((currentContext & LIVE) != 0 && currentTool == 0);
    return gesturePan &&
        (currentContext & (BLOCKERS | CAS | TEXT_FOCUS)) == 0 &&
        ((value & HIT_KIND) == HIT_WORLD ||
         (value & PAN_BACKGROUND) != 0);
  }

  /**
   * Snapshot of a previewed object position. It is cleared wherever matches() fails, and it is the
   * input to place, rotate and height commands.
   */
  private Preview preview;

  /**
   * Captures the current origin snapshot at construction, so a preview stays tied to the token,
   * context, sizes and epoch of the gesture that made it. x and y are view pixels.
   */
  private final class Preview {
    final float x, y;
    final long expected, size, epoch;
    final int mode, width, height;

    Preview(float px, float py) {
      x = px;
      y = py;
      expected = originToken;
      size = originSize;
      epoch = originEpoch;
      mode = originContext;
      width = originWidth;
      height = originHeight;
    }

    /**
     * Everything except the tool token. Click.release uses this check because pressing a placement
     * click can change the token.
     */
    boolean environmentMatches() {
      return !retired && !blocked &&
          (mode == BUY || mode == BUILD) &&
          getWidth() == width && getHeight() == height &&
          GameActivity.nativeTouchContext() == mode &&
          GameActivity.nativeTouchGameSize() == size &&
          GameActivity.nativeTouchLayoutEpoch() == epoch;
    }

    /**
     * Also requires the live token to equal the snapshot token, with its low 32 bits equal to 2.
     */
    boolean matches() {
      return environmentMatches() && (int) expected == 2 &&
          GameActivity.nativeTouchToolToken() == expected;
    }
  }

  /**
   * Polled from outside. Swipe feedback packs a dynamic id in the low 32 bits, a 1-based index in
   * bits 32–35, a count in bits 36–39 and a group in bits 40–43. The first poll only records a
   * baseline, so an old value is not announced.
   */
  void pollCommands() {
    if (retired) return;
    if (flinging && !stableOrigin()) stopFling();
    long feedback = GameActivity.nativeTouchSwipeFeedback();
    if (!swipeBaseline) {
      seenSwipe = feedback;
      swipeBaseline = true;
    }
    if (feedback != seenSwipe) {
      seenSwipe = feedback;
      // A zero value has index 0, so besides clearing the notice it never shows a new one.
      if (feedback == 0) {
        swipeNotice = null;
        handler.removeCallbacks(hideSwipe);
        invalidate();
      }
      String value = swipeLabel(feedback);
      int index = (int) (feedback >>> 32) & 15;
      int count = (int) (feedback >>> 36) & 15;
      // For example, index 2 and count 5 with a known label show "label · 2/5" for 1400 ms and
      // announce it to accessibility services.
      if (!blocked && value != null && index > 0 && index <= count) {
        swipeNotice = value + " · " + index + "/" + count;
        handler.removeCallbacks(hideSwipe);
        swipeExpires = SystemClock.uptimeMillis() + 1400;
        handler.postDelayed(hideSwipe, 1400);
        invalidate();
        announceForAccessibility(swipeNotice);
      }
    }
    if (preview != null && !preview.matches()) preview = null;
    if (fillArmed && !stableOrigin()) releaseAll();
    // While a command is waiting, its status is re-read each poll. commandReceipt clears the
    // serial once a final status arrives.
    if (commandSerial != 0) {
      long receipt = commandKind == FILL ?
          GameActivity.nativeTouchFillRoomStatus(commandSerial) :
          GameActivity.nativeTouchRotateObjectStatus(commandSerial);
      commandReceipt(receipt, commandKind);
    }
  }

  /**
   * Compares the origin snapshot with live values. Castaway mode skips the tool-token check. Most
   * gesture steps call this before sending anything, so a change of screen, tool, size or layout
   * ends the gesture.
   */
  private boolean stableOrigin() {
    return !retired && !blocked && getWidth() == originWidth && getHeight() == originHeight &&
        GameActivity.nativeTouchContext() == originContext &&
        (castaway || GameActivity.nativeTouchToolToken() == originToken) &&
        GameActivity.nativeTouchGameSize() == originSize &&
        GameActivity.nativeTouchLayoutEpoch() == originEpoch;
  }

  /**
   * The receipt holds the status in its low 8 bits and the serial in its high 32 bits. Status 1
   * means still waiting and stores the serial. For example, (5L << 32) | 1 sets commandSerial to
   * 5, and a later (5L << 32) | 4 with FILL clears it and shows fill_rejected.
   */
  private void commandReceipt(long receipt, int kind) {
    int status = (int) receipt & 255;
    int serial = (int) (receipt >>> 32);
    // When nothing is waiting, any serial is accepted. This covers the immediate receipt returned
    // by the rotate, height and fill calls.
    if (commandSerial != 0 && serial != commandSerial) return;
    if (status == 1) {
      commandSerial = serial;
      commandKind = kind;
      return;
    }
    commandSerial = 0;
    if ((kind == ROTATE || kind == HEIGHT) &&
        (status == 0 || status == 3 || status == 7)) preview = null;
    if (status == 2 || retired || blocked) return;
    if (kind == HEIGHT) {
      GameActivity.touchNotice(GameActivity.text(R.string.object_height_unconfirmed));
    } else if (kind == FILL) {
      GameActivity.touchNotice(status == 4 ? GameActivity.text(R.string.fill_rejected) :
          status == 5 ? GameActivity.text(R.string.fill_cancelled) :
          status == 6 ? GameActivity.text(R.string.fill_busy) :
          GameActivity.text(R.string.fill_unknown));
    } else {
      GameActivity.touchNotice(status == 4 ? GameActivity.text(R.string.rotate_rejected) :
          status == 5 ? GameActivity.text(R.string.rotate_cancelled) :
          status == 6 ? GameActivity.text(R.string.rotate_busy) :
          GameActivity.text(R.string.rotate_unknown));
    }
  }

  /**
   * Moves a waiting command and the remembered options return context from a replaced layer. The
   * old layer's serial is zeroed so only one layer polls the command.
   */
  void takePendingCommand(TouchLayer old) {
    commandSerial = old.commandSerial;
    commandKind = old.commandKind;
    old.commandSerial = 0;
    optionReturnContext = old.optionReturnContext;
  }

  /**
   * Retires the layer without sending any native ups (clear with send=false) and keeps it blocked
   * for good.
   */
  void releaseLocal() {
    if (cancelStylus != null) cancelStylus.run();
    swipeNotice = null;
    clear(false, false);
    retired = true;
    blocked = true;
  }

  void releaseAll() {
    if (cancelStylus != null) cancelStylus.run();
    releaseFingerInput();
  }

  /**
   * Sends native ups only if not retired. escWorld is true when a world capture or a pressed world
   * click is live, so clear() wraps the button release in an ESC press.
   */
  void releaseFingerInput() {
    clear(!retired,
        heldWorld || (pending != null && pending.down && pending.capturesWorld()));
  }

  /**
   * Resets all gesture state. With send set, the order is ESC down, button ups, key ups, ESC up.
   * Removing every Handler callback also drops scheduled key-up and click-release runnables, which
   * is why the keys and pending button are released here directly.
   */
  private void clear(boolean send, boolean escWorld) {
    if (castaway) {
      endCsDrag(CS_CANCEL);
      if (send) GameActivity.nativeCsCancelPoint();
    }
    stopFling();
    releaseVelocity();
    handler.removeCallbacksAndMessages(null);
    // hideSwipe was just removed, so a visible notice is rescheduled for the time it has left, or
    // hidden if that time has already passed.
    if (swipeNotice != null) {
      long remaining = swipeExpires - SystemClock.uptimeMillis();
      if (remaining > 0) handler.postDelayed(hideSwipe, remaining);
      else swipeNotice = null;
    }
    // With send set, native camera contact is ended through cameraContact(false). Otherwise only
    // the local flag is reset.
    if (send) cameraContact(false);
    else cameraContact = false;
    if (send) {
      if (escWorld) GameActivity.nativeKey(ESC, true);
      if (held) GameActivity.nativeMouseButton(0, false);
      if (pending != null && pending.down)
        GameActivity.nativeMouseButton(pending.button, false);
      for (int code : keys.keySet()) GameActivity.nativeKey(code, false);
      if (escWorld) GameActivity.nativeKey(ESC, false);
    }
    keys.clear();
    pickupAnchor = null;
    pending = null;
    preview = null;
    camera = false;
    uiPan = false;
    dragging = false;
    heldButton = false;
    heldWorld = false;
    held = false;
    timeVisible = false;
    invalidate();
    second = -1;
    pointer = -1;
    longPressed = false;
    multi = false;
    consumed = false;
    floorDone = false;
    floorSwipe = false;
    chooserPaged = false;
    widgetSwipe = false;
    singleCamera = false;
    catalogDrag = false;
    objectTwist = false;
    cancelTap = false;
    fillArmed = false;
    stream = false;
    chordPossible = false;
    chordPoints.clear();
    scrollRest = 0;
  }

  /**
   * Handles the system back action. Castaway taps ESC. Otherwise a waiting command or an armed
   * fill only releases input and shows a notice, and a LIVE screen with a pie-dismiss element at
   * the view center right-clicks it. In all other cases a context-dependent key is tapped for 90
   * ms.
   */
  void back() {
    if (retired || blocked) return;
    if (castaway) {
      releaseAll();
      controllerKey(ESC);
      return;
    }
    stopFling();
    cameraContact(false);
    if (commandSerial != 0) {
      releaseAll();
      GameActivity.touchNotice(GameActivity.text(R.string.wait_command));
      return;
    }
    if (fillArmed) {
      releaseAll();
      GameActivity.touchNotice(GameActivity.text(R.string.fill_disarmed));
      return;
    }
    handler.removeCallbacksAndMessages(null);
    int currentContext = GameActivity.nativeTouchContext();
    if ((currentContext & LIVE) != 0 &&
        (currentContext & (OPTIONS | LOADING | TEXT_FOCUS)) == 0 &&
        getWidth() > 0 && getHeight() > 0) {
      // Picks at the exact center with a radius of 1.5 view pixels, in normalized units.
      float[] picked = GameActivity.nativeTouchUiPick(0.5f, 0.5f, 1.5f / getWidth());
      if (picked != null && ((int) picked[0] & PIE_DISMISS) != 0 &&
          !retired && !blocked) {
        if (held) GameActivity.nativeMouseButton(0, false);
        if (pending != null && pending.down) {
          GameActivity.nativeMouseButton(pending.button, false);
        }
        for (int code : keys.keySet()) GameActivity.nativeKey(code, false);
        clear(false, false);
        // Click copies originSize and originEpoch in its field initializers, so they are refreshed
        // here after clear() and before the click is built.
        originSize = GameActivity.nativeTouchGameSize();
        originEpoch = GameActivity.nativeTouchLayoutEpoch();
        pending = new Click(picked[1] * getWidth(), picked[2] * getHeight(),
            HIT_UI, currentContext, GameActivity.nativeTouchToolToken());
        pending.button = 1;
        // Runs press directly instead of posting it, so the right click starts at once and its
        // release follows 90 ms later.
        pending.press.run();
        return;
      }
    }
    int optionsContext = GameActivity.nativeTouchContext();
    final int code;
    boolean clearCatalog = false;
    // Applies only on a plain OPTIONS screen with no MODAL or text focus bit. An OPTIONS screen
    // without lot bits falls back to the remembered return context.
    if ((optionsContext & (MODAL | OPTIONS | TEXT_FOCUS)) == OPTIONS) {
      int returnContext = optionsContext & (TOWN | BUY | BUILD | LIVE);
      if (returnContext == 0) returnContext = optionReturnContext;
      // Virtual-key codes F2, F3 and F1.
      code = returnContext == TOWN ? ESC :
          returnContext == BUY ? 113 :
          returnContext == BUILD ? 114 : 112;
    } else {
      int currentTool = (int) GameActivity.nativeTouchToolToken();
      // In BUY or BUILD with tools 2 to 6 and no rewards screen the key is 'H' (72). Otherwise it
      // is ESC. Tool 2 also clears the catalog afterwards.
      code =
          (optionsContext == BUY || optionsContext == BUILD) &&
              currentTool >= 2 && currentTool <= 6 &&
              !GameActivity.nativeTouchRewards() ? 'H' : ESC;
      if ((optionsContext == BUY || optionsContext == BUILD) &&
          currentTool == 2 && code == 'H') clearCatalog = true;
    }
    // While a world capture or a world click is pressed, ESC is pressed first and the button ups
    // are sent under it, then ESC is released and the chosen key pressed. Without this, releasing
    // the button would complete the world action.
    final boolean escFirst =
        code != ESC && (heldWorld || (pending != null && pending.down &&
            pending.capturesWorld()));
    GameActivity.nativeKey(escFirst ? ESC : code, true);
    if (held) GameActivity.nativeMouseButton(0, false);
    if (pending != null && pending.down) {
      GameActivity.nativeMouseButton(pending.button, false);
    }
    // Releases every other held key but leaves code, which is tracked again below.
    for (int other : keys.keySet()) {
      if (other != code) GameActivity.nativeKey(other, false);
    }
    if (escFirst) {
      GameActivity.nativeKey(ESC, false);
      GameActivity.nativeKey(code, true);
    }
    if (clearCatalog) GameActivity.nativeTouchClearCatalog();
    clear(false, false);
    // Counting code as held once lets the delayed key(code, false) go from 1 to 0 and send the up.
    // If releaseAll runs first, clear() sends the up instead.
    keys.put(code, 1);
    handler.postDelayed(() -> key(code, false), 90);
  }

  /**
   * Reference-counted key events. Two downs send one native down, the first up only lowers the
   * count to 1, and the second sends the up. An extra up at count 0 stays at 0 and sends nothing.
   */
  private void key(int code, boolean down) {
    if (retired) return;
    int previous = keys.containsKey(code) ? keys.get(code) : 0;
    int count = Math.max(0, previous + (down ? 1 : -1));
    if (count == 0) keys.remove(code);
    else keys.put(code, count);
    if ((previous == 0) != (count == 0)) GameActivity.nativeKey(code, down);
  }

  /**
   * Pointer moves are normalized to the current view size, not to the origin size.
   */
  private void point(float x, float y) {
    GameActivity.nativeMouseMove(x / getWidth(), y / getHeight(), false);
  }

  private void warp(float x, float y) {
    GameActivity.nativeMouseWarp(x / getWidth(), y / getHeight());
  }

  /**
   * Forwards only changes of state. Castaway mode keeps the flag but never notifies native code.
   */
  private void cameraContact(boolean value) {
    if (cameraContact == value) return;
    cameraContact = value;
    if (!castaway) GameActivity.nativeTouchCameraContact(value);
  }

  private int hit(float x, float y) {
    return GameActivity.nativeTouchHitKind(x / getWidth(), y / getHeight());
  }

  /**
   * Checks that a press at (x, y) would still land on the world under the same tool token and
   * context (ignoring TEXT_FOCUS), with no blocker bit set, and with text focus allowed only
   * inside CAS.
   */
  private boolean validate(float x, float y, long value, int contextSnapshot) {
    int picked = hit(x, y);
    int currentContext = GameActivity.nativeTouchContext();
    long currentToken = GameActivity.nativeTouchToolToken();
    return !retired && !blocked && (picked & HIT_KIND) == HIT_WORLD &&
        (currentContext & ~TEXT_FOCUS) == (contextSnapshot & ~TEXT_FOCUS) &&
        (currentContext & BLOCKERS) == 0 &&
        currentToken == value &&
        ((currentContext & TEXT_FOCUS) == 0 ||
            (currentContext & CAS) != 0);
  }

  private boolean townLotGesture() {
    return originContext == TOWN && (int) originToken == TOWN_LOT_TOOL;
  }

  /**
   * Whether the gesture navigates rather than uses a tool. In castaway mode any lot or town
   * context counts. Otherwise TOWN or CAS (except the town lot tool), tool 1, or LIVE with tool 0
   * counts. It reads the origin context but the current tool field.
   */
  private boolean navigation() {
    return castaway ?
      (originContext & (TOWN | LIVE | BUY | BUILD)) != 0 :
      ((originContext & (TOWN | CAS)) != 0 && !townLotGesture()) || tool == 1 ||
        ((originContext & LIVE) != 0 && tool == 0);
  }

  /**
   * Two-finger camera is also allowed for world tools of 2 or more in BUY or BUILD with a nonzero
   * token, and for the town lot tool.
   */
  private boolean cameraAllowed() {
    return navigation() || townLotGesture() ||
        ((originContext & (BUY | BUILD)) != 0 && tool >= 2 && originToken != 0);
  }

  boolean townLotControlsVisible() {
    return !retired && !blocked && GameActivity.nativeTouchContext() == TOWN &&
        (int) GameActivity.nativeTouchToolToken() == TOWN_LOT_TOOL;
  }

  boolean objectControlsVisible() {
    int currentContext = GameActivity.nativeTouchContext();
    return !retired && !blocked &&
        (currentContext == BUY || currentContext == BUILD) &&
        (int) GameActivity.nativeTouchToolToken() == 2;
  }

  /**
   * Drops a stale preview first, so callers may read preview after a true result without checking
   * it again.
   */
  boolean canUseObjectPreview() {
    if (preview != null && !preview.matches()) preview = null;
    return objectControlsVisible() && preview != null && !camera && !singleCamera &&
        pending == null && commandSerial == 0 && keys.isEmpty();
  }

  boolean canCancelObject() {
    return objectControlsVisible() && commandSerial == 0 && !stream && keys.isEmpty();
  }

  /**
   * Clears the old preview first, so any failure leaves none. The pointer moves to the point only
   * after native code accepts a preview for the token, and a new Preview is recorded only if the
   * point still validates as world under the same origin.
   */
  private void previewObject(float x, float y) {
    preview = null;
    if (!stableOrigin() || !objectControlsVisible()) return;
    if (!GameActivity.nativeTouchObjectPreview(originToken)) return;
    point(x, y);
    if (validate(x, y, originToken, originContext) && stableOrigin()) {
      preview = new Preview(x, y);
    }
  }

  /**
   * Places the current preview with a world click that carries the preview as its placement. The
   * press 50 ms later rechecks it with matches(), and the release checks it with
   * environmentMatches().
   */
  void placeObjectPreview() {
    if (!canUseObjectPreview()) return;
    Preview previous = preview;
    preview = null;
    consumed = true;
    if (!validate(previous.x, previous.y, previous.expected, previous.mode) ||
        !previous.matches()) return;
    pending = new Click(previous.x, previous.y, HIT_WORLD,
        previous.mode, previous.expected, previous);
    handler.postDelayed(pending.press, 50);
  }

  void rotateObjectPreview() { rotateObjectPreview(-1); }

  /**
   * With the town lot tool showing, the sign of steps taps comma (negative) or period, and only
   * when no finger, click or key is active. Otherwise a rotate command is sent using the preview
   * point normalized to the preview's own view size, and its receipt may start a waiting command.
   */
  private void rotateObjectPreview(int steps) {
    if (townLotControlsVisible()) {
      if (!stream && pending == null && keys.isEmpty()) {
        // Comma / period virtual-key codes rotate the lot.
        controllerKey(steps < 0 ? 188 : 190);
      }
      return;
    }
    if (!canUseObjectPreview()) return;
    Preview snapshot = preview;
    if (!validate(snapshot.x, snapshot.y, snapshot.expected, snapshot.mode) ||
        !snapshot.matches()) {
      preview = null;
      return;
    }
    commandReceipt(GameActivity.nativeTouchRotateObject(
        snapshot.x / snapshot.width, snapshot.y / snapshot.height, snapshot.expected,
        snapshot.mode, snapshot.size, snapshot.epoch, steps), ROTATE);
  }

  /**
   * Returns false without sending anything when the preference is off, there is no usable preview,
   * or native code reports that the object cannot change height.
   */
  boolean heightObjectPreview(int steps) {
    if (!GamePreferences.objectHeightButtons() || !canUseObjectPreview()) return false;
    Preview snapshot = preview;
    if (!GameActivity.nativeTouchObjectHeightCapable(snapshot.expected) ||
        !snapshot.matches()) return false;
    commandReceipt(GameActivity.nativeTouchHeightObject(
        snapshot.x / snapshot.width, snapshot.y / snapshot.height, snapshot.expected,
        snapshot.mode, snapshot.size, snapshot.epoch, steps), HEIGHT);
    return true;
  }

  /**
   * Releases input before tapping ESC and clearing the catalog, so no held button meets the ESC.
   */
  void cancelObjectPreview() {
    if (!canCancelObject()) return;
    releaseAll();
    controllerKey(ESC);
    GameActivity.nativeTouchClearCatalog();
  }

  void testingCheats(boolean enabled) { testingCheats = enabled; }

  /**
   * Builds the click from the origin snapshot. The 50 ms delay leaves room for a following
   * ACTION_DOWN to finish or cancel it first.
   */
  private void click(float x, float y) {
    pending = new Click(x, y, originKind, originContext, originToken);
    handler.postDelayed(pending.press, 50);
  }

  /**
   * Taps a key for 90 ms through the reference count, so it combines correctly with keys already
   * held.
   */
  void controllerKey(int code) {
    if (blocked || retired) return;
    key(code, true);
    handler.postDelayed(() -> key(code, false), 90);
  }

  void controllerRotate(int steps) { rotateObjectPreview(steps); }

  /**
   * Replays a controller click as a synthetic DOWN and UP at the pixel position. For example,
   * (0.5, 0.25) on a 1920×1080 view becomes (960, 270). A short click within threshold of the
   * preview places it. A long click runs the long-press action at once and marks the gesture
   * consumed so the UP does not also tap.
   */
  void controllerClick(float x, float y, boolean longClick) {
    if (blocked || retired || pointer >= 0 || pending != null || commandSerial != 0) return;
    float pixelX = x * getWidth(), pixelY = y * getHeight();
    if (!longClick && canUseObjectPreview() &&
        Math.hypot(pixelX - preview.x, pixelY - preview.y) < threshold) {
      placeObjectPreview();
      return;
    }
    long now = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixelX, pixelY, 0);
    onTouchEvent(down);
    down.recycle();
    if (longClick) {
      handler.removeCallbacks(longPress);
      longPress.run();
      consumed = true;
    }
    MotionEvent up = MotionEvent.obtain(now, now + 1, MotionEvent.ACTION_UP, pixelX, pixelY, 0);
    onTouchEvent(up);
    up.recycle();
  }

  /**
   * x and y are already normalized. Hits with bits 0x60 scroll through nativeTouchScroll, while
   * plain UI hits warp the pointer and send a wheel delta of 120 per step.
   */
  void controllerScroll(float x, float y, int steps) {
    if (blocked || retired || pointer >= 0) return;
    stopFling();
    int picked = GameActivity.nativeTouchHitKind(x, y);
    int currentContext = GameActivity.nativeTouchContext();
    if ((picked & 0x60) != 0) {
      GameActivity.nativeTouchScroll(x, y, steps, currentContext,
          GameActivity.nativeTouchGameSize(), GameActivity.nativeTouchLayoutEpoch());
    } else if ((picked & HIT_KIND) == HIT_UI) {
      GameActivity.nativeMouseWarp(x, y);
      GameActivity.nativeMouseWheel(steps * 120);
    }
  }

  /**
   * Presses button 0 at (x, y). A nonzero compensation then moves the pointer right by that many
   * game pixels scaled to the view. For example, a 2400×1080 view with a 1024×768 game gives a
   * scale of min(2.34, 1.41) = 1.41, so a compensation of 3 moves about 4.2 px.
   */
  private void startCapture(float x, float y) {
    cameraContact(false);
    point(x, y);
    GameActivity.nativeMouseButton(0, true);
    held = true;
    int compensation = originKind >>> DRAG_STEP_SHIFT;
    if (compensation != 0) {
      float sourceScale = Math.min((float) originWidth / (int) originSize,
          (float) originHeight / (originSize >>> 32));
      point(x + compensation * sourceScale, y);
    }
    // Only world captures outside CAS count as heldWorld, and only those need ESC to cancel.
    heldWorld = (originKind & HIT_KIND) == HIT_WORLD &&
        (originContext & CAS) == 0;
  }

  /**
   * Abandons a single-finger action when a second finger or a context change arrives. A world
   * capture is released under a 90 ms ESC tap, and multi plus consumed make the rest of the
   * gesture ignored.
   */
  private void cancelWorldCapture() {
    if (castaway) endCsDrag(CS_CANCEL);
    cameraContact(false);
    handler.removeCallbacks(longPress);
    if (heldWorld) {
      key(ESC, true);
      GameActivity.nativeMouseButton(0, false);
      heldWorld = false;
      held = false;
      handler.postDelayed(() -> key(ESC, false), 90);
    }
    multi = true;
    consumed = true;
    uiPan = false;
    camera = false;
  }

  /**
   * Sends a closing sample with the given phase if a drag is open, then resets the pair mode and
   * the handle.
   */
  private void endCsDrag(int phase) {
    if (csDrag != 0) {
      GameActivity.nativeCsDragSample(csDrag, phase, 0, 0, 0, 0);
    }
    csPairMode = 0;
    csDrag = 0;
  }

  /**
   * Pans from lastX/lastY by the delta, so callers must update lastX/lastY afterwards. Castaway
   * mode opens a drag of type 2 once the finger is more than threshold from the gesture start and
   * then sends absolute finger positions. Otherwise native code gets the old and new normalized
   * positions.
   */
  private void pan(float deltaX, float deltaY) {
    if ((GameActivity.nativeTouchContext() &
        (BLOCKERS | CAS | TEXT_FOCUS)) != 0 || (deltaX == 0 && deltaY == 0)) return;
    if (castaway) {
      if (stableOrigin() && navigation()) {
        float fingerX = lastX + deltaX, fingerY = lastY + deltaY;
        if (csDrag == 0 &&
            Math.hypot(fingerX - gestureX, fingerY - gestureY) > threshold) {
          csDrag = GameActivity.nativeCsDragBegin(2,
              gestureX / getWidth(), gestureY / getHeight(), originEpoch);
        }
        if (csDrag != 0) {
          GameActivity.nativeCsDragSample(csDrag, CS_MOVE,
              fingerX / getWidth(), fingerY / getHeight(), 0, 0);
        }
      }
      return;
    }
    GameActivity.nativeTouchPan(lastX / getWidth(), lastY / getHeight(),
        (lastX + deltaX) / getWidth(), (lastY + deltaY) / getHeight());
  }

  /**
   * Returns the midpoint x and y, the distance and the angle from the primary to the second
   * finger, or null when either finger is missing from this event.
   */
  private float[] pair(MotionEvent event) {
    int firstIndex = event.findPointerIndex(pointer);
    int secondIndex = event.findPointerIndex(second);
    if (firstIndex < 0 || secondIndex < 0) return null;
    float firstX = event.getX(firstIndex), firstY = event.getY(firstIndex);
    float secondX = event.getX(secondIndex), secondY = event.getY(secondIndex);
    double dx = secondX - firstX, dy = secondY - firstY;
    return new float[] {
        (firstX + secondX) / 2, (firstY + secondY) / 2,
        (float) Math.hypot(dx, dy), (float) Math.atan2(dy, dx) };
  }

  /**
   * Applies one move of a two-finger gesture. The gesture is cancelled if the context changed or a
   * blocker or non-CAS text focus appeared, and otherwise it becomes an object twist, a CAS
   * vertical pan, a castaway pinch or turn drag, or a camera update.
   */
  private void movePair(MotionEvent event) {
    float[] values = pair(event);
    if (values == null) return;
    int currentContext = GameActivity.nativeTouchContext();
    if ((currentContext & ~TEXT_FOCUS) != (originContext & ~TEXT_FOCUS) ||
        (currentContext & BLOCKERS) != 0 ||
        ((currentContext & TEXT_FOCUS) != 0 && (currentContext & CAS) == 0)) {
      cancelWorldCapture();
      return;
    }
    // During a possible cancel tap, pair motion is ignored for up to 450 ms after the chord
    // started.
    if (cancelTap) {
      if (event.getEventTime() - chordTime <= 450 && chordPossible) return;
      cancelTap = false;
    }
    // The angle change is wrapped into ±π and gathered. Once more than 45° builds up, the object
    // rotates one step in that direction and the sum resets to 0, dropping the excess. For
    // example, a 50° twist gives a single +1 step.
    if (objectTwist) {
      float delta = values[3] - camAngle;
      if (delta > Math.PI) delta -= 2 * Math.PI;
      if (delta < -Math.PI) delta += 2 * Math.PI;
      turnRest += delta;
      if (Math.abs(turnRest) > Math.PI / 4 && canUseObjectPreview()) {
        rotateObjectPreview(turnRest > 0 ? 1 : -1);
        turnRest = 0;
      }
      camAngle = values[3];
      return;
    }
    // Any camera or pan motion ends the object preview.
    preview = null;
    if (uiPan) {
      // The vertical midpoint shift as a fraction of view height, clamped to ±1, drives the CAS
      // pan.
      if (Math.abs(values[1] - camY) > 0f)
        GameActivity.nativeTouchPanCas(Math.max(-1f,
            Math.min(1f, (values[1] - camY) / getHeight())));
    } else {
      // The zoom is the natural log of the span ratio. For example, 200 px to 220 px gives ln 1.1
      // ≈ 0.095.
      float zoom =
          camDistance > 0 && values[2] > 0 ?
          (float) Math.log(values[2] / camDistance) : 0;
      // In CAS each ln 1.15 ≈ 0.140 of tripled log zoom becomes one wheel click. For example, 200
      // px to 220 px adds 0.286, which sends two clicks of +120 and keeps about 0.006.
      if ((currentContext & CAS) != 0 && camDistance > 0 && values[2] > 0) {
        zoomRest += (float) Math.log(values[2] / camDistance) * 3;
        float log115 = (float) Math.log(1.15);
        while (Math.abs(zoomRest) >= log115) {
          GameActivity.nativeMouseWheel(zoomRest > 0 ? 120 : -120);
          zoomRest += zoomRest > 0 ? -log115 : log115;
        }
      }
      float turn = values[3] - camAngle;
      if (turn > Math.PI) turn -= 2 * Math.PI;
      if (turn < -Math.PI) turn += 2 * Math.PI;
      // When the fingers are closer than twice threshold, span and angle are too noisy, so zoom
      // and turn are zeroed for this sample.
      if (values[2] < threshold * 2 || camDistance < threshold * 2) {
        zoom = 0;
        turn = 0;
      }
      if (castaway) {
        if (!stableOrigin()) {
          releaseAll();
          return;
        }
        float dy = values[1] - camY;
        float turnArc = turn * values[2] * 0.5f;
        float step = (float) Math.log(1.15);
        // The pair gesture locks to either pinch zoom (1) or a turning drag (2).
        if (csPairMode == 0) {
          csTurn += turnArc;
          // Locks to pinch when the span has changed by more than threshold and by at least as
          // much as the vertical or turning motion. It locks to turning drag when that motion
          // exceeds threshold with the fingers at least twice threshold apart.
          float deltaZoom = Math.abs(values[2] - csPairSpan);
          float deltaTurn = values[1] - csPairY;
          float deltaRise = Math.max(Math.abs(deltaTurn), Math.abs(csTurn));
          if (deltaZoom > threshold && deltaZoom >= deltaRise) {
            csPairMode = 1;
          } else if (deltaRise > threshold &&
              values[2] >= threshold * 2) {
            csPairMode = 2;
            // On locking to turning drag, the arc and vertical shift gathered since the pair
            // started go out as the first sample, so motion made before the lock is not lost.
            turnArc = csTurn;
            zoomRest = 0;
            dy = deltaTurn;
          }
        }
        // Turning-drag samples are anchored at the pair's start midpoint and carry the arc and
        // vertical change normalized to view size.
        if (csPairMode == 2) {
          float fx = csPairX / getWidth();
          float fy = csPairY / getHeight();
          if (csDrag == 0) {
            csDrag = GameActivity.nativeCsDragBegin(4, fx, fy, originEpoch);
          }
          if (csDrag != 0 && (turnArc != 0 || dy != 0)) {
            GameActivity.nativeCsDragSample(csDrag, CS_MOVE, fx, fy,
                turnArc / getWidth(), dy / getHeight());
          }
        } else {
          // Zoom is gathered within ±8 steps of ln 1.15, and whole steps go to nativeCsPoint at
          // the midpoint. For example, 0.30 gives 2 steps and keeps about 0.02. An accepted step
          // locks the pair to pinch.
          zoomRest = Math.max(-8 * step, Math.min(8 * step, zoomRest + zoom));
          int value = (int) (zoomRest / step);
          if (value != 0 && GameActivity.nativeCsPoint(
              values[0] / getWidth(), values[1] / getHeight(), value, originEpoch)) {
            csPairMode = 1;
            zoomRest -= value * step;
          }
        }
      } else if ((currentContext & (CAS | TEXT_FOCUS)) == 0) {
        float screenY = values[1] - camY;
        // verticalPan is half the change in the fingers' vertical separation. The product below
        // equals screenY² − verticalPan², which is positive only when both fingers moved the same
        // vertical way.
        float verticalPan = values[2] * (float) Math.sin(values[3]) - camDistance * (float) Math.sin(camAngle);
        verticalPan *= 0.5f;
        // Pitch is applied only for that shared vertical motion when it outweighs the horizontal
        // midpoint shift, scaled as a fraction of height times π and clamped to ±π/2. For example,
        // 54 px on a 1080 px view gives about 0.157 rad.
        float pitch = (screenY - verticalPan) * (verticalPan + screenY) > 0 &&
            Math.abs(screenY) > Math.abs(values[0] - camX) ?
            Math.max(-(float) Math.PI / 2, Math.min((float) Math.PI / 2, screenY / getHeight() *
            (float) Math.PI)) : 0;
        GameActivity.nativeTouchCamera(0, 0, turn,
            Math.max(-1f, Math.min(1f, zoom)), pitch);
        turnRest = 0;
      }
    }
    // Stored for the next sample's deltas.
    camX = values[0];
    camY = values[1];
    camDistance = values[2];
    camAngle = values[3];
  }

  /**
   * Updates chordPossible for a touch event. DOWN restarts the chord and its timer, and each new
   * finger records its start point. A fourth finger, more than 750 ms elapsed, a held button or
   * key, a drag, a long press, a pending click, or any finger (including history samples) moving
   * beyond twice threshold ends the chord.
   */
  private void trackChord(MotionEvent event) {
    int action = event.getActionMasked();
    int actionIndex = event.getActionIndex();
    int id = event.getPointerId(actionIndex);
    if (action == MotionEvent.ACTION_DOWN) {
      chordPoints.clear();
      chordPossible = true;
      chordTime = event.getEventTime();
    }
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
      chordPoints.put(id, new float[] { event.getX(actionIndex), event.getY(actionIndex) });
      if (chordPoints.size() > 3) chordPossible = false;
    }
    if (event.getEventTime() - chordTime > 750 || held || !keys.isEmpty() ||
        (action != MotionEvent.ACTION_DOWN && (dragging || longPressed || pending != null))) {
      chordPossible = false;
    }
    for (int i = 0; i < event.getPointerCount() && chordPossible; i++) {
      float[] start = chordPoints.get(event.getPointerId(i));
      if (start == null) continue;
      if (Math.hypot(event.getX(i) - start[0], event.getY(i) - start[1]) > threshold * 2) {
        chordPossible = false;
      }
      for (int history = 0; history < event.getHistorySize() && chordPossible; history++) {
        if (Math.hypot(event.getHistoricalX(i, history) - start[0],
            event.getHistoricalY(i, history) - start[1]) > threshold * 2) chordPossible = false;
      }
    }
  }

  /**
   * Native code is told only when a fling was actually running.
   */
  private void stopFling() {
    boolean hadFling = flinging;
    flinging = false;
    fling.forceFinished(true);
    handler.removeCallbacks(flingTick);
    if (hadFling) GameActivity.nativeTouchStopFling();
  }

  /**
   * Maps swipe feedback to a label. Bits 40–43 pick the row. Groups 0 and 1 match the dynamic
   * value against fixed lists, group 2 uses its top nibble minus 4, group 3 subtracts 177, group 4
   * uses the index minus 1, and later groups use the low 16 bits. For example, group 4 with index
   * 3 gives swipe_hair. Rows or slots out of range give null.
   */
  private static String swipeLabel(long feedback) {
    int global = (int) (feedback >>> 40) & 15;
    int dynamic = (int) feedback;
    final int[][] labels = {
        { R.string.swipe_paused, R.string.swipe_speed1,
          R.string.swipe_speed2, R.string.swipe_speed3 },
        { R.string.swipe_needs, R.string.swipe_relationships,
          R.string.swipe_career, R.string.swipe_simology,
          R.string.swipe_rewards, R.string.swipe_roommates },
        { R.string.swipe_personality, R.string.swipe_interests,
          R.string.swipe_memories, R.string.swipe_chemistry,
          R.string.swipe_hobbies },
        { R.string.swipe_personality, R.string.swipe_interests,
          R.string.swipe_behaviors, R.string.swipe_memories },
        { R.string.swipe_basics, R.string.swipe_head,
          R.string.swipe_hair, R.string.swipe_cosmetics,
          R.string.swipe_clothing, R.string.swipe_personality },
        { R.string.swipe_face_preset, R.string.swipe_brows,
          R.string.swipe_eyes, R.string.swipe_nose,
          R.string.swipe_mouth, R.string.swipe_chin,
          R.string.swipe_face_shape },
        { R.string.swipe_brows, R.string.swipe_glasses,
          R.string.swipe_makeup, R.string.swipe_costume,
          R.string.swipe_stubble, R.string.swipe_facial_hair,
          R.string.swipe_jewelry },
        { R.string.swipe_basics, R.string.swipe_breed,
          R.string.swipe_personality, R.string.swipe_collar,
          R.string.swipe_coat, R.string.swipe_body,
          R.string.swipe_personality }
    };
    int slot;
    if (global == 0 || global == 1) {
      int[] hashes = global == 0
          ? new int[] { 668411279, 1474305217, 937434307, 1205869765 }
          : new int[] { 227193489, 400489461, 1474231284, 1205795826,
              -1954170290, -1954170147 };
      slot = -1;
      for (int i = 0; i < hashes.length; i++) if (hashes[i] == dynamic) slot = i;
    } else if (global == 2) {
      slot = (dynamic >>> 28) - 4;
    } else if (global == 3) {
      slot = dynamic - 177;
    } else if (global == 4) {
      slot = ((int) (feedback >>> 32) & 15) - 1;
    } else {
      slot = dynamic & 0xFFFF;
    }
    return global < labels.length && slot >= 0 && slot < labels[global].length
        ? GameActivity.text(labels[global][slot]) : null;
  }

  private void releaseVelocity() {
    if (velocity != null) {
      velocity.recycle();
      velocity = null;
    }
  }

  /**
   * Flings only along the axis chosen when the drag began. Velocity is in px/s capped at maxFling,
   * and speeds below minFling do nothing. The scroller starts at 0,0 bounded to two view sizes
   * each way, and flingTick turns its position changes into scroll steps.
   */
  private void startFling() {
    if (velocity == null || flingOwner == 0 || !stableOrigin()) return;
    velocity.computeCurrentVelocity(1000, maxFling);
    float value = scrollHorizontal ? velocity.getXVelocity(pointer) : velocity.getYVelocity(pointer);
    if (Math.abs(value) < minFling) return;
    flinging = true;
    flingX = 0;
    flingY = 0;
    fling.fling(0, 0, scrollHorizontal ? (int) value : 0, scrollHorizontal ? 0 : (int) value,
        -getWidth() * 2, getWidth() * 2, -getHeight() * 2, getHeight() * 2);
    handler.postDelayed(flingTick, 32);
  }

  /**
   * Converts finger travel into wheel steps. Distance is counted as 4 per dp, and a detent is 256
   * for hits with bit 0x20 or 120 otherwise. For example, with density 2.5 and detent 120, a 100
   * px drag adds 160, sends 1 step and keeps 40. Steps are capped at 2 per fling tick or 8 per
   * drag move.
   */
  private void scrollBy(float deltaX, float deltaY, boolean fling) {
    if (!stableOrigin()) { stopFling(); return; }
    float delta = scrollHorizontal ? deltaX : deltaY;
    scrollRest += delta * 4 / density;
    float detent = (originKind & 0x20) != 0 ? 256 : 120;
    scrollRest = Math.max(-8 * detent, Math.min(8 * detent, scrollRest));
    int limit = fling ? 2 : 8;
    int steps = Math.max(-limit, Math.min(limit, (int) (scrollRest / detent)));
    if (steps == 0) return;
    boolean accepted;
    if (fling) {
      accepted = GameActivity.nativeTouchFling(downX / originWidth, downY / originHeight,
          steps, originContext, originSize, originEpoch, flingOwner);
    } else if ((originKind & 0x20) != 0) {
      accepted = GameActivity.nativeTouchScroll(downX / originWidth, downY / originHeight,
          steps, originContext, originSize, originEpoch);
    } else {
      point(downX, downY);
      for (int i = 0; i < Math.abs(steps); i++) {
        GameActivity.nativeMouseWheel(steps > 0 ? 120 : -120);
      }
      accepted = true;
    }
    // The sent distance is subtracted only when the step was accepted. A rejected scroll keeps its
    // rest, which stays clamped to ±8 detents.
    if (accepted) scrollRest -= steps * detent;
  }

  /**
   * Sets tapMoved once the primary finger, in the current or any historical sample, has been more
   * than threshold from the gesture start.
   */
  private void trackTap(MotionEvent event) {
    int index = event.findPointerIndex(pointer);
    if (index < 0) return;
    if (Math.hypot(event.getX(index) - gestureX, event.getY(index) - gestureY) > threshold) {
      tapMoved = true;
    }
    for (int i = 0; i < event.getHistorySize() && !tapMoved; i++) {
      if (Math.hypot(event.getHistoricalX(index, i) - gestureX,
          event.getHistoricalY(index, i) - gestureY) > threshold) tapMoved = true;
    }
  }

  /**
   * Entry point for finger events and for the synthetic events from controllerClick. ACTION_DOWN
   * takes the origin snapshot and decides the single-finger mode. POINTER_DOWN chooses between
   * floor chord, object twist, camera, CAS pan and cancel tap. ACTION_MOVE routes by those flags.
   * POINTER_UP and UP finish taps, captures, fills and flings. It always returns true so the view
   * keeps receiving the stream.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked(), actionIndex = event.getActionIndex(), pressed = event.getPointerId(actionIndex);
    // Cancel releases everything, even while blocked.
    if (action == MotionEvent.ACTION_CANCEL) {
      releaseAll();
      return true;
    }
    if (retired || blocked) return true;
    // While a command is waiting, any touch releases input and is swallowed.
    if (commandSerial != 0) {
      releaseAll();
      return true;
    }
    // Events after ACTION_UP, or without a preceding DOWN, are ignored.
    if (action != MotionEvent.ACTION_DOWN && !stream) return true;
    if (action != MotionEvent.ACTION_DOWN && velocity != null) {
      velocity.addMovement(event);
    }
    if (action != MotionEvent.ACTION_DOWN) {
      trackChord(event);
      trackTap(event);
    }
    if (action == MotionEvent.ACTION_DOWN) {
      // A new touch completes a pending UI click at once (press and release) but abandons a
      // pending world click.
      if (pending != null) {
        if ((pending.kind & HIT_KIND) == HIT_UI) pending.finishUi();
        else releaseAll();
      }
      if (retired || blocked) return true;
      // A primary pointer still tracked means its UP was never seen, so the old gesture is
      // released first.
      if (pointer >= 0) releaseAll();
      boolean interruptedFling = flinging;
      stopFling();
      releaseVelocity();
      velocity = VelocityTracker.obtain();
      velocity.addMovement(event);
      preview = null;
      pickupAnchor = null;
      // Provisional camera contact based only on the live context. The call after the hit test
      // below narrows it.
      cameraContact((GameActivity.nativeTouchContext() &
          (BLOCKERS | CAS | TEXT_FOCUS)) == 0);
      // Hit test with a 48 dp radius in normalized width units. The result holds the kind bits and
      // a snapped normalized position.
      float[] touchHit = GameActivity.nativeTouchUiPick(event.getX() / getWidth(),
          event.getY() / getHeight(), 48 * density / getWidth());
      originKind = touchHit == null ? 0 : (int) touchHit[0];
      // Context and tool are refreshed before the snapshot. syncToolToken may call releaseAll,
      // which is why this happens before pointer is set.
      context = GameActivity.nativeTouchContext();
      if (!castaway) syncToolToken(GameActivity.nativeTouchToolToken());
      if (retired || blocked) { cameraContact(false); return true; }
      originContext = context;
      originToken = token;
      pointer = pressed;
      second = -1;
      originSize = GameActivity.nativeTouchGameSize();
      originEpoch = GameActivity.nativeTouchLayoutEpoch();
      originWidth = getWidth();
      originHeight = getHeight();
      originFillKind = castaway ? 0 : GameActivity.nativeTouchFillKind();
      gestureX = event.getX();
      gestureY = event.getY();
      lastX = gestureX;
      lastY = gestureY;
      downX = touchHit == null ? gestureX : touchHit[1] * getWidth();
      downY = touchHit == null ? gestureY : touchHit[2] * getHeight();
      if (!castaway) {
        // Scroll owner and swipe baseline are refreshed per gesture, so swipe feedback from
        // earlier actions is not announced later.
        flingOwner = GameActivity.nativeTouchScrollOwner();
        seenSwipe = GameActivity.nativeTouchSwipeFeedback();
        swipeBaseline = true;
      }
      floorDone = false;
      floorSwipe = false;
      chooserPaged = false;
      tapMoved = false;
      singleCamera = false;
      catalogDrag = false; objectTwist = false; cancelTap = false; fillArmed = false;
      uiPan = false;
      camera = false;
      longPressed = false;
      multi = false;
      consumed = false;
      dragging = false;
      scrollRest = 0;
      stream = true;
      trackChord(event);
      cameraContact((originKind & HIT_KIND) == HIT_WORLD && navigation() &&
          (originContext & (BLOCKERS | CAS | TEXT_FOCUS)) == 0);
      widgetSwipe = GamePreferences.uiSwipeControls() &&
          (originKind & (SWIPE_HORIZONTAL | SWIPE_VERTICAL)) != 0;
      // Bits 11–12 of the hit kind. For example, originKind 0x1000 gives a timeSpeed of 2.
      timeSpeed = originKind >>> 11 & 3;
      timeVisible = false;
      invalidate();
      // A touch that stops a fling only stops it and does not tap.
      if (interruptedFling) {
        cameraContact(false);
        consumed = true;
        return true;
      }
      if ((originKind & HIT_KIND) == 0) { consumed = true; return true; }
      // Pie-dismiss hits get no pointer warp and no long press. Their tap is accepted on lift
      // regardless of elapsed time.
      if ((originKind & PIE_DISMISS) != 0) return true;
      // A world touch in a non-navigation context with no usable tool is consumed with a prompt to
      // choose a tool.
      if ((originKind & HIT_KIND) == HIT_WORLD && !navigation() && (tool < 2 || token == 0)) {
        consumed = true;
        GameActivity.touchNotice(GameActivity.text(R.string.choose_tool));
        return true;
      }
      boolean dragCamera = (originKind & PAN_BACKGROUND) != 0 && navigation() &&
          (originContext & CAS) == 0;
      // The pointer warps to the snapped point unless this is a navigation world drag or a camera
      // drag on pan background, where moving the pointer is not wanted.
      if (((originKind & HIT_KIND) != HIT_WORLD || !navigation() ||
          (originContext & CAS) != 0) && !dragCamera) warp(downX, downY);
      if ((originKind & HIT_KIND) == HIT_WORLD && tool == 2 &&
          (originContext == BUY || originContext == BUILD)) previewObject(downX, downY);
      // Long press is not scheduled for pie items or for castaway world touches.
      if ((originKind & PIE_ITEM) == 0 &&
          (!castaway || (originKind & HIT_KIND) != HIT_WORLD))
        handler.postDelayed(longPress, 450);
      GameActivity.touchObjectControlsChanged();
      return true;
    }
    if (action == MotionEvent.ACTION_POINTER_DOWN) {
      timeVisible = false;
      invalidate();
      handler.removeCallbacks(longPress);
      multi = true;
      if (castaway) endCsDrag(CS_CANCEL);
      singleCamera = false;
      // A fourth finger during a floor chord ends it and consumes the gesture.
      if (floorSwipe) {
        floorSwipe = false;
        consumed = true;
        return true;
      }
      if (fillArmed) {
        fillArmed = false;
        consumed = true;
        GameActivity.touchNotice(GameActivity.text(R.string.fill_disarmed));
        return true;
      }
      if (pointer < 0 || event.findPointerIndex(pointer) < 0) {
        consumed = true;
        return true;
      }
      // Three fingers down within 250 ms of the first, all on the world, in exactly LIVE, BUY or
      // BUILD, start a floor chord. Start points are recorded again for all three so the swipe is
      // measured from here.
      if (!castaway && event.getPointerCount() == 3 && chordPossible &&
          event.getEventTime() - chordTime <= 250 && !held && pending == null &&
          (originKind & HIT_KIND) == HIT_WORLD &&
          (originContext == LIVE || originContext == BUY || originContext == BUILD) &&
          stableOrigin()) {
        boolean allSims = true;
        for (int i = 0; i < 3; i++) {
          if ((hit(event.getX(i), event.getY(i)) & HIT_KIND) != HIT_WORLD) allSims = false;
        }
        if (allSims && stableOrigin()) {
          cameraContact(false);
          preview = null;
          cancelTap = false; objectTwist = false; uiPan = false; camera = false;
          consumed = true;
          floorSwipe = true;
          for (int i = 0; i < 3; i++) {
            chordPoints.put(event.getPointerId(i),
                new float[] { event.getX(i), event.getY(i) });
          }
          return true;
        }
      }
      // Any other finger count besides two cancels the single-finger action.
      if (event.getPointerCount() != 2) {
        if (castaway) GameActivity.nativeCsCancelPoint();
        cancelWorldCapture();
        return true;
      }
      // A second finger on a previewed object during a long press or drag in tool 2 becomes a
      // twist that rotates the object.
      if (preview != null && (originKind & HIT_KIND) == HIT_WORLD &&
          tool == 2 && (longPressed || dragging) && stableOrigin()) {
        second = pressed;
        objectTwist = true;
        cancelTap = false;
        consumed = true;
        float[] values = pair(event);
        if (values != null) { camAngle = values[3]; turnRest = 0; }
        return true;
      }
      // During a capture a second finger ends it. World captures are cancelled with ESC, a CAS
      // world capture just releases the button, and UI captures keep going.
      if (held) {
        if (heldWorld) cancelWorldCapture();
        else if ((originKind & HIT_KIND) == HIT_WORLD) {
          GameActivity.nativeMouseButton(0, false);
          held = false;
          consumed = true;
        }
        return true;
      }
      if (consumed || dragging || longPressed) {
        consumed = true;
        return true;
      }
      // Camera contact is raised before the context check below, which drops it again if the
      // screen changed.
      if ((originKind & HIT_KIND) == HIT_WORLD && cameraAllowed() &&
          (originContext & CAS) == 0) cameraContact(true);
      int pick = hit(event.getX(actionIndex), event.getY(actionIndex));
      int currentContext = GameActivity.nativeTouchContext();
      if ((currentContext & ~TEXT_FOCUS) != (originContext & ~TEXT_FOCUS) ||
          (currentContext & BLOCKERS) != 0) {
        cameraContact(false);
        consumed = true;
        return true;
      }
      second = pressed;
      // A second finger on the world within 220 ms in BUY or BUILD with a world tool may be a
      // two-finger tap. Lifting within 450 ms of the chord start then runs back().
      cancelTap = (originContext & (BUY | BUILD)) != 0 &&
          (originKind & HIT_KIND) == HIT_WORLD && (pick & HIT_KIND) == HIT_WORLD &&
          tool >= 2 && originToken != 0 && chordPossible &&
          event.getEventTime() - chordTime <= 220;
      int pickKind = pick & HIT_KIND;
      // space allows the camera when one finger is on UI and the other on the world (or on pan
      // background while navigating), outside CAS and with no click or capture active.
      boolean worldOrigin = (originKind & HIT_KIND) == HIT_WORLD ||
          ((originKind & PAN_BACKGROUND) != 0 && navigation());
      boolean worldPick = pickKind == HIT_WORLD ||
          (pickKind == HIT_UI && (pick & PAN_BACKGROUND) != 0 && navigation());
      boolean uiGrab = (originKind & HIT_KIND) == HIT_UI && worldPick &&
          (originKind & PIE_DISMISS) == 0;
      boolean space = (currentContext & (CAS | TEXT_FOCUS)) == 0 && (originContext & CAS) == 0 &&
          pending == null && !held && (uiGrab || (worldOrigin && pickKind == HIT_UI));
      if (((originKind & HIT_KIND) == HIT_WORLD && pickKind == HIT_WORLD || space) &&
          cameraAllowed() && ((currentContext & TEXT_FOCUS) == 0 || (currentContext & CAS) != 0)) {
        camera = true;
        if (!castaway) {
          // When the first finger is on UI, the pointer moves to the second finger if it is on the
          // world while navigating. Tool gestures instead return the pointer to the snapped down
          // point.
          if (uiGrab) {
            if (navigation() && pickKind == HIT_WORLD) {
              point(event.getX(actionIndex), event.getY(actionIndex));
            }
          } else if (!navigation() || (originContext & CAS) != 0) warp(downX, downY);
        }
      } else if ((currentContext & CAS) != 0 && (originKind & HIT_KIND) == HIT_UI &&
          pickKind == HIT_UI) {
        uiPan = true;
      } else {
        // Other pairs are consumed. A possible cancel tap still falls through to record the pair
        // so the chord can finish.
        cameraContact(false);
        consumed = true;
        if (!cancelTap) return true;
      }
      cameraContact(camera && (currentContext & CAS) == 0);
      float[] values = pair(event);
      if (values == null) { cameraContact(false); consumed = true; uiPan = false; camera = false; return true; }
      camX = values[0];
      camY = values[1];
      camDistance = values[2];
      camAngle = values[3];
      turnRest = 0;
      zoomRest = 0;
      // Castaway pairs start undecided, measured from this midpoint and span.
      if (castaway) {
        csPairX = camX;
        csPairY = camY;
        csPairSpan = camDistance;
        csTurn = 0;
        csPairMode = 0;
      }
      return true;
    }
    if (action == MotionEvent.ACTION_MOVE) {
      // Floor chord: each of the three fingers must move at least 48 dp vertically (96 px at
      // density 2), sideways by no more than half that, and all in the same direction. It fires
      // once per gesture.
      if (floorSwipe) {
        if (!stableOrigin() || event.getPointerCount() != 3) {
          floorSwipe = false;
          return true;
        }
        if (floorDone) return true;
        int direction = 0;
        for (int i = 0; i < 3; i++) {
          float[] start = chordPoints.get(event.getPointerId(i));
          if (start == null) return true;
          float moveX = event.getX(i) - start[0], moveY = event.getY(i) - start[1];
          if (Math.abs(moveY) < 48 * density || Math.abs(moveX) > Math.abs(moveY) * 0.5f) {
            return true;
          }
          int vertical = moveY < 0 ? -1 : 1;
          if (direction != 0 && direction != vertical) return true;
          direction = vertical;
        }
        // Page Up / Page Down virtual-key codes change the floor.
        controllerKey(direction < 0 ? 33 : 34);
        floorDone = true;
        return true;
      }
      // The finger left after a two-finger camera gesture keeps panning.
      if (singleCamera) {
        int index = event.findPointerIndex(pointer);
        if (index < 0) return true;
        float nextX = event.getX(index), nextY = event.getY(index);
        if (stableOrigin()) pan(nextX - lastX, nextY - lastY);
        else releaseAll();
        lastX = nextX;
        lastY = nextY;
        return true;
      }
      if (camera || uiPan || objectTwist) {
        movePair(event);
        return true;
      }
      if (consumed) return true;
      int index = event.findPointerIndex(pointer);
      if (index < 0) return true;
      float currentX = event.getX(index), currentY = event.getY(index);
      // The first move past threshold starts a drag. It cancels long press and chord and fixes the
      // scroll axis from the larger displacement.
      if (!dragging && Math.hypot(currentX - gestureX, currentY - gestureY) > threshold) {
        dragging = true;
        chordPossible = false;
        handler.removeCallbacks(longPress);
        scrollHorizontal = Math.abs(currentX - gestureX) > Math.abs(currentY - gestureY);
        // A drag on pan background while navigating is treated as a world drag from here on.
        if ((originKind & PAN_BACKGROUND) != 0 && navigation()) {
          if (!stableOrigin()) { releaseAll(); return true; }
          originKind = HIT_WORLD;
          cameraContact(true);
        }
        // Restarting from the gesture start makes the first pan or swipe include the distance
        // travelled before threshold was crossed.
        if (widgetSwipe || ((originKind & HIT_KIND) == HIT_WORLD && navigation() && (originContext & CAS) == 0)) {
          lastX = gestureX;
          lastY = gestureY;
        }
        if ((originKind & HIT_KIND) == HIT_UI) {
          // UI elements flagged 0x4 are dragged with the mouse button held.
          if (!widgetSwipe && (originKind & 0x4) != 0) {
            if (!stableOrigin()) { releaseAll(); return true; }
            startCapture(downX, downY);
          }
        } else {
          // Tool 6 ignores drags. CAS world drags and tools 3 and up (other than the town lot
          // tool) capture button 0 at the snapped point after validating it.
          if (tool == 6) { consumed = true; return true; }
          if ((originContext & CAS) != 0 || (tool >= 3 && !townLotGesture())) {
            if (!validate(downX, downY, originToken, originContext)) {
              consumed = true;
              return true;
            }
            startCapture(downX, downY);
          }
        }
      }
      if (dragging) {
        boolean horizontal = widgetSwipe
            ? (originKind & SWIPE_HORIZONTAL) != 0 : scrollHorizontal;
        // Widget swipes count dp with detents of 64 horizontally or 40 vertically, rounded to the
        // nearest step. For example, 100 dp horizontally gives 2 steps and keeps −28. A chooser
        // pages once per gesture, and accepted steps shift timeSpeed within 0 to 3.
        if (widgetSwipe) {
          if (!stableOrigin()) { releaseAll(); return true; }
          scrollRest += (horizontal ? currentX - lastX : currentY - lastY) / density;
          float detent = horizontal ? 64 : 40;
          int steps = Math.max(-8, Math.min(8, (int) Math.copySign(
              (int) (Math.abs(scrollRest) / detent + 0.5f), scrollRest)));
          if (steps != 0 && !chooserPaged &&
              GameActivity.nativeTouchScroll(gestureX / originWidth, gestureY / originHeight,
                  steps, originContext, originSize, originEpoch)) {
            chooserPaged = originContext == CHOOSER;
            scrollRest -= steps * detent;
            timeSpeed = Math.max(0, Math.min(3, timeSpeed + steps));
          }
          // The time slider shows only for horizontal swipes on hits with bit 0x400.
          timeVisible = horizontal &&
              (originKind & 0x400) != 0;
          invalidate();
          lastX = currentX;
          lastY = currentY;
          return true;
        }
        // Catalog drag: dragging a 0x41 item up past threshold or onto the world in BUY or BUILD
        // clicks it once at the down point. Once the token becomes tool 2 over the world, the
        // gesture turns into a world preview that follows the finger.
        if ((originKind & 0x41) == 0x41 &&
            (originContext == BUY || originContext == BUILD) &&
            (catalogDrag || currentY < downY - threshold ||
            (hit(currentX, currentY) & HIT_KIND) == HIT_WORLD)) {
          if (!catalogDrag) {
            if (pending == null) {
              click(downX, downY);
              pending.finishUi();
            }
            catalogDrag = true;
            hit(currentX, currentY);
          }
          syncToolToken(GameActivity.nativeTouchToolToken());
          if (tool == 2 && (hit(currentX, currentY) & HIT_KIND) == HIT_WORLD) {
            originToken = token;
            originKind = HIT_WORLD;
            originContext = GameActivity.nativeTouchContext();
            previewObject(currentX, currentY);
          }
          lastX = currentX;
          lastY = currentY;
          return true;
        }
        if (held) {
          // Captures follow the finger, but CAS world captures keep the down y, so they move only
          // horizontally.
          point(currentX, (originContext & CAS) != 0 && (originKind & HIT_KIND) == HIT_WORLD
              ? downY : currentY);
        } else if ((originKind & HIT_KIND) == HIT_UI &&
            (originKind & 0x8) != 0) {
          // UI hits flagged 0x8 scroll by the finger delta.
          scrollBy(currentX - lastX, currentY - lastY, false);
        } else if ((originKind & HIT_KIND) == HIT_WORLD && townLotGesture()) {
          if (stableOrigin()) point(currentX, currentY);
          else releaseAll();
        } else if (tool == 2) {
          previewObject(currentX, currentY);
        } else if ((originKind & HIT_KIND) == HIT_WORLD) {
          pan(currentX - lastX, currentY - lastY);
        }
      }
      lastX = currentX;
      lastY = currentY;
      return true;
    }
    // Finishes one finger lifting. A cancel tap calls back(), a camera pair drops to one finger,
    // pans and captures end, an armed fill is sent, and a tap becomes a click or a preview.
    if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
      if (floorSwipe) {
        floorSwipe = false;
        consumed = true;
      }
      timeVisible = false;
      invalidate();
      if (action == MotionEvent.ACTION_UP) cameraContact(false);
      handler.removeCallbacks(longPress);
      // A cancel tap counts only while the chord holds and within 450 ms. back() runs only if the
      // origin was unchanged before the release.
      if (cancelTap && (!chordPossible || event.getEventTime() - chordTime > 450)) cancelTap = false;
      if (cancelTap && (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)) {
        boolean escStable = stableOrigin();
        releaseAll();
        if (escStable) back();
        return true;
      }
      // Lifting one of two camera fingers hands the gesture to the remaining finger as a
      // one-finger camera pan. The event still contains both pointers, so the other index is 1 −
      // actionIndex.
      if (action == MotionEvent.ACTION_POINTER_UP && camera && !cancelTap && event.getPointerCount() == 2 &&
          (originContext & CAS) == 0) {
        if (castaway) endCsDrag(CS_UP);
        pointer = event.getPointerId(actionIndex == 0 ? 1 : 0);
        second = -1;
        gestureX = event.getX(actionIndex == 0 ? 1 : 0);
        lastX = gestureX;
        downX = gestureX;
        gestureY = event.getY(actionIndex == 0 ? 1 : 0);
        lastY = gestureY;
        downY = gestureY;
        chordPossible = false;
        cancelTap = false;
        longPressed = false;
        dragging = false;
        consumed = false;
        multi = false;
        camera = false;
        singleCamera = true;
        chordPoints.clear();
        chordPoints.put(pointer, new float[] { downX, downY });
        return true;
      }
      // A final pan covers the distance moved since the last MOVE.
      if (action == MotionEvent.ACTION_UP && pressed == pointer &&
          (singleCamera || (dragging && !held && !consumed &&
          !multi && (originKind & HIT_KIND) == HIT_WORLD &&
          navigation() && (originContext & CAS) == 0)) && stableOrigin()) {
        pan(event.getX(actionIndex) - lastX, event.getY(actionIndex) - lastY);
      }
      if (action == MotionEvent.ACTION_UP && pressed == pointer &&
          dragging && !consumed && !multi &&
          (originKind & HIT_KIND) == HIT_WORLD && townLotGesture() &&
          stableOrigin()) {
        point(event.getX(actionIndex), event.getY(actionIndex));
      }
      if (castaway && action == MotionEvent.ACTION_UP) {
        endCsDrag(stableOrigin() ? CS_UP : CS_CANCEL);
      }
      if (singleCamera) {
        singleCamera = false;
        consumed = true;
      }
      if (objectTwist) { objectTwist = false; consumed = true; }
      if (camera || uiPan) {
        uiPan = false;
        camera = false;
        consumed = true;
      }
      if (pressed == pointer) {
        // Flings only after an unconsumed single-finger drag on hits with bits 0x9 set and 0x44
        // clear.
        if (action == MotionEvent.ACTION_UP && dragging && !held &&
            !multi && !consumed && !widgetSwipe &&
            (originKind & 0x9) == 0x9 &&
            (originKind & 0x44) == 0) {
          startFling();
        }
        // An armed fill is sent only when the primary finger lifts cleanly under an unchanged
        // origin. Otherwise a notice reports that things changed.
        if (fillArmed) {
          fillArmed = false;
          consumed = true;
          if (action != MotionEvent.ACTION_UP || multi || !stableOrigin()) {
            GameActivity.touchNotice(GameActivity.text(R.string.fill_changed));
          } else {
            commandReceipt(GameActivity.nativeTouchFillRoom(downX / originWidth,
                downY / originHeight, originToken, originContext, originSize, originEpoch),
                FILL);
          }
        } else if (held) {
          // An unmoved hold-button press releases where it started. Other captures release at the
          // lift point, with CAS world captures keeping the down y.
          if (heldButton && !tapMoved) point(downX, downY);
          else point(event.getX(actionIndex), (originContext & CAS) != 0 &&
              (originKind & HIT_KIND) == HIT_WORLD ? downY : event.getY(actionIndex));
          GameActivity.nativeMouseButton(0, false);
          heldButton = false;
          heldWorld = false;
          held = false;
        } else if (!consumed && !longPressed && !multi &&
            ((!tapMoved && (event.getEventTime() - chordTime < 450 ||
            (originKind & (PIE_DISMISS | PIE_ITEM)) != 0)) ||
            (tool == 2 && (originKind & HIT_KIND) == HIT_WORLD)) &&
            (!dragging || (tool == 2 && (originKind & HIT_KIND) == HIT_WORLD))) {
          if ((originKind & HIT_KIND) == HIT_UI) click(downX, downY);
          else if (tool == 2 &&
              (originContext == BUY || originContext == BUILD)) {
            previewObject(event.getX(actionIndex), event.getY(actionIndex));
          } else click(downX, downY);
        }
        // The primary finger is gone, so later pointer events in this stream are not treated as
        // its own.
        pointer = -1;
        consumed = true;
      }
      // End of stream: events until the next DOWN are ignored.
      if (action == MotionEvent.ACTION_UP) {
        releaseVelocity();
        second = -1;
        pointer = -1;
        uiPan = false;
        camera = false;
        stream = false;
        chordPossible = false;
        GameActivity.touchObjectControlsChanged();
      }
      return true;
    }
    return true;
  }

  /**
   * The target circle is centered and scaled by the letterbox factor. For example, radius 40 on a
   * 1920×1080 view with a 1024×768 game is 40 × 1.406 ≈ 56 px. It is drawn as a dark wide ring
   * with a light ring of half the width on top.
   */
  @Override protected void onDraw(Canvas canvas) {
    if (targetAreaRadius > 0) {
      long size = GameActivity.nativeTouchGameSize();
      int gameWidth = (int) size;
      int gameHeight = (int) (size >>> 32);
      if (gameWidth > 0 && gameHeight > 0) {
        float x = getWidth() * 0.5f, y = getHeight() * 0.5f;
        float radius = targetAreaRadius * Math.min(
            (float) getWidth() / gameWidth, (float) getHeight() / gameHeight);
        float stroke = Math.min(4 * density, radius * 0.85f);
        targetAreaPaint.setStyle(Paint.Style.STROKE);
        targetAreaPaint.setStrokeWidth(stroke);
        targetAreaPaint.setColor(0xFF10151F);
        canvas.drawCircle(x, y, radius, targetAreaPaint);
        targetAreaPaint.setStrokeWidth(stroke * 0.5f);
        targetAreaPaint.setColor(0xFFEFF8FF);
        canvas.drawCircle(x, y, radius, targetAreaPaint);
      }
    }
    if (swipeNotice != null) {
      float center = getWidth() * 0.5f, top = 24 * density;
      float width = Math.min(180 * density, getWidth() * 0.5f - 16 * density);
      timePaint.setColor(0xEE14232D);
      canvas.drawRoundRect(center - width, top, center + width, top + 48 * density,
          10 * density, 10 * density, timePaint);
      timePaint.setColor(0xFFD7EDF6);
      timePaint.setTextSize(16 * density);
      timePaint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(swipeNotice, center, top + 30 * density, timePaint);
    }
    // The slider has four stops 84 dp apart over 252 dp. The fill shows timeSpeed plus
    // scrollRest/64 clamped to 0–3. For example, speed 1 with a rest of 32 fills to 1.5 stops.
    if (!timeVisible) return;
    float center = getWidth() * 0.5f, y = getHeight() * 0.5f;
    float width = 126 * density, top = y - 10 * density;
    timePaint.setColor(0xEE14232D);
    canvas.drawRoundRect(center - width - 18 * density, y - 38 * density,
        center + width + 18 * density, y + 42 * density, 10 * density, 10 * density, timePaint);
    timePaint.setStrokeWidth(2 * density);
    timePaint.setColor(0xFF82909A);
    canvas.drawLine(center - width, top, center + width, top, timePaint);
    float value = Math.max(0, Math.min(3, timeSpeed + scrollRest / 64));
    timePaint.setColor(0xFF70D7FF);
    canvas.drawLine(center - width, top, center - width + 84 * density * value, top, timePaint);
    timePaint.setTextSize(16 * density);
    timePaint.setTextAlign(Paint.Align.CENTER);
    for (int i = 0; i < 4; i++) {
      float x = center - width + 84 * density * i;
      timePaint.setColor(i == timeSpeed ? 0xFFFFD36B : 0xFFD7EDF6);
      canvas.drawCircle(x, top, (i == timeSpeed ? 7 : 4) * density, timePaint);
      canvas.drawText(TIME_LABELS[i], x, y + 24 * density, timePaint);
    }
  }

  /**
   * Resizing makes all stored pixel positions invalid, so input is released. From API 29 the whole
   * view is excluded from system gestures.
   */
  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    swipeNotice = null;
    releaseAll();
    if (Build.VERSION.SDK_INT >= 29) {
      setSystemGestureExclusionRects(Collections.singletonList(new Rect(0, 0, w, h)));
    }
  }

  @Override protected void onDetachedFromWindow() {
    swipeNotice = null;
    releaseAll();
    super.onDetachedFromWindow();
  }

  /**
   * One deferred mouse click. press validates the snapshot and moves and presses the button, and
   * release lifts it 90 ms later. Both do nothing once pending no longer refers to this click.
   */
  private final class Click {
    final float x, y;
    final int kind;
    int button;
    final int mode;
    /**
     * Field initializers run before the constructor body, so size, epoch, width and height come
     * from originSize, originEpoch and the view size at the moment of construction.
     */
    final long expected, size = originSize, epoch = originEpoch;
    final int width = getWidth(), height = getHeight();
    final Preview placement;
    final Runnable release, press;
    boolean down, shifted;

    Click(float x, float y, int kind, int modeSnapshot, long expectedSnapshot,
        Preview placementSnapshot) {
      this.x = x;
      this.y = y;
      this.kind = kind;
      mode = modeSnapshot;
      expected = expectedSnapshot;
      placement = placementSnapshot;
      release = () -> {
        if (pending != this) return;
        // Placement clicks check everything but the token on release, because pressing can switch
        // the tool.
        if (placement != null && !placement.environmentMatches()) {
          releaseAll();
          return;
        }
        GameActivity.nativeMouseButton(button, false);
        // 160 is the left Shift virtual-key code.
        if (shifted) key(160, false);
        down = false;
        pending = null;
        // Releasing button 0 on a more button shows the cheat-menu hint, and kinds with bit 0x10
        // request text input at the click point.
        if (button == 0 && (kind & MORE_BUTTON) != 0) GameActivity.touchCheatMenuHint();
        if ((kind & 0x10) != 0 && !blocked && !retired) {
          GameActivity.touchTextRequested(x / getWidth(), y / getHeight());
        }
      };
      press = () -> {
        if (pending != this || blocked || retired) return;
        // Any change of view size, game size or layout epoch since creation drops the click
        // without pressing.
        if (getWidth() != width || getHeight() != height ||
            GameActivity.nativeTouchGameSize() != size ||
            GameActivity.nativeTouchLayoutEpoch() != epoch) {
          pending = null;
          return;
        }
        cameraContact(false);
        // Castaway world taps go to nativeCsPoint with zero steps instead of a mouse click.
        if (castaway && (kind & HIT_KIND) == HIT_WORLD) {
          if (worldMatches()) GameActivity.nativeCsPoint(x / width, y / height, 0, epoch);
          pending = null;
          return;
        }
        // LIVE world clicks with tool 0 or 1 choose among nearby targets from nativeTouchTargets
        // rather than clicking the raw point.
        boolean choose = (kind & HIT_KIND) == HIT_WORLD &&
            mode == LIVE &&
            ((int) expected == 0 || (int) expected == 1);
        // World clicks must still match their placement and, unless choosing, validate as world.
        // UI clicks only need the same context, ignoring TEXT_FOCUS.
        if ((kind & HIT_KIND) == HIT_WORLD
            ? placement != null && !placement.matches() ||
                !choose && !validate(x, y, expected, mode) ||
                placement != null && !placement.matches()
            : (GameActivity.nativeTouchContext() & ~TEXT_FOCUS) != (mode & ~TEXT_FOCUS)) {
          pending = null;
          return;
        }
        if (choose) {
          GameActivity.WorldTarget[] values =
              GameActivity.nativeTouchTargets(x / width, y / height,
                  GamePreferences.targetRadius());
          if (values == null || values.length == 0 || !worldMatches()) {
            pending = null;
            return;
          }
          // With several targets a chooser opens and pending is cleared meanwhile. Confirming
          // re-arms this click and presses it. A normal press is released at once, while a shifted
          // press keeps its 90 ms release.
          if (values.length > 1) {
            pending = null;
            GameActivity.chooseWorldTarget(values, size, this::worldMatches,
                value -> {
                  if (!worldMatches() || !GameActivity.nativeTouchConfirmTarget(
                      value.x, value.y, value.key) || !worldMatches()) {
                    GameActivity.touchNotice(GameActivity.text(R.string.target_changed));
                    return;
                  }
                  pointTarget(value);
                  pending = this;
                  mouseDown(true);
                  if (!shifted) {
                    handler.removeCallbacks(release);
                    release.run();
                  }
                });
            return;
          }
          pointTarget(values[0]);
        } else {
          point(x, y);
        }
        mouseDown(choose);
      };
    }

    /**
     * True for world clicks in BUY or BUILD with a tool of 2 or more. Releasing such a click
     * outside its own release is wrapped in ESC.
     */
    boolean capturesWorld() {
      return (kind & HIT_KIND) == HIT_WORLD && (mode & (BUY | BUILD)) != 0 && (int) expected >= 2;
    }

    boolean worldMatches() {
      return !retired && getWidth() == width && getHeight() == height &&
          GameActivity.nativeTouchContext() == mode &&
          (castaway || GameActivity.nativeTouchToolToken() == expected) &&
          GameActivity.nativeTouchGameSize() == size &&
          GameActivity.nativeTouchLayoutEpoch() == epoch;
    }

    /**
     * Letterbox scale from game pixels to view pixels. The game size holds the width in its low 32
     * bits and the height in its high 32 bits.
     */
    float worldScale() {
      return Math.min((float) width / (int) size,
          (float) height / (int) (size >>> 32));
    }

    /**
     * Maps a target in game pixels to a normalized view position, adding the letterbox offsets.
     * For example, a 1920×1080 view and a 1024×768 game give a scale of 1.406 and an x offset of
     * 240, so (512, 384) maps to (0.5, 0.5).
     */
    void pointTarget(GameActivity.WorldTarget value) {
      float scale = worldScale();
      GameActivity.nativeMouseMove((value.x * scale +
          (width - (int) size * scale) * 0.5f) / width,
          (value.y * scale + (height - (int) (size >>> 32) * scale) * 0.5f) / height, false);
    }

    /**
     * Holds Shift around choose clicks when testing cheats are enabled here and reported natively.
     * A button-0 world press with tool 1 in BUY or BUILD becomes the pickup anchor.
     */
    void mouseDown(boolean choose) {
      shifted = choose && testingCheats &&
          GameActivity.nativeTestingCheats();
      if (shifted) key(160, true);
      if (button == 0 && (kind & HIT_KIND) == HIT_WORLD &&
          (int) expected == 1 && (mode == BUY || mode == BUILD)) {
        pickupAnchor = this;
      }
      GameActivity.nativeMouseButton(button, true);
      down = true;
      handler.postDelayed(release, 90);
    }

    Click(float x, float y, int kind, int modeSnapshot, long expectedSnapshot) {
      this(x, y, kind, modeSnapshot, expectedSnapshot, null);
    }

    /**
     * Completes the click at once: the scheduled press and release are cancelled, press runs if it
     * has not yet, and release runs if the button is down. press posts its own release, which is
     * why release callbacks are removed again.
     */
    void finishUi() {
      handler.removeCallbacks(press);
      handler.removeCallbacks(release);
      if (!down) press.run();
      handler.removeCallbacks(release);
      if (pending == this && down) release.run();
    }
  }
}
