/*
 * Builds a one-page grid of stamp-set icons, where choosing an icon loads three stamps at once
 * into the drawing view. make and onPage pass the nine-entry placeholder list to the base layout
 * builder, which calls onMakeView for each cell and routes taps through checkTableIndex to
 * onSelect. Only the first set can be chosen; the other icons are dimmed, and tapping one opens
 * the base class's confirmation dialog instead. The static makeMiniIcon builds a small overlapping
 * preview of three stamps for other screens.
 */
package jp.jalrovel.puriphoto.view.table;

import android.app.Activity;
import android.content.Context;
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
 * ステッカーテーブルオブジェクト
 *
 */
public class StampLineTable extends TableCreater {

    /**
     * Each row is one set of three stamp resource ids, which onSelect applies as items 1, 2 and 3
     * in that order. Nine rows at nine cells per page make exactly one page.
     */
    private static final int[][] TABLE_STAMP_LINE = new int[][] {
        { R.drawable.stamp_5, R.drawable.stamp_6, R.drawable.stamp_2 },
        { R.drawable.stamp_9, R.drawable.stamp_7, R.drawable.stamp_25 },
        { R.drawable.stamp_22, R.drawable.stamp_1, R.drawable.stamp_13 },
        { R.drawable.stamp_22, R.drawable.stamp_6, R.drawable.stamp_7 },
        { R.drawable.stamp_20, R.drawable.stamp_7, R.drawable.stamp_9 },
        { R.drawable.stamp_11, R.drawable.stamp_3, R.drawable.stamp_5 },
        { R.drawable.stamp_24, R.drawable.stamp_1, R.drawable.stamp_9 },
        { R.drawable.stamp_1, R.drawable.stamp_2, R.drawable.stamp_3 },
        { R.drawable.stamp_7, R.drawable.stamp_8, R.drawable.stamp_9 }
    };

    /**
     * Indexed in parallel with TABLE_STAMP_LINE, so entry i is the icon drawn for row i. It must
     * be at least as long as TABLE_STAMP_LINE, because onMakeView indexes it with any index below
     * that length.
     */
    private static final int[] ICON_FRAME = new int[] {
        R.drawable.stamp_line_0,
        R.drawable.stamp_line_1,
        R.drawable.stamp_line_2,
        R.drawable.stamp_line_3,
        R.drawable.stamp_line_4,
        R.drawable.stamp_line_5,
        R.drawable.stamp_line_6,
        R.drawable.stamp_line_7,
        R.drawable.stamp_line_8
    };

    /**
     * Holds only zeros; just its length is read, and it sets the page count and the index range.
     */
    private int[] mDumyList = new int[TABLE_STAMP_LINE.length];

    /**
     * コンストラクタ
     * @param context アクティビティコンテキスト
     * @param layout テーブルレイアウト
     * @param drawView メイン画面描画オブジェクト
     */
    public StampLineTable(Activity context, LinearLayout layout, DrawSurfaceView drawView) {
        super(context, layout, drawView);
    }

    /**
     * ステッカーテーブルを作成
     * @param pageNum ページ番号
     */
    @Override
    public void make(int pageNum) {
        // With one page, only pageNum 1 produces a grid; any other value leaves the layout empty.
        makeTableLayout(mDumyList, pageNum);
    }

    /**
     * ステッカーアイコンの作成
     */
    @Override
    protected View onMakeView(int tableIndex) {
        ImageView view = null;
        // Indices of nine or more return null, and the base class then leaves that cell out.
        if (TABLE_STAMP_LINE.length > tableIndex) {
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), ICON_FRAME[tableIndex]);
            // Every icon except the first is redrawn with a translucent grey wash, which matches
            // the indices that checkTableIndex rejects.
            if (tableIndex > 0) {
                Bitmap tmp = Bitmap.createBitmap(VIEW_W, VIEW_H, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(tmp);
                // The frame is centred on a 100 by 100 canvas, so an 80 px frame lands at offset
                // 10; a frame wider than 100 px gets a negative offset and is clipped.
                canvas.drawBitmap(bmp, (VIEW_W - bmp.getWidth())/2, (VIEW_H - bmp.getHeight())/2, null);
                canvas.drawColor(Color.argb(85, 0x33, 0x33, 0x33));
                // The decoded frame has already been copied into tmp at this point, so only tmp is
                // kept.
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
     */
    @Override
    protected void onPage(int pageNum) {
        makeTableLayout(mDumyList, pageNum);
    }

    /**
     * アイコンクリック時処理
     * メイン画面にセットする
     */
    @Override
    protected void onSelect(int tableIndex) {
        // Guards the row lookup against indices past the last set.
        if (tableIndex < mDumyList.length) {
            mDrawView.setItemResId(DrawSurfaceView.ITEM_NUM_1, TABLE_STAMP_LINE[tableIndex][0]);
            mDrawView.setItemResId(DrawSurfaceView.ITEM_NUM_2, TABLE_STAMP_LINE[tableIndex][1]);
            mDrawView.setItemResId(DrawSurfaceView.ITEM_NUM_3, TABLE_STAMP_LINE[tableIndex][2]);
        }
    }

    /**
     * 指定したアイコンが選択可能かチェック
     */
    @Override
    protected boolean checkTableIndex(int tableIndex) {
    	// Only index 0 (or a negative one) passes, so the base class sends a tap on any other icon
    	// to the dialog instead of onSelect.
    	return 0 >= tableIndex;
    }

    /**
     * 指定したページが選択可能かチェック
     */
    @Override
    protected boolean checkPageNum(int pageNum) {
        // Page changes are always refused; with a single page the base class shows no page buttons
        // anyway.
        return false;
    }

    /**
     * スライドメニュー用のアイコンを作成
     * @param context アプリケーションコンテキスト
     * @param rid1 ステッカー1
     * @param rid2 ステッカー2
     * @param rid3 ステッカー3
     * @param size 画像サイズ
     * @param rotate 回転
     * @param scale スケール
     * @return ステッカーアイコンBitmap
     */
    public static Bitmap makeMiniIcon(Context context, int rid1, int rid2, int rid3, int size, int rotate, int scale) {
    	
        // Stays null and is returned as null unless all three resource ids are non-zero.
        Bitmap paticonBmp = null;

        if ((rid1 != 0) && (rid2 != 0) && (rid3 !=0)) {
            // The canvas is 80 percent of size: for size 100 it is 80 by 80, and each stamp is
            // requested at 60 percent of that, 48 by 48.
            paticonBmp = Bitmap.createBitmap((int)(size * 0.8f), (int)(size * 0.8f), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(paticonBmp);

            final int w = (int)(paticonBmp.getWidth() * 0.6f);
            final int h = (int)(paticonBmp.getHeight() * 0.6f);
                
            Bitmap bmp = null;

            // Later draws cover earlier ones, so rid3 sits bottom-right at the bottom, rid2 is
            // centred, and rid1 is top-left on top. The plus and minus 5 offsets push the outer
            // stamps slightly past the edges.
            bmp = BitmapUtil.loadBitmap(context, rid3, w, h, Bitmap.Config.ARGB_4444, BitmapUtil.UNSPECIFIED);
            canvas.drawBitmap(bmp, paticonBmp.getWidth() - bmp.getWidth() + 5, paticonBmp.getHeight() - bmp.getHeight() + 5, null);
            bmp.recycle();

            bmp = BitmapUtil.loadBitmap(context, rid2, w, h, Bitmap.Config.ARGB_4444, BitmapUtil.UNSPECIFIED);
            canvas.drawBitmap(bmp, (paticonBmp.getWidth() - bmp.getWidth())/2, (paticonBmp.getHeight() - bmp.getHeight())/2, null);
            bmp.recycle();

            bmp = BitmapUtil.loadBitmap(context, rid1, w, h, Bitmap.Config.ARGB_4444, BitmapUtil.UNSPECIFIED);
            canvas.drawBitmap(bmp, -5, -5, null);
            bmp.recycle();

            // A value of -1 for either rotate or scale skips the transform and returns the
            // unrotated 80 percent bitmap.
            if ((rotate != -1) && (scale != -1)) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate, paticonBmp.getWidth() / 2, paticonBmp.getHeight() /2);
                float scaleW = 1;
                float scaleH = 1;
                // Each factor is relative to size, not to the canvas: for size 100 and an 80 px
                // canvas, S gives 64/80 = 0.8, M 82/80 = 1.025 and L 100/80 = 1.25. Any other
                // value keeps 1.
                switch(scale){
                case DrawSurfaceView.PEN_WIDTH_TYPE_S:
                    scaleW = (size - 36f) / paticonBmp.getWidth();
                    scaleH = (size - 36f) / paticonBmp.getHeight();
                    break;
                case DrawSurfaceView.PEN_WIDTH_TYPE_M:
                    scaleW = (size - 18f) / paticonBmp.getWidth();
                    scaleH = (size - 18f) / paticonBmp.getHeight();
                    break;
                case DrawSurfaceView.PEN_WIDTH_TYPE_L:
                    scaleW = (size + 0f) / paticonBmp.getWidth();
                    scaleH = (size + 0f) / paticonBmp.getHeight();
                    break;
                default :
                    
                    break;
                }
                matrix.postScale(scaleW, scaleH);
                // Produces a new bitmap sized to the rotated and scaled bounds, and it replaces
                // paticonBmp as the return value.
                paticonBmp = Bitmap.createBitmap(paticonBmp, 0, 0, paticonBmp.getWidth(), paticonBmp.getHeight(), matrix, true);
            }

        }
        return paticonBmp;
    }

}
