/*
 * Checks the colour and bitmap helpers by calling them directly. It covers whitening in
 * DrawSurfaceView, the private felt-pen blend reached by reflection, and BitmapUtil's sample size,
 * loading, frame masking and cache files. It also checks the HSV, ARGB and YCrCb conversions. Each
 * test builds its own inputs, mostly one-colour photos that Ui.photo writes under external
 * storage, and then asserts exact or near pixel values.
 */
package jp.jalrovel.puriphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.lang.reflect.Method;

import jp.jalrovel.puriphoto.util.ARGB;
import jp.jalrovel.puriphoto.util.BitmapUtil;
import jp.jalrovel.puriphoto.util.HSV;
import jp.jalrovel.puriphoto.util.YCrCb;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The colour, bitmap and cache rules that the drawing, list and save jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void whiteningLightensSkinTonesAndBrightensOnlyDarkColours() {
		// Level 0 returns the colour bit for bit.
		assertEquals(0xFFC08060, DrawSurfaceView.whitening(0xFFC08060, 0));
		HSV skin = new HSV(0xFFC08060);
		// At level 5 the skin tone loses about 0.25 of saturation, within 0.02, while hue stays
		// within one degree and value within 0.01.
		HSV white = new HSV(DrawSurfaceView.whitening(0xFFC08060, 5));
		assertEquals(skin.s - 0.25f, white.s, 0.02f);
		assertEquals(skin.h, white.h, 1f);
		assertEquals(skin.v, white.v, 0.01f);
		// Hues outside the skin band keep their saturation; dark colours gain 4% luma a round
		// until it passes 80.
		float y = new YCrCb(0xFF2040C0).Y;
		// 0xFF4080FF has a hue near 220 degrees, outside the skin band, and a luma of about 123,
		// already past 80, so level 5 leaves it near unchanged.
		assertTrue(Ui.near(0xFF4080FF, DrawSurfaceView.whitening(0xFF4080FF, 5)));
		// The dark blue starts with a luma near 69, so three rounds give about 69 × 1.04³ ≈ 77.6,
		// still under 80.
		assertEquals(y * 1.04f * 1.04f * 1.04f, new YCrCb(DrawSurfaceView.whitening(0xFF2040C0, 3)).Y, 1f);
		// Level 9 stops after a fourth round: 77.6 × 1.04 ≈ 80.7 passes 80, so the remaining
		// rounds add nothing.
		assertEquals(y * Math.pow(1.04f, 4), new YCrCb(DrawSurfaceView.whitening(0xFF2040C0, 9)).Y, 1.5f);
	}

	@Test
	public void feltPenBlendKeepsItsTranslucencyWhereStrokesMeet() throws Exception {
		// blend is private, so the test fetches it by reflection and makes it callable.
		Method blend = DrawSurfaceView.class.getDeclaredMethod("blend", int.class, int.class);
		blend.setAccessible(true);
		// An editor is opened only to get a DrawSurfaceView instance to invoke blend on; the calls
		// below still work after it is closed.
		Editor editor = new Editor(Ui.photo("DCIM/photo.jpg", 60, 40, Color.WHITE), false);
		DrawSurfaceView any = editor.view();
		editor.close();
		int felt = Color.argb(160, 255, 0, 0);
		// Felt over a fully transparent pixel yields the felt colour itself, alpha 160 included.
		assertEquals(felt, (int) blend.invoke(any, felt, 0));
		// Felt over the same felt stays at alpha 160 instead of building up where strokes cross.
		assertEquals(felt, (int) blend.invoke(any, felt, felt));
		// On opaque blue the result is opaque: red is 255 × 160/255 = 160 and blue keeps 255 ×
		// 95/255 = 95, checked as 94 within one.
		int onBlue = (int) blend.invoke(any, felt, Color.BLUE);
		assertEquals(255, Color.alpha(onBlue));
		assertEquals(160, Color.red(onBlue));
		assertEquals(94, Color.blue(onBlue), 1);
		// Two transparent pixels blend to 0.
		assertEquals(0, (int) blend.invoke(any, 0, 0));
	}

	@Test
	public void sampleSizeIsTheEvenRatioToTheRequestAtLeastOne() throws Exception {
		// A 1000x800 grey JPEG; its ratios to each request decide inSampleSize.
		String path = Ui.photo("DCIM/big.jpg", 1000, 800, Color.GRAY).getAbsolutePath();
		// 300x300 gives ratios 3.3 and 2.7, and the larger is cut to an even 2.
		assertEquals(2, BitmapUtil.getOptions(path, 300, 300).inSampleSize);
		// 100x100 gives ratios 10 and 8, so 10, already even.
		assertEquals(10, BitmapUtil.getOptions(path, 100, 100).inSampleSize);
		// 400x100 gives ratios 2.5 and 8; the larger, 8, is taken.
		assertEquals(8, BitmapUtil.getOptions(path, 400, 100).inSampleSize);
		// A request bigger than the photo gives ratios below one, raised to the floor of 1.
		assertEquals(1, BitmapUtil.getOptions(path, 2000, 2000).inSampleSize);
		// The returned options are set for a real decode, not a bounds-only one.
		assertFalse(BitmapUtil.getOptions(path, 300, 300).inJustDecodeBounds);
	}

	@Test
	public void loadTurnsToTheScreenOrTheExifTagAndFits() throws Exception {
		File wide = Ui.photo("DCIM/wide.png", 200, 100, Color.RED);
		// LANDSCAPE keeps the 200x100 photo wide and halves it to fit 100x100, giving 100x50.
		Bitmap land = BitmapUtil.loadBitmap(wide.getPath(), 100, 100, Bitmap.Config.ARGB_8888, BitmapUtil.LANDSCAPE);
		assertEquals(100, land.getWidth());
		assertEquals(50, land.getHeight());
		// PORTRAIT turns it to 100x200, which already fits 100 wide and 300 high, so it keeps that
		// size and comes back mutable.
		Bitmap port = BitmapUtil.loadBitmap(wide.getPath(), 100, 300, Bitmap.Config.ARGB_8888, BitmapUtil.PORTRAIT);
		assertEquals(100, port.getWidth());
		assertEquals(200, port.getHeight());
		assertTrue(port.isMutable());
		// The orientation argument 5 makes loadBitmap return null.
		assertNull(BitmapUtil.loadBitmap(wide.getPath(), 100, 100, Bitmap.Config.ARGB_8888, 5));

		// A photo whose EXIF tag says ROTATE_270 reads back as 270 degrees; one with no tag reads
		// 0.
		File tagged = Ui.photo("DCIM/tagged.jpg", 200, 100, Color.RED, Color.RED, ExifInterface.ORIENTATION_ROTATE_270);
		assertEquals(270, BitmapUtil.getOrientation(tagged.getPath()));
		assertEquals(0, BitmapUtil.getOrientation(wide.getPath()));
		// UNSPECIFIED follows the tag: turned a quarter, the 200x100 photo becomes 100x200 and is
		// scaled up to 200x400 to fit 400x400.
		Bitmap upright = BitmapUtil.loadBitmap(tagged.getPath(), 400, 400, Bitmap.Config.ARGB_8888, BitmapUtil.UNSPECIFIED);
		assertEquals(200, upright.getWidth());
		assertEquals(400, upright.getHeight());
	}

	@Test
	public void maskFrameRecoloursAndOutlinesOnlyTheSides() {
		// A single half-transparent pixel sits in the middle of a transparent 5x5 bitmap.
		Bitmap b = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		b.setPixel(2, 2, 0x80123456);
		BitmapUtil.maskFrame(b, 0xFF00FF, 0x44000000);
		// The pixel keeps its alpha 0x80 but takes the RGB 0xFF00FF.
		assertEquals(0x80FF00FF, b.getPixel(2, 2));
		// Its four side neighbours take the outline colour, alpha included; the diagonal (1,1) and
		// the pixel two away stay transparent.
		assertEquals(0x44000000, b.getPixel(1, 2));
		assertEquals(0x44000000, b.getPixel(3, 2));
		assertEquals(0x44000000, b.getPixel(2, 1));
		assertEquals(0x44000000, b.getPixel(2, 3));
		assertEquals(0, b.getPixel(1, 1));
		assertEquals(0, b.getPixel(0, 2));

		// With outline 0 nothing is drawn around, and the opaque black pixel keeps alpha 0xFF
		// while turning green.
		Bitmap plain = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		plain.setPixel(0, 0, 0xFF000000);
		BitmapUtil.maskFrame(plain, 0x00FF00, 0);
		assertEquals(0xFF00FF00, plain.getPixel(0, 0));
		assertEquals(0, plain.getPixel(1, 0));
	}

	@Test
	public void colourConversionsRoundTrip() {
		// Hues are in degrees: red 0, green 120, blue 240, magenta 300.
		assertEquals(0, new HSV(Color.RED).h, 0.01f);
		assertEquals(120, new HSV(Color.GREEN).h, 0.01f);
		assertEquals(240, new HSV(Color.BLUE).h, 0.01f);
		assertEquals(300, new HSV(Color.MAGENTA).h, 0.01f);
		// Grey has no saturation, its hue reads 0, and it comes back exactly through HSV.
		assertEquals(0, new HSV(Color.GRAY).s, 0f);
		assertEquals(0, new HSV(Color.GRAY).h, 0f);
		assertEquals(Color.GRAY, new ARGB(new HSV(Color.GRAY)).toColor());
		// 0x80FF0010 splits into a = 128, r = 255 and b = 16.
		ARGB parts = new ARGB(0x80FF0010);
		assertEquals(128, parts.a);
		assertEquals(255, parts.r);
		assertEquals(16, parts.b);
		// Each sample, the half-transparent 0x7F33FF66 among them, survives both conversions
		// within Ui.near's 24 per channel, and HSV carries alpha through exactly.
		for (int c : new int[] { 0xFFC08060, 0xFF2040C0, 0x7F33FF66, 0xFF993300, 0xFFFFCCFF, 0xFF00FFFF }) {
			assertTrue(Integer.toHexString(c), Ui.near(c, new ARGB(new HSV(c)).toColor()));
			assertEquals(c >>> 24, new ARGB(new HSV(c)).toColor() >>> 24);
			assertTrue(Integer.toHexString(c), Ui.near(c, new YCrCb(c).toColor()));
		}
		// White may come back from YCrCb one short per channel: 0xFFFEFEFE | 0x010101 is still
		// 0xFFFFFFFF.
		assertEquals(Color.WHITE, new YCrCb(Color.WHITE).toColor() | 0x010101);
	}

	@Test
	public void cacheFilesAreNamedByPathAndOnlyThoseAreCleared() throws Exception {
		// Cache files sit in .cache beside the photo, named thumb plus the hash of the photo's
		// absolute path.
		Activity activity = Robolectric.setupActivity(Activity.class);
		File photo = Ui.photo("PhotoStickers/mine.png", 600, 300, Color.BLUE);
		File dir = new File(photo.getParentFile(), ".cache");
		File cache = new File(dir, "thumb" + photo.getAbsolutePath().hashCode());
		// Loading through the cache writes that file, and the preview is getCacheImgW wide with
		// the cached image's height.
		Bitmap preview = BitmapUtil.loadBitmapByCache(photo.getPath(), activity);
		assertTrue(cache.exists());
		assertEquals(BitmapUtil.getCacheImgW(activity), preview.getWidth());
		assertEquals(BitmapFactory.decodeFile(cache.getPath()).getHeight(), preview.getHeight());
		// A file not named like a thumbnail, to show that clearCache spares it.
		File other = new File(dir, "keep.layer");
		assertTrue(other.createNewFile());
		// deleteCache removes the named photo's cache file.
		BitmapUtil.deleteCache(photo.getPath(), activity);
		assertFalse(cache.exists());
		// saveCashMini writes a 200-wide copy of the 600x300 photo to the given path.
		BitmapUtil.saveCashMini(photo.getPath(), new File(dir, "thumb_1_2").getPath());
		assertEquals(200, BitmapFactory.decodeFile(new File(dir, "thumb_1_2").getPath()).getWidth());
		// After clearCache, .cache holds only keep.layer; thumb_1_2 is gone.
		BitmapUtil.clearCache(activity);
		assertEquals(1, dir.list().length);
		assertTrue(other.exists());
	}
}
