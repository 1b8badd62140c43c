/*
 * Drives the photo editor through the Editor helper, one test per tool or behaviour: pen, eraser,
 * letters, stamps, stamp line, frame, contrast, the back key and two dialogs. Each test opens a
 * fresh editor on a generated photo and acts through taps, sub-menu buttons and canvas strokes. It
 * then checks the screen bitmap, the drawing layer, or private fields of the view read by
 * reflection. Most on-screen checks poll with Ui.waitUntil, because a separate draw thread paints
 * the surface. tearDown destroys the surface after every test that opened an editor.
 */
package jp.jalrovel.puriphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import jp.jalrovel.puriphoto.dialog.PenSelectDialog;
import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	/**
	 * The value the view's mItemBmpPosX takes once a sticker has been stamped onto the layer, as
	 * the letters test shows.
	 */
	private static final int AREA_OVER = -9999;
	private Editor editor;

	@After
	public void tearDown() {
		// Guarded because a test can fail before any editor exists.
		if (editor != null) editor.close();
	}

	/**
	 * A plain 600x400 photo of one colour, opened as a gallery photo rather than one of the app's
	 * own.
	 */
	private Editor open(int color) throws Exception {
		editor = new Editor(Ui.photo("DCIM/photo.jpg", 600, 400, color), false);
		return editor;
	}

	/** As on a device, the surface goes while the screen turns and comes back afterwards. */
	private void rotate(String orientation) {
		// The surface is torn down before the configuration change, so the view never draws to a
		// destroyed holder.
		editor.close();
		RuntimeEnvironment.setQualifiers(orientation);
		editor.controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		Ui.idle(100);
		// A new surface is given to the view recreated by the rotation, found again through
		// editor.view().
		ShadowSurfaceView.holderOf(editor.view()).create();
		Ui.idle(100);
	}

	/**
	 * Width of the sticker the view holds, or 0 when mItemBmp1 is null, so tests can check both
	 * its size and its removal.
	 */
	private int sticker() throws Exception {
		Bitmap b = Ui.field(editor.view(), "mItemBmp1");
		return b == null ? 0 : b.getWidth();
	}

	/**
	 * Scans row by row, x = i % width and y = i / width, and returns the first fully opaque pixel.
	 * Returns 0 when there is none, so anti-aliased edges are skipped.
	 */
	private static int firstInk(Bitmap b) {
		for (int i = 0; i < b.getWidth() * b.getHeight(); i++) {
			int p = b.getPixel(i % b.getWidth(), i / b.getWidth());
			if (Color.alpha(p) == 255) return p;
		}
		return 0;
	}

	/** Colour of a stamp drawable a little above its centre, clear of its number. */
	private static int stampColor(int rid) {
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), rid).getPixel(50, 15);
	}

	@Test
	public void opensFittedForOrientationAndKeepsDrawingOnRotation() throws Exception {
		// A camera photo stored wide and tagged to be turned a quarter: left half green, right blue.
		File f = Ui.photo("DCIM/turned.jpg", 800, 600, Color.GREEN, Color.BLUE, ExifInterface.ORIENTATION_ROTATE_90);
		editor = new Editor(f, false);
		// Portrait 480x800 leaves 410x685 for the canvas; the photo stands upright, green on top.
		assertEquals(410, editor.screen().getWidth());
		// Fitting the upright 600x800 photo into 410x685 scales by min(410/600, 685/800) ≈ 0.683,
		// so the height is 800 × 0.683 ≈ 547.
		assertEquals(547, editor.screen().getHeight());
		Ui.waitUntil("the photo on screen", () -> Ui.near(editor.screen().getPixel(200, 100), Color.GREEN));
		assertTrue(Ui.near(editor.screen().getPixel(200, 450), Color.BLUE));
		// Seven buttons, matching the indices documented on Editor.tool.
		assertEquals(7, ((ViewGroup) editor.activity.findViewById(R.id.menu_right_linear)).getChildCount());

		editor.tool(0);
		editor.stroke(100, 100, 300, 100);
		// Red is the pen's starting colour, so no colour is chosen before this stroke.
		Ui.waitUntil("the stroke", () -> Ui.near(editor.screen().getPixel(200, 100), Color.RED));

		rotate("+land");
		// Landscape 800x480 leaves 660x435: the stored photo fits unturned, and the stroke stays.
		assertEquals(580, editor.screen().getWidth());
		// Scaling 800x600 by min(660/800, 435/600) = 0.725 gives 580x435.
		assertEquals(435, editor.screen().getHeight());
		assertEquals(580, editor.layer().getWidth());
		// The layer is rebuilt at the new width and still holds more than 100 painted pixels from
		// the stroke drawn before rotation.
		assertTrue(Ui.painted(editor.layer()) > 100);
		Ui.waitUntil("the photo on the rotated screen", () -> Ui.near(editor.screen().getPixel(100, 300), Color.GREEN));
	}

	@Test
	public void penDrawsInChosenColourAndWidthAndFeltPenStaysTranslucent() throws Exception {
		open(Color.WHITE);
		editor.tool(0);
		editor.stroke(50, 50, 250, 50);
		Ui.waitUntil("a red line", () -> Ui.near(editor.screen().getPixel(150, 50), Color.RED));

		editor.sub(1);
		// The colour table's first page holds 9 cells. Child 5 of the bottom row pages it to 6
		// cells, and child 1 of that row is tapped before colour cell 2 is chosen.
		assertEquals(9, editor.cells());
		Ui.tap(Ui.child(Ui.child(editor.table().getChildAt(0), 7), 5));
		assertEquals(6, editor.cells());
		Ui.tap(Ui.child(Ui.child(editor.table().getChildAt(0), 7), 1));
		editor.choose(2);
		// Choosing a cell also closes the table.
		assertEquals(View.GONE, editor.table().getVisibility());
		editor.stroke(50, 150, 250, 150);
		Ui.waitUntil("a green line", () -> Ui.near(editor.screen().getPixel(150, 150), 0xFF33FF66));

		// Sub button 2 opens the width table: cell 2 gives a wide line at y 250 and cell 0 a thin
		// one at y 350.
		editor.sub(2);
		editor.choose(2);
		editor.stroke(50, 250, 250, 250);
		editor.sub(2);
		editor.choose(0);
		editor.stroke(50, 350, 250, 350);
		Ui.waitUntil("both lines", () -> Ui.near(editor.screen().getPixel(150, 350), 0xFF33FF66));
		// Five pixels off the wide line's centre is still ink, while five pixels off the thin line
		// is still the white photo.
		assertTrue("a wide line", Ui.near(editor.screen().getPixel(150, 255), 0xFF33FF66));
		assertTrue("a thin line", Ui.near(editor.screen().getPixel(150, 355), Color.WHITE));

		editor.sub(4);
		assertEquals(DrawSurfaceView.DRAW_TOOL_FELTPEN, editor.view().getDrawToolType());
		editor.stroke(50, 450, 250, 450);
		// This stroke goes 50 to 250 and back to 50, so x 150 is passed twice.
		editor.stroke(50, 500, 250, 500, 50, 500);
		Ui.waitUntil("felt lines", () -> Color.alpha(editor.layer().getPixel(150, 500)) > 0);
		int once = Color.alpha(editor.layer().getPixel(150, 450));
		assertTrue(once > 100 && once < 200);
		// Passing twice leaves the same alpha as passing once, so felt ink does not build up on
		// itself.
		assertEquals(once, Color.alpha(editor.layer().getPixel(150, 500)));

		// Buttons 5 and 6 are tools locked in the free edition. Accepting the first dialog starts
		// a market search for the app's package.
		editor.sub(5);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_free_tool_double), Ui.message());
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(editor.activity).getNextStartedActivity();
		assertEquals("market://search?q=pname:jp.jalrovel.puriphoto", market.getDataString());
		editor.sub(6);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_free_tool_splay), Ui.message());
		// After the second refusal, the felt pen is still the active tool.
		assertEquals(DrawSurfaceView.DRAW_TOOL_FELTPEN, editor.view().getDrawToolType());
	}

	@Test
	public void eraserClearsWhatItPassesAndAllClearsAfterConfirmation() throws Exception {
		open(Color.WHITE);
		editor.tool(0);
		editor.stroke(50, 100, 250, 100);
		editor.stroke(50, 200, 250, 200);
		// Alpha on the layer, not screen colour, is checked, because erasing shows the photo
		// again.
		Ui.waitUntil("two lines", () -> Color.alpha(editor.layer().getPixel(150, 200)) != 0);

		editor.tool(1);
		// The eraser stroke runs past both ends of the first line and leaves the second line
		// untouched.
		editor.stroke(30, 100, 270, 100);
		Ui.waitUntil("the first line erased", () -> Color.alpha(editor.layer().getPixel(150, 100)) == 0);
		assertTrue(Color.alpha(editor.layer().getPixel(150, 200)) != 0);

		editor.sub(1);
		editor.choose(0);
		// Cell 0 of the eraser's table sets the small width.
		assertEquals(DrawSurfaceView.PEN_WIDTH_TYPE_S, editor.view().getPencilWidth());
		editor.sub(1);
		// Cell 3 clears everything, but only after the confirmation dialog. Declining keeps every
		// pixel and accepting empties the layer.
		editor.choose(3);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_all_delete), Ui.message());
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Ui.painted(editor.layer()) > 0);
		editor.sub(1);
		editor.choose(3);
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Ui.painted(editor.layer()));
	}

	@Test
	public void lettersArePlacedDraggedChangedAndStamped() throws Exception {
		open(Color.WHITE);
		editor.tool(2);
		editor.sub(1);
		Bitmap a = ((BitmapDrawable) ((ImageView) editor.cell(0)).getDrawable()).getBitmap();
		// The first letter preview is inked in red, the default colour.
		assertEquals(0xFF0000, firstInk(a) & 0xFFFFFF);
		editor.choose(0);
		// A freshly chosen letter is 120 pixels wide.
		assertEquals(120, sticker());

		editor.touch(MotionEvent.ACTION_DOWN, 200, 200);
		editor.touch(MotionEvent.ACTION_UP, 200, 200);
		// A tap centres the sticker on the touch point: 200 − 120/2 = 140.
		assertEquals(140, (int) Ui.field(editor.view(), "mItemBmpPosX"));
		editor.touch(MotionEvent.ACTION_DOWN, 200, 200);
		editor.touch(MotionEvent.ACTION_MOVE, 260, 230);
		editor.touch(MotionEvent.ACTION_UP, 260, 230);
		// Dragging by (60, 30) from inside the sticker moves it the same amount, so x goes 140 →
		// 200 and y ends at 170.
		assertEquals(200, (int) Ui.field(editor.view(), "mItemBmpPosX"));
		assertEquals(170, (int) Ui.field(editor.view(), "mItemBmpPosY"));

		editor.sub(3);
		editor.choose(0);
		// Cell 0 of sub-menu 3 shrinks the letter to 80 pixels.
		assertEquals(80, sticker());
		editor.sub(4);
		assertEquals(20, editor.view().getItemRole());
		editor.sub(2);
		editor.choose(4);
		Bitmap letter = Ui.field(editor.view(), "mItemBmp1");
		// Sub-menu 2, cell 4 recolours the letter to dark blue; firstInk skips its soft edge.
		assertTrue(Ui.near(firstInk(letter), 0xFF00008B));

		assertEquals(0, Ui.painted(editor.layer()));
		// A touch down well away from the sticker stamps it onto the layer and clears its position
		// to AREA_OVER.
		editor.touch(MotionEvent.ACTION_DOWN, 20, 500);
		assertEquals(AREA_OVER, (int) Ui.field(editor.view(), "mItemBmpPosX"));
		assertTrue(Ui.painted(editor.layer()) > 100);
		// The touched point itself stays clear, so the stamp lands where the sticker was, not
		// under the finger.
		assertTrue(Color.alpha(editor.layer().getPixel(20, 500)) == 0);
	}

	@Test
	public void stampsOfferThreeFreeCellsAndStampWhereTheyArePlaced() throws Exception {
		open(Color.WHITE);
		editor.tool(3);
		editor.sub(1);
		// Cell 3 of the stamp table is locked. Declining the offer leaves the table open.
		editor.chooseLocked(3);
		assertEquals(View.VISIBLE, editor.table().getVisibility());
		// Child 5 of the bottom row is the page button, and in the free edition paging on is
		// locked too.
		View next = Ui.child(Ui.child(editor.table().getChildAt(0), 7), 5);
		assertEquals("next", ((TextView) next).getText().toString());
		Ui.tap(next);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_free), Ui.message());
		Ui.press(DialogInterface.BUTTON_NEGATIVE);

		editor.choose(0);
		editor.sub(2);
		editor.choose(2);
		// Cell 2 of the size table makes the stamp 160 pixels wide.
		assertEquals(160, sticker());
		editor.touch(MotionEvent.ACTION_DOWN, 200, 200);
		editor.touch(MotionEvent.ACTION_UP, 200, 200);
		editor.touch(MotionEvent.ACTION_DOWN, 200, 200);
		editor.touch(MotionEvent.ACTION_MOVE, 200, 300);
		editor.touch(MotionEvent.ACTION_UP, 200, 300);
		editor.sub(3);
		assertEquals(20, editor.view().getItemRole());
		// Sticker centre as its top-left corner plus half its width; the 100-pixel drag puts the
		// centre's y near 320.
		int x = (int) Ui.field(editor.view(), "mItemBmpPosX") + sticker() / 2;
		int y = (int) Ui.field(editor.view(), "mItemBmpPosY") + sticker() / 2;
		assertEquals(320, y, 5);
		editor.touch(MotionEvent.ACTION_DOWN, 400, 20);
		// The pixel 60 above the centre lies inside the stamp, where stampColor samples the
		// drawable.
		assertTrue(Ui.near(editor.layer().getPixel(x, y - 60), stampColor(R.drawable.stamp_1)));
		// The spot where the sticker was first tapped stays clear, so only the final place is
		// stamped.
		assertEquals(0, Color.alpha(editor.layer().getPixel(200, 150)));
	}

	@Test
	public void stampLineStampsTheSetsThreeStampsInTurn() throws Exception {
		open(Color.WHITE);
		editor.tool(4);
		editor.sub(1);
		// Cell 1 is locked; cell 0 is the free set of stamps.
		editor.chooseLocked(1);
		editor.choose(0);
		editor.touch(MotionEvent.ACTION_DOWN, 50, 200);
		// Moves to x 100, 150 and 200, so the stroke passes x 50, 100, 150 and 200 in 50-pixel
		// steps.
		for (int x = 100; x <= 200; x += 50) editor.touch(MotionEvent.ACTION_MOVE, x, 200);
		editor.touch(MotionEvent.ACTION_UP, 200, 200);
		// Stamps follow the set in turn and wrap back to the first for the fourth point.
		int[] set = { R.drawable.stamp_5, R.drawable.stamp_6, R.drawable.stamp_2, R.drawable.stamp_5 };
		for (int i = 0; i < 4; i++) {
			int x = 50 + 50 * i;
			// Checked 20 pixels above the line, inside each stamp.
			assertTrue("stamp " + i, Ui.near(editor.layer().getPixel(x, 180), stampColor(set[i])));
		}
	}

	@Test
	public void frameTurnsInQuarterStepsAndOkOrCancelDecide() throws Exception {
		open(Color.WHITE);
		editor.tool(5);
		editor.sub(1);
		editor.chooseLocked(1);
		editor.choose(0);
		// The chosen frame shows on screen at once, before any touch.
		Ui.waitUntil("the frame on screen", () -> Ui.near(editor.screen().getPixel(40, 12), stampColor(R.drawable.stamp_1)));
		editor.sub(2);
		// Sub-menu 2 sets the item role to 90.
		assertEquals(90, editor.view().getItemRole());
		int w = editor.screen().getWidth();
		int h = editor.screen().getHeight();

		// Lifting the finger in the lower-right quarter drops the frame with nothing drawn on the
		// layer.
		editor.touch(MotionEvent.ACTION_UP, w * 3 / 4, h / 4 * 3);
		assertEquals(0, sticker());
		assertEquals(0, Ui.painted(editor.layer()));

		editor.sub(1);
		editor.choose(0);
		// Lifting it in the lower-left quarter also removes the sticker, but commits the frame to
		// the layer.
		editor.touch(MotionEvent.ACTION_UP, w / 4, h / 4 * 3);
		assertEquals(0, sticker());
		assertTrue(Ui.near(editor.layer().getPixel(40, 68), stampColor(R.drawable.stamp_1)));
		// The middle of the layer stays transparent, so only the frame's border is drawn.
		assertEquals(0, Color.alpha(editor.layer().getPixel(w / 2, h / 2)));
	}

	@Test
	public void contrastWhitensThePhotoAndKeepsItOnRotation() throws Exception {
		// The test runs in landscape so the later rotation goes to portrait.
		RuntimeEnvironment.setQualifiers("+land");
		open(0xFFC08060);
		Ui.waitUntil("the photo", () -> Ui.near(editor.screen().getPixel(100, 100), 0xFFC08060));
		int plain = editor.screen().getPixel(100, 100);
		editor.tool(6);
		ViewGroup contrast = editor.contrast();
		assertEquals(View.VISIBLE, contrast.getVisibility());
		editor.slide(true);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_whitening), Ui.message());
		// Pushing the slider to its end starts whitening behind a progress dialog; the test waits
		// until it closes.
		Ui.waitUntil("whitening", () -> !Ui.dialog().isShowing());
		assertEquals(5, editor.view().getContrast());
		int white = editor.screen().getPixel(100, 100);
		// Whitening raises blue, which starts lowest in 0xC08060, by more than 20.
		assertTrue(Color.blue(white) > Color.blue(plain) + 20);

		Ui.tap(contrast.getChildAt(1));
		assertEquals(View.GONE, contrast.getVisibility());
		// Closing the panel releases the view's lock as well as hiding the panel.
		assertFalse((boolean) Ui.field(editor.view(), "mLock"));

		rotate("+port");
		// After rotation the whitening runs again, and its result matches the earlier pixel
		// exactly.
		Ui.waitUntil("whitening after rotation", () -> !Ui.dialog().isShowing());
		Ui.waitUntil("the whitened photo", () -> editor.screen().getPixel(100, 100) == white);

		editor.tool(6);
		editor.slide(false);
		// Sliding back to 0 restores the exact original pixel.
		Ui.waitUntil("the photo back", () -> editor.screen().getPixel(100, 100) == plain);
	}

	@Test
	public void backClosesTableThenDropsStickerThenAsksBeforeLeaving() throws Exception {
		open(Color.WHITE);
		editor.tool(3);
		editor.sub(1);
		// The first back only closes the open table and shows no dialog.
		Ui.backKey(editor.activity);
		assertEquals(View.GONE, editor.table().getVisibility());
		assertNull(Ui.dialog());

		editor.sub(1);
		editor.choose(0);
		editor.touch(MotionEvent.ACTION_DOWN, 200, 200);
		editor.touch(MotionEvent.ACTION_UP, 200, 200);
		// With a sticker placed, back drops the sticker and does not leave.
		Ui.backKey(editor.activity);
		assertEquals(0, sticker());
		assertNull(Ui.dialog());

		Ui.backKey(editor.activity);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_save_and_exit), Ui.message());
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(editor.activity.isFinishing());
		Ui.backKey(editor.activity);
		// The neutral button leaves without saving: the app's folder holds no files, and its
		// .cache subfolder is not counted by the isFile filter.
		Ui.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(editor.activity.isFinishing());
		assertEquals(0, new File(android.os.Environment.getExternalStorageDirectory(), "PhotoStickers").listFiles(File::isFile).length);
	}

	@Test
	public void menuShowsAbout() throws Exception {
		open(Color.WHITE);
		assertTrue(shadowOf(editor.activity).clickMenuItem(R.id.list_menu_99));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_produced), Ui.message());
	}

	@Test
	public void penSelectDialogShowsPensColoursAndButtons() throws Exception {
		open(Color.WHITE);
		// Shown directly, without any tool opening it.
		new PenSelectDialog(editor.activity).show();
		Ui.idle(50);
		assertEquals("OK", Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("CANCEL", Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ViewGroup content = (ViewGroup) shadowOf(Ui.dialog()).getView();
		// The content's child 1 holds three pens, and child 3 a grid of three colour rows whose
		// first swatch is red.
		assertEquals(3, ((ViewGroup) content.getChildAt(1)).getChildCount());
		ViewGroup grid = (ViewGroup) content.getChildAt(3);
		assertEquals(3, grid.getChildCount());
		Bitmap swatch = ((BitmapDrawable) ((ImageView) Ui.child(grid.getChildAt(0), 0)).getDrawable()).getBitmap();
		assertEquals(Color.RED, swatch.getPixel(1, 1));
	}
}
