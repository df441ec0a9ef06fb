/*
 * Turns one stylus contact at a time into game mouse input, sending cursor moves, button presses
 * and camera pans as fractions of the view size. onTouch queues each stroke's down, moves and up
 * as Input records. drain replays them in order and holds a new down until the previous stroke's
 * press and release have gone out. A press waits until the cursor has stayed within the slop for
 * the settle time, and its release comes no sooner than the minimum hold after it. Delayed steps
 * run through a main-looper Handler, and hover events move the cursor and press the secondary
 * button between strokes.
 */
package org.elranix.port;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;

// Routes a single stylus contact at a time to the game as mouse input, with
// hover movement, side-button secondary presses and camera panning.
final class StylusInput implements View.OnTouchListener, View.OnHoverListener {
    /**
     * Button numbers passed to nativeMouseButton; NONE marks no planned or held button and no
     * tracked pointer.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int NONE = -1;
    /**
     * Times are uptime milliseconds. A release waits until the button has been down MIN_HOLD_MS, a
     * press waits until the cursor anchor is SETTLE_MS old, and a hover secondary press survives
     * an exit for EXIT_GRACE_MS.
     */
    private static final long MIN_HOLD_MS = 90L;
    private static final long SETTLE_MS = 50L;
    private static final long EXIT_GRACE_MS = 120L;

    private final TouchLayer touch;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Movement threshold in pixels, 8 dp, so 16 px at density 2.0; it decides both when the cursor
     * anchor moves and when a stroke counts as moved.
     */
    private final float slop;

    // Main thread only.
    private int pen = NONE;
    /**
     * planned is the button chosen at the down but not yet sent; held is the button currently down
     * in the game, and pressing() is true while either is set.
     */
    private int planned = NONE;
    private int held = NONE;
    /**
     * pressedAt is when held went down; anchorAt is when the cursor anchor last jumped by more
     * than slop, which starts the settle countdown.
     */
    private long pressedAt;
    private long anchorAt;
    /**
     * downX/Y is where the stroke began, penX/Y its latest point, and panX/Y the point where the
     * last pan step ended.
     */
    private float downX;
    private float downY;
    private float penX;
    private float penY;
    /**
     * A negative anchorX means no anchor, so the next cursor call sets one.
     */
    private float anchorX = -1f;
    private float anchorY = -1f;
    private float panX;
    private float panY;
    /**
     * owner is set while this listener owns the touch gesture; draining keeps drain from
     * re-entering when releaseHeld calls it from inside the loop.
     */
    private boolean owner;
    private boolean draining;
    /**
     * tapOrPan marks a primary stroke on a pannable spot whose press is held back until it proves
     * to be a tap or a pan; moved records that the pen left the slop around the down point; lifted
     * tells pressPlanned the pen is already up.
     */
    private boolean tapOrPan;
    private boolean moved;
    private boolean lifted;
    private boolean textField;
    /**
     * side is the side-button state from the last event, so the secondary button is pressed only
     * on a rising edge; hoverRight is set while that hover press is down.
     */
    private boolean side;
    private boolean panning;
    private boolean hoverRight;
    /**
     * Layout snapshot from the current stroke's down; pans and deferred presses check it before
     * acting.
     */
    private Origin origin;

    /**
     * Snapshot of the view size and native layout values at a down. stable() holds only while the
     * view still accepts the stylus, has a nonzero size and every captured value is unchanged, so
     * a stroke that outlives a layout change is cancelled instead of landing in the wrong place.
     */
    private final class Origin {
        final int context = GameActivity.nativeTouchContext();
        final int width = touch.getWidth();
        final int height = touch.getHeight();
        final long token = GameActivity.nativeTouchToolToken();
        final long size = GameActivity.nativeTouchGameSize();
        final long epoch = GameActivity.nativeTouchLayoutEpoch();

        boolean stable() {
            return touch.acceptsStylus() && width > 0 && height > 0
                    && touch.getWidth() == width && touch.getHeight() == height
                    && GameActivity.nativeTouchContext() == context
                    && GameActivity.nativeTouchToolToken() == token
                    && GameActivity.nativeTouchGameSize() == size
                    && GameActivity.nativeTouchLayoutEpoch() == epoch;
        }
    }

    // A queued input. A down also captures the layout it started in.
    private final class Input {
        final int action;
        final float x;
        final float y;
        final boolean right;
        /**
         * Only downs get an Origin, and it is taken when the event is queued rather than when
         * drain reaches it, so it describes the layout the pen touched.
         */
        final Origin atDown;

        Input(int action, float x, float y, boolean right) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.right = right;
            atDown = action == MotionEvent.ACTION_DOWN ? new Origin() : null;
        }
    }

    private final ArrayDeque<Input> inputs = new ArrayDeque<>();

    private StylusInput(TouchLayer touch) {
        this.touch = touch;
        float density = touch.getContext().getResources().getDisplayMetrics().density;
        slop = 8f * density;
    }

    /**
     * Every touch event goes through the queue, so a stroke's moves and up are never applied
     * before its down has begun.
     */
    private void input(int action, float x, float y, boolean right) {
        inputs.addLast(new Input(action, x, y, right));
        drain();
    }

    // Processes queued inputs in order. A new down waits until the previous
    // stroke's press and release have reached the game.
    private void drain() {
        // Set for the whole loop so the nested drain call from releaseHeld (reached through flush)
        // returns at once and the outer loop carries on.
        if (draining) return;
        draining = true;
        try {
            while (!inputs.isEmpty()) {
                // When flush reports something still pending, the loop stops with the down left at
                // the head; the delayed release later runs releaseHeld, whose drain call resumes
                // from here.
                Input in = inputs.peekFirst();
                // A fresh down is only safe after the prior origin has no
                // pending press or release. Everything else may stream now.
                if (in.atDown != null && !flush()) return;
                // flush can end in cancel, which empties the queue, so the down may be gone.
                if (inputs.isEmpty()) return;
                in = inputs.removeFirst();
                // Downs start a stroke and moves track it; any other queued action (only ups are
                // queued) ends it.
                if (in.atDown != null) begin(in);
                else if (in.action == MotionEvent.ACTION_MOVE) drag(in.x, in.y);
                else finish(in.x, in.y);
            }
        } finally {
            draining = false;
        }
    }

    /**
     * cancelStylus lets the TouchLayer abort the current stroke from outside.
     */
    static void attach(TouchLayer touch) {
        StylusInput input = new StylusInput(touch);
        touch.cancelStylus = input::cancel;
        touch.setOnTouchListener(input);
        touch.setOnHoverListener(input);
    }

    /**
     * Erasers count as styluses too.
     */
    private static boolean stylus(MotionEvent event, int index) {
        int type = event.getToolType(index);
        return type == MotionEvent.TOOL_TYPE_STYLUS
                || type == MotionEvent.TOOL_TYPE_ERASER;
    }

    /**
     * Either the generic secondary button or the stylus's first barrel button counts as the side
     * button.
     */
    private static boolean sideButton(MotionEvent event) {
        return (event.getButtonState() & (MotionEvent.BUTTON_SECONDARY
                | MotionEvent.BUTTON_STYLUS_PRIMARY)) != 0;
    }

    /**
     * Clamps a normalized coordinate, so a pen slightly outside the view maps to an edge.
     */
    private static float unit(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private boolean pressing() {
        return planned != NONE || held != NONE;
    }

    /**
     * Sends the position as fractions of the view size: x=540 in a 1080-wide view gives 0.5. The
     * anchor only moves when the pen gets more than slop from it, so small jitter does not restart
     * the settle time used by begin, finish and flush. Nothing is sent while the view has no size.
     */
    private void cursor(float x, float y) {
        int width = touch.getWidth();
        int height = touch.getHeight();
        if (width <= 0 || height <= 0) return;
        long now = SystemClock.uptimeMillis();
        if (anchorX < 0f || Math.hypot(x - anchorX, y - anchorY) > slop) {
            anchorX = x;
            anchorY = y;
            anchorAt = now;
        }
        GameActivity.nativeMouseMove(unit(x / width), unit(y / height), false);
    }

    private static void button(int button, boolean down) {
        GameActivity.nativeMouseButton(button, down);
    }

    /**
     * Hover drives the cursor only while no stroke is owned or pressing, and turns side-button
     * edges into secondary presses.
     */
    @Override
    public boolean onHover(View v, MotionEvent event) {
        // Leave non-stylus pointers to the normal handling.
        if (!stylus(event, 0)) return false;
        int action = event.getActionMasked();
        boolean right = sideButton(event);
        // Once the view stops accepting the stylus, any stroke and hover press are dropped, but
        // the event is still consumed.
        if (!touch.acceptsStylus()) {
            cancel();
            return true;
        }
        if (action == MotionEvent.ACTION_HOVER_EXIT) {
            // Keep a hover secondary press alive briefly in case the pen
            // enters again.
            if (hoverRight) {
                handler.removeCallbacks(exitRelease);
                handler.postDelayed(exitRelease, EXIT_GRACE_MS);
            }
            return true;
        }
        // Other hover actions are consumed without effect.
        if (action != MotionEvent.ACTION_HOVER_ENTER
                && action != MotionEvent.ACTION_HOVER_MOVE) {
            return true;
        }
        // Any enter or move cancels a pending exit release, so a quick re-entry keeps the
        // secondary press down.
        handler.removeCallbacks(exitRelease);
        // During a stroke the touch path owns the cursor.
        if (owner || pressing()) return true;
        // While a finger owns the cursor, the pen only records its button state, and the anchor is
        // cleared so the next cursor call starts a fresh settle period.
        if (!touch.acceptsStylus() || touch.fingerOwnsCursor()) {
            releaseHover();
            side = right;
            anchorX = -1f;
            return true;
        }
        // Keep the game cursor under the hovering pen.
        cursor(event.getX(), event.getY());
        // On entry the current button state becomes the baseline, so a button already held when
        // the pen arrives presses nothing until it is released and pressed again; a press kept
        // across a short exit is left alone.
        if (action == MotionEvent.ACTION_HOVER_ENTER && !hoverRight) {
            side = right;
        }
        // Pressing the side button while hovering presses the secondary
        // button; letting go releases it.
        if (right && !side) {
            hoverRight = true;
            button(RIGHT, true);
        } else if (!right && hoverRight) {
            releaseHover();
        }
        side = right;
        return true;
    }

    /**
     * Only the tracked pen's pointer is followed; other pointers in an owned gesture are consumed
     * but ignored.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        // Consume a cancel only while a stroke is being tracked.
        if (action == MotionEvent.ACTION_CANCEL) {
            // cancel empties the queue, so whether to consume is decided before calling it.
            boolean consume = owner || pressing() || !inputs.isEmpty();
            cancel();
            owner = false;
            return consume;
        }
        // A new gesture always starts unowned; a non-stylus or refused down is passed on after any
        // leftover stroke is dropped.
        if (action == MotionEvent.ACTION_DOWN) {
            owner = false;
            if (!stylus(event, index)) {
                cancel();
                return false;
            }
            if (!touch.acceptsStylus()) {
                cancel();
                return false;
            }
            owner = true;
            pen = event.getPointerId(index);
            input(MotionEvent.ACTION_DOWN, event.getX(index), event.getY(index),
                    sideButton(event));
            return true;
        }
        if (!owner) {
            // A stylus joining a gesture this listener does not own takes it over.
            if (action == MotionEvent.ACTION_POINTER_DOWN && stylus(event, index)
                    && touch.acceptsStylus()) {
                owner = true;
                pen = event.getPointerId(index);
                input(MotionEvent.ACTION_DOWN, event.getX(index), event.getY(index),
                        sideButton(event));
                return true;
            }
            return false;
        }
        // If the view stops accepting the stylus mid-gesture, cancel sets pen to NONE, so the rest
        // of the gesture is consumed but ignored.
        if (!touch.acceptsStylus()) cancel();
        // Another stylus is only taken while no pen is tracked.
        int current = pen;
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            if (current < 0 && stylus(event, index) && touch.acceptsStylus()) {
                pen = event.getPointerId(index);
                input(MotionEvent.ACTION_DOWN, event.getX(index), event.getY(index),
                        sideButton(event));
            }
            return true;
        }
        // findPointerIndex gives -1 when the pen is absent from this event, which leaves moves and
        // ups unmatched.
        int active = current < 0 ? NONE : event.findPointerIndex(pen);
        if (action == MotionEvent.ACTION_MOVE) {
            if (active >= 0) input(action, event.getX(active), event.getY(active), false);
            return true;
        }
        // The tracked pen lifting ends its stroke.
        if ((action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)
                && index == active) {
            float x = event.getX(active);
            float y = event.getY(active);
            input(MotionEvent.ACTION_UP, x, y, false);
            pen = NONE;
        }
        // The last pointer up ends ownership even if the tracked pen lifted earlier.
        if (action == MotionEvent.ACTION_UP) {
            owner = false;
            pen = NONE;
        }
        return true;
    }

    /**
     * Starts a stroke from a queued down: checks its layout, places the cursor and picks the
     * button. A primary stroke where stylusPans is true waits as tapOrPan; otherwise the press
     * goes out once the anchor is SETTLE_MS old, so an anchor set 20 ms ago gives a 30 ms delay.
     */
    private void begin(Input event) {
        handler.removeCallbacks(exitRelease);
        origin = event.atDown;
        if (!origin.stable()) {
            cancel();
            return;
        }
        // The stylus takes over from any finger input before it moves the cursor.
        touch.releaseFingerInput();
        moved = false;
        tapOrPan = false;
        penX = downX = event.x;
        penY = downY = event.y;
        int width = touch.getWidth();
        int height = touch.getHeight();
        int hit = width > 0 && height > 0
                ? GameActivity.nativeTouchHitKind(unit(event.x / width),
                unit(event.y / height))
                : 0;
        // A hit kind whose low two bits equal 1 and which has flag 0x10 set marks a text field,
        // which releaseHeld uses to request text input.
        textField = (hit & 0x3) == 1 && (hit & 0x10) != 0;
        boolean right = event.right;
        side = right;
        cursor(event.x, event.y);
        // A side button already held from hover becomes the held secondary
        // press without waiting to settle.
        if (right && hoverRight) {
            hoverRight = false;
            held = RIGHT;
            pressedAt = SystemClock.uptimeMillis();
            return;
        }
        // The hover press is released only after the reuse check above.
        releaseHover();
        planned = right ? RIGHT : LEFT;
        tapOrPan = !right && touch.stylusPans(hit);
        if (tapOrPan) return;
        long delay = SETTLE_MS - (SystemClock.uptimeMillis() - anchorAt);
        if (delay > 0L) {
            handler.postDelayed(press, delay);
        } else {
            pressPlanned();
        }
    }

    private final Runnable press = new Runnable() {
        @Override
        public void run() {
            pressPlanned();
        }
    };

    /**
     * Sends the planned button. lifted is read and cleared first, so a press that went out after
     * the pen lifted still gets its release scheduled.
     */
    private void pressPlanned() {
        handler.removeCallbacks(press);
        boolean wasLifted = lifted;
        lifted = false;
        if (planned == NONE) return;
        // A deferred press in a changed layout cancels the stroke instead.
        if (!stablePanOrigin()) {
            cancel();
            return;
        }
        held = planned;
        planned = NONE;
        pressedAt = SystemClock.uptimeMillis();
        button(held, true);
        // The press may have waited for the settle delay; move the cursor to
        // where the pen is now.
        if (penX != downX || penY != downY) cursor(penX, penY);
        // If the pen has already lifted, release after the minimum hold.
        if (wasLifted) handler.postDelayed(release, MIN_HOLD_MS);
    }

    private final Runnable release = new Runnable() {
        @Override
        public void run() {
            releaseHeld(true);
        }
    };

    private final Runnable exitRelease = new Runnable() {
        @Override
        public void run() {
            releaseHover();
        }
    };

    // Finishes the previous stroke. True once nothing is pending or held.
    private boolean flush() {
        // A pan needs no release, so it ends at once.
        endPan();
        // A pending press is forced out as if the pen had lifted; since that press then needs its
        // minimum hold, this branch returns false unless the press cancelled the stroke.
        if (planned != NONE) {
            tapOrPan = false;
            lifted = true;
            handler.removeCallbacks(press);
            long delay = SETTLE_MS - (SystemClock.uptimeMillis() - anchorAt);
            if (delay > 0L) handler.postDelayed(press, delay);
            else pressPlanned();
            return planned == NONE && held == NONE;
        }
        if (held != NONE) {
            // A held button is released now if it has been down MIN_HOLD_MS; otherwise the release
            // is rescheduled and the queued down keeps waiting.
            long delay = MIN_HOLD_MS - (SystemClock.uptimeMillis() - pressedAt);
            if (delay <= 0L) releaseHeld(true);
            else {
                handler.removeCallbacks(release);
                handler.postDelayed(release, delay);
                return false;
            }
        }
        return true;
    }

    /**
     * The first move past slop in a stroke turns a tapOrPan stroke into a pan. The cursor follows
     * only while a button is held, and penX/Y keep the latest point for pressPlanned.
     */
    private void drag(float x, float y) {
        penX = x;
        penY = y;
        if (!moved && Math.hypot(x - downX, y - downY) > slop) {
            moved = true;
            if (tapOrPan) startPan();
        }
        if (panning) panTo(x, y);
        else if (held != NONE) cursor(x, y);
    }

    /**
     * Drops the planned press so a pan never clicks; pan steps start from the down point.
     */
    private void startPan() {
        tapOrPan = false;
        planned = NONE;
        panning = true;
        panX = downX;
        panY = downY;
        GameActivity.nativeTouchCameraContact(true);
    }

    private boolean stablePanOrigin() {
        return origin != null && origin.stable();
    }

    /**
     * Sends each step as normalized from and to points, so moving from 100 to 200 in a 1000-wide
     * view pans from 0.1 to 0.2; unchanged points send nothing. A stable origin also ensures a
     * nonzero view size for the division.
     */
    private void panTo(float x, float y) {
        int width = touch.getWidth();
        int height = touch.getHeight();
        if (!stablePanOrigin()) {
            cancel();
            return;
        }
        if (x != panX || y != panY) {
            GameActivity.nativeTouchPan(unit(panX / width), unit(panY / height),
                    unit(x / width), unit(y / height));
        }
        panX = x;
        panY = y;
    }

    private void endPan() {
        if (!panning) return;
        panning = false;
        GameActivity.nativeTouchCameraContact(false);
    }

    /**
     * Ends a stroke at its last point; that final drag can still turn a tapOrPan stroke into a
     * pan, which then simply ends.
     */
    private void finish(float x, float y) {
        if (planned != NONE || panning) {
            // A pending press or a pan only finishes in the layout it began in.
            if (!stablePanOrigin()) {
                cancel();
                return;
            }
        }
        drag(x, y);
        if (panning) {
            endPan();
            return;
        }
        // A tap on a pannable spot clicks where it started, so the press stays at the down point.
        if (tapOrPan) {
            tapOrPan = false;
            penX = downX;
            penY = downY;
        }
        if (planned != NONE) {
            // The press has not happened yet: press after the settle delay,
            // then release after the minimum hold.
            lifted = true;
            handler.removeCallbacks(press);
            long delay = SETTLE_MS - (SystemClock.uptimeMillis() - anchorAt);
            if (delay > 0L) handler.postDelayed(press, delay);
            else pressPlanned();
            return;
        }
        if (held == NONE) return;
        // A held button stays down at least MIN_HOLD_MS: pressed 30 ms ago, it is released 60 ms
        // later.
        long delay = MIN_HOLD_MS - (SystemClock.uptimeMillis() - pressedAt);
        if (delay > 0L) handler.postDelayed(release, delay);
        else releaseHeld(true);
    }

    /**
     * requestText is false when cancelling, so an aborted stroke never asks for text. The closing
     * drain call resumes a down that flush held back.
     */
    private void releaseHeld(boolean requestText) {
        handler.removeCallbacks(release);
        if (held == NONE) return;
        int button = held;
        held = NONE;
        button(button, false);
        // A plain primary tap on a text field asks for text input once the
        // button is up.
        if (requestText && button == LEFT && textField && !moved
                && touch.acceptsStylus()) {
            int width = touch.getWidth();
            int height = touch.getHeight();
            if (width > 0 && height > 0) {
                GameActivity.touchTextRequested(unit(downX / width), unit(downY / height));
            }
        }
        textField = false;
        drain();
    }

    private void releaseHover() {
        handler.removeCallbacks(exitRelease);
        if (hoverRight) {
            hoverRight = false;
            button(RIGHT, false);
        }
    }

    /**
     * Drops the queue, pending presses, pans, and held and hover buttons, and clears per-stroke
     * state; owner is left for onTouch to manage.
     */
    void cancel() {
        inputs.clear();
        handler.removeCallbacks(press);
        planned = NONE;
        pen = NONE;
        lifted = false;
        tapOrPan = false;
        endPan();
        releaseHeld(false);
        releaseHover();
        textField = false;
        side = false;
        anchorX = -1f;
    }
}
