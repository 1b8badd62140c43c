/*
 * Resolves the launcher entry through the package manager instead of naming an activity, so the
 * test follows whatever the manifest declares. The activity found is built, and the test waits for
 * its grid to settle before drawing the window and saving the image.
 */
package jp.jalrovel.puriphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;

import jp.jalrovel.puriphoto.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the device's launcher does: the activity the manifest declares as
 * MAIN/LAUNCHER, and writes what its first screen shows to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	@SuppressWarnings("unchecked")
	public void launcherShowsTheListScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The package manager returns null when the manifest has no launcher activity, hence the
		// check.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull(intent);
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, intent).setup().get();
		Ui.idle(300);

		GridView grid = activity.findViewById(R.id.grid_view);
		assertNotNull(grid);
		assertNotNull(activity.findViewById(R.id.gallery_view));
		assertNotNull(activity.findViewById(R.id.myphoto_view));
		// With no photos in the media store, the grid holds only its two closing blank cells.
		Ui.waitUntil("blank cells closing the list", () -> grid.getAdapter().getCount() == 2);

		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// The decor view draws the whole window, including the bars around the content.
		screen.draw(new Canvas(shot));
		new File("target").mkdirs();
		FileOutputStream os = new FileOutputStream("target/launcher.png");
		assertTrue(shot.compress(Bitmap.CompressFormat.PNG, 100, os));
		os.close();
		// 480 is the default portrait width, the same one the editor tests fit to.
		assertEquals(480, screen.getWidth());
	}
}
