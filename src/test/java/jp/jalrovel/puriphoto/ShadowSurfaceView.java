/*
 * Replaces SurfaceView's holder under Robolectric so drawing code can run and a test can read what
 * was posted. Each view's shadow owns one Holder, reached through holderOf. The test calls create
 * or destroy to fire the registered callbacks. The app's drawing thread locks a canvas, draws and
 * posts, and bitmap then holds that last posted frame for the test thread to read.
 */
package jp.jalrovel.puriphoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;

/**
 * The device's display surface, which Robolectric lacks: the holder keeps its callbacks, hands out
 * a Canvas over a Bitmap of the fixed size that shows once posted, and lets a test create or
 * destroy the surface.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceView extends ShadowView {

	/**
	 * One holder per shadowed view, so getHolder always hands back the same object.
	 */
	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static Holder holderOf(SurfaceView view) {
		return ((ShadowSurfaceView) Shadow.extract(view)).holder;
	}

	public static class Holder implements SurfaceHolder {
		/**
		 * Copy-on-write lets callbacks be added or removed while create or destroy walks the list,
		 * and from other threads.
		 */
		private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
		/**
		 * Volatile because the posting thread replaces it while the test thread reads it; it stays
		 * 1x1 until setFixedSize.
		 */
		public volatile Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		/**
		 * The frame now being drawn, replaced on every lock.
		 */
		private Bitmap back;

		public void create() {
			for (Callback c : callbacks) c.surfaceCreated(this);
		}

		public void destroy() {
			for (Callback c : callbacks) c.surfaceDestroyed(this);
		}

		/**
		 * A callback added twice is kept once, so it fires once per create or destroy.
		 */
		@Override public void addCallback(Callback c) { if (!callbacks.contains(c)) callbacks.add(c); }
		@Override public void removeCallback(Callback c) { callbacks.remove(c); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		/**
		 * Sizing discards the frame shown so far.
		 */
		@Override public void setFixedSize(int w, int h) { bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Canvas lockCanvas() {
			// Each lock starts from a blank transparent bitmap of the current size, not a copy of
			// the shown frame.
			back = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(back);
		}
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) {
			// A frame locked before a resize is dropped.
			if (back.getWidth() == bitmap.getWidth() && back.getHeight() == bitmap.getHeight()) bitmap = back;
		}
		/**
		 * The frame's size always follows the shown bitmap.
		 */
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		@Override public Surface getSurface() { return null; }
	}
}
