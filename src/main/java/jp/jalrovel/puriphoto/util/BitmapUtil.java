/*
 * Decodes images from files or resources at a reduced size, rotates and scales them to fit a
 * requested box, and keeps a per-image cache on external storage. getOptions reads only the image
 * bounds and picks an even inSampleSize. The file or resource is then decoded with those options,
 * and the private loadBitmap rotates and scales the result. saveCache, loadBitmapByCache and
 * deleteCache all derive the same cache file name from the source path. Cache writes, the deletes
 * in deleteCache and clearCache, and the cached read happen while holding CASH_SYNC. maskFrame
 * recolours a bitmap in place and can add a one-pixel outline.
 */
package jp.jalrovel.puriphoto.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import java.util.ArrayList;
import java.util.List;

import jp.jalrovel.puriphoto.free.R;

/**
 * BitmapUtil
 *
 */
public class BitmapUtil {
	/**
	 * Lock held around cache file writes, deletes and the cached read, so threads in this process
	 * don't touch the same cache file at once.
	 */
	private static final Object CASH_SYNC = new Object();
	/**
	 * Orientation requests for loadBitmap: LANDSCAPE turns a taller-than-wide image to lie wide,
	 * PORTRAIT turns a wider-than-tall image upright, and UNSPECIFIED follows the file's EXIF tag.
	 */
	public static final int LANDSCAPE = 0;
	public static final int PORTRAIT = 1;
	public static final int UNSPECIFIED = -1;

	/**
	 * BitmapFactory.Optionsをサイズ指定する
	 * 
	 * @param filePath 画像Path
	 * @param reqWidth サイズ
	 * @param reqHeight サイズ
	 * @return BitmapFactory.Options
	 */
	public static BitmapFactory.Options getOptions(String filePath, int reqWidth, int reqHeight) {
		// Bitmap読み取り用のオプション。実際にメモリ上に読み取らず、画像サイズを読み取る事ができる
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// まだロードさせない
		BitmapFactory.decodeFile(filePath, options);
		// setOptionsParam turns the bounds into a sample size and switches the options back to
		// full decoding, so the caller can pass the same object straight to decodeFile.
		setOptionsParam(options, reqWidth, reqHeight);
		
		return options;
	}
	
	/**
	 * BitmapFactory.Optionsをサイズ指定する
	 * 
	 * @param context コンテキスト
	 * @param resId リソースID
	 * @param reqWidth サイズ
	 * @param reqHeight サイズ
	 * @return BitmapFactory.Options
	 */
	public static BitmapFactory.Options getOptions(Context context, int resId, int reqWidth, int reqHeight){
		// Bitmap読み取り用のオプション。実際にメモリ上に読み取らず、画像サイズを読み取る事ができる
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// まだロードさせない
		BitmapFactory.decodeResource(context.getResources(), resId, options);
		// Same as the file variant: after this the options are ready for a real decodeResource
		// call.
		setOptionsParam(options, reqWidth, reqHeight);
		
		return options;
	}
	
	/**
	 * BitmapFactory.Optionsにパラメータを设定する
	 * @param options BitmapFactory.Options
	 * @param reqWidth 読みこみサイズ(幅)
	 * @param reqHeight 読みこみサイズ(高さ)
	 */
	private static void setOptionsParam(BitmapFactory.Options options, int reqWidth, int reqHeight){
		// サイズの計算
		int ratioWidth = options.outWidth / reqWidth;
		// Integer division; for a 4000x3000 image and a 1000x1000 request the ratios are 4 and 3.
		// The larger one is then rounded down to even, so 4 stays 4, 3 becomes 2, and 1 becomes 0,
		// which is raised to 1 so the image decodes at full size.
		int ratioHeight = options.outHeight / reqHeight;
		// 画像サイズ / キャッシュのサイズ　の值で圧縮率を選択する
		 int sampleSize = Math.max(ratioWidth, ratioHeight);
		
		// 偶数に切り捨てる
		sampleSize = (int)Math.floor(sampleSize / 2.0f) * 2;
		// ０だったら、１にする
		if(sampleSize < 1){
			sampleSize = 1;
		}
		
		// The decoder divides each dimension by inSampleSize, so 4 yields a quarter of the width
		// and height.
		options.inSampleSize = sampleSize;
		// 生成されるBItmapのサイズが巨大だとメモリオーバーを起こす事があるので縮小して生成
		options.inJustDecodeBounds = false;
	}

	/**
	 * Removes the cache file for filePath, named by the cache prefix resource plus the hash code
	 * of the file's absolute path, the same name saveCache writes; creates the cache directory if
	 * absent, and a failed delete is ignored.
	 */
	public static void deleteCache(String filePath, Context context) {

		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath()
				+ context.getString(R.string.other_cache_dir));
		if (!dir.exists()) {
			dir.mkdirs();
		}

		String cash = context.getString(R.string.other_cache_file);
		File file = new File(dir, cash
				+ new File(filePath).getAbsolutePath().hashCode());

		try {
			synchronized (CASH_SYNC) {
				if(file.exists()){
					file.delete();
				}
			}
		} catch (Exception e) {
			// キャッシュがデリートできなくても無視
		}
	}
	
	/**
	 * キャッシュ保存用サイズの取得
	 * 
	 * @param activity
	 * @return キャッシュの画像幅
	 */
	public static int getCacheImgW(Activity activity) {
		int w = 0;
		
		// Uses the display height in landscape and the width otherwise, times 0.85; a
		// 1080-pixel-wide portrait display gives 918.
		int currentOrientation = activity.getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			w =  (int) (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.85f);
		} else {
			w =  (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.85f);
		}

		return w;
	}
	
	/**
	 * Deletes every file in the cache directory whose name starts with the cache prefix, which
	 * covers all entries saveCache creates; any exception, including one from listing the
	 * directory, is swallowed.
	 */
	public static void clearCache(Context context){

		try {
			synchronized (CASH_SYNC) {
				String cash = context.getString(R.string.other_cache_file);
				
				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File(sdCard.getAbsolutePath()
						+ context.getString(R.string.other_cache_dir));
				// 該当するキャッシュファイルを検索
				File[] files = dir.listFiles();
				for(File file : files){
					String fileName = file.getName();
					if(fileName.indexOf(cash) == 0) {
						// キャッシュを削除
						file.delete();
					}
				}
			}
		} catch (Exception e) {
			// キャッシュがデリートできなくても無視
		}
	}		

	/**
	 * Writes a 200x200 JPEG thumbnail of filePath to cashFilePath: the image is decoded to fit
	 * 200x200 with its EXIF rotation applied, then its centred square is cut out and stretched
	 * onto the thumbnail. Nothing is written if the decode fails.
	 */
	public static void saveCashMini(String filePath, String cashFilePath) {
		File cashFile =new File(cashFilePath);
		Bitmap cashImg = loadBitmap(filePath, 200, 200, Bitmap.Config.RGB_565, UNSPECIFIED);
		int left,top;
		int right,bottom;
		if (cashImg != null) {
			// Centred square crop: a 200x150 decode gives left 25, top 0, right 175, bottom 150, a
			// 150x150 source drawn onto the 200x200 canvas.
			if(cashImg.getWidth() < cashImg.getHeight()){
				left = 0;
				top = (cashImg.getHeight() - cashImg.getWidth()) / 2;
				right = left + cashImg.getWidth();
				bottom = top + cashImg.getWidth();
			} else {
				left = (cashImg.getWidth() - cashImg.getHeight()) / 2;
				top = 0;
				right = left + cashImg.getHeight();
				bottom = top + cashImg.getHeight();
			}
			Bitmap miniImg = Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565);
			Canvas cashCanvas = new Canvas(miniImg);
			Rect src = new Rect(left, top, right, bottom);
			Rect dst = new Rect(0, 0, miniImg.getWidth(), miniImg.getHeight());
			cashCanvas.drawBitmap(cashImg, src, dst, null);
			// The decoded bitmap is recycled as soon as it has been drawn, and cashImg then refers
			// to the thumbnail, which is what gets compressed and later recycled.
			cashImg.recycle();
			cashImg = miniImg;

			try {
				// キャッシュ準備
				if (cashFile.exists()) {
					cashFile.delete();
					cashFile.createNewFile();
				}

				// Compression happens into memory outside the lock, so the lock is held only while
				// the bytes are copied to the file.
				ByteArrayOutputStream bao = new ByteArrayOutputStream();

				cashImg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
				synchronized (CASH_SYNC) {
					try (FileOutputStream fos = new FileOutputStream(cashFile)) {
						bao.writeTo(fos);
					}
					bao.flush();
					bao.close();
				}

				cashImg.recycle();
				cashImg = null;
			} catch (Exception e) {
				// キャッシュの準備がうまくいかなくても無視
				e.printStackTrace();
			}
			System.gc();
		}
	}
	
	/**
	 * キャッシュ画像を保存
	 * 
	 * @param filePath 画像Path
	 * @param activ 親アクティビティ
	 */
	public static void saveCache(String filePath, Activity activ) {

		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath()
				+ activ.getString(R.string.other_cache_dir));
		if (!dir.exists()) {
			dir.mkdirs();
		}

		String cash = activ.getString(R.string.other_cache_file);

		File cashFile = new File(dir, cash + new File(filePath).getAbsolutePath().hashCode());

		// Does nothing when the cache file already exists, so a changed source image keeps its old
		// cache until deleteCache or clearCache removes it.
		if (!cashFile.exists()) {
			// PNGだったらINC_4444で保存する
			boolean canUseAlpha = false;
			// PNG paths are decoded as ARGB_4444 and saved as PNG to keep transparency; other
			// paths use RGB_565 and are saved as JPEG at quality 100.
			if(filePath.toLowerCase().endsWith(".png")){
				canUseAlpha = true;
			}
			// 画像のキャッシュ保存
			int w = BitmapUtil.getCacheImgW(activ);
			Bitmap cashImg = BitmapUtil.loadBitmap(filePath, w, w, canUseAlpha ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565, BitmapUtil.UNSPECIFIED);
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			if(canUseAlpha){
				cashImg.compress(Bitmap.CompressFormat.PNG, 100, bao);
			} else {
				cashImg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
			}
			try {
				synchronized (CASH_SYNC) {
					try (FileOutputStream fos = new FileOutputStream(cashFile)) {
						bao.writeTo(fos);
					}
					bao.flush();
					bao.close();
				}
			} catch (Exception e) {
				// キャッシュの準備がうまくいかなくても無視
				e.printStackTrace();
			}
			cashImg.recycle();
			cashImg = null;

			System.gc();
		}
	}

	/**
	 * Bitmapをキャッシュ経由でLoadする
	 * 
	 * @param filePath 画像Path
	 * @param activ 親アクティビティ
	 * @return
	 */
	public static Bitmap loadBitmapByCache(String filePath, Activity activ) {
		Bitmap bitmap = null;

		try {

			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard.getAbsolutePath()
					+ activ.getString(R.string.other_cache_dir));
			if (!dir.exists()) {
				dir.mkdirs();
			}

			String cash = activ.getString(R.string.other_cache_file);
			File cashFile = new File(dir, cash + new File(filePath).getAbsolutePath().hashCode());

			// saveCache is called first so the cache file exists before the read; it returns at
			// once when the file is already there.
			saveCache(filePath, activ);

			synchronized (CASH_SYNC) {
				// Ratio 1.0 loads the cache file at its stored size; decoding under the lock keeps
				// a concurrent write or delete from changing the file mid-read.
				bitmap = loadBitmap(cashFile.getAbsolutePath(), 1.0f);
			}

		} catch (NullPointerException e) {
			// A NullPointerException or OutOfMemoryError here yields null instead of propagating.
			e.printStackTrace();
			bitmap = null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * 画像のサイズを指定してBitmapを生成する
	 * 
	 * @param filePath ロードする画像ファイルのPath
	 * @param ratio 倍率(0.1 ~ 1.0)
	 * @return Bitmap
	 */
	public static Bitmap loadBitmap(String filePath, float ratio){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(filePath, options);
		// PNGだったらINC_4444で保存する
		boolean canUseAlpha = false;
		if(filePath.toLowerCase().endsWith(".png")){
			canUseAlpha = true;
		}
		
		// The target box is the original size times ratio: 1000x800 at 0.5 becomes 500x400, which
		// gives sample size 2 and, with no EXIF rotation, a final scale of 1.0.
		int w = (int)(options.outWidth * ratio);
		int h = (int)(options.outHeight * ratio);
		
		return loadBitmap(filePath, w, h, canUseAlpha ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565, BitmapUtil.UNSPECIFIED);
	}

	/**
	 * Bitmapを生成する
	 * 
	 * @param context コンテキスト
	 * @param resId リソースID
	 * @param width 読みこむサイズ(幅)
	 * @param height 読みこむサイズ(高さ)
	 * @param config Bitmap.Config
	 * @return　生成されたBitmap
	 */
	public static Bitmap loadBitmap(Context context, int resId, int width, int height, Bitmap.Config config, int orientation) {
		// Resources have no file path, so UNSPECIFIED gives no rotation here, because
		// getOrientation returns 0 for a null path.
		BitmapFactory.Options options = getOptions(context, resId, width, height);
		options.inPreferredConfig = config;
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId, options);
		return loadBitmap(bmp, width, height, orientation, null);
	}

	/**
	 * Bitmapを生成する
	 * 
	 * @param filePath ロードする画像ファイルのPath
	 * @param reqWidth 読みこむサイズ(幅)
	 * @param reqHeight 読みこむサイズ(高さ)
	 * @return　生成されたBitmap
	 */
	public static Bitmap loadBitmap(String filePath, int reqWidth, int reqHeight, Bitmap.Config config, int orientation) {

		// Bitmap読み取り用のオプション。実際にメモリ上に読み取らず、画像サイズを読み取る事ができる
		BitmapFactory.Options options = getOptions(filePath, reqWidth, reqHeight);
		options.inPreferredConfig = config;

		// 圧縮率付きで、BItmapをメモリにロード
		Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
		
		// Passing filePath lets UNSPECIFIED read the EXIF rotation of the same file.
		return loadBitmap(bmp, reqWidth, reqHeight, orientation, filePath);
	}
	
	/**
	 * Bitmapを生成する
	 * 
	 * @param bmp 元のBitmap
	 * @param width 読みこむサイズ(幅)
	 * @param height 読みこむサイズ(高さ)
	 * @param filePath 画像Path
	 * @return　生成されたBitmap
	 */
	private static Bitmap loadBitmap(Bitmap bmp, int width, int height, int orientation, String filePath) {
		
		Bitmap bitmap = null;
		try {
			if (bmp == null) {
				// 読み込めなかった場合、nullを戻す
				return null;
			}
			Matrix matrix = new Matrix();
			int rotate = 0;
			
			// Rotation is chosen from the requested orientation; any value other than the three
			// constants returns null.
			switch(orientation){
			case LANDSCAPE:
				if(bmp.getWidth() < bmp.getHeight()){
					rotate = 270;
				}
				break;
			case PORTRAIT:
				if(bmp.getHeight() < bmp.getWidth()){
					rotate = 90;
				}
				break;
			case UNSPECIFIED:
				rotate = getOrientation(filePath);
				break;
			default:
				return null;
			}
			
			matrix.postRotate(rotate);
			
			float scale;
			
			// The scale fits the bitmap inside width x height, keeping its aspect ratio, and may
			// enlarge it: a 2000x1000 bitmap into 500x500 gives min(0.25, 0.5) = 0.25, so the
			// result is 500x250.
			scale = Math.min((float) width / (float) bmp.getWidth(), (float) height / (float) bmp.getHeight());
			// After a 90 or 270 rotation the bitmap's width lies along the target height, so the
			// two limits are swapped.
			if(90 == rotate || 270 == rotate){
				scale = Math.min((float) height / (float) bmp.getWidth(), (float) width / (float) bmp.getHeight());
			}
			
			matrix.postScale(scale, scale);
			
			// Rotation and scale are applied in one pass, with filtering enabled for smoother
			// resampling.
			bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			
			// When the result is immutable, a mutable copy is made and the decoded source is
			// recycled, so callers get a bitmap that setPixels and Canvas can write to.
			if (!bitmap.isMutable()) {
				// MUTABLEでない場合は、MUTABLEにする
				Bitmap copyBitmap = bitmap.copy(bitmap.getConfig(), true);
				bmp.recycle();
				bmp = null;
				bitmap = copyBitmap;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			bitmap = null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Converts the EXIF orientation tag to degrees (90, 180 or 270). A null or empty path, an
	 * unreadable file, and any other tag value, including mirrored ones, all give 0.
	 */
	public static int getOrientation(String filePath){
		if(filePath == null || filePath.equals("")){
			return 0;
		}
		int ret = 0;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch(tag){
			case ExifInterface.ORIENTATION_ROTATE_90:
				ret = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				ret = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				ret = 270;
				break;
			}
		}catch (IOException e) {
		}
		return ret;
	}

	/**
	 * Returns the raw EXIF orientation attribute string; "1" is kept only when opening the file
	 * throws IOException.
	 */
	public static String getOrientationTag(String filePath){
		String tag = "1";
		try {
			ExifInterface exif = new ExifInterface(filePath);
			tag = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
		}catch (IOException e) {
		}
		return tag;
	}
	
	
	/**
	 * Appends p only if it is not already present, scanning from the end, so each border index is
	 * stored once at the cost of a full scan per call.
	 */
	private static void addList(List<Integer> list, int p){
		for(int i=list.size()-1; i>=0; i--){
			if(list.get(i).intValue() == p){
				return;
			}
		}
		list.add(new Integer(p));
	}
	
	/**
	 * Recolours a bitmap in place: every pixel whose value is not 0 keeps its alpha and takes the
	 * RGB of rgbColor, so 0x80FF0000 with 0xFF00FF00 becomes 0x8000FF00. When maxAlphaBorder is
	 * non-zero, 4-neighbour pixels equal to 0 are collected and then set to maxAlphaBorder as a
	 * whole ARGB value. The bitmap must be mutable for setPixels.
	 */
	public static void maskFrame(Bitmap bitmap, int rgbColor, int maxAlphaBorder){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width*height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		
		List<Integer> pixelsList = new ArrayList<Integer>();
		
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				int s = y * width + x;
				// Neighbour indices are computed before the bounds checks but read only after
				// them; at x = 0 index l would wrap to the previous row, which the x-1 >= 0 test
				// excludes.
				int t = (y-1) * width + x;
				int b = (y+1) * width + x;
				int l = y * width + (x-1);
				int r = y * width + (x+1);
				if(pixels[s] == 0){
					continue;
				}
				
				if(pixels[s] != 0){
					pixels[s] = (pixels[s] & 0xff000000) + (0x00ffffff & rgbColor);
				}
				
				if(maxAlphaBorder == 0){
					continue;
				}

				if(y-1 >= 0 && y-1 < height){
					if(pixels[t] == 0){
						addList(pixelsList, t);
					}
				}
				if(y+1 >= 0 && y+1 < height){
					if(pixels[b] == 0){
						addList(pixelsList, b);
					}
				}
				if(x-1 >= 0 && x-1 < width){
					if(pixels[l] == 0){
						addList(pixelsList, l);
					}
				}
				if(x+1 >= 0 && x+1 < width){
					if(pixels[r] == 0){
						addList(pixelsList, r);
					}
				}
			}
		}
		// Border pixels are written only after the scan, so they are neither recoloured nor
		// treated as shape pixels, which keeps the outline one pixel thick.
		for(Integer p : pixelsList){
			pixels[p.intValue()] = maxAlphaBorder;
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
