/*
 * Hosts the photo editing screen: it builds the canvas and tool menus for the current orientation
 * and routes Back key, options menu and broadcast events to them. onResume inflates the
 * orientation's layout, fits the 70-pixel menu strips and places the single DrawSurfaceView into
 * the canvas layout, and onConfigurationChanged reruns it on rotation. A ToolMenuUtil is rebuilt
 * on each pass around the freshly inflated layouts. The receiver is live only between onResume and
 * onPause.
 */
package jp.jalrovel.puriphoto.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jp.jalrovel.puriphoto.util.BitmapUtil;
import jp.jalrovel.puriphoto.util.Const;
import jp.jalrovel.puriphoto.util.ToolMenuUtil;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;

/**
 * 編集画面<br>
 */
public class PhotoStickersActivity extends Activity
{
	/**
	 * Canvas scroll offsets written by saveScrollPosition and read back by resetScrollPosition;
	 * restoring before any save scrolls to 0,0.
	 */
	private int mScrollPositionX = 0;
	private int mScrollPositionY = 0;

	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	private static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	private Activity mContext;
	private DrawSurfaceView mDrawView;
	private ToolMenuUtil mMenuUtil;
	/**
	 * Created in onCreate on the main thread, so runnables posted by resetScrollPosition run on
	 * the UI thread.
	 */
	private Handler mHandler;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mContext = this;
		mHandler = new Handler();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// インテント・フィルターを作成します。
		mFilter = new IntentFilter();
		// All four actions reach the same receiver, which only resets the tool menu top.
		mFilter.addAction(Const.ACTION_COLOR_CHANGE);
		mFilter.addAction(Const.ACTION_SCALE_CHANGE);
		mFilter.addAction(Const.ACTION_ROLE_CHANGE);
		mFilter.addAction(Const.ACTION_ITEM_CHANGE);

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Paired with unregisterReceiver in onPause.
		registerReceiver(mReceiver, mFilter);

		//キャンバスの親レイアウトのクリア
		LinearLayout canvas = (LinearLayout) findViewById(R.id.canvas_linear);
		// mDrawView is reused across layouts, and a view that still has a parent cannot be added
		// to another one, so it is detached from the old layout first. On the first resume no
		// content view exists yet, so the lookup gives null and is skipped.
		if(canvas != null) canvas.removeAllViews();


		//レイアウトの設定
		int orientation = mContext.getResources().getConfiguration().orientation;
		// The content view is set here rather than in onCreate, so rotation can rebuild it.
		if(Configuration.ORIENTATION_LANDSCAPE == orientation)
			setContentView(R.layout.draw_landscape);
		else
			setContentView(R.layout.draw_portrait);

		//向きに応じてサイズを変更
		if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
			// A 70-pixel menu column in landscape and a 70-pixel row in portrait;
			// addDrawSurfaceView subtracts these same sizes from the canvas.
			findViewById(R.id.menu_linear).setLayoutParams(new LinearLayout.LayoutParams(70, FP));
			findViewById(R.id.menu_right_linear).setLayoutParams(new FrameLayout.LayoutParams(70, WC));
		} else {
			findViewById(R.id.menu_linear).setLayoutParams(new LinearLayout.LayoutParams(FP, 70));
			findViewById(R.id.menu_right_linear).setLayoutParams(new FrameLayout.LayoutParams(WC, 70));
		}

		//キャンバス
		LinearLayout linear = (LinearLayout) findViewById(R.id.canvas_linear);
		addDrawSurfaceView(mContext, linear);

		FrameLayout fl = (FrameLayout) findViewById(R.id.top_frame);
		LinearLayout ll1 = (LinearLayout) findViewById(R.id.menu_right_linear); //道具を入れるレイアウト

		LinearLayout ll2 = (LinearLayout) findViewById(R.id.sub_menu_linear); //添付画像など

		// Rebuilt on every pass, so the receiver and onKeyDown always act on the current layouts.
		mMenuUtil = new ToolMenuUtil(this, mDrawView, ll1, ll2, fl);

	}



	@Override
	protected void onPause()
	{
		super.onPause();

		unregisterReceiver(mReceiver);
	}




	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Rebuilds the screen for the new orientation by rerunning onResume; the existing canvas
		// is resized through resetView.
		super.onConfigurationChanged(newConfig);

		//画面回転の時に呼ばれる
		//再度onResumeと同じ処理で再構築する
		onResume();
	}




	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.draw_menu, menu );

		return true;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;

        // Back is handled in steps: an open tool table is closed first, then the canvas layers may
        // consume it, and only then is the save-or-exit dialog shown. On this branch result stays
        // false.
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            //道具一覧が表示されているときは閉じる
        	if(mMenuUtil.tableShowing())
        		mMenuUtil.tableDismiss();
        	else {

        		//論理layerで処理させる
        		boolean flg = mDrawView.onKeyDown(keyCode, event);

        		if(!flg) {
        			//どのlayerでも処理されなかった場合、保存して終了するか確認する
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.text_confirmation)
                    .setMessage(R.string.msg_save_and_exit)
                    .setPositiveButton(R.string.text_save,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                	// Passes true, unlike the options menu save, which passes
                                	// false.
                                	mDrawView.save(true);
                                }
                    })
                    .setNeutralButton(R.string.text_exit,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                	// Ends the activity without saving.
                                	mContext.finish(); //保存せずに終了
                                }
                    })
                    .setNegativeButton(R.string.text_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //取り消し
                                }
                    }).show();
        		}
        	}

        } else {
			result = super.onKeyDown(keyCode, event);
        }

        return result;
    }


	/**
	 * メニューの選択イベント
	 * @param item
	 * @return
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// The method returns true for every item, including ids not listed here.
		switch (item.getItemId())
		{


			case R.id.draw_menu_88: //保存
				mDrawView.save(false);
				break;

			case R.id.list_menu_99: //このアプリについて


				new AlertDialog.Builder(this)
				.setTitle(R.string.text_about)
				.setMessage(R.string.msg_produced)
				.setPositiveButton( R.string.text_close,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}
				).show();

				break;
		}


		return true;
	}


	/** レシーバー */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
        	// Runs for any of the four filtered actions.
        	mMenuUtil.resetMenuTop(true);
		}
	};
	private IntentFilter mFilter;



	/**
	 * パレットを表示する時にキャンバスの位置を保存しておく
	 */
	public void saveScrollPosition() {

		// scroll_view is a ScrollView in the landscape layout and a HorizontalScrollView in the
		// portrait one, so the cast must follow the current orientation or it throws
		// ClassCastException.
		if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ScrollView scroll = (ScrollView) mContext.findViewById(R.id.scroll_view);
			mScrollPositionX = scroll.getScrollX();
			mScrollPositionY = scroll.getScrollY();
		} else {
			HorizontalScrollView scroll = (HorizontalScrollView) mContext.findViewById(R.id.scroll_view);
			mScrollPositionX = scroll.getScrollX();
			mScrollPositionY = scroll.getScrollY();
		}



	}


	/**
	 * パレットを閉じる時にキャンバスの位置を以前のモノに戻す
	 */
	public void resetScrollPosition() {

		//ハンドラ経由で後から位置を戻す
		mHandler.post(new Runnable() {
			// Posted to run after the current main-thread work, when the views may have been laid
			// out again.
			public void run() {
				if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					ScrollView scroll = (ScrollView) mContext.findViewById(R.id.scroll_view);
					scroll.scrollTo(mScrollPositionX, mScrollPositionY);
				} else {
					HorizontalScrollView scroll = (HorizontalScrollView) mContext.findViewById(R.id.scroll_view);
					scroll.scrollTo(mScrollPositionX, mScrollPositionY);
				}
			}
		});


	}


    /**
     * キャンバスの作成
     *
     * @param c Context
     */
    private void addDrawSurfaceView(Activity c, LinearLayout linear) {

		int defaultTool;

		Intent intent = getIntent();
		// The launching intent must carry extras; if getExtras returns null, this line throws
		// NullPointerException.
		String path = intent.getExtras().getString(Const.FILE_PATH);
		boolean isMine = intent.getExtras().getBoolean(Const.MY_PHOTO);


		// Full display size in pixels, reduced below to the area left for the canvas.
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();

		//キャンバスと道具郡位置
		if(Configuration.ORIENTATION_LANDSCAPE == c.getResources().getConfiguration().orientation) {
			//横向き
			w -= 140;
			// Landscape: the width loses 140 and the height 45, so an 800x480 display gives a
			// 660x435 canvas.
			h -= 45;
		} else {
			//縦向き
			w -= 70;
			h -= 45;
			// Portrait: the width loses 70 and the height 45 plus the 70-pixel tool row, so a
			// 480x800 display gives 410x685.
			h -= 70; //添付画像などを含む道具郡の幅
		}

		//0:横向き 1:縦向き
		int orientation = (Configuration.ORIENTATION_LANDSCAPE == c.getResources().getConfiguration().orientation)
			? BitmapUtil.LANDSCAPE
			: BitmapUtil.PORTRAIT;

		// The view is created only once per activity instance, with tool 1 selected; later resumes
		// keep its state and only pass the new size and orientation to resetView.
		if(mDrawView == null) {
			mDrawView = new DrawSurfaceView(c, path, w, h, isMine, orientation);
			defaultTool = DrawSurfaceView.DRAW_TOOL_PEN;
			mDrawView.setDrawTool(defaultTool);
		} else {

			mDrawView.resetView(w, h, orientation);
		}

		//キャンバス
		linear.addView(mDrawView);
    }



}
