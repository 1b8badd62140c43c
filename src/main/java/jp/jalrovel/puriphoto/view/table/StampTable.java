/*
 * Shows the 24 single stamps as a paged grid of nine per page, which gives three pages, and
 * choosing one puts it into the drawing view as item 1. Icons and selection are supplied to the
 * base class through onMakeView and onSelect. checkTableIndex only allows indices 0 to 2. Every
 * other icon is drawn dimmed and opens the confirmation dialog when tapped. Page buttons are
 * shown, but checkPageNum refuses every page, so they also open the dialog.
 */
package jp.jalrovel.puriphoto.view.table;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.util.BitmapUtil;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;

/**
 * スタンプテーブルオブジェクト
 *
 */
public class StampTable extends TableCreater {

    /**
     * The array position is the global table index, so page p shows positions 9*(p-1) to
     * 9*(p-1)+8. The first three entries are the only selectable ones.
     */
    private static final int[] TABLE_STAMP = new int[] {
        R.drawable.stamp_1,
        R.drawable.stamp_7,
        R.drawable.stamp_10,
        R.drawable.stamp_3,
        R.drawable.stamp_4,
        R.drawable.stamp_5,
        R.drawable.stamp_6,
        R.drawable.stamp_8,
        R.drawable.stamp_9,
        R.drawable.stamp_11,
        R.drawable.stamp_12,
        R.drawable.stamp_13,
        R.drawable.stamp_14,
        R.drawable.stamp_15,
        R.drawable.stamp_16,
        R.drawable.stamp_17,
        R.drawable.stamp_18,
        R.drawable.stamp_19,
        R.drawable.stamp_20,
        R.drawable.stamp_21,
        R.drawable.stamp_22,
        R.drawable.stamp_23,
        R.drawable.stamp_24,
        R.drawable.stamp_25
    };

    /**
     * コンストラクタ
     * @param context アクティビティコンテキスト
     * @param layout テーブルレイアウト
     * @param drawView メイン画面描画オブジェクト
     */
    public StampTable(Activity context, LinearLayout layout, DrawSurfaceView drawView) {
        super(context, layout, drawView);
    }

    /**
     * スタンプテーブルを作成
     * @param pageNum ページ番号
     */
    @Override
    public void make(int pageNum) {
        // Valid page numbers are 1 to 3; any other value leaves the table empty.
        makeTableLayout(TABLE_STAMP, pageNum);
    }

    /**
     * スタンプのアイコンを作成
     * @param tableIndex テーブルインデックス
     */
    @Override
    protected View onMakeView(int tableIndex) {
        ImageView view = null;
        // On page 3, indices 24 to 26 fall outside the table and return null, so the last row
        // there is empty.
        if (TABLE_STAMP.length > tableIndex) {
            Bitmap bmp = BitmapUtil.loadBitmap(mContext, TABLE_STAMP[tableIndex], 80, 80, Bitmap.Config.ARGB_4444, BitmapUtil.UNSPECIFIED);
            // Indices above 2 are the ones checkTableIndex rejects, and they get the grey overlay.
            if (2 < tableIndex) {
                Bitmap tmp = Bitmap.createBitmap(VIEW_W, VIEW_H, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(tmp);
                canvas.drawBitmap(bmp, (VIEW_W - bmp.getWidth())/2, (VIEW_H - bmp.getHeight())/2, null);
                canvas.drawColor(Color.argb(85, 0x33, 0x33, 0x33));
                bmp.recycle();
                bmp = tmp;
            }
            view = new ImageView(mContext);
            view.setImageBitmap(bmp);
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setLayoutParams(new LinearLayout.LayoutParams(VIEW_W, VIEW_H));
        }
        return view;
    }

    /**
     * 次ページ機能
     * @param pageNum ページ番号
     */
    @Override
    protected void onPage(int pageNum) {
        makeTableLayout(TABLE_STAMP, pageNum);
    }

  /**
     * アイコンクリック時処理
     * @param tableIndex テーブルインデックス
     */
    @Override
    protected void onSelect(int tableIndex) {
        //アイコンクリック時処理
        if (tableIndex < TABLE_STAMP.length) {
            // Only the first item slot is set, unlike the stamp-set table, which fills all three.
            mDrawView.setItemResId(DrawSurfaceView.ITEM_NUM_1, TABLE_STAMP[tableIndex]);
        }
    }

    /**
     * 指定したインデックスが選択可能かチェック
     */
    @Override
    protected boolean checkTableIndex(int tableIndex) {
        // True for index 2 or below; for example, index 3 returns false and leads to the dialog.
        return !(2 < tableIndex);
    }

    /**
     * 指定したページが選択可能かチェック
     */
    @Override
    protected boolean checkPageNum(int pageNum) {
        // Refuses all page changes, so back and next always show the dialog.
        return false;
    }

}
