/*
 * Builds the frame table and renders frame previews. Each of the 9 frames is a pair of stamp
 * drawables in TABLE_FRAME, with an icon at the same index in ICON_FRAME. The table shows the
 * icons and dims all but the first. Choosing one stores the pair as items 1 and 2 on the drawing
 * surface, then calls finishFrameItemSet. makeMiniIcon separately draws a pair as a ring of
 * alternating stamps on a 3-by-3 grid, optionally rotated.
 */
package jp.jalrovel.puriphoto.view.table;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.util.BitmapUtil;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;

/**
 * フレームテーブル.
 */
public class FrameTable extends TableCreater {
	
	/** フレームの上下左右セット. */
	private final static int[][] TABLE_FRAME = {
		{ R.drawable.stamp_1, R.drawable.stamp_6 },
		{ R.drawable.stamp_16, R.drawable.stamp_2 },
		{ R.drawable.stamp_19, R.drawable.stamp_18 },
		{ R.drawable.stamp_16, R.drawable.stamp_9 },
		{ R.drawable.stamp_15, R.drawable.stamp_21 },
		{ R.drawable.stamp_12, R.drawable.stamp_13 },
		{ R.drawable.stamp_3, R.drawable.stamp_5 },
		{ R.drawable.stamp_17, R.drawable.stamp_2 },
		{ R.drawable.stamp_10, R.drawable.stamp_23 }
	};
	/** フレームテーブル用アイコン. */
	private final static int[] ICON_FRAME = {
		R.drawable.frame_0,
		R.drawable.frame_1,
		R.drawable.frame_2,
		R.drawable.frame_3,
		R.drawable.frame_4,
		R.drawable.frame_5,
		R.drawable.frame_6,
		R.drawable.frame_7,
		R.drawable.frame_8
	};
	
	/**
	 * Zero-filled array with one slot per frame; this class passes it to makeTableLayout and
	 * compares against its length, but never reads its values.
	 */
	private int[] mDumyList = new int[TABLE_FRAME.length];
	
	public FrameTable(Activity con, LinearLayout parent,
						DrawSurfaceView dsv) {
		super(con, parent, dsv);
	}

	@Override
	public void make(int tableIndex) {
		makeTableLayout(mDumyList, tableIndex);
	}

	@Override
	protected View onMakeView(int tableIndex) {
		ImageView row = null;
		if(TABLE_FRAME.length <= tableIndex) {
			
		} else {
			Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), ICON_FRAME[tableIndex]);
			
			// Index 0 keeps its decoded icon as is. Every other icon is centred on a new
			// VIEW_W×VIEW_H bitmap under a translucent grey wash (alpha 85), and the decoded
			// original is recycled once copied.
			if(tableIndex > 0) {
				Bitmap bframe = Bitmap.createBitmap(VIEW_W, VIEW_H, Bitmap.Config.ARGB_4444);
				Canvas ca = new Canvas(bframe);
				ca.drawBitmap(bmp, (VIEW_W - bmp.getWidth()) / 2, (VIEW_H - bmp.getHeight()) / 2, null);
				ca.drawColor(Color.argb(85, 51, 51, 51));
				bmp.recycle();
				bmp = bframe;
			}
			
			row = new ImageView(mContext);
			row.setImageBitmap(bmp);
			row.setScaleType(ImageView.ScaleType.CENTER);
			row.setLayoutParams(new LinearLayout.LayoutParams(VIEW_W, VIEW_H));
		}
		return row;
	}

	@Override
	protected void onPage(int pageNum) {
		makeTableLayout(mDumyList, pageNum);
	}

	@Override
	protected void onSelect(int tableIndex) {
		// The bound comes from mDumyList, whose length equals that of TABLE_FRAME. Both items are
		// set before finishFrameItemSet is called.
		if(tableIndex < mDumyList.length) {
			mDrawView.setItemResId(DrawSurfaceView.ITEM_NUM_1, TABLE_FRAME[tableIndex][0]);
			mDrawView.setItemResId(DrawSurfaceView.ITEM_NUM_2, TABLE_FRAME[tableIndex][1]);
			mDrawView.finishFrameItemSet();
		}
	}

	/**
	 * True only for zero or negative indexes.
	 */
	@Override
	protected boolean checkTableIndex(int tableIndex) {
		return (0 >= tableIndex);
	}

	@Override
	protected boolean checkPageNum(int pageNum) {
		// Always false for this table.
		return false;
	}
	
	/** フレームのミニアイコンを生成する.
	 * @param con Context
	 * @param id1
	 * @param id2
	 * @param scale
	 * @param rotate
	 * @return 生成したアイコン. id1, id2 のどちらかが0ならnull.
	 */
	public static Bitmap makeMiniIcon(Activity con, int id1, int id2, int scale, int rotate) {
		if(id1 != 0 && id2 != 0) {
			// スケール調整しつつアイコン生成.
			int w = (int)(scale * 0.9f);
			// Worked example for scale 100: w = h = 90, sw = sh = 30, width_max = line_max = 3 and
			// both paddings are (90 - 90) / 2 = 0. Stamps therefore sit at 0, 30 and 60 on each
			// axis.
			int h = (int)(scale * 0.9f);
			
			Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			Canvas dcv = new Canvas(dst);
			
			// 1枚のスタンプのサイズ.
			final int sw = w / 3;
			final int sh = h / 3;
			// スタンプ＠枚数(横幅)
			final int width_max = dst.getWidth() / sw;
			// スタンプ＠枚数(縦幅)
			final int line_max = dst.getHeight() / sh;
			// 横のパディング
			final int padding_width = (dst.getWidth() - (width_max * sw)) / (width_max - 1);
			// 縦のパディング
			final int padding_height = (dst.getHeight() - (line_max * sh)) / (line_max - 1);
			
			// スタンプのロード.
			Bitmap bmp1 = BitmapUtil.loadBitmap(con, id1, sw, sh, Bitmap.Config.ARGB_4444, BitmapUtil.UNSPECIFIED);
			Bitmap bmp2 = BitmapUtil.loadBitmap(con, id2, sw, sh, Bitmap.Config.ARGB_4444, BitmapUtil.UNSPECIFIED);
			
			// 描画.
			Bitmap defBitmap = bmp1; // はじまりはbmp1, 2で互い違いにする.
			Bitmap bmp = defBitmap;
			int posX = 0;
			int posY = 0;
			for(int height = 0; height < line_max; ++height) {
				// 横に並んでいく.
				posX = 0;
				for(int width = 0; width < width_max; ++width) {
					// Cells off the outer row and column are skipped but still advance the
					// position and flip the stamp, which keeps the alternation in step.
					if(height != 0 && height != line_max - 1 && width != 0 && width != width_max -1) {
						// 内側は描かずに飛ばす.
						posX += (sw + padding_width);
						defBitmap = defBitmap == bmp1 ? bmp2 : bmp1;
						bmp = defBitmap;
						continue;
					}
					
					dcv.drawBitmap(bmp, posX, posY, null);
					defBitmap = defBitmap == bmp1 ? bmp2 : bmp1;
					bmp = defBitmap;
					posX += (sw + padding_width);
				}
				// 1枚分縦に移動.
				posY += (sh + padding_height);
				// Each new row restarts from bmp2 after an even row and from bmp1 after an odd
				// one. On the 3-by-3 grid this puts bmp1 at the four corners and bmp2 at the four
				// edge middles.
				defBitmap = height % 2 == 0 ? bmp2 : bmp1;
				bmp = defBitmap;
			}
			
			bmp1.recycle();
			bmp2.recycle();
			
			// -1 means no rotation; any other value turns the grid by that many degrees about its
			// centre into a new bitmap.
			if(rotate != -1) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate, dst.getWidth() / 2, dst.getHeight() / 2);
				dst = Bitmap.createBitmap(dst, 0, 0, dst.getWidth(), dst.getHeight(), matrix, true);
			}
			return dst;
		}
		return null;
	}

}
