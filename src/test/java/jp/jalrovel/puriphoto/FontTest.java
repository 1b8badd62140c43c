/*
 * Tests the text tool's font download and the FTP client behind it, against a local FTP server.
 * The server is started by FontServer before each test, serves the files in target/fontserver, and
 * is stopped afterwards. One test follows the editor from the download dialog, through rendered
 * previews and the text dialog, to a stamped text sticker. The other calls FTPJalrovel.download
 * directly and checks its result for one good and several failing requests.
 */
package jp.jalrovel.puriphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import fontserver.FontServer;
import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.http.FTPJalrovel;
import jp.jalrovel.puriphoto.util.TypefacePaint;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontTest {
	/**
	 * The served copies; downloads are judged by matching their lengths.
	 */
	private final File served = new File("target/fontserver");
	private FtpServer server;
	private Editor editor;

	@Before
	public void setUp() throws Exception {
		server = FontServer.start(FontServer.PORT, served);
	}

	@After
	public void tearDown() {
		if (editor != null) editor.close();
		server.stop();
	}

	private static Bitmap image(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	@Test
	public void textToolDownloadsFontsThenPlacesTextInTheFirstFont() throws Exception {
		editor = new Editor(Ui.photo("DCIM/photo.jpg", 600, 400, Color.WHITE), false);
		Context context = editor.activity;
		editor.tool(2);
		// Sub button 5 of the letters tool starts downloading the three fonts behind a progress
		// dialog.
		editor.sub(5);
		assertEquals(context.getString(R.string.text_downloading), Ui.message());
		Ui.waitUntil("the download", () -> !Ui.dialog().isShowing());
		Ui.idle(100);
		for (String ttf : new String[] { TypefacePaint.TTF_1, TypefacePaint.TTF_2, TypefacePaint.TTF_3 }) {
			// Each font lands in the app's files folder at the served length and loads as a
			// typeface.
			assertEquals(new File(served, ttf).length(), new File(context.getFilesDir(), ttf).length());
			assertNotNull(TypefacePaint.getTypefacePaint(context, ttf, Color.RED, 80).getTypeface());
		}
		Bitmap mincho = image((ImageView) editor.cell(1));
		Bitmap gothic = image((ImageView) editor.cell(2));
		assertTrue(Ui.painted(mincho) > 0);
		// Cells 1 and 2 preview two different fonts, so their bitmaps differ.
		assertFalse(mincho.sameAs(gothic));

		// Cell 3 is locked in the free edition; cell 0 opens the text dialog.
		editor.chooseLocked(3);
		editor.choose(0);
		EditText text = (EditText) ((ViewGroup) shadowOf(Ui.dialog()).getView()).getChildAt(0);
		text.setText("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// Input is cut to its first 20 characters.
		assertEquals("ABCDEFGHIJKLMNOPQRST", editor.view().getItemText());
		// New text is placed at the canvas's top-left corner rather than at a touch.
		assertEquals(0, (int) Ui.field(editor.view(), "mItemBmpPosX"));
		assertEquals(0, (int) Ui.field(editor.view(), "mItemBmpPosY"));

		editor.touch(MotionEvent.ACTION_DOWN, 10, 10);
		editor.touch(MotionEvent.ACTION_MOVE, 60, 70);
		editor.touch(MotionEvent.ACTION_UP, 60, 70);
		// A drag by (50, 60) that starts on the text moves it down 60 from 0.
		assertEquals(60, (int) Ui.field(editor.view(), "mItemBmpPosY"));
		Bitmap before = Ui.field(editor.view(), "mItemBmp1");
		int height = before.getHeight();
		editor.sub(2);
		editor.choose(4);
		editor.sub(4);
		assertEquals(20, editor.view().getItemRole());
		Bitmap after = Ui.field(editor.view(), "mItemBmp1");
		// After sub-menu 2, cell 4 and sub-menu 4, the sticker is rendered more than twice as
		// tall.
		assertTrue(after.getHeight() > height * 2);
		editor.touch(MotionEvent.ACTION_DOWN, 300, 500);
		assertTrue(Ui.painted(editor.layer()) > 100);
	}

	@Test
	public void downloadGetsTheFileOrFalse() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FTPJalrovel good = new FTPJalrovel(context, "ftp.fonthost.example", "FTP_USER", "FTP_PASSWORD");
		// The first client's credentials are accepted, and the file arrives at the served length.
		assertTrue(good.download("/", TypefacePaint.TTF_2));
		assertEquals(new File(served, TypefacePaint.TTF_2).length(), new File(context.getFilesDir(), TypefacePaint.TTF_2).length());
		// A wrong folder or a missing file returns false and leaves no local file behind.
		assertFalse(good.download("/nowhere", TypefacePaint.TTF_1));
		assertFalse(new File(context.getFilesDir(), TypefacePaint.TTF_1).exists());
		assertFalse(good.download("/", "missing.ttf"));
		assertFalse(new File(context.getFilesDir(), "missing.ttf").exists());
		// A wrong password and a stopped server both return false rather than throwing.
		assertFalse(new FTPJalrovel(context, "ftp.fonthost.example", "FTP_USER", "wrong").download("/", TypefacePaint.TTF_1));
		server.stop();
		assertFalse(good.download("/", TypefacePaint.TTF_1));
	}
}
