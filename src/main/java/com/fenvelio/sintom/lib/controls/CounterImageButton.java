/*
 * Draws a count badge, a red circle with the number in white, over an ImageButton's normal image
 * whenever the counter is nonzero; setCounter stores a new value and triggers a redraw.
 */
package com.fenvelio.sintom.lib.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CounterImageButton extends ImageButton {
	protected final Paint mTextPaint = new Paint();
	protected final Paint mCirclePaint = new Paint();
	private final RectF mTextRect = new RectF();

	public int counter = 1;

	public CounterImageButton(final Context context) {
		super(context);
	}

	/**
	 * Only this constructor sets the badge colours and text style; the other two leave both paints
	 * at their defaults.
	 */
	public CounterImageButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mCirclePaint.setARGB(255, 255, 0, 0);
		mCirclePaint.setAntiAlias(true);
		mTextPaint.setARGB(255, 255, 255, 255);
		mTextPaint.setTextSize(14);
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setAntiAlias(true);
	}

	public CounterImageButton(final Context context, final AttributeSet attrs,
							  final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (counter != 0) {
			// Positions scale with the view. For 100x80 the circle centres at (65, 24) with radius
			// 80/8 = 10 by integer division, and the text starts at (61, 28.8).
			canvas.drawCircle((float) (getWidth() * .65), (float) (getHeight() * .3), getHeight() / 8, mCirclePaint);
			canvas.drawText(Integer.toString(counter), (float) (getWidth() * .61), (float) (getHeight() * .36), mTextPaint);
		}
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		if (this.counter != counter) {
			this.counter = counter;
			final float textWidth = mTextPaint.measureText(Integer.toString(counter));
			mTextRect.set(0, 0, textWidth, getHeight());
			invalidate();
		}
	}
}
