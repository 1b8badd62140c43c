package jp.jalrovel.puriphoto;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import jp.jalrovel.puriphoto.free.PhotoStickersActivity;
import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The editor screen opened on a photo, with the display surface a device would give it. */
public class Editor {
	public final ActivityController<PhotoStickersActivity> controller;
	public final PhotoStickersActivity activity;

	public Editor(File photo, boolean myPhoto) {
		// The list screen makes the app's folders at start.
		new File(Environment.getExternalStorageDirectory(), "PhotoStickers/.cache").mkdirs();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoStickersActivity.class)
				.putExtra("FILE_PATH", photo.getAbsolutePath()).putExtra("MY_PHOTO", myPhoto);
		controller = Robolectric.buildActivity(PhotoStickersActivity.class, intent).setup();
		activity = controller.get();
		Ui.idle(100);
		ShadowSurfaceView.holderOf(view()).create();
		Ui.idle(100);
	}

	public DrawSurfaceView view() {
		return (DrawSurfaceView) ((ViewGroup) activity.findViewById(R.id.canvas_linear)).getChildAt(0);
	}

	public Bitmap screen() {
		return ShadowSurfaceView.holderOf(view()).bitmap;
	}

	public Bitmap layer() {
		return Ui.field(view(), "mLayerBmp");
	}

	public void close() {
		ShadowSurfaceView.holderOf(view()).destroy();
		Ui.sleep(60);
	}

	/** A main tool button: 0 pen, 1 eraser, 2 letters, 3 stamp, 4 stamp line, 5 frame, 6 contrast. */
	public void tool(int index) {
		Ui.tap(Ui.child(activity.findViewById(R.id.menu_right_linear), index));
	}

	/** A button of the sub menu; 0 is the icon of the current tool. */
	public void sub(int index) {
		Ui.tap(Ui.child(activity.findViewById(R.id.sub_menu_linear), index));
		Ui.idle(100);
	}

	/** The open table (the first child of top_frame after the layouts). */
	public ViewGroup table() {
		return (ViewGroup) Ui.child(activity.findViewById(R.id.top_frame), 1);
	}

	public View cell(int index) {
		View lines = table().getChildAt(0);
		return Ui.child(Ui.child(lines, 1 + 2 * (index / 3)), 1 + 2 * (index % 3));
	}

	/** How many cells the open page of the table shows. */
	public int cells() {
		ViewGroup lines = (ViewGroup) table().getChildAt(0);
		int n = 0;
		for (int row = 1; row < 7; row += 2) n += ((ViewGroup) lines.getChildAt(row)).getChildCount() / 2;
		return n;
	}

	public void choose(int index) {
		Ui.tap(cell(index));
	}

	/** A cell locked in the free edition: it offers the market, which the user declines. */
	public void chooseLocked(int index) {
		choose(index);
		assertEquals(activity.getString(R.string.msg_free), Ui.message());
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
	}

	/** A finger on the canvas, with time for the draw thread to read each point. */
	public void stroke(float... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
			Ui.sleep(100);
		}
		touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/** The contrast panel over the screen: its slider, then its close button. */
	public ViewGroup contrast() {
		return (ViewGroup) Ui.child(activity.findViewById(R.id.top_frame), 2);
	}

	/** A touch on the contrast slider at its start (0) or its end (5). */
	public void slide(boolean toEnd) {
		View bar = contrast().getChildAt(0);
		float x = toEnd ? bar.getWidth() - 1 : 0;
		Ui.touch(bar, MotionEvent.ACTION_DOWN, x, 5);
		Ui.touch(bar, MotionEvent.ACTION_UP, x, 5);
		Ui.idle(50);
	}

	public void touch(int action, float x, float y) {
		Ui.touch(view(), action, x, y);
		Ui.idle(30);
	}
}
