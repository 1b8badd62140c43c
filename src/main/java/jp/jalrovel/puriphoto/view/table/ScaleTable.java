/*
 * Builds the pen-width table: three tiles for the small, medium and large widths, each an
 * orange-red filled rounded square that grows with the width. Choosing a tile passes that width
 * constant to the drawing surface's setLineWidth.
 */
package jp.jalrovel.puriphoto.view.table;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.jalrovel.puriphoto.view.DrawSurfaceView;

/**
 * 筆径テーブル.
 */
public class ScaleTable extends TableCreater {
	
	/** 筆径テーブル.*/
	private final static int[] TABLE_SCALE = {
		DrawSurfaceView.PEN_WIDTH_TYPE_S,
		DrawSurfaceView.PEN_WIDTH_TYPE_M,
		DrawSurfaceView.PEN_WIDTH_TYPE_L
	};
	
	public ScaleTable(Activity con, LinearLayout parent,
						DrawSurfaceView dsv) {
		super(con, parent, dsv);
	}

	@Override
	public void make(int tableIndex) {
		makeTableLayout(TABLE_SCALE, tableIndex);
	}

	@Override
	protected View onMakeView(int tableIndex) {
		ImageView row = null;
		if(TABLE_SCALE.length <= tableIndex) {
			
		} else {
			Paint p = new Paint();
			
			p.setStrokeWidth(1);
			p.setAntiAlias(true);
			p.setColor(0xFFFF4500);
			p.setStyle(Paint.Style.FILL);
			// With the FILL style, the stroke width has no effect on the filled rounded rectangle.
			p.setStrokeWidth(8);
			
			int x = 0;
			int y = 0;
	
			Bitmap bitmap = Bitmap.createBitmap(VIEW_W, VIEW_H, Bitmap.Config.ARGB_4444);
			Canvas cv = new Canvas(bitmap);
			// Left and top are half of 55, 45 or 29 by integer division. This gives squares
			// spanning 27–72 (45 px), 22–77 (55 px) and 14–85 (71 px), each with 8 px corner
			// radii.
			switch(TABLE_SCALE[tableIndex]) {
			case DrawSurfaceView.PEN_WIDTH_TYPE_S:
				x = 55 / 2;
				y = 55 / 2;
				cv.drawRoundRect(new RectF(x, y, 72, 72), 8, 8, p);
				break;
			case DrawSurfaceView.PEN_WIDTH_TYPE_M:
				x = 45 / 2;
				y = 45 / 2;
				cv.drawRoundRect(new RectF(x, y, 77, 77), 8, 8, p);
				break;
			case DrawSurfaceView.PEN_WIDTH_TYPE_L:
				x = 29 / 2;
				y = 29 / 2;
				cv.drawRoundRect(new RectF(x, y, 85, 85), 8, 8, p);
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
		makeTableLayout(TABLE_SCALE, pageNum);
	}

	/**
	 * Indexes of 3 and above are ignored.
	 */
	@Override
	protected void onSelect(int tableIndex) {
		// サイズのセット.
		if(tableIndex < TABLE_SCALE.length)
			mDrawView.setLineWidth(TABLE_SCALE[tableIndex]);
	}

}
