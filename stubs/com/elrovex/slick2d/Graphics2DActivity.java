/*
 * Stand-in for the slick2d renderer's activity (the maker's OpenGL library, not available here).
 * A plain version that draws each frame on a Canvas: loadResources once, then update(elapsed)
 * for each frame asked for with requestRender, and continuously while continuous rendering is on,
 * which it is from the start, as on a GL surface.
 */
package com.elrovex.slick2d;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

public abstract class Graphics2DActivity extends Activity {

	private static final long FRAME_MS = 16;

	private final Graphics2D renderer = new Graphics2D();
	private final Handler frames = new Handler();
	private View surface;
	private boolean loaded = false;
	private boolean continuous = true;
	private long lastFrame = 0;

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			load();
			long now = SystemClock.uptimeMillis();
			update(lastFrame == 0 ? 0 : now - lastFrame);
			lastFrame = now;
			surface.invalidate();
			if (continuous) {
				frames.postDelayed(this, FRAME_MS);
			}
		}
	};

	public abstract void loadResources(Graphics2D gl);

	public abstract void update(long elapsedTime);

	public abstract void draw(Graphics2D gl);

	/** The render surface fills the window; the layout's views lie over it. */
	protected void setContentLayout(int layoutId) {
		FrameLayout root = new FrameLayout(this);
		surface = new Surface(this);
		root.addView(surface);
		getLayoutInflater().inflate(layoutId, root);
		setContentView(root);
	}

	public void requestRender() {
		frames.removeCallbacks(frame);
		frames.post(frame);
	}

	public void setContinuousRendering(boolean continuous) {
		this.continuous = continuous;
		if (continuous) {
			requestRender();
		}
	}

	// rendering stops while the activity is paused, as a GL surface's does
	@Override
	protected void onPause() {
		super.onPause();
		frames.removeCallbacks(frame);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (continuous) {
			requestRender();
		}
	}

	public Graphics2D getRenderer() {
		return renderer;
	}

	public void beginFrame() {
		renderer.loadIdentity();
	}

	public int getViewWidth() {
		return surface.getWidth();
	}

	public int getViewHeight() {
		return surface.getHeight();
	}

	private void load() {
		if (!loaded) {
			loaded = true;
			loadResources(renderer);
		}
	}

	private class Surface extends View {
		Surface(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			load();
			renderer.begin(canvas, getWidth(), getHeight());
			Graphics2DActivity.this.draw(renderer);
			renderer.end();
		}
	}
}
