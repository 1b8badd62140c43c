/*
 * Shows a grid of photo thumbnails and handles taps on them. Filler items, with img_id -1 and an
 * empty path, become transparent spacers that swallow touches. Every other item gets a
 * CustomImageView, which looks for its bitmap in the in-memory list, then in a thumbnail file on
 * external storage, and otherwise starts a thread that builds it under BMP_SYNC and posts it to
 * the UI thread through mHandler unless the view was detached. Each real row gets a
 * PhotoListTouchListener, whose short tap either opens the sticker editor or, for own photos, an
 * edit-or-delete dialog.
 */
package jp.jalrovel.puriphoto.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.jalrovel.puriphoto.db.CreatePhotoDBOpenHelper;
import jp.jalrovel.puriphoto.free.PhotoListActivity;
import jp.jalrovel.puriphoto.free.PhotoStickersActivity;
import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.util.BitmapUtil;
import jp.jalrovel.puriphoto.util.Const;
import jp.jalrovel.puriphoto.util.PhotoListItem;
import jp.jalrovel.puriphoto.util.PuriphotoSharedPreferences;

public class PhotoListAdapter extends ArrayAdapter<PhotoListItem> {

	/**
	 * Static, so it is shared by every adapter instance; it makes decoding on the UI thread and
	 * thumbnail building on worker threads take turns.
	 */
	private static final Object BMP_SYNC = new Object();

	/**
	 * Ordered oldest first, with at most one entry per key; guarded by locking the list itself,
	 * because worker threads add to it too.
	 */
	List<CashBitmap> mCashBitmapList = new ArrayList<CashBitmap>();

	private Handler mHandler;

	private Activity mContext;
	private List<PhotoListItem> mFileList;
	private LayoutInflater mInflater;
	private boolean mMyPhoto;

	public PhotoListAdapter(Activity context, List<PhotoListItem> fileList, boolean myPhoto) {
		super(context, R.layout.photo_list_row, fileList);

		mContext = context;
		mFileList = fileList;
		mMyPhoto = myPhoto;
		mHandler = new Handler();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		synchronized (mCashBitmapList) {
			mCashBitmapList.clear();
		}
	}

	/**
	 * Linear scan that returns the first bitmap stored under img_id, or null when there is none; a
	 * stored null from a failed decode also gives null.
	 */
	public Bitmap getCashBitmap(int img_id) {
		synchronized (mCashBitmapList) {
			Bitmap bmp = null;

			for (CashBitmap cash : mCashBitmapList) {
				if (cash.img_id == img_id) {
					bmp = cash.bmp;
					break;
				}
			}
			return bmp;
		}
	}

	/**
	 * Any entry with the same key is replaced and moved to the end. Trimming runs before the
	 * append, so with 16 entries max is 1, one is dropped, and the list is back to 16 after
	 * adding; with 10 entries nothing is dropped.
	 */
	public void addCashBitmap(Bitmap bmp, int img_id) {
		synchronized (mCashBitmapList) {
			CashBitmap remove = null;

			for (CashBitmap cash : mCashBitmapList) {
				if (cash.img_id == img_id) {
					remove = cash;
					break;
				}
			}

			if (remove != null) {
				mCashBitmapList.remove(remove);
			}

			// keep the memory cache small by dropping the oldest entries
			int max = mCashBitmapList.size() - 15;
			for (int i = 0; i < max; i++) {
				mCashBitmapList.remove(0);
			}

			CashBitmap new_cash = new CashBitmap();
			new_cash.bmp = bmp;
			new_cash.img_id = img_id;
			mCashBitmapList.add(new_cash);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.photo_list_row, null);
		}

		final PhotoListItem item = mFileList.get(position);

		// A filler cell gets no border; all other cells get clear_border.
		if (item.img_id == -1 && item.file_path.equals("")) {
			v.setBackgroundColor(Color.argb(0, 0, 0, 0));

		} else {

			v.setBackgroundResource(R.drawable.clear_border);
		}

		final LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.linear);

		// Only a freshly inflated row needs its layout params set; a recycled row keeps them.
		if (convertView == null) {

			linearLayout.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.setPadding(0, 5, 0, 5);

		} else {
			// reuse the view as is when it already shows this position's loaded image
			if (0 < linearLayout.getChildCount()
					&& linearLayout.getChildAt(0) instanceof CustomImageView) {
				CustomImageView imgView = (CustomImageView) linearLayout.getChildAt(0);

				// A recycled row is returned untouched only if it already shows this position and
				// its load finished; in every other case the row is rebuilt below.
				if (imgView != null && imgView.position == position && imgView.load_finish) {
					return v;
				}
			}
		}

		linearLayout.removeAllViews();

		// Example: if getCacheImgW gives 400, square cells are 200 by 200, while rows for img_id
		// -1 use 400 by 200 until their bitmap arrives.
		int w = BitmapUtil.getCacheImgW(mContext) / 2;

		if (item.img_id == -1 && item.file_path.equals("")) {

			View view = new View(mContext);
			view.setBackgroundColor(Color.argb(0, 0, 0, 0));
			view.setLayoutParams(new LinearLayout.LayoutParams(w, w));
			linearLayout.addView(view);

			// A recycled row may still hold a PhotoListTouchListener, so filler cells replace it
			// with one that consumes every touch and does nothing.
			v.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

		} else {

			final CustomImageView imgView = new CustomImageView(mContext, position, item, v);
			imgView.setBackgroundColor(Color.argb(0, 0, 0, 0));

			if (item.img_id == -1) {
				w = BitmapUtil.getCacheImgW(mContext);
				imgView.setLayoutParams(new LinearLayout.LayoutParams(w, w / 2));

			} else {
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imgView.setLayoutParams(new LinearLayout.LayoutParams(w, w));
			}

			linearLayout.addView(imgView);

			v.setOnTouchListener(new PhotoListTouchListener(item.file_path, mMyPhoto));
		}

		// reaching the last item asks for more items to be loaded
		if (mFileList.size() - 1 == position) {
			// The early return above skips this, so a recycled last row that has already finished
			// loading does not send the broadcast again.
			mContext.sendBroadcast(new Intent(Const.ACTION_LIST_LOAD_START));
		}

		return v;
	}

	/**
	 * Keeps the position and load_finish so getView can decide whether to reuse the row, and the
	 * detached flag so background work can stop.
	 */
	private class CustomImageView extends ImageView {

		public int position;

		private boolean detached;
		public boolean load_finish;

		public CustomImageView(Context context, int pos, final PhotoListItem item, final View v) {
			super(context);

			position = pos;
			detached = false;
			load_finish = false;

			// thumbnail cache file name is derived from the path and modification time
			String cache_file_name = mContext.getString(R.string.other_cache_file);
			// hashCode may be negative, so the name can contain a minus sign. lastModified is 0
			// for a missing file, and a changed file gets a new name and so a new thumbnail.
			cache_file_name += "_" + item.file_path.hashCode();

			cache_file_name += "_" + new File(item.file_path).lastModified();

			File sdcard = Environment.getExternalStorageDirectory();
			final File file = new File(sdcard.getAbsolutePath()
					+ mContext.getString(R.string.other_cache_dir), cache_file_name);

			Bitmap bmp = getCashBitmap(item.img_id);

			// This decode runs on the UI thread but under BMP_SYNC, so it waits while a worker
			// thread holds the lock.
			if (bmp == null && file.exists()) {
				synchronized (BMP_SYNC) {
					bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
					addCashBitmap(bmp, item.img_id);
				}
			}

			if (bmp != null) {
				setImageBitmap(bmp);

			} else {
				// Neither the cache nor the thumbnail file had a bitmap, so it is built off the UI
				// thread.
				new Thread(new Runnable() {

					@Override
					public void run() {

						Bitmap bmp = null;

						synchronized (BMP_SYNC) {

							// Checked under the lock, so a view dropped while waiting for the lock
							// does no work.
							if (detached) {
								return;
							}

							if (item.img_id == -1) {
								bmp = BitmapUtil.loadBitmapByCache(item.file_path, PhotoListAdapter.this.mContext);
								addCashBitmap(bmp, position);

							} else {
								// saveCashMini is expected to write the small thumbnail to the
								// cache file; it is decoded only if the file now exists.
								BitmapUtil.saveCashMini(item.file_path, file.getAbsolutePath());

								if (file.exists()) {
									bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
									addCashBitmap(bmp, item.img_id);
								}
							}
						}

						// Checked again inside the posted task, since the view can be detached
						// between posting and running.
						if (!detached) {

							final Bitmap img = bmp;
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									if (!detached && img != null) {
										setImageBitmap(img);

										if (item.img_id == -1) {
											// Wide rows take the loaded bitmap's real size in
											// place of the preset half-height box.
											setLayoutParams(new LinearLayout.LayoutParams(img
													.getWidth(), img.getHeight()));
										}

										// Set only once an image is shown; a null bitmap leaves it
										// false, so the next getView rebuilds the row.
										load_finish = true;
									}
								}
							});
						}
					}
				}).start();
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// Read by the worker thread and the posted task, which both skip their work once it is
			// set.
			detached = true;
		}
	}

	/**
	 * Pairs a bitmap with the key it was cached under.
	 */
	private class CashBitmap {
		public Bitmap bmp;
		public int img_id;
	}

	private class PhotoListTouchListener implements View.OnTouchListener {

		private float mBackX, mBackY;
		private String mFilePath;
		private long mDownTime;

		private boolean mMyPhoto;

		public PhotoListTouchListener(String filePath, boolean myPhoto) {
			mFilePath = filePath;
			mMyPhoto = myPhoto;
		}

		/**
		 * DOWN records where and when the touch began and returns true so that UP is delivered.
		 * Example: down at (100,100), up at (108,95) after 300 ms gives dx 8 and dy 5 and counts
		 * as a tap; up at (112,100) gives dx 12 and returns false.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			float x, y;
			x = event.getX();
			y = event.getY();

			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					mBackX = x;
					mBackY = y;
					mDownTime = System.currentTimeMillis();

					return true;

				case MotionEvent.ACTION_UP:

					// only a short tap without movement counts as a click
					float dx, dy;
					// Absolute distance, so the negative checks below never fire and only the
					// 10-pixel limit applies.
					if (x < mBackX) {
						dx = mBackX - x;
					} else {
						dx = x - mBackX;
					}
					if (y < mBackY) {
						dy = mBackY - y;
					} else {
						dy = y - mBackY;
					}

					if (dx < 0 || 10 < dx) {
						return false;
					}
					if (dy < 0 || 10 < dy) {
						return false;
					}

					// A press held longer than 800 ms is not treated as a tap.
					long time_sa = System.currentTimeMillis() - mDownTime;
					if (800 < time_sa) {
						return false;
					}

					// A null or empty path does nothing but still consumes the event.
					if (mFilePath != null && !mFilePath.equals("")) {

						File file = new File(mFilePath);
						if (file.exists()) {

							if (mMyPhoto) {

								showDeleteDialog(file);

							} else {
								// Stores the grid's first visible position in preferences under
								// TYPE_MY_PHOTO before the editor starts.
								GridView g = (GridView) mContext.findViewById(R.id.grid_view);
								if (g != null) {
									int position = g.getFirstVisiblePosition();
									PuriphotoSharedPreferences.savePhotoListInfo(mContext,
											PhotoListActivity.TYPE_MY_PHOTO, position);
								}

								Intent intent = new Intent(mContext, PhotoStickersActivity.class);
								intent.putExtra(Const.FILE_PATH, mFilePath);
								intent.putExtra(Const.MY_PHOTO, false);
								mContext.startActivity(intent);
							}

						} else {
							// The file is gone, so only an error dialog with an empty OK handler
							// is shown.
							new AlertDialog.Builder(mContext)
									.setTitle(R.string.text_error)
									.setMessage(R.string.msg_no_file)
									.setPositiveButton(R.string.text_ok,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											}).show();
						}
					}

					return true;
			}

			return true;
		}

		/**
		 * Offers edit, delete and cancel; edit opens the editor with MY_PHOTO true, and delete
		 * asks again before removing anything.
		 */
		private void showDeleteDialog(final File file) {

			final Intent intent = new Intent(mContext, PhotoStickersActivity.class);
			intent.putExtra(Const.FILE_PATH, mFilePath);

			new AlertDialog.Builder(mContext)
					.setTitle(R.string.text_confirmation)
					.setMessage(R.string.msg_edit_or_delete)
					.setPositiveButton(R.string.text_edit,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									GridView g = (GridView) mContext.findViewById(R.id.grid_view);
									if (g != null) {
										int position = g.getFirstVisiblePosition();
										PuriphotoSharedPreferences.savePhotoListInfo(mContext,
												PhotoListActivity.TYPE_MY_PHOTO, position);
									}

									intent.putExtra(Const.MY_PHOTO, true);
									mContext.startActivity(intent);
								}
							}).setNeutralButton(R.string.text_delete, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							String msg = mContext.getString(R.string.msg_delete_file);
							// Every "%s" in the message text is replaced with the file name.
							msg = msg.replace("%s", file.getName());

							new AlertDialog.Builder(mContext)
									.setTitle(R.string.text_confirmation)
									.setMessage(msg)
									.setPositiveButton(R.string.text_delete,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {

													// The database row is removed before the file
													// itself. The media scanner is then asked to drop
													// the file, and the redraw broadcast refreshes the
													// list without the deleted photo.
													CreatePhotoDBOpenHelper dbHelper = new CreatePhotoDBOpenHelper(
															mContext);
													dbHelper.delete(file.getAbsolutePath());
													dbHelper.close();

													file.delete();

													mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));


													mContext.sendBroadcast(new Intent(Const.ACTION_REDRAW));
												}
											})
									.setNegativeButton(R.string.text_cancel,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											}).show();

						}
					}).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}
}
