/*
 * Draws a pill-shaped goal bar: a rounded track, a rounded fill whose width follows a clamped
 * percent, and that percent as centred text. setProgress stores the value and asks for a redraw,
 * and onDraw reuses one paint and one rectangle for all three layers.
 */
package com.selmemex.max.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The goal bar of the start screen: a round track, the share reached, and the percent in words.
 */
public class GoalProgressbar extends View {
	private int progress = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public GoalProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// percent, 0..100
	public void setProgress(int progress) {
		// Out-of-range input is pinned, so 130 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		paint.setColor(0xFFD6DCE4);//track
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		if (progress > 0) {
			paint.setColor(0xFF1E88E5);//reached
			// The fill is never narrower than the bar is tall, so small values still get a whole
			// round cap: with w 300, h 20 and 3 percent, the 9 pixels grow to 20.
			rect.set(0, 0, Math.max(h, w * progress / 100), h);
			canvas.drawRoundRect(rect, r, r, paint);
		}
		paint.setColor(progress >= 50 ? 0xFFFFFFFF : 0xFF212121);
		paint.setTextSize(h * 0.6f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Ascent is negative and descent positive, so subtracting their mean puts the glyphs'
		// middle on r.
		canvas.drawText(progress + "%", w / 2, r - (paint.ascent() + paint.descent()) / 2, paint);
	}
}
