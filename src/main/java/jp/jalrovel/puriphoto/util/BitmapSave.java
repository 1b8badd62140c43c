/*
 * Writes bitmaps to files. The two-argument save encodes a bitmap as PNG to a given path. The
 * merging save loads a source photo, applies setContrast's per-pixel change, and draws an overlay
 * over its whole area, turning the overlay a quarter turn when its orientation differs. It then
 * writes the result as PNG or JPEG, sets EXIF make and model, and stores the overlay alone as a
 * PNG cache file. Finally it records the paths and contrast in the database and returns the saved
 * path. Loading and drawing are retried at 95% size after each out-of-memory failure.
 */
package jp.jalrovel.puriphoto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import jp.jalrovel.puriphoto.db.CreatePhotoDBOpenHelper;
import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;

/**
 * 
 * 画像を保存します
 *
 */
public class BitmapSave {
	/**
	 * Attempt i uses 0.95^i of the original size, so the last of 30 attempts is about 23% of each
	 * side.
	 */
	private static final int MAX_RETRY = 30;
	
	/**
	 * 明るさ変更
	 * @param base Bitmap
	 * @param d 変更値
	 */
	private static void setContrast(Bitmap base, int d) {
		// The bitmap is changed in place, so Android requires it to be mutable for setPixels.
		// Null, recycled or zero-change input leaves it untouched.
		if(base == null || base.isRecycled() || d == 0)
			return;
		
		int w = base.getWidth();
		int h = base.getHeight();
		// One int per pixel; a 4000×3000 image needs 48 MB here. An OutOfMemoryError from this
		// allocation is caught by the merging save's retry loop.
		int[] pixel = new int[w * h];
		
		// 取得
		base.getPixels(pixel, 0, w, 0, 0, w, h);
		
		// 変更
		for(int y = 0; y < h; y++) {
			for(int x = 0; x < w; x++) {
				// Row-major index that matches the stride w passed to getPixels and setPixels.
				pixel[w * y + x] = DrawSurfaceView.whitening(pixel[w * y + x], d);
			}
		}
		
		// 設定
		base.setPixels(pixel, 0, w, 0, 0, w, h);
	}
	
	/**
	 * 保存
	 * @param filePath 保存先ファイルパス
	 * @param bmp Bitmap
	 */
	public static void save(String filePath, Bitmap bmp) {
		File file = new File(filePath);
		try {
			// An IOException, for example from a missing parent directory, ends the method without
			// writing anything.
			if(!file.createNewFile()){
				file.delete();
				file.createNewFile();
			}
		} catch(IOException e) {
			e.printStackTrace();
			return;
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// PNG is lossless, so the quality value has no effect. The whole image is encoded into
		// memory before any file write.
		bmp.compress(CompressFormat.PNG, 100, os);
		
		// Write errors are only printed, so the caller receives no failure signal.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			os.writeTo(fos);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				os.flush();
				os.close();
			} catch(Exception e) {}
		}

	}

	/**
	 * 画像合成し保存する
	 * @param filePath 合成元画像ファイルパス
	 * @param mergeBmp 合成画像Bitmap
	 * @param contrast コントラスト
	 * @return 保存先Bitmapファイルパス、失敗時null
	 */
	public static String save(String filePath, Bitmap mergeBmp, String saveFilePath, int contrast, Context context) {
		
		// OutOfMemory対策
		System.gc();
		
		// 画像保存＆キャッシュ保存
		boolean png = filePath.toLowerCase().endsWith(".png");
		// inJustDecodeBounds reads only the dimensions without allocating pixels. outWidth and
		// outHeight then serve as the target size for loadBitmap and are shrunk on each retry.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// loadBitmap turns a photo that its EXIF tag turns a quarter, so the box takes the turned shape.
		int turn = BitmapUtil.getOrientation(filePath);
		// For example, a 4000×3000 file tagged 90 becomes a 3000×4000 target.
		if(turn == 90 || turn == 270) {
			int w = options.outWidth;
			options.outWidth = options.outHeight;
			options.outHeight = w;
		}
		
		// png時はARGB_4444、それ以外はRGB_565
		Config con;
		// The format is chosen from the source extension alone. ARGB_4444 keeps alpha, while
		// RGB_565 has no alpha and uses half the memory of ARGB_8888.
		if(png) {
			con = Config.ARGB_4444;
		} else {
			con = Config.RGB_565;
		}
		
		Bitmap base = null;
		Bitmap layer = null;
		
		// 失敗時は縮小して最大MAX_RETRY回やり直す
		for(int i = 0; i < MAX_RETRY; i++) {
			try {
				base = BitmapUtil.loadBitmap(filePath, options.outWidth, options.outHeight, con, BitmapUtil.UNSPECIFIED);
				
				if(base == null) {
					// A null load is treated as out-of-memory so that it takes the same
					// shrink-and-retry path.
					throw new OutOfMemoryError();
				}
				
				setContrast(base, contrast);
				
				// A portrait base with a landscape overlay gives 90, and a landscape base with a
				// portrait overlay gives 270. Squares and matching shapes give 0. For example, a
				// 3000×4000 base with an 800×600 overlay turns the overlay 90 degrees.
				int k = 0;
				if(base.getWidth() < base.getHeight()) {
					if(mergeBmp.getHeight() < mergeBmp.getWidth()) {
						k=90;
					}
				}
				
				if(base.getHeight() < base.getWidth()) {
					if(mergeBmp.getWidth() < mergeBmp.getHeight()) {
						k=270;
					}
				}
				
				// 回転画像を生成
				if(k != 0) {
					Matrix mat = new Matrix();
					mat.postRotate(k);
					// Creates a new bitmap with swapped sides, so an 800×600 overlay becomes
					// 600×800.
					layer = Bitmap.createBitmap(mergeBmp, 
							0,
							0,
							mergeBmp.getWidth(),
							mergeBmp.getHeight(), mat, true);
				} else {
					layer = mergeBmp;
				}
				
				if(layer == null) {
					throw new OutOfMemoryError();
				}
				
				// The whole overlay is scaled onto the whole base, so any aspect-ratio difference
				// stretches the overlay.
				Rect srcRect = new Rect(0,0,layer.getWidth(), layer.getHeight());
				Rect destRect = new Rect(0,0,base.getWidth(),base.getHeight());
				
				Canvas canvas = new Canvas(base);
				canvas.drawBitmap(layer, srcRect, destRect, null);
				
				// Only the rotated copy is recycled. mergeBmp is still needed later for the cache
				// file.
				if(layer != mergeBmp) {
					layer.recycle();
					layer = null;
				}
			} catch (OutOfMemoryError error) {
				// Frees this attempt's bitmaps, then shrinks the target. For example, 3000×4000
				// becomes 2850×3800.
				if(base != null) {
					base.recycle();
				}
				base = null;
				
				if(layer != null && layer != mergeBmp) {
					layer.recycle();
				}
				layer = null;
				
				options.outWidth = (int)(options.outWidth * 0.95F);
				options.outHeight = (int)(options.outHeight * 0.95F);
				
				System.gc();
			}
			// A pass that completes without error leaves base set, which ends the loop.
			if(base != null && !base.isRecycled()) break;
		}
		
		// If all attempts failed, base is null and the method returns null.
		if(base != null && !base.isRecycled()) {
			
			// OutOfMemory対策
			System.gc();
			
			File sdCard = Environment.getExternalStorageDirectory();
			File save = new File(sdCard.getAbsolutePath() + context.getString(R.string.other_my_dir));
			File cash = new File(sdCard.getAbsolutePath() + context.getString(R.string.other_cache_dir));
			
			if(!save.exists()) save.mkdirs();
			if(!cash.exists()) cash.mkdirs();
			
			String fileStr = getDateStr();
			File file;
			// A given saveFilePath overrides the generated name, but the encoding is still chosen
			// by the source file's extension.
			if(saveFilePath != null && !saveFilePath.equals("")) {
				file = new File(saveFilePath);
			} else if(png) {
				file = new File(save, fileStr + "." + context.getString(R.string.text_png));
			} else {
				file = new File(save, fileStr + "." + context.getString(R.string.text_jpeg));
			}
			try {
				if(!file.createNewFile()){
					file.delete();
					file.createNewFile();
				}
			} catch(IOException e) {
				e.printStackTrace();
				return null;
			}
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			// 圧縮は100%
			if(png) {
				// JPEG has no alpha channel, so transparency is lost for non-PNG sources.
				base.compress(CompressFormat.PNG, 100, os);
			} else {
				base.compress(CompressFormat.JPEG, 100, os);
			}
	
			try (FileOutputStream fos = new FileOutputStream(file)) {
				os.writeTo(fos);
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
				
			} finally {
				try {
					os.flush();
					os.close();
				} catch(Exception e) {}
			}
			
			// EXIF failures are only printed, and the saved image path is still returned.
			if(file.exists()) {
				// Exif情報を設定
				try {
					ExifInterface exif = new ExifInterface(file.getAbsolutePath());
					exif.setAttribute(ExifInterface.TAG_MAKE, "Jalrovel.jp");
					exif.setAttribute(ExifInterface.TAG_MODEL, context.getString(R.string.app_name));
					exif.saveAttributes();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// The cache name always uses the timestamp, even when saveFilePath supplied the image
			// name.
			fileStr = fileStr + ".layer";
			File cashFile = new File(cash, fileStr);
			
			os = new ByteArrayOutputStream();
			
			mergeBmp.compress(CompressFormat.PNG, 100, os);
			
			try (FileOutputStream fos = new FileOutputStream(cashFile)) {
				os.writeTo(fos);
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					os.flush();
					os.close();
				} catch(Exception e) {}
			}
			
			// Records the saved image, the overlay cache, the source path and the contrast value
			// together.
			CreatePhotoDBOpenHelper helper = new CreatePhotoDBOpenHelper(context);
			helper.insert(file.getAbsolutePath(), cashFile.getAbsolutePath(),
					filePath, contrast);
			helper.close();
			
			// キャッシュファイルを削除
			BitmapUtil.deleteCache(file.getAbsolutePath(), context);
			
			return file.getAbsolutePath();
		}
		return null;
	}
	
	/**
	 * 日付文字列
	 * @return 文字列
	 */
	private static String getDateStr() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added.
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		// Produces zero-padded year-month-day-hour-minute-second joined by hyphens. Two saves
		// within the same second produce the same name, and the later save deletes and replaces
		// the earlier file.
		String ret = "";
		ret += String.format("%04d", year) + "-";
		ret += String.format("%02d", month) + "-";
		ret += String.format("%02d", day) + "-";
		ret += String.format("%02d", hour) + "-";
		ret += String.format("%02d", minute) + "-";
		ret += String.format("%02d", second);
		return ret;
	}
}
