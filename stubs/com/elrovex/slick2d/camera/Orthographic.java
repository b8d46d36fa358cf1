/*
 * Stand-in for the slick2d renderer's camera (the maker's OpenGL library, not available here).
 * Measures text in camera units: the screen is 2 units wide.
 */
package com.elrovex.slick2d.camera;

import android.graphics.Color;
import android.graphics.Paint;

public class Orthographic {

	private static final float TEXT_PIXELS = 100f;
	// text is 0.1 units high at scale 1
	public static final float UNITS_PER_PIXEL = 0.1f / TEXT_PIXELS;

	public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Orthographic() {
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(TEXT_PIXELS);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public float getTextWidth(String text) {
		return textPaint.measureText(text) * UNITS_PER_PIXEL;
	}
}
