/*
 * Fits a TextView's text to its inner box by shrinking the font one pixel at a time from the
 * largest size set, and paints an outline pass before the normal fill. Text, size and bounds
 * changes only raise a flag. The fit runs in onLayout, once the view's size is known, and clears
 * the flag first. onDraw strokes the current layout in the outline colour, then lets TextView draw
 * the filled text over it, so the outline shows around the glyph edges.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView whose text shrinks to fit its bounds within its maximum lines, with an optional
 * outline drawn under the fill (a stroke width of 0 draws none).
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_TEXT_SIZE_PX = 8f;

	private float maxTextSize;
	private int strokeColor;
	private float strokeWidth;
	/**
	 * Set by any change to text, requested size or bounds, and cleared in onLayout before
	 * resizing. A layout with zero inner width or height therefore skips the fit until the next
	 * change.
	 */
	private boolean needsResize;

	public AutoResizeTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
		strokeColor = Color.TRANSPARENT;
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		strokeColor = Color.TRANSPARENT;
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxTextSize = getTextSize();
		strokeColor = Color.TRANSPARENT;
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
		invalidate();
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
		invalidate();
	}

	/** The size asked for is the largest the text may take; it shrinks from there to fit. */
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
		needsResize = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		needsResize = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		needsResize = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (needsResize) {
			needsResize = false;
			resizeText();
		}
	}

	private void resizeText() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		CharSequence text = getText();
		if (width <= 0 || height <= 0 || text == null || text.length() == 0) {
			return;
		}
		int maxLines = getMaxLines() > 0 ? getMaxLines() : Integer.MAX_VALUE;
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		// Tries sizes from the maximum down in 1 px steps; e.g. a 40 px maximum that first fits at
		// 32 px builds nine layouts. When nothing fits, the first size not above 8 px is kept,
		// which for a 20.5 px maximum is 7.5 px. A maximum at or below 8 px is kept unchanged.
		while (size > MIN_TEXT_SIZE_PX) {
			paint.setTextSize(size);
			StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
					getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
			if (layout.getHeight() <= height && layout.getLineCount() <= maxLines) {
				break;
			}
			size -= 1f;
		}
		if (size != getTextSize()) {
			// Calls the superclass so maxTextSize keeps the requested cap; going through the
			// override would lower the cap to this size and flag another resize.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		if (strokeWidth > 0 && layout != null) {
			TextPaint paint = getPaint();
			int fillColor = paint.getColor();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(strokeColor);
			int available = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
			int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			// Matches TextView's vertical placement. With 100 px available and a 60 px layout,
			// bottom gravity offsets by 40, centre by 20 and anything else by 0; the offset is
			// clamped at 0 when the text is taller.
			int offset = (gravity == Gravity.BOTTOM) ? available - layout.getHeight()
					: (gravity == Gravity.CENTER_VERTICAL) ? (available - layout.getHeight()) / 2 : 0;
			canvas.save();
			canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + Math.max(offset, 0));
			layout.draw(canvas);
			canvas.restore();
			// Restores the fill style and colour so super.onDraw paints the glyphs over the
			// outline in the text colour.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
		}
		super.onDraw(canvas);
	}
}
