/*
 * Drives whole save paths through the editor UI and the photo database, then checks the results on
 * disk. It inspects saved files under PhotoStickers, their pixels, EXIF fields and media-scan
 * broadcasts, and the database row that ties each saved photo to its master and layer file. The
 * tests draw through the Editor helper, open the save dialog from the options menu, press a dialog
 * button and then wait in real time while the app's threads work. The one Editor in play lives in
 * a field so tearDown can close it; a test that closes it itself clears the field.
 */
package jp.jalrovel.puriphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.widget.GridView;

import java.io.File;
import java.util.Arrays;

import jp.jalrovel.puriphoto.db.CreatePhotoDBOpenHelper;
import jp.jalrovel.puriphoto.free.PhotoListActivity;
import jp.jalrovel.puriphoto.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	/**
	 * PhotoStickers under external storage is where saved photos land, and saved() lists it.
	 */
	private final File sd = Environment.getExternalStorageDirectory();
	private final File myDir = new File(sd, "PhotoStickers");
	private Editor editor;

	@After
	public void tearDown() {
		// A test that fails midway still gets its editor closed here.
		if (editor != null) editor.close();
	}

	private File[] saved() {
		// Only files are listed, so the .cache folder of layers is left out; names are timestamps,
		// so sorting puts them in save order.
		File[] files = myDir.listFiles(File::isFile);
		Arrays.sort(files);
		return files;
	}

	private void saveFromMenu(int button) {
		// draw_menu_88 starts the save; the dialog it opens needs a short idle before its button
		// can be pressed.
		assertTrue(shadowOf(editor.activity).clickMenuItem(R.id.draw_menu_88));
		Ui.idle(50);
		Ui.press(button);
		waitSaved();
	}

	private void waitSaved() {
		// The wait ends when the dialog closes or shows the failure message, so a failed save ends
		// it instead of timing out after 20 seconds.
		Ui.waitUntil("the save", () -> !Ui.dialog().isShowing() || Ui.message().equals(editor.activity.getString(R.string.msg_save_failed)));
	}

	private static boolean redNear(Bitmap b, int x, int y) {
		// Searches a 25x25 square centred on (x, y), so the point must sit at least 12 pixels
		// inside the bitmap; the slack covers scaling and JPEG loss.
		for (int dx = -12; dx <= 12; dx++)
			for (int dy = -12; dy <= 12; dy++)
				if (Ui.near(b.getPixel(x + dx, y + dy), Color.RED)) return true;
		return false;
	}

	private static CreatePhotoDBOpenHelper.DataSet row(File f) {
		// A fresh helper is made for each call; it returns null when no row names the file.
		return new CreatePhotoDBOpenHelper(RuntimeEnvironment.getApplication()).select(f.getAbsolutePath());
	}

	@Test
	public void saveMergesTheDrawingAtFullSizeWithExifLayerAndRow() throws Exception {
		File photo = Ui.photo("DCIM/photo.jpg", 600, 400, Color.WHITE);
		editor = new Editor(photo, false);
		// Tool 0 leaves red on the layer, which redNear looks for below.
		editor.tool(0);
		editor.stroke(50, 100, 250, 100);
		// The stroke reaches the layer off the test thread, so the test waits for its midpoint to
		// stop being transparent before saving.
		Ui.waitUntil("the line", () -> Color.alpha(editor.layer().getPixel(150, 100)) != 0);

		saveFromMenu(DialogInterface.BUTTON_POSITIVE);
		File[] files = saved();
		assertEquals(1, files.length);
		assertTrue(Ui.scanned(files[0]));
		// Names are digits in a date-and-time pattern down to seconds, plus the source's .jpg.
		assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.jpg"));
		Bitmap out = BitmapFactory.decodeFile(files[0].getAbsolutePath());
		// The merge is done at the photo's own 600x400, not at screen size.
		assertEquals(600, out.getWidth());
		assertEquals(400, out.getHeight());
		// Drawn across the upright screen near its top, the line runs down the stored photo's left.
		assertTrue(redNear(out, 97, 250));
		// The centre stays clean, so only the line was merged.
		assertFalse(redNear(out, 300, 200));
		ExifInterface exif = new ExifInterface(files[0].getAbsolutePath());
		// Make and Model are written into the saved JPEG.
		assertEquals("Jalrovel.jp", exif.getAttribute(ExifInterface.TAG_MAKE));
		assertEquals("Photo Stickers", exif.getAttribute(ExifInterface.TAG_MODEL));
		CreatePhotoDBOpenHelper.DataSet row = row(files[0]);
		// The row keeps the original photo as master, and a layer file named after the saved photo
		// with .layer.
		assertEquals(photo.getAbsolutePath(), row.master);
		assertEquals(files[0].getName().replace(".jpg", ".layer"), new File(row.createCash).getName());
		assertTrue(new File(row.createCash).exists());

		// Saved once, it is one of my photos: overwrite, cancel or a new picture.
		Ui.sleep(1100);
		assertTrue(shadowOf(editor.activity).clickMenuItem(R.id.draw_menu_88));
		Ui.idle(50);
		assertEquals("Save " + files[0].getName() + " as a new picture, or overwrite it?", Ui.message());
		// Neutral overwrites: there is still one file, the old layer file is deleted and the row
		// points at a new one that exists.
		Ui.press(DialogInterface.BUTTON_NEUTRAL);
		waitSaved();
		assertEquals(1, saved().length);
		assertFalse(new File(row.createCash).exists());
		assertTrue(new File(row(files[0]).createCash).exists());
		assertTrue(shadowOf(editor.activity).clickMenuItem(R.id.draw_menu_88));
		Ui.idle(50);
		// Negative cancels with nothing written; positive then saves a second picture that also
		// carries the line.
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, saved().length);
		saveFromMenu(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, saved().length);
		assertTrue(redNear(BitmapFactory.decodeFile(saved()[1].getAbsolutePath()), 97, 250));

		// A photo stored 240x160 whose camera tagged it as turned a quarter: orange above grey when upright.
		editor.close();
		Ui.sleep(1100);
		int orange = 0xFFFF8000;
		// The photo is stored 240x160 with orange on its left half and tagged ROTATE_90.
		editor = new Editor(Ui.photo("DCIM/turned.jpg", 240, 160, orange, Color.GRAY, ExifInterface.ORIENTATION_ROTATE_90), false);
		editor.tool(0);
		editor.stroke(50, 100, 250, 100);
		Ui.waitUntil("the line", () -> Color.alpha(editor.layer().getPixel(150, 100)) != 0);
		saveFromMenu(DialogInterface.BUTTON_POSITIVE);
		Bitmap turned = BitmapFactory.decodeFile(saved()[2].getAbsolutePath());
		// The save applies the tag: 160x240 upright, orange at the top and grey below.
		assertEquals(160, turned.getWidth());
		assertEquals(240, turned.getHeight());
		assertTrue(Ui.near(turned.getPixel(80, 100), orange));
		assertTrue(Ui.near(turned.getPixel(80, 200), Color.GRAY));
		// The screen shows it 2.5625 times its size, so the line lies across its top at y 39.
		assertTrue(redNear(turned, 58, 39));
		// Low in the grey half there is no red.
		assertFalse(redNear(turned, 80, 180));
	}

	@Test
	public void saveThatCannotWriteShowsTheError() throws Exception {
		editor = new Editor(Ui.photo("DCIM/photo.png", 300, 200, Color.WHITE), false);
		// Empties PhotoStickers one level deep, then replaces the folder with a plain file of the
		// same name, so no photo can be written there.
		for (File f : myDir.listFiles()) {
			for (File g : f.listFiles()) g.delete();
			f.delete();
		}
		assertTrue(myDir.delete() && myDir.createNewFile());
		saveFromMenu(DialogInterface.BUTTON_POSITIVE);
		// The progress dialog goes before the error comes.
		Ui.waitUntil("the error", () -> Ui.message().equals(editor.activity.getString(R.string.msg_save_failed)));
	}

	@Test
	public void backThenSaveSavesAndFinishes() throws Exception {
		editor = new Editor(Ui.photo("DCIM/photo.png", 300, 200, Color.WHITE), false);
		editor.tool(0);
		editor.stroke(50, 100, 250, 100);
		// Back after an unsaved stroke asks whether to save and exit.
		Ui.backKey(editor.activity);
		assertEquals(editor.activity.getString(R.string.msg_save_and_exit), Ui.message());
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// Positive saves and then finishes the activity.
		Ui.waitUntil("the editor to finish", () -> editor.activity.isFinishing());
		assertEquals(1, saved().length);
		// A PNG source is saved as PNG.
		assertTrue(saved()[0].getName().endsWith(".png"));
	}

	@Test
	public void myPhotoEditBringsBackLayerAndContrastAndDeleteRemovesAll() throws Exception {
		// The master is a skin tone, so whitening changes it.
		File photo = Ui.photo("DCIM/photo.jpg", 600, 400, 0xFFC08060);
		editor = new Editor(photo, false);
		editor.tool(0);
		editor.stroke(50, 100, 250, 100);
		// Tool 6's slide whitens the photo behind a progress dialog; the level it sets comes back
		// as contrast 5 once the photo is reopened.
		editor.tool(6);
		editor.slide(true);
		Ui.waitUntil("whitening", () -> !Ui.dialog().isShowing());
		// A screen pixel kept to compare after reopening.
		int whitened = editor.screen().getPixel(300, 400);
		saveFromMenu(DialogInterface.BUTTON_POSITIVE);
		editor.close();
		File mine = saved()[0];

		// The list's my-photo tab shows the saved photo; the delete below drops the count from 2
		// to 1.
		ActivityController<PhotoListActivity> list = Robolectric.buildActivity(PhotoListActivity.class).setup();
		GridView grid = list.get().findViewById(R.id.grid_view);
		list.get().findViewById(R.id.myphoto_view).performClick();
		Ui.waitUntil("my photo listed", () -> grid.getAdapter().getCount() == 2);
		Ui.idle(100);
		// Tapping the first item and pressing positive starts the editor with FILE_PATH and
		// MY_PHOTO extras, which open the next Editor as the app would.
		Ui.tap(grid.getChildAt(0));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		Intent edit = shadowOf(list.get()).getNextStartedActivity();

		editor = new Editor(new File(edit.getStringExtra("FILE_PATH")), edit.getBooleanExtra("MY_PHOTO", false));
		// Reopening brings back the saved contrast, the drawn layer and, once the worker finishes,
		// the same whitened screen.
		assertEquals(5, editor.view().getContrast());
		assertTrue(Ui.near(editor.layer().getPixel(150, 100), Color.RED));
		Ui.waitUntil("the master whitened", () -> editor.screen().getPixel(300, 400) == whitened);
		// The layer path is read before the delete removes the row.
		File layer = new File(row(mine).createCash);
		editor.close();
		// Cleared so tearDown does not close it twice.
		editor = null;

		Ui.tap(grid.getChildAt(0));
		// Neutral then positive deletes the photo and confirms.
		Ui.press(DialogInterface.BUTTON_NEUTRAL);
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// The saved photo, its layer and its row are gone; the master stays.
		assertFalse(mine.exists());
		assertFalse(layer.exists());
		assertNull(row(mine));
		assertTrue(photo.exists());
		Ui.waitUntil("the list without it", () -> grid.getAdapter().getCount() == 1);
		// The list activity is torn down here because tearDown knows only the editor.
		list.pause().stop().destroy();
	}

	@Test
	public void databaseKeepsOneRowPerFileAndDropsStaleRows() throws Exception {
		CreatePhotoDBOpenHelper db = new CreatePhotoDBOpenHelper(RuntimeEnvironment.getApplication());
		File master = Ui.photo("DCIM/m.jpg", 10, 10, Color.RED);
		File created = Ui.photo("PhotoStickers/c.jpg", 10, 10, Color.RED);
		File cash1 = Ui.photo("PhotoStickers/.cache/1.layer", 10, 10, Color.RED);
		File cash2 = Ui.photo("PhotoStickers/.cache/2.layer", 10, 10, Color.RED);
		// Two inserts for one created path leave one row with the later contrast, and the earlier
		// layer file is deleted.
		db.insert(created.getPath(), cash1.getPath(), master.getPath(), 1);
		db.insert(created.getPath(), cash2.getPath(), master.getPath(), 3);
		assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "PHOTO"));
		assertFalse(cash1.exists());
		assertEquals(3, db.select(created.getPath()).contrast);

		// Once the master is gone, select returns null, the row is gone and its layer is deleted,
		// but the created photo is kept.
		assertTrue(master.delete());
		assertNull(db.select(created.getPath()));
		assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "PHOTO"));
		assertFalse(cash2.exists());
		assertTrue(created.exists());

		// deleteAll empties the table, even of rows whose paths name no file.
		db.insert("a", "b", "c", 0);
		db.insert("d", "e", "f", 0);
		db.deleteAll();
		assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "PHOTO"));
	}
}
