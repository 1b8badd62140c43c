/*
 * Builds the colour palette table: each of 15 swatches pairs a main colour from TABLE_COLOR_1 with
 * an outline colour at the same index in TABLE_COLOR_2. Swatches are drawn into fresh bitmaps
 * according to the drawing surface's current tool. Choosing one sets both colours on that surface.
 */
package jp.jalrovel.puriphoto.view.table;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.jalrovel.puriphoto.view.DrawSurfaceView;

/**
 * 色選択テーブル.
 */
public class ColorTable extends TableCreater {
	
	/** 通常色.*/
	private static final int[] TABLE_COLOR_1 = {
		// 黒
		0xFF000000,
		// 赤
		0xFFFF0000,
		// 緑
		0xFF33FF66,
		// 濃い緑
		0xFF339900,
		// 青
		0xFF00008B,
		// 水色
		0xFF00FFFF,
		// サクラ色
		(255 << 24) | (255 << 16) | (51 << 8) | 204,
		// 白っぽい
		0xFFFFCCFF,
		// 黄色
		0xFFFFFF00,
		// オレンジ
		0xFFFF6600,
		// 紫
		0xFF333399,
		// 紫
		0xFF9900CC,
		// 茶色
		0xFF993300,
		// 白
		0xFFFFFFFF,
		// グレー
		0xFF444444
	};
	/** 輪郭色.*/
	private final static int[] TABLE_COLOR_2 = {
		// オレンジ
		(255 << 24) | (255 << 16) | (153 << 8) | 51,
		// 黄色
		(255 << 24) | (255 << 16) | (255 << 8) | 0,
		// サクラ色
		(255 << 24) | (255 << 16) | (102 << 8) | 204,
		// 赤紫
		(255 << 24) | (255 << 16) | (0 << 8) | 153,
		// 赤
		(255 << 24) | (255 << 16) | (51 << 8) | 0,
		// 水色緑
		(255 << 24) | (0 << 16) | (255 << 8) | 0,
		// 水色
		(255 << 24) | (153 << 16) | (255 << 8) | 255,
		// 緑
		(255 << 24) | (0 << 16) | (153 << 8) | 0,
		// 黒
		(255 << 24) | (0 << 16) | (0 << 8) | 0,
		// 薄紫
		(255 << 24) | (153 << 16) | (153 << 8) | 204,
		// 黄色
		(255 << 24) | (255 << 16) | (255 << 8) | 0,
		// 水色
		(255 << 24) | (0 << 16) | (255 << 8) | 153,
		// オレンジ
		(255 << 24) | (255 << 16) | (204 << 8) | 0,
		// 紫
		(255 << 24) | (51 << 16) | (0 << 8) | 153,
		// 薄水色
		(255 << 24) | (204 << 16) | (255 << 8) | 255
	};
	
	public ColorTable(Activity con, LinearLayout parent,
			DrawSurfaceView dsv) {
		super(con, parent, dsv);
	}

	@Override
	public void make(int tableIndex) {
		makeTableLayout(TABLE_COLOR_1, tableIndex);
	}

	@Override
	protected View onMakeView(int tableIndex) {
		ImageView row = null;
		// An index at or past the 15 entries yields null instead of a view.
		if(TABLE_COLOR_1.length <= tableIndex) {
			
		} else {
			Paint p = new Paint();
			p.setStrokeWidth(1);
			p.setAntiAlias(true);
			
			Bitmap bitmap = Bitmap.createBitmap(VIEW_W, VIEW_H, Bitmap.Config.ARGB_4444);
			Canvas cv = new Canvas(bitmap);
			
			// The tool is read for every swatch, so the same palette is drawn differently for the
			// double pen than for any other tool.
			int tool = mDrawView.getDrawToolType();
			switch(tool) {
			// The double pen shows the fill colour as an outer ring (radius 33) and the outline
			// colour as an inner ring (radius 20).
			case DrawSurfaceView.DRAW_TOOL_DUBLE_PEN:
				// 通常色と輪郭色を二重の輪で表示.
				p.setStyle(Paint.Style.STROKE);
				
				// For white, a wider 8 px translucent black ring (alpha 68) is drawn first at the
				// same radius. Stroked on radius 33, it spans 29 to 37 while the 6 px ring spans
				// 30 to 36, leaving a 1 px dark edge on each side.
				if(TABLE_COLOR_1[tableIndex] == Color.WHITE) {
					p.setColor(Color.BLACK);
					p.setAlpha(68);
					p.setStrokeWidth(8);
					cv.drawCircle(50, 50, 33, p);
				}
				// setColor replaces the whole ARGB value, so the alpha of 68 set for the halo does
				// not carry over to this ring.
				p.setColor(TABLE_COLOR_1[tableIndex]);
				p.setStrokeWidth(6);
				cv.drawCircle(50, 50, 33, p);
				
				if(TABLE_COLOR_2[tableIndex] == Color.WHITE) {
					p.setColor(Color.BLACK);
					p.setAlpha(68);
					p.setStrokeWidth(8);
					cv.drawCircle(50, 50, 20, p);
				}
				p.setColor(TABLE_COLOR_2[tableIndex]);
				p.setStrokeWidth(6);
				cv.drawCircle(50, 50, 20, p);
				break;
			default:
				// Other tools show a filled disc of the main colour only, using Paint's default
				// FILL style. White gets a translucent black disc one pixel larger (radius 34)
				// underneath it.
				if(TABLE_COLOR_1[tableIndex] == Color.WHITE) {
					p.setColor(Color.BLACK);
					p.setAlpha(68);
					cv.drawCircle(50, 50, 34, p);
				}
				p.setColor(TABLE_COLOR_1[tableIndex]);
				cv.drawCircle(50, 50, 33, p);
				break;
			}
			
			row = new ImageView(mContext);
			row.setImageBitmap(bitmap);
			row.setLayoutParams(new LinearLayout.LayoutParams(VIEW_W, VIEW_H));
		}
		return row;
	}

	@Override
	protected void onPage(int pageNum) {
		makeTableLayout(TABLE_COLOR_1, pageNum);
	}

	@Override
	protected void onSelect(int tableIndex) {
		// 色のセット.
		if(tableIndex < TABLE_COLOR_1.length) {
			// Both arrays are indexed under the bound of TABLE_COLOR_1 alone, so TABLE_COLOR_2
			// must keep at least as many entries.
			mDrawView.setColor1(TABLE_COLOR_1[tableIndex]);
			mDrawView.setColor2(TABLE_COLOR_2[tableIndex]);
		}
	}

}
