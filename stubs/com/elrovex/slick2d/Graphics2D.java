/*
 * Stand-in for the slick2d renderer (the maker's OpenGL library, not available here): draws on a
 * Canvas with an orthographic camera, x from -1 (left) to 1 (right), y upwards, origin at the
 * centre.
 */
package com.elrovex.slick2d;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.elrovex.slick2d.camera.Orthographic;

public class Graphics2D {

	private static final RectF UNIT = new RectF(-1, -1, 1, 1);

	private final Viewport viewport = new Viewport();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Canvas canvas;
	private int identity;

	public static class Viewport {
		public final Orthographic camera = new Orthographic();
	}

	public Viewport getViewport() {
		return viewport;
	}

	void begin(Canvas canvas, int width, int height) {
		this.canvas = canvas;
		canvas.save();
		canvas.translate(width / 2f, height / 2f);
		canvas.scale(width / 2f, -width / 2f);
		identity = canvas.save();
	}

	void end() {
		canvas.restoreToCount(identity);
		canvas.restore();
		canvas = null;
	}

	public void loadIdentity() {
		if (canvas == null) return;
		canvas.restoreToCount(identity);
		canvas.save();
	}

	public void rotate(float degrees) {
		if (canvas != null) canvas.rotate(degrees);
	}

	public void translate(float x, float y) {
		if (canvas != null) canvas.translate(x, y);
	}

	public void scale(float x, float y) {
		if (canvas != null) canvas.scale(x, y);
	}

	/** Draws the texture over the square from -1 to 1 of the current transform. */
	public void drawTexture(Texture texture) {
		if (canvas != null) canvas.drawBitmap(texture.bitmap, null, UNIT, paint);
	}

	/** Draws text centred on (x, y) in camera units, whatever the current transform. */
	public void drawText(String text, float scale, float x, float y, float alpha) {
		if (canvas == null) return;
		loadIdentity();
		canvas.translate(x, y);
		canvas.scale(scale * Orthographic.UNITS_PER_PIXEL, -scale * Orthographic.UNITS_PER_PIXEL);
		viewport.camera.textPaint.setAlpha((int) (alpha * 255));
		canvas.drawText(text, 0, 0, viewport.camera.textPaint);
		loadIdentity();
	}
}
