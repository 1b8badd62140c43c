/*
 * Shows a photo with a transparent drawing layer over it and lets the user draw with pen, felt
 * pen, double pen, eraser and spray tools, stamp item images or rendered text, build a tiled
 * frame, whiten the photo and save the result. Touch handlers on the UI thread buffer points in
 * mLines or move the pending item. The thread started in surfaceCreated redraws about every 30 ms,
 * and inside doDraw it flushes the buffered points into mLayerBmp through the per-tool draw
 * methods. Static lock objects split the shared state into points, item bitmaps and positions,
 * base and layer bitmaps, a whole frame, and the contrast flag. Saving and whitening run on worker
 * threads, post dialogs back through mHandler and rebuild bitmaps through load.
 */
package jp.jalrovel.puriphoto.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.jalrovel.puriphoto.db.CreatePhotoDBOpenHelper;
import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.util.ARGB;
import jp.jalrovel.puriphoto.util.BitmapSave;
import jp.jalrovel.puriphoto.util.BitmapUtil;
import jp.jalrovel.puriphoto.util.Const;
import jp.jalrovel.puriphoto.util.HSV;
import jp.jalrovel.puriphoto.util.TypefacePaint;
import jp.jalrovel.puriphoto.util.YCrCb;

/**
 * The view is its own render loop: run() is handed to a new Thread each time the surface is
 * created, and it ends when surfaceDestroyed or a finishing save sets mStop.
 */
public class DrawSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/**
	 * These locks are static, so every instance of the view shares them. Along the render path
	 * DO_DRAW_SYNC is taken first, then DRAW_BASE_SYNC, then LINE_SYNC.
	 */
	private static final Object LINE_SYNC = new Object();
	private static final Object ITEM_DRAW_SYNC = new Object();
	private static final Object DRAW_BASE_SYNC = new Object();
	private static final Object DO_DRAW_SYNC = new Object();
	private static final Object CONTRAST_SYNC = new Object();
	
	/**
	 * Sentinel for "no position", used by the item position, the drag anchors and the stroke start
	 * dot; checks compare against it rather than against a coordinate range.
	 */
	private static final int AREA_OVER = -9999;

	/**
	 * The width values double as size selectors. loadItemBmp and setItemText switch on these exact
	 * numbers, so any other width makes loadItemBmp return null and sets text to size 100.
	 */
	public static final int PEN_WIDTH_TYPE_S = 3;
	public static final int PEN_WIDTH_TYPE_M = 8;
	public static final int PEN_WIDTH_TYPE_L = 14;
	/**
	 * Tool codes that onTouchEvent, doDraw and the per-tool draw methods compare to pick their
	 * behaviour.
	 */
	public static final int DRAW_TOOL_NONE = 0;
	public static final int DRAW_TOOL_PEN = 1;
	public static final int DRAW_TOOL_FELTPEN = 2;
	public static final int DRAW_TOOL_DUBLE_PEN = 3;
	public static final int DRAW_TOOL_ERASER = 4;
	public static final int DRAW_TOOL_ITEM = 5;
	public static final int DRAW_TOOL_ITEM_LINE = 6;
	public static final int DRAW_TOOL_FRAME = 7;
	public static final int DRAW_TOOL_ALPHABET = 8;
	public static final int DRAW_TOOL_SPRAY = 9;
	public static final int DRAW_TOOL_TTF = 10;
	/**
	 * Slot indexes for the three item bitmaps and their resource ids; ITEM_NUM_MAX is the slot
	 * count.
	 */
	public static final int ITEM_NUM_1 = 0;
	public static final int ITEM_NUM_2 = 1;
	public static final int ITEM_NUM_3 = 2;
	public static final int ITEM_NUM_MAX = 3;
	/**
	 * Alpha of the felt pen colour; blend also forces partly transparent results to this value.
	 */
	public static final int ALPHA = 160;
	/**
	 * Side length in pixels of an item bitmap for the large, medium and small widths; loadItemBmp
	 * halves it for the item-line tool.
	 */
	private static final float SCALE_L = 160;
	private static final float SCALE_M = 120;
	private static final float SCALE_S = 80;
	
	public static final int CONTRAST_MAX = 5;
	
	private Activity mContext;
	private Handler mHandler;
	/**
	 * Buffered touch points as a flat list of x, y pairs, so index 2k is an x and 2k+1 its y. It
	 * is guarded by LINE_SYNC and drained by the draw methods, which keep only the last point or
	 * two so the next pass joins on.
	 */
	private List<Float>	mLines			= new ArrayList<Float>();
	/** 選択中ツール */
	private int		mDrawTool;
	/** 保存ファイル */
	private String	mSaveFile = "";
	/** ベースとなる写真のビットマップ */
	private Bitmap	mBaseBmp;
	/** 線を引くビットマップ */
	private Bitmap	mLayerBmp;
	/** ベースとなる写真のパス(cash or master) */
	private String mFilePath;
	/** 画面表示の横幅 */
	private int mDispW;
	/** 画面表示の高さ */
	private int mDispH;
	/** アイテム用ビットマップ */
	private Bitmap mItemBmp1 = null;
	private Bitmap mItemBmp2 = null;
	private Bitmap mItemBmp3 = null;
	/** アイテム用ビットマップのリソースID */
	private int mItemBmpRid1 = 0;
	private int mItemBmpRid2 = 0;
	private int mItemBmpRid3 = 0;
	/** アイテム(文字)用テキスト */
	private String mItemText = "";
	/** アイテム(線)書き込み用ループカウンタ */
	private int mItemBmpLoopCnt = 0;
	/** アイテム(線)書き込み用ループカウント最大数 */
	private static final int LINE_ITEM_LOOP_MAX = 3;
	/** スレッド停止フラグ */
	private boolean	mStop;
	/** 線の太さ */
	private int mLineWidth = DrawSurfaceView.PEN_WIDTH_TYPE_M;
	/** シャーペン用カラー */
	private int mPencilColor1 = Color.RED;
	/**
	 * Second colour, read only for the inner line and inner dot of the double pen.
	 */
	private int mPencilColor2 = Color.rgb(0xFF, 0xFF, 0x00);
	/** アイテム用Y座標 */
	private int mItemBmpPosY;
	/** アイテム用X座標 */
	private int mItemBmpPosX;
	/** アイテムの向き */
	private int mItemRole = 0;
	/**
	 * Touch-down point of the current stroke. drawLines uses it to stamp a round start dot and
	 * then resets it; the back pair keeps that point for the double pen so the first segment can
	 * be joined to it.
	 */
	private float mCirclePosX = AREA_OVER;
	private float mCirclePosY = AREA_OVER;
	private float mCircleBackPosX = AREA_OVER;
	private float mCircleBackPosY = AREA_OVER;
	/** コントラスト値 */
	private int mContrastBack = 0;
	/**
	 * Base pixels as they were before the first whitening; loadBaseBmp drops the snapshot whenever
	 * a new base bitmap is decoded.
	 */
	private int[] mBasePixelsBack = null;
	/** 画面の向き */
	private int mOrientation;
	/**
	 * Font chosen for the text tool, passed to TypefacePaint when text is rendered.
	 */
	private String mTTF = "";
	/**
	 * Finger position at touch-down, combined with the stored position to drag an item by the
	 * finger's offset.
	 */
	private int mActionDownX = AREA_OVER;
	private int mActionDownY = AREA_OVER;
	private int mItemBmpPosBackX = AREA_OVER;
	private int mItemBmpPosBackY = AREA_OVER;
	/**
	 * True while the item was placed by the current touch-down, so moves keep it centred under the
	 * finger instead of dragging it by offset.
	 */
	private boolean mActionDown = false;
	/**
	 * While set, onTouchEvent ignores all touches.
	 */
	private boolean mLock = false;
	/**
	 * Set while a whitening job is queued or running, so setContrast refuses a second one.
	 */
	private boolean mContrastRun = false;
	/** 内部保存ファイル */
	private String mCreateCashFile;
	
	/**
	 * When myPhoto is set, filePath names an image saved earlier. The database row maps it back to
	 * its master photo, its stored whitening level and its cached layer, and the file itself
	 * becomes the default overwrite target. Without a row, the saved image is used as the base.
	 */
	public DrawSurfaceView(Activity context, String filePath, int w, int h, boolean myPhoto, int orientation) {
		super(context);
		mContext = context;
		mHandler = new Handler();
		mItemBmpPosY = AREA_OVER;
		mItemBmpPosX = AREA_OVER;
		mFilePath = filePath;
		mContrastBack = 0;
		mCreateCashFile = "";
		mSaveFile = "";
		
		if (myPhoto) {
			mSaveFile = mFilePath;
			CreatePhotoDBOpenHelper helper = new CreatePhotoDBOpenHelper(mContext);
			CreatePhotoDBOpenHelper.DataSet set = helper.select(filePath);
			if (set != null) {
				mFilePath = set.master;
				mContrastBack = set.contrast;
				mCreateCashFile = set.createCash;
			}
		}
		resetView(w, h, orientation);
	}
	
	/**
	 * load must run first because mDispW and mDispH come from the decoded base bitmap, and the
	 * holder size and layout parameters are set from them.
	 */
	public void resetView(int w, int h, int orientation) {
		mOrientation = orientation;
		load(w, h);
        SurfaceHolder holder	= getHolder();
        holder.setFixedSize(mDispW, mDispH);
        holder.addCallback(this);

        setFocusable(true);
        requestFocus();
		
        setLayoutParams(new LinearLayout.LayoutParams(mDispW, mDispH));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface starts a fresh render thread. The flag is cleared first so the loop
		// does not exit on the value left by the last destroy.
		mStop = false;
		new Thread(this).start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The loop sees this at its next check, then frees the points and the base bitmap. The
		// layer bitmap is kept so loadLayerBmp can carry the drawing into the next surface.
		mStop = true;
	}

	@Override
	public void run() {
		// Each pass waits 30 ms, then draws one frame under DO_DRAW_SYNC. The save worker holds
		// that lock while the base bitmap is recycled and reloaded, so no frame is drawn in
		// between.
		while (!mStop) {
			sleep(30); // ミリ秒単位
			synchronized (DO_DRAW_SYNC) {
				// Checked again inside the lock because a finishing save sets mStop while this
				// thread may be waiting for the lock.
				if (mStop) {
					break;
				}
				
				// Missing or recycled bitmaps are rebuilt at the current display size before
				// drawing. This is how a new surface thread recovers the base bitmap that the
				// previous thread released.
				if (mBaseBmp == null || mBaseBmp.isRecycled()
						|| mLayerBmp == null || mLayerBmp.isRecycled()) {
					System.gc();
					load(mDispW, mDispH);
					System.gc();
				}
				
				doDraw();
			}
		}
		// Runs after the loop ends; the base bitmap is released here but mLayerBmp is not.
		synchronized (LINE_SYNC) {
			mLines.clear();
		}
		synchronized (DRAW_BASE_SYNC) {
			if (mBaseBmp != null) {
				mBaseBmp.recycle();
				mBaseBmp = null;
			}
		}
	}
	
	public void lock() {
		mLock = true;
	}
	
	public void unlock() {
		mLock = false;
	}
	
	/**
	 * An interrupt only cuts the wait short; the loop condition decides whether drawing goes on.
	 */
	private void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Touches are consumed only while a base bitmap exists and the view is unlocked; each tool
	 * group then has its own handler.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (mBaseBmp != null && !mLock) {
			switch (mDrawTool) {
			case DRAW_TOOL_PEN:
			case DRAW_TOOL_FELTPEN:
			case DRAW_TOOL_DUBLE_PEN:
			case DRAW_TOOL_ERASER:
			case DRAW_TOOL_SPRAY:
				result = onTouchEventForLine(event);
				break;
			case DRAW_TOOL_FRAME:
				result = onTouchEventForFrame(event);
				break;
			case DRAW_TOOL_ITEM:
			case DRAW_TOOL_ALPHABET:
			case DRAW_TOOL_TTF:
				result = onTouchEventForItem(event);
				break;
			case DRAW_TOOL_ITEM_LINE:
				result = onTouchEventForItemLine(event);
				break;
			}
		}
		return result;
	}
	
	/**
	 * Wipes only the drawing layer to full transparency; the photo, the buffered points and the
	 * pending item are left as they are.
	 */
	public void allClear() {
		synchronized (LINE_SYNC) {
			if (mLayerBmp != null) {
				Canvas canvas = new Canvas(mLayerBmp);
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}
		}
	}
	
	/**
	 * Buffers points for the stroke tools. Drawing happens later on the render thread, which reads
	 * the list under the same lock.
	 */
	private boolean onTouchEventForLine(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			switch (mDrawTool) {
			case DRAW_TOOL_PEN:
			case DRAW_TOOL_FELTPEN:
			case DRAW_TOOL_DUBLE_PEN:
			case DRAW_TOOL_ERASER:
			case DRAW_TOOL_SPRAY:
				synchronized (LINE_SYNC) {
					// A point within mLineWidth of the last buffered point on both axes is
					// dropped, except on lift. Example: width 8, last point (100, 100), new point
					// (105, 96): the differences -5 and 4 both lie in [-8, 8], so nothing is
					// added.
					if (2 <= mLines.size() && event.getAction() != MotionEvent.ACTION_UP) {
						float x1 = mLines.get(mLines.size() - 2);
						float y1 = mLines.get(mLines.size() - 1);
						float x2 = event.getX();
						float y2 = event.getY();
						float x = x1 - x2;
						float y = y1 - y2;
						if (-mLineWidth <= x && x <= mLineWidth && -mLineWidth <= y && y <= mLineWidth) {
							return true;
						}
					}
					// The touch-down point is kept apart so the next draw pass stamps a start dot
					// even if the finger never moves.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mCirclePosX = event.getX();
						mCirclePosY = event.getY();
					}
					mLines.add(event.getX());
					mLines.add(event.getY());
					break;
				}
			}
		}
		// The lift point is appended and then the whole list is cleared, so the next stroke does
		// not join this one; points not yet drawn by the render thread are discarded with it.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			synchronized (LINE_SYNC) {
				mLines.clear();
			}
		}
		return true;
	}
	
	/**
	 * Positions the pending item held in mItemBmp1 without committing it. A first touch-down with
	 * no position centres the item under the finger. Later touch-downs record an anchor, moves
	 * shift the item by the finger's offset from that anchor, and lifts store the result.
	 */
	private boolean onTouchEventForItem(MotionEvent event) {
		if (mItemBmp1 == null || mLayerBmp == null) {
			return false;
		}
		
		int x = (int) event.getX();
		int y = (int) event.getY();
		int w = mItemBmp1.getWidth();
		int h = mItemBmp1.getHeight();
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			mActionDownX = x;
			mActionDownY = y;
		}
		if (MotionEvent.ACTION_DOWN == action) {
			if (mItemBmpPosX == AREA_OVER && mItemBmpPosY == AREA_OVER) {
				synchronized (ITEM_DRAW_SYNC) {
					mItemBmpPosX = x - w / 2;
					mItemBmpPosY = y - h / 2;
					mActionDown = true;
				}
				
				return true;
			}
		}
		
		// Lift ends centred placement and saves the position as the base for the next drag.
		if (MotionEvent.ACTION_UP == action) {
			mActionDown = false;
			mItemBmpPosBackX = mItemBmpPosX;
			mItemBmpPosBackY = mItemBmpPosY;
		} else if (MotionEvent.ACTION_MOVE == action) {
			synchronized (ITEM_DRAW_SYNC) {
				if (mActionDown) {
					mItemBmpPosX = x - w / 2;
					mItemBmpPosY = y - h / 2;
				} else {
					// Example: stored position (50, 60), touch-down at (100, 100), move to (130,
					// 90) gives position (80, 50).
					mItemBmpPosX = mItemBmpPosBackX + (x - mActionDownX);
					mItemBmpPosY = mItemBmpPosBackY + (y - mActionDownY);
					Log.d("HOGE", "x="+mItemBmpPosX+", y="+mItemBmpPosY);
				}
			}
		}
		
		// A touch-down inside the item's rectangle, edges included, keeps the item for dragging. A
		// touch-down outside it commits the item to the layer through drawItemBmp, clears the
		// position and returns false.
		if (action == MotionEvent.ACTION_DOWN) {
			if (mItemBmpPosX <= x && x <= mItemBmpPosX + w) {
				if (mItemBmpPosY <= y && y <= mItemBmpPosY + h) {
					return true;
				}
			}
			drawItemBmp(ITEM_NUM_1);
			synchronized (ITEM_DRAW_SYNC) {
				mItemBmpPosY = AREA_OVER;
				mItemBmpPosX = AREA_OVER;
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Stamps item bitmaps along the finger's path. Each stamp writes the slot named by
	 * mItemBmpLoopCnt into the layer and advances the counter through 0, 1, 2, 0. The bitmap used
	 * for centring and spacing is mItemBmp1 for every counter value, and the handler returns false
	 * while it is null.
	 */
	private boolean onTouchEventForItemLine(MotionEvent event) {
		if (mLayerBmp == null) {
			return false;
		}
		
		Bitmap bmp = null;
		switch (mItemBmpLoopCnt) {
		case ITEM_NUM_1:
			bmp = mItemBmp1;
			break;
		case ITEM_NUM_2:
			bmp = mItemBmp1;
			break;
		case ITEM_NUM_3:
			bmp = mItemBmp1;
			break;
		}
		if (bmp == null) {
			return false;
		}
		
		int x = (int) event.getX() - bmp.getWidth() / 2;
		int y = (int) event.getY() - bmp.getHeight() / 2;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mItemBmpPosX = x;
			mItemBmpPosY = y;
			drawItemBmp(mItemBmpLoopCnt);
			// With LINE_ITEM_LOOP_MAX at 3, a counter of 2 gives 2 + 1 = 3, which is not below the
			// maximum, so it wraps to 0.
			mItemBmpLoopCnt = (LINE_ITEM_LOOP_MAX <= mItemBmpLoopCnt + 1) ? 
					0 : mItemBmpLoopCnt + 1;
			break;
		case MotionEvent.ACTION_MOVE:
			{
				// A new stamp is laid only when the centred position has moved more than 60% of
				// the bitmap width on either axis. Example: medium width gives a 60 px item, so
				// rate is 36; a 40 px move stamps and a 30 px move does not.
				int rate = (int) (bmp.getWidth() * 0.6f);
				if (x - mItemBmpPosX < -rate
						|| rate < x - mItemBmpPosX
						|| y - mItemBmpPosY < -rate
						|| rate < y - mItemBmpPosY) {
					mItemBmpPosX = x;
					mItemBmpPosY = y;
					drawItemBmp(mItemBmpLoopCnt);
					mItemBmpLoopCnt = (LINE_ITEM_LOOP_MAX <= mItemBmpLoopCnt + 1) ? 
							0 : mItemBmpLoopCnt + 1;
				}	
			}
			break;
		}
		return true;
	}
	
	/**
	 * Hit-tests a lift against the two ovals drawn by drawSelectFrame, centred at a quarter and
	 * three quarters of the width and at three quarters of the height. The left box (±30 by ±20
	 * px) commits the frame onto the layer at the origin; the right box (±40 by ±20 px) discards
	 * it. Either one clears the frame slot and broadcasts an item change. Example: on 480×800 the
	 * left box covers x 90–150 and y 580–620.
	 */
	private boolean onTouchEventForFrame(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			{
				int oval_x = mDispW / 4;
				int oval_y = mDispH / 4 * 3;
				int add = 30;
				int add_h = 20;
				if (oval_x - add <= x && x <= oval_x + add) {
					if (oval_y - add_h <= y && y <= oval_y + add_h) {
						synchronized (ITEM_DRAW_SYNC) {
							if (mItemBmp1 != null) {
								Canvas canvas = new Canvas(mLayerBmp);
								canvas.drawBitmap(mItemBmp1, 0, 0, null);
								
								mItemBmp1.recycle();
								mItemBmp1 = null;
							}
							mItemBmpRid1 = 0;
						}
						mContext.sendBroadcast(new Intent(Const.ACTION_ITEM_CHANGE));
					}
				}
				add = 40;
				if (oval_x * 3 - add <= x && x <= oval_x * 3 + add) {
					if (oval_y - add_h <= y && y <= oval_y + add_h) {
						synchronized (ITEM_DRAW_SYNC) {
							if (mItemBmp1 != null) {
								mItemBmp1.recycle();
								mItemBmp1 = null;
							}
							mItemBmpRid1 = 0;
						}
						mContext.sendBroadcast(new Intent(Const.ACTION_ITEM_CHANGE));
					}
				}
			}
			break;
		}
		return true;
	}
	
	/**
	 * Back discards a pending, uncommitted item and consumes the key; with no item placed, the key
	 * goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mItemBmp1 != null && !mItemBmp1.isRecycled()) {
				if (mItemBmpPosX != AREA_OVER
						&& mItemBmpPosY != AREA_OVER) {
					synchronized (ITEM_DRAW_SYNC) {
						mItemBmp1.recycle();
						mItemBmp1 = null;
						mItemBmpRid1 = 0;
						mItemBmpPosY = AREA_OVER;
						mItemBmpPosX = AREA_OVER;
						mItemText = "";
					}
					mContext.sendBroadcast(new Intent(Const.ACTION_ITEM_CHANGE));
					result = true;
				}
			}
		}
		if (!result) {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	public int getDrawToolType() {
		return mDrawTool;
	}
	
	public int getPencilColor1() {
		return mPencilColor1;
	}
	
	public int getPencilColor2() {
		return mPencilColor2;
	}
	
	public int getPencilWidth() {
		return mLineWidth;
	}
	
	public int getItemRid1() {
		return mItemBmpRid1;
	}
	
	public int getItemRid2() {
		return mItemBmpRid2;
	}
	
	public int getItemRid3() {
		return mItemBmpRid3;
	}
	
	/**
	 * Switching tools resets all item state: resource ids, item bitmaps, text and position, and
	 * the width returns to medium. The frame tool keeps the current rotation if it is a multiple
	 * of 90, so 180 stays but 40 becomes 0; other tools reset it to 0.
	 */
	public void setDrawTool(int drawTool) {
		if (mDrawTool == DRAW_TOOL_ITEM
				|| mDrawTool == DRAW_TOOL_ALPHABET
				|| mDrawTool == DRAW_TOOL_TTF) {
			synchronized (ITEM_DRAW_SYNC) {
				mItemBmpPosY = AREA_OVER;
				mItemBmpPosX = AREA_OVER;	
			}
		}
		mItemBmpRid1 = 0;
		mItemBmpRid2 = 0;
		mItemBmpRid3 = 0;
		mLineWidth = DrawSurfaceView.PEN_WIDTH_TYPE_M;
		if (drawTool == DRAW_TOOL_FRAME) {
			if (mItemRole % 90 != 0) {
				mItemRole = 0;
			}
		} else {
			mItemRole = 0;
		}
		synchronized (ITEM_DRAW_SYNC) {
			if (mItemBmp1 != null) {
				mItemBmp1.recycle();
				mItemBmp1 = null;
			}
			if (mItemBmp2 != null) {
				mItemBmp2.recycle();
				mItemBmp2 = null;
			}
			if (mItemBmp3 != null) {
				mItemBmp3.recycle();
				mItemBmp3 = null;
			}
			mItemText = "";
			mItemBmpPosY = AREA_OVER;
			mItemBmpPosX = AREA_OVER;	
		}
		// The new tool is set only after the old item bitmaps are gone, and listeners are told
		// through a broadcast.
		mDrawTool = drawTool;
		mContext.sendBroadcast(new Intent(Const.ACTION_ITEM_CHANGE));
	}
	
	/**
	 * Ignored unless the text tool is selected.
	 */
	public void setTTF(String ttf) {
		if (mDrawTool == DRAW_TOOL_TTF) {
			mTTF = ttf;
		}
	}
	
	public String getTTF() {
		return mTTF;
	}
	
	/**
	 * The pending item is rebuilt so it takes the new colour. Text is re-rendered; otherwise slot
	 * 1 is reloaded, which matters for the alphabet tool because it tints with mPencilColor1.
	 * setItemText takes ITEM_DRAW_SYNC again, which Java's reentrant monitors allow.
	 */
	public void setColor1(int color) {
		mPencilColor1 = color;
		synchronized (ITEM_DRAW_SYNC) {
			if (!mItemText.equals("")) {
				setItemText(mItemText);
			} else {
				mItemBmp1 = loadItemBmp(mItemBmpRid1);
			}
		}
		mContext.sendBroadcast(new Intent(Const.ACTION_COLOR_CHANGE));
	}
	
	/**
	 * Only the double pen reads this colour, and it does so at draw time, so nothing needs
	 * rebuilding.
	 */
	public void setColor2(int color) {
		mPencilColor2 = color;
		mContext.sendBroadcast(new Intent(Const.ACTION_COLOR_CHANGE));
	}
	
	/**
	 * The width also picks the item size and the text scale, so every slot, or the text, is
	 * rebuilt.
	 */
	public void setLineWidth(int size) {
		mLineWidth = size;
		synchronized (ITEM_DRAW_SYNC) {
			if (!mItemText.equals("")) {
				setItemText(mItemText);
			} else {
				mItemBmp1 = loadItemBmp(mItemBmpRid1);
				mItemBmp2 = loadItemBmp(mItemBmpRid2);
				mItemBmp3 = loadItemBmp(mItemBmpRid3);
			}
		}
		mContext.sendBroadcast(new Intent(Const.ACTION_SCALE_CHANGE));
	}
	
	
	public int getItemRole() {
		return mItemRole;
	}
	
	/**
	 * Turns by 20 degrees, or by 90 for the frame tool, wrapping to 0 at 360. For example, 340 +
	 * 20 = 360 becomes 0, and for a frame 270 + 90 does the same.
	 */
	public void addItemRole() {
		int add = 20;
		if (mDrawTool == DRAW_TOOL_FRAME) {
			add = 90;
		}
		
		int role = mItemRole + add;
		if (360 <= role) {
			role = 0;
		}
		setItemRole(role);
	}
	
	/**
	 * Rebuilds every slot with the new rotation. For the frame tool loadItemBmp returns null, so
	 * the visible frame comes only from finishFrameItemSet, which does nothing until both frame
	 * tiles are chosen.
	 */
	private void setItemRole(int role) {
		mItemRole = role;
		synchronized (ITEM_DRAW_SYNC) {
			if (!mItemText.equals("")) {
				setItemText(mItemText);
			} else {
				mItemBmp1 = loadItemBmp(mItemBmpRid1);
				mItemBmp2 = loadItemBmp(mItemBmpRid2);
				mItemBmp3 = loadItemBmp(mItemBmpRid3);
				finishFrameItemSet();
			}
		}
		mContext.sendBroadcast(new Intent(Const.ACTION_ROLE_CHANGE));
	}
	
	/**
     * 保存先を確認してから保存する
     */
	public void save(final boolean finish) {
		// A known save file offers new, overwrite or cancel, and shows its path with the app's
		// folder prefix removed. Without one, a finishing save goes straight to a new file and any
		// other save asks first. Each dialog is posted through mHandler onto the thread that built
		// the view.
		if (mSaveFile != null && !mSaveFile.equals("")) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					File dir = Environment.getExternalStorageDirectory();
					String myDir = dir.getAbsolutePath() + mContext.getString(R.string.other_my_dir) + "/";
					String name = mSaveFile.replace(myDir, "");
					String msg = mContext.getString(R.string.msg_overwrite).replace("%s", name);
					new AlertDialog.Builder(mContext)
					.setTitle(R.string.text_confirmation)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.text_new, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							save(null, finish);
						}
					})
					.setNeutralButton(R.string.text_overwrite, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							save(mSaveFile, finish);
						}
					})
					.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
				}
			});
		} else {
			if (finish) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						save(null, finish);
					}
				});
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						new AlertDialog.Builder(mContext)
						.setTitle(R.string.text_confirmation)
						.setMessage(R.string.msg_file_save)
						.setCancelable(false)
						.setPositiveButton(R.string.text_save, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								save(null, finish);
							}
						})
						.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
					}
				});
			}
		}
		
	}
	
	/**
	 * Runs on the thread that owns the dialogs; a null path is passed for the "new" choice. The
	 * pending item is committed first and all item bitmaps are freed. The screen orientation is
	 * pinned to mOrientation while the worker saves and reloads, and it is released in the
	 * worker's finally block.
	 */
	private void save(final String saveFilePath, final boolean finish) {
		final ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setMessage(mContext.getString(R.string.msg_saving));
		dialog.setCancelable(false);
		dialog.show();
		
		if (mDrawTool == DRAW_TOOL_ITEM
				|| mDrawTool == DRAW_TOOL_ALPHABET
				|| mDrawTool == DRAW_TOOL_TTF) {
			drawItemBmp(ITEM_NUM_1);
			synchronized (ITEM_DRAW_SYNC) {
				mItemBmpPosY = AREA_OVER;
				mItemBmpPosX = AREA_OVER;
			}
		}
		
		mContext.setRequestedOrientation(mOrientation);
		
		synchronized (ITEM_DRAW_SYNC) {
			if (mItemBmp1 != null) {
				mItemBmp1.recycle();
				mItemBmp1 = null;
			}
			if (mItemBmp2 != null) {
				mItemBmp2.recycle();
				mItemBmp2 = null;
			}
			if (mItemBmp3 != null) {
				mItemBmp3.recycle();
				mItemBmp3 = null;
			}
			
			mItemBmpRid3 = 0;
			mItemBmpRid2 = 0;
			mItemBmpRid1 = 0;
		}
		mContext.sendBroadcast(new Intent(Const.ACTION_ITEM_CHANGE));
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The worker holds DO_DRAW_SYNC so the render loop cannot draw while the base
					// bitmap is gone, and it holds DRAW_BASE_SYNC for the recycle, the save and
					// the reload.
					synchronized (DO_DRAW_SYNC) {
						synchronized (DRAW_BASE_SYNC) {
							if (mBaseBmp != null) {
								mBaseBmp.recycle();
								mBaseBmp = null;
							}
						
							System.gc();
							final String saved = BitmapSave.save(mFilePath, mLayerBmp, saveFilePath, mContrastBack, mContext);
							System.gc();
							
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									dialog.dismiss();
								}
							});
					
							// A non-null result is the written path; it becomes the overwrite
							// target and is handed to the media scanner.
							if (saved != null) {
								// A failed save keeps the path that overwrite offers.
								mSaveFile = saved;
								mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(saved))));
								
								// A finishing save stops the render loop and closes the activity
								// without reloading; the finally block still releases the
								// orientation.
								if (finish) {
									mStop = true;
									mContext.finish();
									return;
								}
							} else {
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										new AlertDialog.Builder(mContext)
										.setTitle(R.string.text_error)
										.setMessage(R.string.msg_save_failed)
										.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										})
										.show();
									}
								});
							}
							
							// Rebuilds the base from mFilePath and re-decodes the layer through
							// its temporary file. This runs after both success and failure.
							load(mDispW, mDispH);
						}
					}	
				} finally {
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
		}).start();
	}
	
	/**
	 * Builds the frame as one layer-sized bitmap with tiles along its border, alternating the two
	 * chosen tiles like a checkerboard. It needs both tile ids and the frame tool, and it stores
	 * the result in slot 1.
	 */
	public void finishFrameItemSet() {
		if (mItemBmpRid1 == 0 || mItemBmpRid2 == 0 || mDrawTool != DRAW_TOOL_FRAME) {
			return;
		}
		
		synchronized (ITEM_DRAW_SYNC) {
			if (mItemBmp1 != null) {
				mItemBmp1.recycle();
			}
			if (mItemBmp2 != null) {
				mItemBmp2.recycle();
			}
			if (mItemBmp3 != null) {
				mItemBmp3.recycle();
			}
			mItemText = "";
			Bitmap bmp = Bitmap.createBitmap(mLayerBmp.getWidth(), mLayerBmp.getHeight(), Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bmp);
			int size = 80;
			// Leftover pixels are spread between the tiles. Example: a 500 px wide layer fits 6
			// tiles of 80 px with 20 px left over, so the gap is 20 / 5 = 4 px; a 480 px layer
			// fits 6 tiles with no gap.
			int w_num = bmp.getWidth() / size;
			int h_num = bmp.getHeight() / size;
			int w_padding = (bmp.getWidth() - w_num * size) / (w_num - 1);
			int h_padding = (bmp.getHeight() - h_num * size) / (h_num - 1);
			int y = 0;
			int x = 0;
			Bitmap bmp1 = BitmapUtil.loadBitmap(mContext, mItemBmpRid1, size, size, Bitmap.Config.ARGB_4444, BitmapUtil.UNSPECIFIED);
			Bitmap bmp2 = BitmapUtil.loadBitmap(mContext, mItemBmpRid2, size, size, Bitmap.Config.ARGB_4444, BitmapUtil.UNSPECIFIED);
			
			// Both tiles are rotated by the current turn before they are placed.
			if (mItemRole != 0) {
				Matrix mtx = new Matrix();
				mtx.postRotate(mItemRole);
				bmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), mtx, true);
				bmp2 = Bitmap.createBitmap(bmp2, 0, 0, bmp2.getWidth(), bmp2.getHeight(), mtx, true);
			}
			
			Bitmap tmp = bmp1;
			for (int h = 0; h < h_num; h++) {
				x = 0;
				for (int w = 0; w < w_num; w++) {
					// Inner cells are skipped but still flip the tile, so the alternation along
					// each row stays in step with the border.
					if ((h != 0 && h != h_num - 1) && (w != 0 && w != w_num - 1)) {
						x += size + w_padding;
						if (tmp == bmp1) {
							tmp = bmp2;
						} else {
							tmp = bmp1;
						}
						continue;
					}
					
					// Odd cells in the top row drop 10 px, odd cells in the bottom row rise 10 px,
					// and on odd rows the edge tiles move 10 px inward, giving a staggered edge.
					int x_adj = 0;
					int y_adj = 0;
					if (h == 0) {
						if (w % 2 != 0) {
							y_adj = 10;
						}
					}
					if (h == h_num - 1) {
						if (w % 2 != 0) {
							y_adj -= 10;
						}
					}
					if (h % 2 != 0) {
						if (w == 0) {
							x_adj = 10;
						}
					}
					if (h % 2 != 0) {
						if (w == w_num - 1) {
							x_adj = -10;
						}
					}
					canvas.drawBitmap(tmp, x + x_adj, y + y_adj, null);
					if (tmp == bmp1) {
						tmp = bmp2;
					} else {
						tmp = bmp1;
					}
					x += size + w_padding;
				}
				y += size + h_padding;
				// Each row begins with the opposite tile to the row before it: row 0 starts with
				// the first tile, row 1 with the second, and so on.
				if (h % 2 == 0) {
					tmp = bmp2;
				} else {
					tmp = bmp1;
				}
			}
			
			// Only the composite is kept.
			bmp1.recycle();
			bmp2.recycle();
			mItemBmp1 = bmp;
		}
	}
	
	public String getItemText() {
		return mItemText;
	}
	
	/**
	 * Renders text as the item bitmap for the text tool. The paint starts at size 100 and shrinks
	 * by 5 until the text fits the display width. It is then scaled by the width setting: 0.6 for
	 * small, 0.8 for medium, 1.0 for large, and size 100 for any other width. If the size reaches
	 * 0, the text is cleared.
	 */
	public void setItemText(String txt) {
		if (mDrawTool != DRAW_TOOL_TTF) {
			return;
		}
		
		mItemText = txt;
		// Empty text leaves the current bitmap in place.
		if (mItemText.equals("")) {
			return;
		}
		
		final int size = 100;
		Paint paint = TypefacePaint.getTypefacePaint(mContext, mTTF, mPencilColor1, size);
		// Example: text measuring 600 px at size 100 on a 480 px display is retried at 95, 90 and
		// so on until its measured width is at most 480.
		while (true) {
			if (paint.getTextSize() <= 0) {
				mItemText = "";
				break;
			}
			
			int bmp_w = (int) paint.measureText(mItemText);
			int bmp_h = (int) (paint.descent() - paint.ascent());
			if (bmp_w <= mDispW) {
				int text_size = size;
				switch (mLineWidth) {
				case DrawSurfaceView.PEN_WIDTH_TYPE_S:
					text_size = (int) (paint.getTextSize() * 0.6f);
					break;
				case DrawSurfaceView.PEN_WIDTH_TYPE_M:
					text_size = (int) (paint.getTextSize() * 0.8f);
					break;
				case DrawSurfaceView.PEN_WIDTH_TYPE_L:
					text_size = (int) (paint.getTextSize());
					break;
				}
				paint.setTextSize(text_size);
				bmp_w = (int) paint.measureText(mItemText);
				// The height adds 10 px below the descent, and the baseline sits at -ascent so the
				// tallest glyphs start at the top edge.
				bmp_h = (int) (paint.descent() - paint.ascent()) + 10;
				Bitmap bmp = Bitmap.createBitmap(bmp_w, bmp_h, Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(bmp);
				canvas.drawText(mItemText, 0, - paint.ascent(), paint);
				if (mItemRole != 0) {
					Matrix mtx = new Matrix();
					mtx.postRotate(mItemRole);
					Bitmap tmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
					bmp.recycle();
					bmp = tmp;
				}
				
				synchronized (ITEM_DRAW_SYNC) {
					// A first render with nothing placed puts the item at the origin and resets
					// the drag anchors there, so the first drag moves it from (0, 0).
					if (mItemBmpPosX == AREA_OVER && mItemBmpPosY == AREA_OVER && mItemBmp1 == null) {
						mItemBmpPosY = 0;
						mItemBmpPosX = 0;
						mActionDownY = 0;
						mActionDownX = 0;
						mItemBmpPosBackY = 0;
						mItemBmpPosBackX = 0;
					}
					
					if (mItemBmp1 != null) {
						mItemBmp1.recycle();
					}
					mItemBmp1 = bmp;
				}
				
				break;
			} else {
				paint.setTextSize(paint.getTextSize() - 5);
			}
		}
	}
	
	/**
	 * Decodes outside the lock, then stores the bitmap and id in the slot and clears any text so
	 * later rebuilds use the resource. An unknown slot number returns without broadcasting.
	 */
	public void setItemResId(int num, int rid) {
		Bitmap bmp = loadItemBmp(rid);
		synchronized (ITEM_DRAW_SYNC) {
			mItemText = "";
			switch (num) {
			case ITEM_NUM_1:
				mItemBmp1 = bmp;
				mItemBmpRid1 = rid;
				break;
			case ITEM_NUM_2:
				mItemBmp2 = bmp;
				mItemBmpRid2 = rid;
				break;
			case ITEM_NUM_3:
				mItemBmp3 = bmp;
				mItemBmpRid3 = rid;
				break;
			default:
				return;
			}
		}
		mContext.sendBroadcast(new Intent(Const.ACTION_ITEM_CHANGE));
	}
	
	/**
	 * Returns null for id 0, for a width other than the three presets, or for tools other than
	 * item, alphabet and item-line, which includes the frame tool. Example: medium width gives
	 * 120×120, or 60×60 for item-line.
	 */
	private Bitmap loadItemBmp(int rid) {
		Bitmap bmp = null;
		if (rid == 0) {
			return bmp;
		}
		
		int w = 0;
		int h = 0;
		
		switch (mLineWidth) {
		case DrawSurfaceView.PEN_WIDTH_TYPE_S:
			w = (int) (DrawSurfaceView.SCALE_S);
			h = w;
			break;
		case DrawSurfaceView.PEN_WIDTH_TYPE_M:
			w = (int) (DrawSurfaceView.SCALE_M);
			h = w;
			break;
		case DrawSurfaceView.PEN_WIDTH_TYPE_L:
			w = (int) (DrawSurfaceView.SCALE_L);
			h = w;
			break;
		default:
			return bmp;
		}
		
		switch (mDrawTool) {
		case DRAW_TOOL_ITEM:
		case DRAW_TOOL_ALPHABET:
			break;
		case DRAW_TOOL_ITEM_LINE:
			h *= 0.5f;
			w *= 0.5f;
			break;
		default:
			return bmp;
		}
		
		bmp = BitmapFactory.decodeResource(mContext.getResources(), rid);
		Matrix matrix = new Matrix();
		matrix.postRotate(mItemRole);
		float scaleW, scaleH;
		scaleW = (float) w / bmp.getWidth();
		scaleH = (float) h / bmp.getHeight();
		// Rotation is applied first, then scale factors computed from the unrotated size.
		matrix.postScale(scaleW, scaleH);
		Bitmap tmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp.recycle();
		bmp = tmp;

		// The alphabet tool tints the image: every pixel other than 0 keeps its alpha and takes
		// the RGB of mPencilColor1. Example: 0x80123456 with red 0xFFFF0000 becomes 0x80FF0000.
		if (mDrawTool == DRAW_TOOL_ALPHABET) {
			Bitmap bmp2 = bmp.copy(Bitmap.Config.ARGB_4444, true);
			bmp.recycle();
			bmp = bmp2;
			
			int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
			for (int i = 0; i < pixels.length; i++) {
				if (pixels[i] != Color.TRANSPARENT) {
					pixels[i] = (pixels[i] & 0xFF000000) + (mPencilColor1 & 0x00FFFFFF);
				}
			}
			bmp.setPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		}
		
		return bmp;
	}
	
	/**
	 * Composes one frame: white, then the photo, then any buffered points flushed into the layer
	 * by the current tool's routine, then the layer. Item tools draw the pending item on top with
	 * a red outline without committing it. The frame tool draws its composite plus the confirm and
	 * cancel ovals.
	 */
	private void doDraw() {
		Canvas	canvas	= null;
		try {
			canvas	= getHolder().lockCanvas();
			if (canvas != null) {
				canvas.save();
	    		canvas.drawColor(Color.WHITE);
	    		
	    		synchronized (DRAW_BASE_SYNC) {
		    		if (mBaseBmp != null && !mBaseBmp.isRecycled()) {
		    			canvas.drawBitmap(mBaseBmp, 0, 0, null);
		    		}
		
		    		// Points are flushed here, on the render thread, so strokes reach the layer
		    		// only as frames are drawn. Pen, double pen and spray draw straight into the
		    		// layer, while felt pen and eraser edit its pixels through a mask.
		    		if (mLines.size() != 0) {
		    			switch (mDrawTool) {
		    			case DRAW_TOOL_PEN:
		    			case DRAW_TOOL_DUBLE_PEN:
		    				drawLines(canvas, 0, 0);
		    				break;
		    			case DRAW_TOOL_ERASER:
		    				drawEraser(canvas);
		    				break;
		    			case DRAW_TOOL_SPRAY:
		    				drawSprayPen();
		    				break;
		    			case DRAW_TOOL_FELTPEN:
		    				drawFeltPen(canvas);
		    				break;
		    			}
		    		}
		    		
		    		if (mLayerBmp != null && !mLayerBmp.isRecycled()) {
		    			canvas.drawBitmap(mLayerBmp, 0, 0, null);
		    		}
	    		}
	    		
	    		if (mDrawTool == DRAW_TOOL_ITEM 
	    				|| mDrawTool == DRAW_TOOL_ALPHABET
	    				|| mDrawTool == DRAW_TOOL_TTF) {
	    			synchronized (ITEM_DRAW_SYNC) {
		    			if (mItemBmp1 != null) {
		    				if (mItemBmpPosX != AREA_OVER || mItemBmpPosX != AREA_OVER) {
		    					canvas.drawBitmap(mItemBmp1, mItemBmpPosX, mItemBmpPosY, null);
		    					Paint paint = new Paint();
		    					paint.setColor(Color.RED);
		    					paint.setStyle(Paint.Style.STROKE);
		    					canvas.drawRect(mItemBmpPosX, mItemBmpPosY, 
		    							mItemBmpPosX + mItemBmp1.getWidth(), 
		    							mItemBmpPosY + mItemBmp1.getHeight(), 
		    							paint);
		    				}
		    			} 
	    			}
	    		} if (mDrawTool == DRAW_TOOL_FRAME) {
	    			synchronized (ITEM_DRAW_SYNC) {
	    				if (mItemBmp1 != null) {
	    					canvas.drawBitmap(mItemBmp1, 0, 0, null);
	    					drawSelectFrame(canvas);
	    				}
	    			}
	    		}
	    		canvas.restore();
				getHolder().unlockCanvasAndPost(canvas);
			}
		} catch (OutOfMemoryError e) {
			// A canvas left locked would keep every later frame from drawing.
			if (canvas != null) {
				getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}
	
	/**
	 * Draws the confirm and cancel labels and ovals at the same centres that onTouchEventForFrame
	 * hit-tests. Each label is centred on its point: x is the centre minus half the width, and the
	 * baseline is -ascent plus the centre minus half the text height. The ovals extend 20 px
	 * sideways and 10 px vertically past a text box sized to the larger of the two labels.
	 */
	private void drawSelectFrame(Canvas canvas) {
		int oval_x = mDispW / 4;
		int oval_y = mDispH / 4 * 3;
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		
		int size = 30;
		paint.setTextSize(size);
		String text = mContext.getString(R.string.text_definition);
		int bmp_w = (int) paint.measureText(text);
		int bmp_h = (int) (paint.descent() - paint.ascent());
		canvas.drawText(text, oval_x - bmp_w / 2, 
				(int) - paint.ascent() + oval_y - bmp_h / 2, paint);
		
		text = mContext.getString(R.string.text_cancel);
		int bmp_w2 = (int) paint.measureText(text);
		int bmp_h2 = (int) (paint.descent() - paint.ascent());
		// 両方の楕円は大きい方の文字サイズに合わせる
		if (bmp_w < bmp_w2) {
			bmp_w = bmp_w2;
		}
		if (bmp_h < bmp_h2) {
			bmp_h = bmp_h2;
		}
		RectF oval1 = new RectF(oval_x - bmp_w / 2, oval_y - bmp_h / 2, 
				oval_x - bmp_w / 2 + bmp_w, oval_y - bmp_h / 2 + bmp_h);
		RectF oval2 = new RectF(oval_x * 3 - bmp_w2 / 2, oval_y - bmp_h2 / 2, 
				oval_x * 3 - bmp_w2 / 2 + bmp_w2, oval_y - bmp_h2 / 2 + bmp_h2);
		canvas.drawText(text, oval_x * 3 - bmp_w2 / 2, 
				(int) - paint.ascent() + oval_y - bmp_h2 / 2, paint);
		
		RectF oval = new RectF(oval1.left - 20, oval1.top - 10, 
				oval1.left + bmp_w + 20, oval1.top + bmp_h + 10);
		
		RectF cancel_oval = new RectF(oval2.left - 20, oval2.top - 10, 
				oval2.left + bmp_w + 20, oval2.top + bmp_h + 10);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		canvas.drawOval(oval, paint);
		canvas.drawOval(cancel_oval, paint);
	}
	
	/**
	 * Bounding box of the buffered points, widened by 1.5 times the line width and clipped to the
	 * display. Example: points spanning x 100–140 and y 50–60 with width 8 widen by 12 to x 88–152
	 * and y 38–72.
	 */
	private int[] getPosMinMax() {
		int min_x = -1;
		int min_y = -1;
		int max_x = -1;
		int max_y = -1;
		synchronized (LINE_SYNC) {
			for (int i = 0; i < mLines.size(); i += 2) {
				int x = mLines.get(i).intValue();
				int y = mLines.get(i+1).intValue();
				
				if (min_x == -1 || min_y == -1 || max_x == -1 || max_y == -1) {
					min_x = x;
					min_y = y;
					max_x = x;
					max_y = y;
				} else {
					if (x < min_x) {
						min_x = x;
					}
					if (y < min_y) {
						min_y = y;
					}
					if (max_x < x) {
						max_x = x;
					}
					if (max_y < y) {
						max_y = y;
					}
				}
			}
		}
		
		int adj = (int) (mLineWidth * 1.5);
		min_x = min_x - adj;
		min_y = min_y - adj;
		if (min_x < 0) {
			min_x = 0;
		}
		if (min_y < 0) {
			min_y = 0;
		}
		max_x = max_x + adj;
		max_y = max_y + adj;
		if (mDispW < max_x) {
			max_x = mDispW;
		}
		if (mDispH < max_y) {
			max_y = mDispH;
		}
		
		return new int[]{min_x, min_y, max_x, max_y};
	}
	
	/**
	 * Renders the buffered segments, at twice the width, into a temporary bitmap the size of their
	 * box, offset so the box starts at 0. It then blends the felt colour into every layer pixel
	 * that the mask covers.
	 */
	private void drawFeltPen(Canvas canvas) {
		int[] array = getPosMinMax();
		int min_x = array[0];
		int min_y = array[1];
		int max_x = array[2];
		int max_y = array[3];
		
		if (min_x == -1 && min_y == -1 && max_x == -1 && max_y == -1) {
			return;
		}
		
		if (min_x < 0) {
			min_x = 0;
		}
		if (min_y < 0) {
			min_y = 0;
		}
		if (max_x < 0) {
			max_x = 0;
		}
		if (max_y < 0) {
			max_y = 0;
		} 
		if (mDispW < min_x) {
			min_x = mDispW;
		}
		if (mDispW < max_x) {
			max_x = mDispW;
		}
		if (mDispH < min_y) {
			min_y = mDispH;
		}
		if (mDispH < max_y) {
			max_y = mDispH;
		}
		
		final int W = max_x - min_x;
		final int H = max_y - min_y;
		
		if (W == 0 | H == 0) {
			return;
		}
		
		Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_4444);
		Canvas tmpCanvas = new Canvas(bmp);
		drawLines(tmpCanvas, min_x, min_y);
		int[] newPixels = new int[W * H];
		bmp.getPixels(newPixels, 0, W, 0, 0, W, H);
		bmp.recycle();
		
		int[] linePixels = new int[W * H];
		mLayerBmp.getPixels(linePixels, 0, W, min_x, min_y, W, H);
		Paint paint = new Paint();
		paint.setColor(mPencilColor1);
		paint.setAlpha(ALPHA);
		// blend forces partial alpha to ALPHA, so repeated felt pen passes over a transparent area
		// stay at alpha 160 instead of building up to opaque.
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				if ((newPixels[y * W + x] & 0xFFFFFFFF) != Color.TRANSPARENT) {
					linePixels[y * W + x] = blend(paint.getColor(), linePixels[y * W + x]);
				}
			}
		}
		mLayerBmp.setPixels(linePixels, 0, W, min_x, min_y, W, H);
	}
	
	/**
	 * Source-over compositing in 0–1 floats: alpha is da + (1 − da)·sa, and each channel is (s·sa
	 * + d·da·(1 − sa)) / alpha. Example: felt red at alpha 160 (0.627) over opaque white gives
	 * alpha 1, red 255 and green 0.373 · 255 = 95.
	 */
	private int blend(int colorA, int colorB)
	{
		int sa = ((colorA >> 24) & 0xFF);
		int sr = ((colorA >> 16) & 0xFF);
		int sg = ((colorA >>  8) & 0xFF);
		int sb = ((colorA      ) & 0xFF);
		int da = ((colorB >> 24) & 0xFF);
		int dr = ((colorB >> 16) & 0xFF);
		int dg = ((colorB >>  8) & 0xFF);
		int db = ((colorB      ) & 0xFF);
		int a, r, g, b;
		// Two transparent inputs give transparent black, which also avoids dividing by a zero
		// alpha.
		if (sa + da == 0) {
			a = r = g = b = 0;
		}
		else {
			float dst_sr = (float)sr/255;
			float dst_sg = (float)sg/255;
			float dst_sb = (float)sb/255;
			float dst_sa = (float)sa/255;
			float dst_dr = (float)dr/255;
			float dst_dg = (float)dg/255;
			float dst_db = (float)db/255;
			float dst_da = (float)da/255;
			final float dst_a = dst_da + (1.0f - dst_da) * dst_sa;
			final float dst_r = (dst_sr * dst_sa + dst_dr * dst_da * (1.0f - dst_sa)) / dst_a;
			final float dst_g = (dst_sg * dst_sa + dst_dg * dst_da * (1.0f - dst_sa)) / dst_a;
			final float dst_b = (dst_sb * dst_sa + dst_db * dst_da * (1.0f - dst_sa)) / dst_a;
			// 半透明部分はフェルトペンのアルファ値に揃える
			if (dst_a != 0.0f && dst_a != 1.0f) {
				a = ALPHA;
			}
			else {
				a = (int) (dst_a * 255.0f);
			}
			r = (int) (dst_r * 255.0f);
			g = (int) (dst_g * 255.0f);
			b = (int) (dst_b * 255.0f);
		}
		return Color.argb(a, r, g, b);
	}
	
	/**
	 * Renders the buffered segments in red, at three times the width, into a temporary RGB_565
	 * mask. Every layer pixel whose mask pixel has any nonzero RGB is then made fully transparent.
	 * Only the layer is erased; the photo is untouched.
	 */
	private void drawEraser(Canvas canvas) {
		int[] array = getPosMinMax();
		int min_x = array[0];
		int min_y = array[1];
		int max_x = array[2];
		int max_y = array[3];
		
		if (min_x == -1 || min_y == -1 || max_x == -1 || max_y == -1) {
			return;
		}
		
		final int W = max_x - min_x;
		final int H = max_y - min_y;
		
		// A zero or negative box size leaves the layer as it is.
		if (W * H <= 0) {
			return;
		}
		
		Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
		Canvas tmpCanvas = new Canvas(bmp);
		drawLines(tmpCanvas, min_x, min_y);
		int[] newPixels = new int[W * H];
		bmp.getPixels(newPixels, 0, W, 0, 0, W, H);
		bmp.recycle();
		
		int[] linePixels = new int[W * H];
		mLayerBmp.getPixels(linePixels, 0, W, min_x, min_y, W, H);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				if ((newPixels[y * W + x] & 0x00FFFFFF) != 0) {
					linePixels[y * W + x] = Color.argb(0, 0, 0, 0);
				}
			}
		}
		mLayerBmp.setPixels(linePixels, 0, W, min_x, min_y, W, H);
	}
	
	/**
	 * Stamps a filled round dot of the stroke's width at the start of a stroke. Pen and double pen
	 * draw straight into the layer; felt pen and eraser draw into the given mask canvas at two and
	 * three times the width. The double pen adds a fully opaque inner dot of half the radius in
	 * the second colour, so width 8 gives radii 4 and 2.
	 */
	private void drawCircle(Canvas canvas, float x, float y) {
		int width = mLineWidth;
		
		Canvas tmpCanvas = new Canvas(mLayerBmp);
		Paint  paint    = new Paint();
		switch (mDrawTool) {
		case DRAW_TOOL_PEN:
		case DRAW_TOOL_DUBLE_PEN:
			paint.setColor(mPencilColor1);
			break;
		case DRAW_TOOL_FELTPEN:
			tmpCanvas = canvas;
			width *= 2;
			paint.setColor(mPencilColor1);
			break;
		case DRAW_TOOL_ERASER:
			tmpCanvas = canvas;
			width *= 3;
			paint.setColor(Color.RED);
			break;
		default:
			return;
		}
		
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		tmpCanvas.drawCircle(x, y, width / 2, paint);
		if (mDrawTool == DRAW_TOOL_DUBLE_PEN) {
			paint.setColor(mPencilColor2);
			paint.setAlpha(255);
			tmpCanvas.drawCircle(x, y, (width / 2) / 2, paint);
		}
	}
	
	/**
	 * Joins consecutive buffered points with lines, then keeps the last point so the next pass
	 * continues from it. tmpX and tmpY shift the coordinates into a mask canvas, while pen and
	 * double pen draw into the layer.
	 */
	private void drawLines(Canvas canvas, float tmpX, float tmpY) {
		int width = mLineWidth;
		
		Canvas tmpCanvas = new Canvas(mLayerBmp);
		Paint  paint    = new Paint();
		switch (mDrawTool) {
		case DRAW_TOOL_PEN:
			paint.setColor(mPencilColor1);
			break;
		case DRAW_TOOL_FELTPEN:
			tmpCanvas = canvas;
			width *= 2;
			paint.setColor(mPencilColor1);
			break;
		case DRAW_TOOL_ERASER:
			tmpCanvas = canvas;
			width *= 3;
			paint.setColor(Color.RED);
			break;
		case DRAW_TOOL_DUBLE_PEN:
			// The double pen widens the outer line: small 3 becomes 6, medium 8 becomes 12 and
			// large 14 becomes 21.
			if (width == DrawSurfaceView.PEN_WIDTH_TYPE_S) {
				width *= 2.0f;
			} else {
				width *= 1.5f;
			}
			paint.setColor(mPencilColor1);
			break;
		default:
			return;
		}
		
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(width);
		paint.setStrokeCap(Paint.Cap.ROUND);
		synchronized (LINE_SYNC) {
			// The start dot is drawn once per stroke and then cleared; the double pen remembers it
			// to connect the dot to the stroke.
			if (mCirclePosX != AREA_OVER && mCirclePosY != AREA_OVER) {
				drawCircle(canvas, mCirclePosX - tmpX, mCirclePosY - tmpY);
				if (DRAW_TOOL_DUBLE_PEN == mDrawTool) {
					mCircleBackPosX = mCirclePosX;
					mCircleBackPosY = mCirclePosY;
				}
				
				mCirclePosX = mCirclePosY = AREA_OVER;
			}
			
			if (DRAW_TOOL_DUBLE_PEN == mDrawTool) {
				paint.setStrokeCap(Paint.Cap.BUTT);
				// Once at least two points are buffered, a butt-capped line joins the remembered
				// start dot to the second buffered point, and the remembered dot is cleared.
				if (2 <= mLines.size() / 2 && mCircleBackPosX != AREA_OVER 
						&& mCircleBackPosY != AREA_OVER) {
					float x = mLines.get(2);
					float y = mLines.get(3);
					tmpCanvas.drawLine(mCircleBackPosX, mCircleBackPosY, x, y, paint);
					mCircleBackPosX = mCircleBackPosY = AREA_OVER;
				}
				
				// This is the outer pass in the first colour; the first segment keeps the butt cap
				// and later segments are round.
				float x = -1;
				float y = -1;
				float x_tmp = -1;
				float y_tmp = -1;
				for (int i = 0; i < mLines.size(); i = i + 2) {
					if (i != 0) {
						tmpCanvas.drawLine(x, y, mLines.get(i), mLines.get(i+1), paint);
						paint.setStrokeCap(Paint.Cap.ROUND);
					}
					x = mLines.get(i);
					y = mLines.get(i+1);
				}
				
				// This is the inner pass in the second colour, fully opaque, at a third of the
				// outer width, so 12 gives 4.
				paint.setStrokeWidth(width / 3);
				paint.setColor(mPencilColor2);
				paint.setAlpha(255);
				paint.setStrokeCap(Paint.Cap.ROUND);
				for (int i = 0; i < mLines.size(); i = i + 2) {
					if (i != 0) {
						tmpCanvas.drawLine(x, y, mLines.get(i), mLines.get(i+1), paint);
					}
					x_tmp = x;
					y_tmp = y;
					x = mLines.get(i);
					y = mLines.get(i+1);
				}
				
				// The last two points are kept, so the next pass redraws the previous final
				// segment before the new ones.
				mLines.clear();
				if (x_tmp != -1 && y_tmp != -1) {
					mLines.add(x_tmp);
					mLines.add(y_tmp);
				}
				if (x != -1 && y != -1) {
					mLines.add(x);
					mLines.add(y);
				}
			} else {
				float x = -1;
				float y = -1;
				for (int i = 0; i < mLines.size(); i = i + 2) {
					if (i != 0) {
						tmpCanvas.drawLine(
								x - tmpX, 
								y - tmpY, 
								mLines.get(i) - tmpX, 
								mLines.get(i+1) - tmpY, 
								paint);
					}
					x = mLines.get(i);
					y = mLines.get(i+1);
				}
				mLines.clear();
				if (x != -1 && y != -1) {
					mLines.add(x);
					mLines.add(y);
				}
			}
		}
	}
	
	/**
	 * Fills each buffered segment with spray dabs of 1.8 times the line width, stepping a third of
	 * the dab size at a time from the newer point back toward the older one. A single point gets
	 * one dab, and the last point is kept for the next pass.
	 */
	private void drawSprayPen() {
		if (mDrawTool != DRAW_TOOL_SPRAY) {
			return;
		}
		
		int size = (int) (mLineWidth * 1.8f);
		
		Canvas tmpCanvas = new Canvas(mLayerBmp);
		synchronized (LINE_SYNC) {
			int x_tmp = -1;
			int y_tmp = -1;
			for (int i = 0; i < mLines.size(); i = i + 2) {
				int x = mLines.get(i).intValue();
				int y = mLines.get(i+1).intValue();
				if (i > 0) {
					// The direction flags point from the newer point toward the older one (−1, 1,
					// or 0 when equal), and the rates scale the shorter axis so the dabs follow
					// the segment. Example: width 8 gives size 14 and a step of about 4.67. From
					// (100, 100) back to (130, 110) the rates are 1 and 1/3, so dabs fall at (100,
					// 100), (104, 101), (109, 103) and so on while j is below 30.
					float flg_x = x_tmp < x ? -1 : 1;
					float flg_y = y_tmp < y ? -1 : 1;
					if (x == x_tmp) {
						flg_x = 0;
					}
					if (y == y_tmp) {
						flg_y = 0;
					}
					int x_size = x - x_tmp >= 0 ? x - x_tmp : x_tmp - x;
					int y_size = y - y_tmp >= 0 ? y - y_tmp : y_tmp - y;
					int max = x_size < y_size ? y_size : x_size;
					float x_rate = x_size < y_size ? (float) x_size / y_size : 1.0f;
					float y_rate = y_size < x_size ? (float) y_size / x_size : 1.0f;
					for (float j = 0; j < max; j = j + (float) size / 3.0f) {
						int tmp_x = x + (int) (j * x_rate * flg_x);
						int tmp_y = y + (int) (j * y_rate * flg_y);
						// A dab position with a negative coordinate ends the segment early.
						if (tmp_x < 0 || tmp_y < 0) {
							break;
						}
						drawSprayCircle(tmpCanvas, tmp_x, tmp_y, size, mPencilColor1);
					}
				} else {
					drawSprayCircle(tmpCanvas, x, y, size, mPencilColor1);
				}
				x_tmp = x;
				y_tmp = y;
			}
			mLines.clear();
			mLines.add((float) x_tmp);
			mLines.add((float) y_tmp);
		}
	}
	
	/**
	 * Scans the size-by-size square around the centre on every second row, skipping points farther
	 * than size / 2 from the centre. Each remaining point is painted only when both random
	 * booleans come out false, a 1 in 4 chance. It gets a random stroke of 1–5 px and an alpha of
	 * 10–59, so the dab builds up unevenly.
	 */
	public static void drawSprayCircle(Canvas canvas, int x, int y, int size, int color) {
		// The square's corner is clamped at 0; the distance test still uses the real centre.
		int start_x = x - size / 2;
		int start_y = y - size / 2;
		if (start_x < 0) {
			start_x = 0;
		}
		if (start_y < 0) {
			start_y = 0;
		}
		
		final Random random = new Random();
		Paint paint = new Paint();
		paint.setColor(color);
		Point xy = new Point();
		for (int h = 0; h < size; h += 2) {
			// 横方向は直前に打った点の太さだけ進める
			int stroke = 1;
			for (int w = 0; w < size; w += stroke) {
				xy.set(start_x + w, start_y + h);
				int dx = x - xy.x;
				int dy = y - xy.y;
				double distance = Math.sqrt(dx * dx + dy * dy);
				if (size / 2 < distance) {
					continue;
				}
				if ((xy.x < 0) && (canvas.getWidth() < xy.x) 
						&& (xy.y < 0) && (canvas.getHeight() < xy.y)) {
					break;
				}
				
				boolean isBlank = random.nextBoolean() || random.nextBoolean();
				if (!isBlank) {
					stroke = random.nextInt(5) + 1;
					int alpha = random.nextInt(50) + 10;
					paint.setStrokeWidth(stroke);
					paint.setAlpha(alpha);
					canvas.drawPoint(xy.x, xy.y, paint);
				}
			}
		}
	}
	
	/**
	 * Queues a whitening job and reports whether it was accepted. It returns false when there is
	 * no base bitmap or a job is already pending. It returns true without work when d matches the
	 * current level and force is off, and otherwise true once the dialog and worker are posted.
	 * loadBaseBmp calls it with force while holding DRAW_BASE_SYNC, and the worker waits for that
	 * lock before it touches the new bitmap.
	 */
	public boolean setContrast(final int d, final boolean force) {
		synchronized (DRAW_BASE_SYNC) {
			if (mBaseBmp == null || mBaseBmp.isRecycled()) {
				return false;
			}
		}
		
		synchronized (CONTRAST_SYNC) {
			if (mContrastRun) {
				return false;
			}
			
			if (!force && mContrastBack == d) {
				return true;
			}
			mContrastRun = true;
		}
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				final ProgressDialog dialog = new ProgressDialog(mContext);
				dialog.setMessage(mContext.getString(R.string.msg_whitening));
				dialog.setCancelable(false);
				dialog.show();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						setContrast(d);
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if (dialog.isShowing()) {
									dialog.dismiss();
								}	
							}
						});
						// The flag is cleared only after the work, so calls made during the run
						// get false.
						synchronized (CONTRAST_SYNC) {
							mContrastRun = false;
						}
					}
					
				}).start();
			}
		});
		return true;
	}
	
	/**
	 * Runs on a worker thread under DRAW_BASE_SYNC. The first call on a loaded base snapshots its pixels into
	 * mBasePixelsBack, and every later call starts from that snapshot, so contrast steps never
	 * compound. Setting d back to 0 restores the snapshot unchanged.
	 */
	private void setContrast(int d) {
		System.gc();
		synchronized (DRAW_BASE_SYNC) {
			try {
				// The level is stored before the bitmap check, so it is remembered even when no
				// base is loaded and loadBaseBmp can reapply it.
				mContrastBack = d;
				if (mBaseBmp == null || mBaseBmp.isRecycled()) {
					return;
				}
				
				int width = mBaseBmp.getWidth();
				int height = mBaseBmp.getHeight();
				
				if (mBasePixelsBack == null) {
					mBasePixelsBack = new int[width * height];
					mBaseBmp.getPixels(mBasePixelsBack, 0, width, 0, 0, width, height);
				}
				int[] newPixels = new int[width * height];
				for (int i = 0; i < mBasePixelsBack.length; i++) {
					newPixels[i] = mBasePixelsBack[i];
				}
				
				// Level 0 writes back the snapshot copy as it is.
				if (d != 0) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							newPixels[y * width + x] = whitening(newPixels[y * width + x], d);
						}
					}
				}
				mBaseBmp.setPixels(newPixels, 0, width, 0, 0, width, height);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}	
		System.gc();
	}
	
	public int getContrast() {
		return mContrastBack;
	}
	
    /**
     * Brightens dark pixels, then lowers the saturation of warm hues over at most d steps,
     * stopping as soon as the colour falls outside every band. Hues 10–45 with saturation
     * 0.22–0.67 lose 0.05 per step. Otherwise, hues 0–75 lose 0.035 while saturation is 0.22–0.85,
     * and 0.02 while it is 0.22–0.95. Example: hue 30, saturation 0.5 and d 3 give 0.45, 0.40,
     * 0.35.
     */
    public static int whitening(int color, int d) {
    	if (d == 0) {
    		return color;
    	}
    	
    	color = brightness(color, d);
    	
		HSV hsv = new HSV(color);
		for (int i = 0; i < d; i++) {
			if (10.0f <= hsv.h && hsv.h <= 45.0f 
					&& 0.22 <= hsv.s && hsv.s <= 0.67f) {
				hsv.s -=  0.05f;
			} else if (0.0f <= hsv.h && hsv.h <= 75.0f 
					&& 0.22 <= hsv.s && hsv.s <= 0.85f) {
				hsv.s -=  0.035f;
			} else if (0.0f <= hsv.h && hsv.h <= 75.0f 
					&& 0.22 <= hsv.s && hsv.s <= 0.95f) {
				hsv.s -= 0.02f;
			} else {
				break;
			}
			
			// Keeps h within 0–360 and s and v within 0–1 before the next step.
			if (360.0f < hsv.h) {
				hsv.h = 360.0f;
			}
			if (1.0f < hsv.s) {
				hsv.s = 1.0f;
			}
			if (1.0f < hsv.v) {
				hsv.v = 1.0f;
			}
			if (hsv.h < 0.0f) {
				hsv.h = 0.0f;
			}
			if (hsv.s < 0.0f) {
				hsv.s = 0.0f;
			}
			if (hsv.v < 0.0f) {
				hsv.v = 0.0f;
			}
		}
		
		ARGB argb = new ARGB(hsv);
		color = argb.toColor();

    	return color;
    }
    
    /**
     * Raises the YCrCb luma by 4% per step, for at most d steps, while it is 80 or less, capping
     * it at 255. Example: Y 70 with d 3 gives 72.8, 75.7, 78.7, while Y 78 stops after one step at
     * 81.1.
     */
    private static int brightness(int color, int d) {
    	YCrCb ycc = new YCrCb(color);
    	for (int i = 0; i < d; i++) {
    		if (80.0f < ycc.Y) {
    			break;
    		}
    		
    		float rate = 1.00f;
    		rate += 1.0f * 0.04f;
    		
    		ycc.Y *= rate;
    		if (255.0f < ycc.Y) {
    			ycc.Y = 255.0f;
    		}
    	}
    	return ycc.toColor();
    }
    
    /**
     * Commits one slot's bitmap into the layer at the current item position; nothing happens when
     * no position is set or the slot is empty.
     */
    private void drawItemBmp(int num) {
    	synchronized (ITEM_DRAW_SYNC) {
    		if (mItemBmpPosX != AREA_OVER || mItemBmpPosY != AREA_OVER) {
	    		Canvas canvas = new Canvas(mLayerBmp);
	    		switch (num) {
	    		case ITEM_NUM_1:
	    			if (mItemBmp1 != null) {
	    				canvas.drawBitmap(mItemBmp1, mItemBmpPosX, mItemBmpPosY, null);
	    			}
	    			break;
	    		case ITEM_NUM_2:
	    			if (mItemBmp2 != null) {
	    				canvas.drawBitmap(mItemBmp2, mItemBmpPosX, mItemBmpPosY, null);
	    			}
	    			break;
	    		case ITEM_NUM_3:
	    			if (mItemBmp3 != null) {
	    				canvas.drawBitmap(mItemBmp3, mItemBmpPosX, mItemBmpPosY, null);
	    			}
	    			break;
	    		}	
    		}
    	}
    }
    
	/**
	 * Decodes mFilePath as RGB_565 at the requested size and orientation. mDispW and mDispH are
	 * taken from the decoded bitmap, and a failed decode leaves them as they were. A stored
	 * whitening level is queued again because the decoded pixels are unwhitened.
	 */
	private void loadBaseBmp(int w, int h) {
		synchronized (DRAW_BASE_SYNC) {
			if (mBaseBmp != null && !mBaseBmp.isRecycled()) {
				mBaseBmp.recycle();
				mBaseBmp = null;
			}
			mBaseBmp = BitmapUtil.loadBitmap(mFilePath, w, h, Bitmap.Config.RGB_565, mOrientation);
			// The contrast snapshot belongs to the old bitmap; the next pass takes a new one.
			mBasePixelsBack = null;
			if (mContrastBack != 0) {
				setContrast(mContrastBack, true);
			}
		}
		if (mBaseBmp != null) {
			mDispW = mBaseBmp.getWidth();
			mDispH = mBaseBmp.getHeight();
		}
	}
	
	/**
	 * Picks the layer's source. An existing layer is written to a temporary file in the cache
	 * folder and decoded again at the new size and orientation, so the drawing survives reloads.
	 * Otherwise the cached layer from the database is decoded, or a blank transparent layer the
	 * size of the base is made. Nothing happens without a base bitmap.
	 */
	private void loadLayerBmp(int w, int h) {
		synchronized (DRAW_BASE_SYNC) {
			if (mBaseBmp == null || mBaseBmp.isRecycled()) {
				return;
			}
			
			if (mLayerBmp != null && !mLayerBmp.isRecycled()) {
				String cashDir = mContext.getString(R.string.other_cache_dir);
				File dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + cashDir);
				final String name = dir.getAbsolutePath() + "/" + ".tmp";
				BitmapSave.save(name, mLayerBmp);
				mLayerBmp.recycle();
				mLayerBmp = null;
				mLayerBmp = BitmapUtil.loadBitmap(name, w, h, Bitmap.Config.ARGB_4444, mOrientation);
			} else  if (mCreateCashFile != null && !mCreateCashFile.equals("")) {
				mLayerBmp = BitmapUtil.loadBitmap(mCreateCashFile, w, h, Bitmap.Config.ARGB_4444, mOrientation);
			} else {	
				mLayerBmp = Bitmap.createBitmap(mBaseBmp.getWidth(), mBaseBmp.getHeight(), Bitmap.Config.ARGB_4444);
			}	
			// Canvas needs a mutable bitmap, so an immutable decoded layer is copied.
			if (mLayerBmp != null && !mLayerBmp.isMutable()) {
				mLayerBmp = mLayerBmp.copy(Bitmap.Config.ARGB_4444, true);
			}
		}
	}
	
	/**
	 * Both loads share one DRAW_BASE_SYNC hold, so doDraw cannot draw between them. The base comes
	 * first because the layer depends on it.
	 */
	private void load(int w, int h) {
		synchronized (DRAW_BASE_SYNC) {
			loadBaseBmp(w, h);
			loadLayerBmp(w, h);
		}
	}
}
