/*
 * Stand-in for the device's screen, for running the game in Robolectric (its host here).
 * Robolectric's own SurfaceHolder never reports a surface and hands out no Canvas, so this shadow
 * gives each SurfaceView one holder that a window manager would drive: show() reports the
 * surface as created and sized, lockCanvas() hands out a Canvas on a Bitmap of the screen, and
 * unlockCanvasAndPost() keeps the posted frame, which frame() returns.
 */
package com.evsatix.bboom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {

	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** Creates the view's surface at the screen's size and tells its callbacks, as a device does. */
	public static Holder show(SurfaceView view) {
		Holder holder = ((Screen) Shadow.extract(view)).holder;
		DisplayMetrics screen = view.getResources().getDisplayMetrics();
		holder.create(screen.widthPixels, screen.heightPixels);
		return holder;
	}

	public static class Holder implements SurfaceHolder {
		private final List<Callback> callbacks = new ArrayList<Callback>();
		private Bitmap screen, posted;

		void create(int width, int height) {
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			posted = screen.copy(Bitmap.Config.ARGB_8888, false);
			for (Callback callback : new ArrayList<Callback>(callbacks)) {
				callback.surfaceCreated(this);
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		/** The last frame posted to the screen. */
		public synchronized Bitmap frame() {
			return posted.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override
		public void addCallback(Callback callback) {
			if (!callbacks.contains(callback))
				callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return screen == null ? null : new Canvas(screen);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			posted = screen.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override
		public Rect getSurfaceFrame() {
			return screen == null ? new Rect() : new Rect(0, 0, screen.getWidth(), screen.getHeight());
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
