/*
 * Builds the letter-stamp table from the 26 letter drawables A to Z. Each letter is loaded as an
 * 80×80 preview and passed through BitmapUtil.maskFrame together with the drawing surface's
 * current first pencil colour. Choosing a tile stores that drawable's resource id as item 1 on the
 * drawing surface.
 */
package jp.jalrovel.puriphoto.view.table;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.util.BitmapUtil;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;

/**
 * ABC表.
 */
public class AlphabetTable extends TableCreater {
	
	private static final int[] TABLE_ALPHABET = {
		R.drawable.item_1_a,
		R.drawable.item_1_b,
		R.drawable.item_1_c,
		R.drawable.item_1_d,
		R.drawable.item_1_e,
		R.drawable.item_1_f,
		R.drawable.item_1_g,
		R.drawable.item_1_h,
		R.drawable.item_1_i,
		R.drawable.item_1_j,
		R.drawable.item_1_k,
		R.drawable.item_1_l,
		R.drawable.item_1_m,
		R.drawable.item_1_n,
		R.drawable.item_1_o,
		R.drawable.item_1_p,
		R.drawable.item_1_q,
		R.drawable.item_1_r,
		R.drawable.item_1_s,
		R.drawable.item_1_t,
		R.drawable.item_1_u,
		R.drawable.item_1_v,
		R.drawable.item_1_w,
		R.drawable.item_1_x,
		R.drawable.item_1_y,
		R.drawable.item_1_z
	};
	
	public AlphabetTable(Activity con, LinearLayout parent,
						DrawSurfaceView dsv) {
		super(con, parent, dsv);
	}

	@Override
	public void make(int tableIndex) {
		makeTableLayout(TABLE_ALPHABET, tableIndex);
	}

	@Override
	protected View onMakeView(int tableIndex) {
		ImageView row = null;
		// An index at or past the 26 letters yields null instead of a view.
		if(TABLE_ALPHABET.length <= tableIndex) {			
		} else {
			Bitmap bmp = BitmapUtil.loadBitmap(mContext, TABLE_ALPHABET[tableIndex], 80, 80, Bitmap.Config.ARGB_4444, BitmapUtil.UNSPECIFIED);
			// The second colour is fully transparent unless the pencil colour is exactly white,
			// when a translucent black (alpha 68 of 255) is passed instead. The pencil colour is
			// read anew for every tile.
			int fcol = 0x00000000;
			int bcol = mDrawView.getPencilColor1();
			if(bcol == Color.WHITE) {
				fcol = Color.argb(68, 0, 0, 0);
			}
			BitmapUtil.maskFrame(bmp, bcol, fcol);
			
			row = new ImageView(mContext);
			row.setImageBitmap(bmp);
			row.setScaleType(ImageView.ScaleType.CENTER);
			row.setLayoutParams(new LinearLayout.LayoutParams(VIEW_W, VIEW_H));
		}
		return row;
	}

	@Override
	protected void onPage(int pageNum) {
		makeTableLayout(TABLE_ALPHABET, pageNum);
	}

	/**
	 * Indexes at or beyond 26 are ignored; only the resource id is stored, and nothing is drawn
	 * here.
	 */
	@Override
	protected void onSelect(int tableIndex) {
		// 文字のセット.
		if(tableIndex < TABLE_ALPHABET.length)
			mDrawView.setItemResId(DrawSurfaceView.ITEM_NUM_1, TABLE_ALPHABET[tableIndex]);
	}

}
