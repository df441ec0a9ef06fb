/*
 * Overlay menu that lists picking targets as buttons in a scrolling column beside them, and draws
 * a leader line from each visible row to its target's point on screen. The constructor maps each
 * target's game-space anchor into view pixels. It sizes the column and puts it on whichever side
 * of the targets has more room inside the playable area, then wires each row's click to the
 * activate callback. Touch, focus and scroll changes call invalidate so onDraw redraws the leads.
 * Gamepad keys reach the rows through handlePadKey.
 */
package org.elranix.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

final class WorldTargetMenu extends FrameLayout {
	private final Button[] rows;
	private final float[] targetX, targetY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path lead = new Path();
	private final BooleanSupplier current;
	private final ScrollView column;
	private final boolean onRight;
	private final float density;
	/**
	 * Set only by an initial A press seen in handlePadKey, so an A release whose press this menu
	 * never saw does not confirm a row.
	 */
	private boolean confirmPressed;

	WorldTargetMenu(Context context, int width, int height, Rect playable, long size, GameActivity.WorldTarget[] targets,
			BooleanSupplier current, BiConsumer<WorldTargetMenu, GameActivity.WorldTarget> activate) {
		super(context);
		this.current = current;
		density = getResources().getDisplayMetrics().density;
		setFocusable(false);
		// FrameLayout skips onDraw unless this is turned off, and the leads are drawn there.
		setWillNotDraw(false);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		setAccessibilityPaneTitle(GameActivity.text(R.string.choose_target));
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// Ground entries go last; the rest are ordered top to bottom, then left to right.
		Arrays.sort(targets, Comparator.<GameActivity.WorldTarget>comparingInt(target -> target.key == -1 ? 1 : 0)
				.thenComparingInt(target -> target.anchorY)
				.thenComparingInt(target -> target.anchorX));
		// The caller's targets array is now sorted in place; row i, targetX[i] and targetY[i] all
		// refer to targets[i] in that sorted order.
		rows = new Button[targets.length];
		targetX = new float[targets.length];
		targetY = new float[targets.length];
		// size packs the game width in its low 32 bits and its height in the high 32; the smaller
		// ratio fits the whole game image, and left and top center it. Example: a 1920x1080 view
		// and a 640x480 game give scale min(3, 2.25) = 2.25, left (1920 - 1440) / 2 = 240 and top
		// 0.
		float scale = Math.min((float) width / (int) size, (float) height / (int) (size >>> 32));
		float left = (width - (int) size * scale) * 0.5f;
		float top = (height - (int) (size >>> 32) * scale) * 0.5f;
		int rowWidth = dp(134), rowHeight = dp(48);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		// Bounding box of the mapped anchors, which picks the column's side and vertical center;
		// it starts inverted so the first target sets both ends.
		float minX = width, maxX = 0, minY = height, maxY = 0;
		for (int i = 0; i < targets.length; i++) {
			GameActivity.WorldTarget target = targets[i];
			targetX[i] = left + target.anchorX * scale;
			targetY[i] = top + target.anchorY * scale;
			minX = Math.min(minX, targetX[i]);
			maxX = Math.max(maxX, targetX[i]);
			minY = Math.min(minY, targetY[i]);
			maxY = Math.max(maxY, targetY[i]);
			String name = target.key == -1
					? GameActivity.text(R.string.target_ground)
					: new String(target.name, StandardCharsets.UTF_8);
			// Blank names fall back to a numbered label from the row's position after sorting,
			// counting from 1.
			if (name.trim().isEmpty()) name = GameActivity.text(R.string.target_object, i + 1);
			Button row = new Button(context);
			row.setText(name);
			row.setAllCaps(false);
			row.setTextSize(14);
			row.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
			row.setTextColor(0xfff2f2ff);
			row.setShadowLayer(dp(1), 0, dp(1), 0xff252052);
			row.setGravity(Gravity.CENTER);
			row.setMaxLines(2);
			row.setEllipsize(TextUtils.TruncateAt.END);
			row.setFocusable(true);
			row.setDefaultFocusHighlightEnabled(false);
			row.setStateListAnimator(null);
			row.setBackgroundTintList(null);
			StateListDrawable state = new StateListDrawable();
			state.addState(new int[] {android.R.attr.state_pressed}, rowBackground(true));
			state.addState(new int[] {android.R.attr.state_focused}, rowBackground(true));
			state.addState(new int[0], rowBackground(false));
			row.setBackground(state);
			row.setPadding(dp(13), dp(4), dp(13), dp(4));
			row.setOnClickListener(view -> activate.accept(this, target));
			// Returning false leaves the touch to the button; this listener only asks for the
			// leads to be redrawn.
			row.setOnTouchListener((view, event) -> { invalidate(); return false; });
			row.setOnFocusChangeListener((view, focused) -> invalidate());
			rows[i] = row;
			// All rows share one size: the widest label plus 30dp, and at least two text lines
			// plus 10dp, never below 134dp by 48dp.
			rowWidth = Math.max(rowWidth, (int) Math.ceil(row.getPaint().measureText(name)) + dp(30));
			rowHeight = Math.max(rowHeight, row.getLineHeight() * 2 + dp(10));
		}
		for (Button row : rows) {
			list.addView(row, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
		}
		int bandLeft = playable.left + dp(12), bandRight = playable.right - dp(12);
		int bandTop = playable.top + dp(8), bandBottom = playable.bottom - dp(8);
		int rightSpace = bandRight - (int) Math.ceil(maxX);
		int leftSpace = (int) minX - bandLeft;
		// Free space runs from the outermost anchor to the band edge on each side; ties go right.
		onRight = rightSpace >= leftSpace;
		int available = onRight ? rightSpace : leftSpace;
		// Width is the row width capped at 270dp, then by the band width and by the free space
		// less a 52dp gap, though that last cap never drops below 134dp. Example: 400dp free and a
		// 200dp row width give width 200dp and gap 52dp.
		width = Math.max(1, Math.min(Math.min(dp(270), rowWidth),
				Math.min(bandRight - bandLeft, Math.max(dp(134), available - dp(52)))));
		int gap = Math.min(dp(52), Math.max(0, available - width));
		int contentHeight = rowHeight * rows.length;
		height = Math.max(1, Math.min(bandBottom - bandTop, contentHeight));
		float targetCenterY = (minY + maxY) * 0.5f;
		// The position is then clamped into the band, so with little room the column may cover
		// targets; vertically it centers on the anchors' midpoint.
		int x = onRight ? (int) Math.ceil(maxX) + gap : (int) minX - gap - width;
		LayoutParams params = new LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
		params.leftMargin = Math.max(bandLeft, Math.min(bandRight - width, x));
		params.topMargin = Math.max(bandTop, Math.min(bandBottom - height,
				Math.round(targetCenterY - height * 0.5f)));
		column = new ScrollView(context);
		column.setFocusable(false);
		column.setOverScrollMode(OVER_SCROLL_NEVER);
		// The scroll bar appears only when the rows overflow the band height, and then never
		// fades.
		column.setVerticalScrollBarEnabled(contentHeight > height);
		if (contentHeight > height) {
			GradientDrawable thumb = new GradientDrawable();
			thumb.setColor(0xffa6aaf2);
			thumb.setCornerRadius(dp(2));
			if (Build.VERSION.SDK_INT >= 29) column.setVerticalScrollbarThumbDrawable(thumb);
			column.setScrollBarSize(dp(3));
			column.setScrollbarFadingEnabled(false);
		}
		column.setOnScrollChangeListener((view, x1, y1, x0, y0) -> invalidate());
		column.addView(list);
		addView(column, params);
	}

	boolean isCurrent() { return current.getAsBoolean(); }

	/**
	 * Consumes A, B and Escape on both actions and returns false for other keys. B or Escape
	 * clicks the menu view itself on a release that was not canceled. An A release clicks the
	 * focused row, if any, only after a press seen here and only if it was not canceled.
	 */
	boolean handlePadKey(KeyEvent event) {
		int key = event.getKeyCode();
		if (key == KeyEvent.KEYCODE_BUTTON_B || key == KeyEvent.KEYCODE_ESCAPE) {
			if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) performClick();
			return true;
		}
		if (key != KeyEvent.KEYCODE_BUTTON_A) return false;
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			confirmPressed = true;
		}
		if (event.getAction() == KeyEvent.ACTION_UP && confirmPressed) {
			confirmPressed = false;
			if (!event.isCanceled()) {
				for (Button row : rows) {
					if (row.isFocused()) {
						row.performClick();
						break;
					}
				}
			}
		}
		return true;
	}

	private int dp(float value) {
		return Math.round(value * density);
	}

	/**
	 * Row background: a vertical four-color rounded gradient with a 1dp border, green when active.
	 * The color stops are set on API 29+; older versions spread the colors evenly. The 6dp top and
	 * bottom inset leaves a gap between rows.
	 */
	@SuppressWarnings("deprecation")
	private InsetDrawable rowBackground(boolean active) {
		int[] colors = active
				? new int[] {0xffbadfba, 0xff526f6b, 0xff304d56, 0xff64898b}
				: new int[] {0xffa6aaf2, 0xff5559a8, 0xff363678, 0xff6a6fc2};
		GradientDrawable fill = new GradientDrawable();
		if (Build.VERSION.SDK_INT >= 29) {
			fill.setColors(colors, new float[] {0, 0.19f, 0.72f, 1});
		} else {
			fill.setColors(colors);
		}
		fill.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
		fill.setCornerRadius(dp(16));
		fill.setStroke(dp(1), active ? 0xffc5ebb1 : 0xff292756);
		return new InsetDrawable(fill, 0, dp(6), 0, dp(6));
	}

	/**
	 * Idle rows' leads are drawn first and the pressed or focused one last, so the highlighted
	 * line lies on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int active = -1;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].isPressed() || rows[i].isFocused()) active = i;
			else drawLead(canvas, i, false);
		}
		if (active != -1) drawLead(canvas, active, true);
	}

	/**
	 * y is the row's center in this view's coordinates after the column's scroll; rows scrolled
	 * out of the column draw no lead.
	 */
	private void drawLead(Canvas canvas, int target, boolean active) {
		float y = column.getTop() + rows[target].getTop()
				+ rows[target].getHeight() * 0.5f - column.getScrollY();
		if (y <= column.getTop() || y >= column.getBottom()) return;
		float start = onRight ? column.getLeft() : column.getRight();
		float x = targetX[target], markerY = targetY[target];
		lead.reset();
		// The lead runs level a quarter of the way from the column's near edge toward the target,
		// then straight to the anchor.
		lead.moveTo(start, y);
		lead.lineTo(start + (x - start) * 0.25f, y);
		lead.lineTo(x, markerY);
		// Path and end dot are each drawn twice: a wide dark outline, then a narrower light
		// stroke, both thicker when active.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth((active ? 3.4f : 2.4f) * density);
		paint.setColor(0xd41d244d);
		canvas.drawPath(lead, paint);
		paint.setColor(active ? 0xffd1f3b8 : 0xffaeb5ef);
		paint.setStrokeWidth((active ? 1.7f : 1.05f) * density);
		canvas.drawPath(lead, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff252f5e);
		canvas.drawCircle(x, markerY, (active ? 3.2f : 1.9f) * density, paint);
		paint.setColor(active ? 0xffd1f3b8 : 0xffaeb5ef);
		canvas.drawCircle(x, markerY, (active ? 2.1f : 1.1f) * density, paint);
	}
}
