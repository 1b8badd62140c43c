/*
 * Builds the eraser table: three size tiles drawn as outline circles and a final red "ALL" tile. A
 * size tile sets the drawing surface's line width and broadcasts Const.ACTION_SCALE_CHANGE. The
 * ALL tile asks for confirmation before calling allClear on the drawing surface.
 */
package jp.jalrovel.puriphoto.view.table;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.util.Const;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;

public class EraserTable extends TableCreater {
	
	/** 消しゴム径表. */
	private final static int[] TABLE_ERASER = { DrawSurfaceView.PEN_WIDTH_TYPE_S, DrawSurfaceView.PEN_WIDTH_TYPE_M, DrawSurfaceView.PEN_WIDTH_TYPE_L, -1 };
	
	public EraserTable(Activity con, LinearLayout parent,
						DrawSurfaceView dsv) {
		super(con, parent, dsv);
	}

	@Override
	public void make(int tableIndex) {
		makeTableLayout(TABLE_ERASER, tableIndex);
	}

	@Override
	protected View onMakeView(int tableIndex) {
		ImageView row = null;
		if(TABLE_ERASER.length <= tableIndex) {
			
		} else {
			Paint p = new Paint();
			
			p.setAntiAlias(true);
			p.setStrokeWidth(1);
			p.setColor(Color.BLACK);
			p.setAlpha(170);
			p.setStyle(Paint.Style.STROKE);
	
			Bitmap bitmap = Bitmap.createBitmap(VIEW_W, VIEW_H, Bitmap.Config.ARGB_4444);
			Canvas cv = new Canvas(bitmap);
			// The entry -1 marks the ALL tile. Because switch labels must be distinct constants, a
			// width constant equal to -1 would not compile.
			switch(TABLE_ERASER[tableIndex]) {
			case DrawSurfaceView.PEN_WIDTH_TYPE_S:
				// Circle radii of 14, 20 and 33 px around centre (50, 50) preview the small,
				// medium and large sizes.
				cv.drawCircle(50, 50, 14, p);
				break;
			case DrawSurfaceView.PEN_WIDTH_TYPE_M:
				cv.drawCircle(50, 50, 20, p);
				break;
			case DrawSurfaceView.PEN_WIDTH_TYPE_L:
				cv.drawCircle(50, 50, 33, p);
				break;
			case -1:
				// "ALL"字を書く.
				p.setStyle(Paint.Style.FILL);
				p.setColor(Color.RED);
				p.setStrokeWidth(5);
				p.setTextSize(34);
				
				final String str = "ALL";
				// Centres the text: x and y place its measured box evenly in the tile. Since
				// ascent is negative, adding -ascent moves from the box top down to the baseline
				// that drawText expects.
				int w = (int)p.measureText(str);
				int h = (int)(p.descent() - p.ascent());
				int x = (VIEW_W - w) / 2;
				int y = (VIEW_H - h) / 2;
				cv.drawText(str, x, y + (int)-p.ascent(), p);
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
		makeTableLayout(TABLE_ERASER, pageNum);
	}

	@Override
	protected void onSelect(int tableIndex) {
		// サイズのセット.
		if(tableIndex < TABLE_ERASER.length) {
			// Only the positive button reaches allClear; the negative button closes the dialog
			// with no change.
			if(TABLE_ERASER[tableIndex] == -1) {
				// ALL DELETE.
				new AlertDialog.Builder(mContext)
					.setTitle(R.string.text_confirmation)
					.setMessage(R.string.msg_all_delete)
					.setPositiveButton(R.string.text_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mDrawView.allClear();
						}
					})
					.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 何もしない.
						}
					})
					.create().show();
			} else {
				// setLineWidth runs before sendBroadcast, so the new width is already stored when
				// the broadcast is sent.
				mDrawView.setLineWidth(TABLE_ERASER[tableIndex]);
				Intent i = new Intent(Const.ACTION_SCALE_CHANGE);
				mContext.sendBroadcast(i);
			}
		}
	}

}
