/*
 * Exercises the photo list screen against a fake media store: paging in batches of 20, thumbnails,
 * the app's own folder, the menu, cache clearing and taps that open the editor. MediaStoreRows
 * stands in for the "media" provider and answers each query from two static row lists, which setUp
 * refills before every test. Each test starts the activity, then waits for the adapter to reach an
 * expected count and reads paths back through the adapter's items. Many checks need real time as
 * well as an idle loop, because loading and thumbnail work run off the main thread.
 */
package jp.jalrovel.puriphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.jalrovel.puriphoto.free.PhotoListActivity;
import jp.jalrovel.puriphoto.free.PhotoStickersActivity;
import jp.jalrovel.puriphoto.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhotoListTest {

	/** The device's media store: rows handed in by the test, sorted as the query asks. */
	public static class MediaStoreRows extends ContentProvider {
		/**
		 * Shared by every instance and every test, so setUp clears both lists before adding rows.
		 */
		static final List<Object[]> external = new ArrayList<Object[]>();
		static final List<Object[]> internal = new ArrayList<Object[]>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The first path segment picks the list, "internal" or otherwise external. The rows
			// are copied so that sorting leaves the test's list in its order.
			List<Object[]> rows = new ArrayList<Object[]>(uri.getPathSegments().get(0).equals("internal") ? internal : external);
			// Only this exact sort order is honoured; index 3 of each row is date_modified,
			// compared newest first.
			if ("date_modified DESC".equals(sortOrder)) rows.sort((a, b) -> Long.compare((Long) b[3], (Long) a[3]));
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "orientation", "_data", "date_modified" });
			for (Object[] row : rows) c.addRow(row);
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private ActivityController<PhotoListActivity> controller;
	private PhotoListActivity activity;
	private final File sd = Environment.getExternalStorageDirectory();

	@Before
	public void setUp() throws Exception {
		MediaStoreRows.external.clear();
		MediaStoreRows.internal.clear();
		// Registered under the "media" authority, so the activity's media store queries reach
		// these rows.
		Robolectric.setupContentProvider(MediaStoreRows.class, "media");
		// 23 camera photos, the oldest first, one saved picture of the app, one photo since gone.
		for (int i = 0; i < 23; i++) {
			File f = Ui.photo("DCIM/p" + i + ".jpg", 64, 48, Color.rgb(i * 10, 100, 200));
			// Dates 1000 + i make p22 the newest camera photo.
			MediaStoreRows.external.add(new Object[] { 100 + i, 0, f.getAbsolutePath(), 1000L + i });
		}
		File mine = Ui.photo("PhotoStickers/saved.jpg", 64, 48, Color.RED);
		MediaStoreRows.external.add(new Object[] { 200, 0, mine.getAbsolutePath(), 5000L });
		// No file is written for this row, so it stands for a photo the store still lists but the
		// disk no longer has.
		MediaStoreRows.external.add(new Object[] { 201, 0, new File(sd, "DCIM/gone.jpg").getAbsolutePath(), 6000L });
	}

	@After
	public void tearDown() {
		// Destroying the activity stops its work before the next test's rows are loaded.
		if (controller != null) controller.pause().stop().destroy();
	}

	private GridView grid() {
		return activity.findViewById(R.id.grid_view);
	}

	private String path(int position) {
		// Blank cells carry an empty file_path.
		return ((jp.jalrovel.puriphoto.util.PhotoListItem) grid().getAdapter().getItem(position)).file_path;
	}

	private void start() {
		// Built without an intent, as the launcher starts it.
		controller = Robolectric.buildActivity(PhotoListActivity.class).setup();
		activity = controller.get();
		Ui.sleep(300);
		Ui.idle(100);
	}

	/**
	 * Real time first, so the loader posts its batch before the grid draws: a grid drawn halfway
	 * through a batch shows its last cell, which asks for the next batch.
	 */
	private void count(int n) {
		Ui.sleep(300);
		Ui.waitUntil(n + " cells", () -> grid().getAdapter().getCount() == n);
		Ui.idle(100);
	}

	private void scrollTo(int position) {
		grid().setSelection(position);
		Ui.idle(100);
	}

	private String[] cacheFiles() {
		// Only names starting with "thumb" count, so other files in the cache folder are left out.
		return new File(sd, "PhotoStickers/.cache").list((d, n) -> n.startsWith("thumb"));
	}

	/** The touch a user gives a cell: down and up in the same place, at once. */
	private void tapCell(int position) {
		// Grid children are only the visible cells, so the adapter position is shifted by the
		// first visible position.
		View cell = grid().getChildAt(position - grid().getFirstVisiblePosition());
		Ui.tap(cell);
	}

	@Test
	public void galleryListsNewestExistingPhotosTwentyAtATimeWithThumbnails() throws Exception {
		start();
		count(20);
		assertEquals(2, grid().getNumColumns());
		// The gone photo is skipped and the app's own saved picture is left out of the gallery, so
		// p22 comes first.
		assertEquals(new File(sd, "DCIM/p22.jpg").getAbsolutePath(), path(0));
		// Twenty cells span p22 down to p3.
		assertEquals(new File(sd, "DCIM/p3.jpg").getAbsolutePath(), path(19));
		Ui.waitUntil("thumbnails in the cache folder", () -> cacheFiles().length >= 4);
		ImageView thumb = (ImageView) Ui.child(grid().getChildAt(0), 0);
		Ui.waitUntil("a thumbnail shown", () -> thumb.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		// Thumbnails are shown at 200x200 whatever the 64x48 source size.
		assertEquals(200, shown.getWidth());
		assertEquals(200, shown.getHeight());

		scrollTo(19);
		// Reaching cell 19 loads the rest: the 23 photos plus two blank cells closing the list.
		count(25);
		for (int i = 0; i < 23; i++) assertTrue(path(i).contains("/DCIM/p"));
		assertEquals("", path(23));
		assertEquals("", path(24));
	}

	@Test
	public void myPhotosListTheAppsFolderInOneColumnAndGallerySwitchesBack() throws Exception {
		for (String name : new String[] { "a.jpg", "b.jpg", "c.png", "d.png" }) Ui.photo("PhotoStickers/" + name, 80, 60, Color.BLUE);
		start();
		count(20);
		activity.findViewById(R.id.myphoto_view).performClick();
		// The app's folder holds saved.jpg and the four written here: five photos and one blank
		// cell.
		count(6);
		assertEquals(1, grid().getNumColumns());
		for (int i = 0; i < 5; i++) assertTrue(path(i).contains("/PhotoStickers/"));
		Ui.waitUntil("previews in the cache folder", () -> cacheFiles().length >= 3);
		// Coming back scrolled, the reload repeats no photo and keeps the blank cell.
		scrollTo(2);
		assertEquals(2, grid().getFirstVisiblePosition());
		// Pause and resume reload the list; the count stays 6, so nothing is added twice.
		controller.pause().resume();
		count(6);
		assertEquals("", path(5));
		activity.findViewById(R.id.gallery_view).performClick();
		count(20);
		assertEquals(2, grid().getNumColumns());
	}

	@Test
	public void listTypeAndPositionSurvivePauseAndRotation() throws Exception {
		start();
		count(20);
		scrollTo(19);
		count(25);
		scrollTo(10);
		int top = grid().getFirstVisiblePosition();
		assertTrue(top > 0);
		controller.pause().resume();
		count(25);
		Ui.waitUntil("the position back", () -> grid().getFirstVisiblePosition() == top);
		// A redraw that arrives while paused keeps what the pause saved.
		controller.pause();
		activity.sendBroadcast(new Intent("jp.jalrovel.pthostickers.ACTION_REDRAW"));
		Ui.idle(100);
		controller.resume();
		count(25);
		Ui.waitUntil("the position after a redraw", () -> grid().getFirstVisiblePosition() == top);

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		Ui.idle(100);
		count(25);
		Ui.waitUntil("the position after rotation", () -> grid().getFirstVisiblePosition() == top);

		// A switch of list clears the kept position: the gallery starts at its top again.
		activity.findViewById(R.id.myphoto_view).performClick();
		// The app's folder holds only saved.jpg here, plus the blank cell.
		count(2);
		activity.findViewById(R.id.gallery_view).performClick();
		count(20);
		// The gallery opens at its top after the switch.
		assertEquals(0, grid().getFirstVisiblePosition());
	}

	private Menu menu() {
		// A fresh menu run through the activity's own create and prepare calls, so visibility
		// reflects the current list.
		Menu menu = new PopupMenu(activity, grid()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void menuSwitchesBetweenExternalAndInternalMediaStore() throws Exception {
		File ring = Ui.photo("system/ring.png", 40, 40, Color.GREEN);
		MediaStoreRows.internal.add(new Object[] { 1, 0, ring.getAbsolutePath(), 1L });
		start();
		count(20);
		assertTrue(menu().findItem(R.id.list_menu_11).isVisible());
		assertFalse(menu().findItem(R.id.list_menu_22).isVisible());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.list_menu_11));
		// One internal row plus the two blank cells.
		count(3);
		assertEquals(ring.getAbsolutePath(), path(0));
		// Only the item that switches to the other store is visible.
		assertFalse(menu().findItem(R.id.list_menu_11).isVisible());
		assertTrue(menu().findItem(R.id.list_menu_22).isVisible());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.list_menu_22));
		count(20);
	}

	@Test
	public void clearCacheAsksThenRemovesOnlyThumbnails() throws Exception {
		start();
		count(20);
		Ui.waitUntil("thumbnails", () -> cacheFiles().length >= 4);
		File layer = new File(sd, "PhotoStickers/.cache/2026-01-01-00-00-00.layer");
		assertTrue(layer.createNewFile());
		// The cache holds a layer file besides the thumbnails; only the thumbnails are to go.
		assertTrue(menu().findItem(R.id.list_menu_88).isEnabled());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.list_menu_88));
		assertEquals(activity.getString(R.string.msg_cache_clear), Ui.message());
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		// Declining leaves the cache as it was.
		assertTrue(cacheFiles().length >= 4);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.list_menu_88));
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		Ui.waitUntil("the progress to close", () -> !Ui.dialog().isShowing());
		assertEquals(0, cacheFiles().length);
		// Clearing removes files starting with "thumb" and keeps the layer file.
		assertTrue(layer.exists());
	}

	@Test
	public void menuShowsAbout() throws Exception {
		start();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.list_menu_99));
		assertEquals(activity.getString(R.string.msg_produced), Ui.message());
	}

	@Test
	public void tapOpensTheEditorOnlyForAShortStillTouchOnAnExistingFile() throws Exception {
		start();
		count(20);
		View cell = grid().getChildAt(1);
		Ui.touch(cell, MotionEvent.ACTION_DOWN, 50, 50);
		// A touch that moves 20 pixels between down and up opens nothing.
		Ui.touch(cell, MotionEvent.ACTION_UP, 70, 50);
		Ui.touch(cell, MotionEvent.ACTION_DOWN, 50, 50);
		// A touch held 900 ms of real time opens nothing either.
		Ui.sleep(900);
		Ui.touch(cell, MotionEvent.ACTION_UP, 50, 50);
		assertNull(shadowOf(activity).getNextStartedActivity());

		tapCell(1);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoStickersActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(path(1), editor.getStringExtra("FILE_PATH"));
		// A gallery photo opens with MY_PHOTO false.
		assertFalse(editor.getBooleanExtra("MY_PHOTO", true));

		assertTrue(new File(path(2)).delete());
		tapCell(2);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A cell whose file was deleted shows a message instead of opening the editor.
		assertEquals(activity.getString(R.string.msg_no_file), Ui.message());
	}

	@Test
	public void myPhotoTapOffersEditAndDeleteWhichRemovesItFromTheList() throws Exception {
		File other = Ui.photo("PhotoStickers/other.jpg", 64, 48, Color.BLUE);
		start();
		count(20);
		activity.findViewById(R.id.myphoto_view).performClick();
		// Two photos and a blank cell; their order is not fixed, so the index is found by path.
		count(3);
		int index = path(0).equals(other.getAbsolutePath()) ? 0 : 1;

		tapCell(index);
		assertEquals(activity.getString(R.string.msg_edit_or_delete), Ui.message());
		// Positive edits the photo, opening the editor with MY_PHOTO true.
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(other.getAbsolutePath(), editor.getStringExtra("FILE_PATH"));
		assertTrue(editor.getBooleanExtra("MY_PHOTO", false));

		tapCell(index);
		// Negative closes the choice and keeps the file.
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(other.exists());
		tapCell(index);
		// Neutral asks to delete, naming the file.
		Ui.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Delete other.jpg?", Ui.message());
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(other.exists());
		// After deletion the media scanner is told of the path, and the list reloads without it.
		assertTrue(Ui.scanned(other));
		count(2);
		assertEquals(new File(sd, "PhotoStickers/saved.jpg").getAbsolutePath(), path(0));
	}
}
