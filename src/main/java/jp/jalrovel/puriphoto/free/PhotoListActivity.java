/*
 * Shows a grid of images from one of two sources: the media store (TYPE_PHOTO) or the app's own
 * folder on external storage (TYPE_MY_PHOTO). The scroll position is kept across pauses and
 * rotations through PuriphotoSharedPreferences. resetListView builds a fresh adapter and starts a
 * background loader that hands items to it through mHandler, so the adapter only changes on the UI
 * thread. The loader first reloads enough items to jump back to the saved position, then loads the
 * rest in batches of LIST_LOAD_MAX_CNT, pausing after each batch until an ACTION_LIST_LOAD_START
 * broadcast arrives. Flags, partly updated under a lock on mContext, coordinate the loader with
 * lifecycle callbacks and later resets.
 */
package jp.jalrovel.puriphoto.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.jalrovel.puriphoto.adapter.PhotoListAdapter;
import jp.jalrovel.puriphoto.util.BitmapUtil;
import jp.jalrovel.puriphoto.util.Const;
import jp.jalrovel.puriphoto.util.PhotoListItem;
import jp.jalrovel.puriphoto.util.PuriphotoSharedPreferences;

public class PhotoListActivity extends Activity {
	
	public static final int TYPE_PHOTO = 1;
	public static final int TYPE_MY_PHOTO = 2;
	
	private static final int LIST_LOAD_MAX_CNT = 20;
	
	/**
	 * Current list type; -1 means not chosen yet, and onResume then replaces it with the stored
	 * type or TYPE_PHOTO.
	 */
	private int mType;
	private AdView mAdView;
	private Handler mHandler;
	/**
	 * mMenuOptionEnabled enables the cache-clear menu item only while the loader is paused between
	 * batches or has finished. mMenuInternalEnabled selects the external media store when true and
	 * the internal one when false.
	 */
	private boolean mMenuOptionEnabled = false;
	private boolean mMenuInternalEnabled = true;
	private Activity mContext;
	private IntentFilter mFilter;
	/**
	 * REDRAW saves the position and rebuilds the list for the current type, unless paused (mType
	 * -1), when onResume rebuilds it with what onPause saved; LIST_LOAD_START clears the wait flag
	 * so that a loader paused after a batch goes on to the next one.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context con, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(Const.ACTION_REDRAW) && mType != -1) {
				savePreferences();
				resetListView(mType);
			}
			else if (action.equals(Const.ACTION_LIST_LOAD_START)) {
				mListSettingWait = false;
			}
		}
	};
	/**
	 * mListSetting is true while a loader thread runs, mListSettingStop asks that loader to return
	 * early, and mListSettingWait keeps the loader sleeping between batches.
	 */
	private volatile boolean mListSetting = false;
	private volatile boolean mListSettingStop = false;
	private volatile boolean mListSettingWait = false;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = this;
        mHandler = new Handler();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mFilter = new IntentFilter();
		mFilter.addAction(Const.ACTION_REDRAW);
		mFilter.addAction(Const.ACTION_LIST_LOAD_START);
		// Registered here and unregistered in onDestroy, so the receiver stays active while the
		// activity is paused.
		registerReceiver(mReceiver, mFilter);
		
		mType = -1;
		mMenuInternalEnabled = true;
		
		// フォルダ作成
		final File sd = Environment.getExternalStorageDirectory();
		final File cashDir = new File(sd.getAbsolutePath() + getString(R.string.other_cache_dir));
		if (!cashDir.exists()) {
			cashDir.mkdirs();
		}
		final File myDir = new File(sd.getAbsolutePath() + getString(R.string.other_my_dir));
		if (!myDir.exists()) {
			myDir.mkdirs();
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
        // レイアウト設定
		final int orientation = mContext.getResources().getConfiguration().orientation;
		// The layout is chosen again on every resume and replaces all views, so the ad view, grid
		// and button listeners below are rebuilt each time.
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			setContentView(R.layout.list_landscape);
		}
		else {
			setContentView(R.layout.list_portrait);
		}
        
		// AdMob
		if (null != mAdView) {
			mAdView.destroy();
		}
		mAdView = new AdView(mContext, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		final LinearLayout linear = (LinearLayout) findViewById(R.id.admov_layout);
		if (null != linear) {
			linear.addView(mAdView);
			mAdView.loadAd(new AdRequest());
		}
		
		// リスト表示設定
		if (mType == -1) {
			// After onPause has reset mType to -1, the type saved with the last position is
			// restored; if nothing is saved, the gallery is shown.
			mType = PuriphotoSharedPreferences.getPhotoListType(mContext);
			if (mType == -1) {
				mType = TYPE_PHOTO;
			}
		}
		resetListView(mType);
		
    	// 一覧ボタン処理設定
		findViewById(R.id.gallery_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mType != TYPE_PHOTO) {
					// Clearing the saved info first makes the new list start at the top, because
					// resetListView only restores a position when the stored type equals the
					// requested one.
					PuriphotoSharedPreferences.clearPhotoListInfo(mContext);
					resetListView(TYPE_PHOTO);
				}
			}
		});
		// マイ一覧ボタン処理設定
		findViewById(R.id.myphoto_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mType != TYPE_MY_PHOTO) {
					PuriphotoSharedPreferences.clearPhotoListInfo(mContext);
					resetListView(TYPE_MY_PHOTO);
				}
			}
		});
		
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// A running loader is told to stop; that loader's finally block clears mListSettingStop
    	// again.
    	synchronized (mContext) {
    		if (mListSetting) {
    			mListSettingStop = true;
    		}
    	}
    	
    	// savePreferences has to run before mType is reset, because it stores mType together with
    	// the first visible position.
    	savePreferences();	    	// 開始位置の保存
    	mType = -1;
    }
    
    private void savePreferences() {
    	final GridView gridView = (GridView) mContext.findViewById(R.id.grid_view);
    	
    	// リスト位置の保存
    	if (null != gridView) {
    		final int topPosition = gridView.getFirstVisiblePosition();
    		PuriphotoSharedPreferences.savePhotoListInfo(mContext, mType, topPosition);
		}
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Calling onResume rebuilds the layout for the new orientation; mType is still set, so the
		// current type is kept and the position saved just before is restored.
		super.onConfigurationChanged(newConfig);
		
		// Viewを初期化しなおして向きに会わせて再配置
		savePreferences();	    	// 開始位置の保存
		onResume();
	}
    
    @Override
    protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
		unregisterReceiver(mReceiver);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// list_menu_11 and list_menu_22 are shown one at a time, depending on which media store is
		// in use.
		menu.findItem(R.id.list_menu_88).setEnabled(mMenuOptionEnabled);
		menu.findItem(R.id.list_menu_11).setVisible(mMenuInternalEnabled);
		menu.findItem(R.id.list_menu_22).setVisible(!mMenuInternalEnabled);

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.list_menu_11:
			// Switching the media store clears the saved position, then onResume rebuilds the
			// layout and reloads the list.
			mMenuInternalEnabled = false;
			PuriphotoSharedPreferences.clearPhotoListInfo(mContext);
			onResume();
			break;
		case R.id.list_menu_22:
			mMenuInternalEnabled = true;
			PuriphotoSharedPreferences.clearPhotoListInfo(mContext);
			onResume();
			break;
		case R.id.list_menu_88:
			// キャッシュ削除
			final AlertDialog.Builder          dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle(R.string.text_confirmation);
			dialog.setMessage(R.string.msg_cache_clear);
			dialog.setPositiveButton(R.string.text_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterf, int which) {
					// The progress dialog is shown and dismissed through mHandler on the UI
					// thread, while BitmapUtil.clearCache runs on its own thread.
					final ProgressDialog progress = new ProgressDialog(mContext);
					progress.setCancelable(false);
					progress.setMessage(mContext.getString(R.string.msg_being_deleted));
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progress.show();
						}
					});
					
					// 削除スレッド
					new Thread(new Runnable() {
						@Override
						public void run() {
							BitmapUtil.clearCache(mContext);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									progress.dismiss();
								}
							});
						}
					}).start();
				}
			});
			dialog.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			dialog.show();
			break;
		case R.id.list_menu_99:
			// バージョン情報表示
			new AlertDialog.Builder(this)
			.setTitle(R.string.text_about)
			.setMessage(R.string.msg_produced)
			.setPositiveButton(R.string.text_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {

				}
			})
			.show();
			break;
		}
		
		return true;
	}
	
	/**
	 * Scans the adapter linearly and rejects an item whose file path matches one already present
	 * (my photos all share img_id -1; blank items are never rejected);
	 * otherwise it posts the add to the UI thread and returns true at once. Because the add is
	 * posted, adapter.getCount() can lag behind the number of true results, so resetListView waits
	 * for the count to catch up.
	 */
	private boolean addAdapter(final PhotoListAdapter adapter, final PhotoListItem item) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (!item.file_path.equals("") && adapter.getItem(i).file_path.equals(item.file_path)) {
				return false;
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				adapter.add(item);
				adapter.notifyDataSetChanged();
			}
		});
		return true;
	}
	
	private void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}
	
	// フォトギャラリーの読み込み
	private int loadGallery(PhotoListAdapter adapter, int maxPosition) {
		// Returns how many items this call added. A positive maxPosition stops the scan once that
		// many are added; -1 means no limit, with a pause after every LIST_LOAD_MAX_CNT additions.
		final File sd = Environment.getExternalStorageDirectory();
    	final String my_path = sd.getAbsolutePath() + mContext.getString(R.string.other_my_dir);
    	
		// ギャラリーからフォト情報を取得してグリットビューに設定する。
		Uri uri;
		if (mMenuInternalEnabled) {
			uri = Media.EXTERNAL_CONTENT_URI;
		}
		else {
			uri = Media.INTERNAL_CONTENT_URI;
		}
		// Newest first by date_modified; rows whose file is gone or which lie inside the my-photo
		// folder are skipped and not counted.
		Cursor cursor = getContentResolver().query(uri, null, null, null, "date_modified DESC");
		if (null != cursor) {
			int position = 0;
			int cnt = 0;
			while (cursor.moveToNext()) {
				if (mListSettingStop) {
					cursor.close();
					return position;
				}
				
				PhotoListItem item = new PhotoListItem();
				item.img_id = cursor.getInt(cursor.getColumnIndex(Media._ID));
				item.orientation = cursor.getInt(cursor.getColumnIndex(Media.ORIENTATION));
				item.file_path = cursor.getString(cursor.getColumnIndex(Media.DATA));
				
				final File file = new File(item.file_path);
				if (file.exists() && !item.file_path.startsWith(my_path)) {	// 自分で作ったフォルダは除外
					boolean ret = addAdapter(adapter, item);
					if (ret) {
						cnt++;
						position++;
					}
				}
				
				// Example: a restore with loadPos 30 passes maxPosition 50, so the scan returns as
				// soon as the 50th item is added.
				if (position == maxPosition) {
					cursor.close();
					return position;
				}
				
				// Pause point: the cache-clear item is enabled while the loop sleeps in 10 ms
				// steps, until a LIST_LOAD_START broadcast clears mListSettingWait or a stop is
				// requested.
				if (maxPosition == -1 && cnt == LIST_LOAD_MAX_CNT) {
					cnt = 0;
					mListSettingWait = true;
					mMenuOptionEnabled = true;
					while (mListSettingWait && !mListSettingStop) {
						sleep(10);
					}
					mMenuOptionEnabled = false;
				}
			}
			cursor.close();
			return position;
		}
		else {
			return 0;
		}
	}
	
	// マイフォトの読み込み
	private int loadMyPhoto(PhotoListAdapter adapter, int maxPosition) {
		// Lists the my-photo folder in File.listFiles order and adds only regular files, with the
		// same maxPosition, stop and batching rules as loadGallery; a null listing returns 0.
		final File sd = Environment.getExternalStorageDirectory();
    	final String my_path = sd.getAbsolutePath() + mContext.getString(R.string.other_my_dir);
    	final File myDir = new File(my_path);
    	int position = 0;
    	int cnt = 0;
		File[] files = myDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (mListSettingStop) {
					return position;
				}
				
				PhotoListItem item = new PhotoListItem();
				// Folder entries have no media store row, so img_id and orientation are set to -1.
				item.img_id = -1;
				item.orientation = -1;
				item.file_path = file.getAbsolutePath();
				
				if (file.isFile()) { // ファイルの場合
					boolean ret = addAdapter(adapter, item);
					if (ret) {
						cnt++;
						position++;
					}
				}
				
				if (position == maxPosition) {
					return position;
				}
				
				if (maxPosition == -1 && cnt == LIST_LOAD_MAX_CNT) {
					cnt = 0;
					mListSettingWait = true;
					mMenuOptionEnabled = true;
					while (mListSettingWait && !mListSettingStop) {
						sleep(10);
					}
					mMenuOptionEnabled = false;
				}
			}
			return position;
		}
		else {
			return 0;
		}
	}
	
	private void resetListView(final int type) {
		// A running loader is asked to stop. Its finally block clears the stop within a few
		// milliseconds; waiting for that keeps one loader at a time and never leaves the fresh grid
		// without an adapter.
		synchronized (mContext) {
			if (mListSetting) {
				mListSettingStop = true;
			}
		}
		while (mListSettingStop) {
			sleep(10);
		}
		
		// 現在の表示タイプを指定
		mType = type;
		
		// グリットビューの設定
		List<PhotoListItem> list = new ArrayList<PhotoListItem>();
		// A fresh adapter replaces the old one; the gallery uses two columns and the my-photo list
		// one.
		final PhotoListAdapter adapter = new PhotoListAdapter(mContext, list, type != TYPE_PHOTO);
		GridView gridView = (GridView) mContext.findViewById(R.id.grid_view);
		gridView.setNumColumns(type != TYPE_MY_PHOTO ? 2 : 1);
		gridView.setAdapter(adapter);
		
		// 読み込み処理
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Waits in 50 ms steps until the previous loader's finally block clears
				// mListSettingStop, then marks this loader as running.
				while (true) {
					if (!mListSettingStop) {
						synchronized (mContext) {
							mListSetting = true;
							mMenuOptionEnabled = false;
							mListSettingWait = false;
						}
						break;
					}
					sleep(50);
				}
				
				final int oldType = PuriphotoSharedPreferences.getPhotoListType(mContext);
				// 最後に位置情報が保存されているかチェック
				if (oldType == type) {
					// リスト位置の復元(前回の表示位置をとりあえず表示)
					final int loadPos = PuriphotoSharedPreferences.getPhotoListPosition(mContext);
					// Restore runs only when the stored type equals this type and the saved
					// position is above 0.
					if (loadPos > 0) {
						int cnt = 0;
						if (type == TYPE_PHOTO) {
							// Loads LIST_LOAD_MAX_CNT items past the saved position so the grid
							// has content beyond it; for loadPos 30 that is up to 50 items.
							cnt = loadGallery(adapter, loadPos + LIST_LOAD_MAX_CNT);
						}
						else {
							cnt = loadMyPhoto(adapter, loadPos + LIST_LOAD_MAX_CNT);
						}
						// 読み込みの完了を待って表示位置を移動
						while (adapter.getCount() < cnt && !mListSettingStop) {
							sleep(10);
						}
						
						if (!mListSettingStop) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									final GridView gv = (GridView) mContext.findViewById(R.id.grid_view);
									if (null != gv) {
										// Setting the adapter again drops the grid's pending sync to
										// its old first row, which would otherwise undo the selection
										// when items were added since its last layout.
										gv.setAdapter(adapter);
										gv.setSelection(loadPos);
									}
								}
							});
						}
					}
				}
				
				try {
					if (!mListSettingStop) {
						// 全て読み込み
						if (type == TYPE_PHOTO) {
							// The full load scans again from the start; gallery items added during
							// the restore are rejected by addAdapter as duplicates and not counted
							// again.
							loadGallery(adapter, -1);
							// Appends one empty item per grid column: two here, and one below for
							// the single-column my-photo list.
							addAdapter(adapter, new PhotoListItem());
							addAdapter(adapter, new PhotoListItem());
						}
						else {
							loadMyPhoto(adapter, -1);
							addAdapter(adapter, new PhotoListItem());
						}
					}
				}
				finally {
					// Runs even after an early stop or an exception, so the next resetListView can
					// start its loader and the cache-clear item is enabled.
					synchronized (mContext) {
						mListSetting = false;
						mListSettingStop = false;
						mMenuOptionEnabled = true;
					}
				}
			}
		}).start();
	}
}
