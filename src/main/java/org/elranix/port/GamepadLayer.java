/*
 * Turns gamepad and joystick input into a shared on-screen cursor and camera motion for the game.
 * key and motion store per-device state in Pad records and call start, which shows the view and
 * schedules a 16 ms tick. Each tick moves the normalised cursor by every pad's left stick, sends
 * camera pan, turn, zoom and tilt to GameActivity, warps the native mouse, and reschedules itself
 * only while some pad still has input. Buttons are forwarded to TouchLayer as clicks, back, keys,
 * rotation and scrolls at the cursor position. release, device removal and disabling drop all pad
 * state and stop the tick.
 */
package org.elranix.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

/** Draws a virtual cursor driven by gamepad sticks and maps gamepad buttons to game actions. */
final class GamepadLayer extends View implements InputManager.InputDeviceListener
{
	private static final float CURSOR_SPEED = 0.55F;
	private static final float PRECISION_CURSOR_SPEED = 0.12F;
	private static final float CAMERA_PAN_SPEED = 0.45F;
	private static final float CAMERA_TURN_SPEED = 0.9F;
	private static final float CAMERA_ZOOM_SPEED = 1.2F;
	private static final long SCROLL_REPEAT_MS = 150L;
	private static final long TICK_MS = 16L;
	private static final float MAX_DT = 0.05F;
	private static final float EDGE = 0.002F;

	/**
	 * Per-device state: analog sticks and triggers already normalised, last hat direction, last
	 * scroll time, and held buttons.
	 */
	private static final class Pad
	{
		float x, y, rx, ry, lt, rt;
		int hx, hy;
		long scrolled;
		boolean slow, left, right, tilt, leftTrigger, rightTrigger;
	}

	private final TouchLayer touch;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final HashMap<Integer, Pad> pads = new HashMap<>();
	/**
	 * Cursor position as a fraction of the view size, shared by all pads and clamped to [EDGE,
	 * 0.998] by the tick.
	 */
	private float x = .5F;
	private float y = .5F;
	private boolean ticking;
	private boolean enabled = true;
	private long lastTick;
	private final Runnable tick = new Runnable()
	{
		public void run()
		{
			if (!enabled)
			{
				release();
				return;
			}
			long now = SystemClock.uptimeMillis();
			// Elapsed time is capped at MAX_DT so a delayed tick cannot jump the cursor; at full
			// left-stick deflection and 16 ms, x moves 1 × 0.55 × 0.016 = 0.0088, e.g. 0.5 to
			// 0.5088.
			float dt = Math.min(MAX_DT, Math.max(0F, (now - lastTick) / 1000F));
			lastTick = now;
			boolean active = false;
			for (Pad p : pads.values())
			{
				float speed = p.slow ? PRECISION_CURSOR_SPEED : CURSOR_SPEED;
				x = Math.max(EDGE, Math.min(0.998F, x + p.x * speed * dt));
				y = Math.max(EDGE, Math.min(0.998F, y + p.y * speed * dt));
				float orbit = (p.right ? 1 : 0) - (p.left ? 1 : 0);
				float turn = orbit * CAMERA_TURN_SPEED * dt;
				// Analog trigger depth and the digital L2/R2 button are combined with max, so
				// either source zooms; rt = 0.5 with no left input gives 0.5 × 1.2 × dt.
				float zoom = (Math.max(p.rt, p.rightTrigger ? 1F : 0F) - Math.max(p.lt, p.leftTrigger ? 1F : 0F)) * CAMERA_ZOOM_SPEED * dt;
				// With the right thumb button held, the right stick stops panning and its vertical
				// value is sent as the last argument instead.
				if (p.rx != 0 || p.ry != 0 || turn != 0 || zoom != 0)
					GameActivity.nativeTouchCamera(p.tilt ? 0 : -p.rx * CAMERA_PAN_SPEED * dt,
						p.tilt ? 0 : -p.ry * CAMERA_PAN_SPEED * dt, turn, zoom, p.tilt ? p.ry * dt : 0);
				// Thumb-button modifiers alone do not keep the tick alive; only stick, trigger or
				// shoulder input does.
				active |= p.x != 0 || p.y != 0 || p.rx != 0 || p.ry != 0 || p.left || p.right ||
					p.lt != 0 || p.rt != 0 || p.leftTrigger || p.rightTrigger;
			}
			if (active)
				GameActivity.nativeMouseWarp(x, y);
			invalidate();
			// When no pad has input the loop ends here, and the next key or motion event restarts
			// it through start.
			ticking = active;
			if (active)
				postDelayed(this, TICK_MS);
		}
	};

	GamepadLayer(Context context, TouchLayer touch)
	{
		super(context);
		this.touch = touch;
		// The pointer stays hidden until the first gamepad event calls start.
		setVisibility(GONE);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	/** Maps a HID axis to -1..1 with its advertised flat zone and a quadratic response curve. */
	static float normalize(float value, float flat)
	{
		if (!Float.isFinite(value) || !Float.isFinite(flat))
			return 0F;
		// The device's flat value is widened to at least 0.16 and capped at 0.95; with value 0.5
		// and flat 0.1, (0.5 − 0.16) / 0.84 ≈ 0.405 squares to about 0.164.
		float zone = Math.min(.95F, Math.max(.16F, flat));
		float amount = Math.min(1F, Math.max(0F, (Math.abs(value) - zone) / (1F - zone)));
		return Math.copySign(amount * amount, value);
	}

	private float axis(MotionEvent event, int axis)
	{
		InputDevice device = event.getDevice();
		// Without a device or range the flat zone is 0, which normalize still raises to its 0.16
		// minimum.
		InputDevice.MotionRange range = device == null ? null : device.getMotionRange(axis, event.getSource());
		return normalize(event.getAxisValue(axis), range == null ? 0F : range.getFlat());
	}

	private Pad pad(int id)
	{
		Pad pad = pads.get(id);
		if (pad == null)
		{
			pad = new Pad();
			pads.put(id, pad);
		}
		return pad;
	}

	private void start()
	{
		if (!enabled)
			return;
		setVisibility(VISIBLE);
		// The ticking flag prevents a second tick chain from being posted while one is already
		// running.
		if (!ticking)
		{
			ticking = true;
			lastTick = SystemClock.uptimeMillis();
			postDelayed(tick, TICK_MS);
		}
	}

	/** Enables or disables gamepad processing; disabling discards the current gamepad state. */
	void setEnabledInput(boolean enabled)
	{
		this.enabled = enabled;
		if (!enabled)
			release();
	}

	/** Hides the pointer without discarding gamepad state. */
	void hidePointer()
	{
		setVisibility(GONE);
	}

	/** Discards cached gamepad state so no analog input stays active, and stops the tick. */
	void release()
	{
		pads.clear();
		removeCallbacks(tick);
		ticking = false;
		setVisibility(GONE);
	}

	public void onInputDeviceAdded(int deviceId)
	{
	}

	public void onInputDeviceRemoved(int deviceId)
	{
		pads.remove(deviceId);
		// Once the last pad is gone the tick is stopped and the pointer hidden.
		if (pads.isEmpty())
			release();
	}

	public void onInputDeviceChanged(int deviceId)
	{
		// A reconfigured device loses its cached state and is rebuilt from its next events.
		onInputDeviceRemoved(deviceId);
	}

	/** Handles a gamepad or joystick button event and returns whether it was consumed. */
	boolean key(KeyEvent event)
	{
		if (!enabled || (!event.isFromSource(InputDevice.SOURCE_GAMEPAD) && !event.isFromSource(InputDevice.SOURCE_JOYSTICK)))
			return false;
		if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP)
			return false;
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		// Auto-repeat presses are consumed but ignored so held buttons fire once.
		if (down && event.getRepeatCount() != 0)
			return true;
		Pad pad = pad(event.getDeviceId());
		// Runs before the switch, so even an unmapped button creates a pad and shows the pointer,
		// though the method then returns false.
		start();
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BUTTON_A -> { if (down) touch.controllerClick(x, y, false); }
			case KeyEvent.KEYCODE_BUTTON_B -> { if (down) touch.back(); }
			case KeyEvent.KEYCODE_BUTTON_X -> { if (down) touch.controllerClick(x, y, true); }
			case KeyEvent.KEYCODE_BUTTON_Y -> { if (down) touch.controllerKey(80); }
			case KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1 ->
			{
				// With object preview available, a press rotates instead of orbiting; the release
				// still lands in the else branches and clears the orbit flag.
				if (down && touch.canUseObjectPreview())
					touch.controllerRotate(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1 ? -1 : 1);
				else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1)
					pad.left = down;
				else
					pad.right = down;
			}
			case KeyEvent.KEYCODE_BUTTON_R2 -> pad.rightTrigger = down;
			case KeyEvent.KEYCODE_BUTTON_L2 -> pad.leftTrigger = down;
			case KeyEvent.KEYCODE_BUTTON_START -> { if (down) GameActivity.touchSettingsRequested(); }
			case KeyEvent.KEYCODE_BUTTON_SELECT -> { if (down) GameActivity.touchNotice(GameActivity.text(R.string.gamepad_help)); }
			case KeyEvent.KEYCODE_BUTTON_THUMBL -> pad.slow = down;
			case KeyEvent.KEYCODE_BUTTON_THUMBR -> pad.tilt = down;
			case KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT ->
			{
				if (down)
					scroll(pad, event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? 1 : -1);
			}
			case KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN ->
			{
				if (down)
					scroll(pad, event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1);
			}
			default -> { return false; }
		}
		return true;
	}

	private void scroll(Pad pad, int dy)
	{
		long now = SystemClock.uptimeMillis();
		// Scrolls are throttled to one per 150 ms per pad, shared by the D-pad and the hat.
		if (now - pad.scrolled < SCROLL_REPEAT_MS)
			return;
		pad.scrolled = now;
		touch.controllerScroll(x, y, dy);
	}

	/** Updates stick, trigger and hat state from a joystick motion event; hat changes scroll. */
	boolean motion(MotionEvent event)
	{
		if (!enabled || !event.isFromSource(InputDevice.SOURCE_JOYSTICK))
			return false;
		if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
		{
			// A cancelled stream is treated like a disconnect so no stick stays deflected.
			onInputDeviceRemoved(event.getDeviceId());
			return true;
		}
		if (event.getActionMasked() != MotionEvent.ACTION_MOVE)
			return false;
		Pad pad = pad(event.getDeviceId());
		pad.x = axis(event, MotionEvent.AXIS_X);
		pad.y = axis(event, MotionEvent.AXIS_Y);
		InputDevice device = event.getDevice();
		// Controllers report the right stick either as Z/RZ or as RX/RY.
		boolean split = device != null && device.getMotionRange(MotionEvent.AXIS_Z, event.getSource()) != null;
		pad.rx = axis(event, split ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX);
		pad.ry = axis(event, split ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY);
		pad.lt = Math.max(0F, Math.max(axis(event, MotionEvent.AXIS_LTRIGGER), axis(event, MotionEvent.AXIS_BRAKE)));
		pad.rt = Math.max(0F, Math.max(axis(event, MotionEvent.AXIS_RTRIGGER), axis(event, MotionEvent.AXIS_GAS)));
		int hx = (int)Math.signum(event.getAxisValue(MotionEvent.AXIS_HAT_X));
		int hy = (int)Math.signum(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
		// Only a change to a non-zero hat direction scrolls, negated so hat left and up match the
		// D-pad's +1.
		if (hx != pad.hx && hx != 0)
			scroll(pad, -hx);
		if (hy != pad.hy && hy != 0)
			scroll(pad, -hy);
		pad.hx = hx;
		pad.hy = hy;
		start();
		return true;
	}

	protected void onDraw(Canvas canvas)
	{
		float cx = x * getWidth();
		float cy = y * getHeight();
		float radius = 9F * getResources().getDisplayMetrics().density;
		// A thick black ring is drawn under a thin white ring and crosshair, 9 dp in radius, so
		// the cursor stays visible on light and dark scenes.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5F);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setStrokeWidth(2F);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy, radius, paint);
		canvas.drawLine(cx - radius * .5F, cy, cx + radius * .5F, cy, paint);
		canvas.drawLine(cx, cy - radius * .5F, cx, cy + radius * .5F, paint);
	}
}
