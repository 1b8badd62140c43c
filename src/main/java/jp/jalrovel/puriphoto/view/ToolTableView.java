/*
 * Hosts the tool sub-menu: a vertical, centred, full-size LinearLayout that makeTable fills by
 * choosing one TableCreater subclass from a type code. Each creator receives the activity, this
 * layout as its parent and the shared DrawSurfaceView. The table it builds therefore lives inside
 * this view and reports selections straight to the drawing surface.
 */
package jp.jalrovel.puriphoto.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.jalrovel.puriphoto.view.table.AlphabetTable;
import jp.jalrovel.puriphoto.view.table.ColorTable;
import jp.jalrovel.puriphoto.view.table.EraserTable;
import jp.jalrovel.puriphoto.view.table.FrameTable;
import jp.jalrovel.puriphoto.view.table.ScaleTable;
import jp.jalrovel.puriphoto.view.table.StampLineTable;
import jp.jalrovel.puriphoto.view.table.StampTable;
import jp.jalrovel.puriphoto.view.table.TableCreater;
import jp.jalrovel.puriphoto.view.table.TypefaceTable;

/**
 * サブメニュー表示
 */
public class ToolTableView extends LinearLayout {
	
	/**
	 * Type codes accepted by makeTable; each selects one table class, and any other value hides
	 * this view.
	 */
	public static final int TYPE_COLOR = 0;
	public static final int TYPE_SCALE = 1;
	public static final int TYPE_ALPHABET = 2;
	public static final int TYPE_STAMP = 3;
	public static final int TYPE_STAMP_LINE = 4;
	public static final int TYPE_FRAME = 5;
	public static final int TYPE_ERASER = 6;
	public static final int TYPE_TTF = 7;
	
	private Activity mContext;
	private DrawSurfaceView mDrawView;
	
	public ToolTableView(Activity c, DrawSurfaceView dsv) {
		super(c);
		mContext = c;
		mDrawView = dsv;
		
		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER);
		// Only the right side is padded, by 70 px.
		this.setPadding(0, 0, 70, 0);
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Makes the view visible first and undoes that only for an unknown type: e.g. type 8 leaves tc
	 * null, sets GONE and builds nothing. A new creator is constructed on every call, and earlier
	 * ones are not reused.
	 */
	public void makeTable(int type) {
		this.setVisibility(View.VISIBLE);
		TableCreater tc = null;
		switch(type) {
		case TYPE_COLOR: tc = new ColorTable(mContext, this, mDrawView); break;
		case TYPE_SCALE: tc = new ScaleTable(mContext, this, mDrawView); break;
		case TYPE_ALPHABET: tc = new AlphabetTable(mContext, this, mDrawView); break;
		case TYPE_STAMP: tc = new StampTable(mContext, this, mDrawView); break;
		case TYPE_STAMP_LINE: tc = new StampLineTable(mContext, this, mDrawView); break;
		case TYPE_FRAME: tc = new FrameTable(mContext, this, mDrawView); break;
		case TYPE_ERASER: tc = new EraserTable(mContext, this, mDrawView); break;
		case TYPE_TTF: tc = new TypefaceTable(mContext, this, mDrawView); break;
		default: setVisibility(View.GONE); break;
		}
		// Every table is started with argument 1, which each creator shown passes unchanged to
		// makeTableLayout.
		if(tc != null)
			tc.make(1);
	}
}
