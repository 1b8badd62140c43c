/*
 * Shows four font samples in a one-page grid, each drawn as a katakana glyph in the drawing view's
 * first pencil colour. Choosing one sets that font and opens the text-entry dialog. If
 * TypefacePaint reports the fonts missing, make shows a cancellable progress dialog and downloads
 * them on a new thread. It then posts the grid build back through a Handler created on the calling
 * thread, which must therefore have a Looper. Only the first font passes checkTableIndex; the rest
 * are dimmed and open the base class's dialog.
 */
package jp.jalrovel.puriphoto.view.table;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.util.BitmapUtil;
import jp.jalrovel.puriphoto.util.TextDialog;
import jp.jalrovel.puriphoto.util.TypefacePaint;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;

/**
 * 国産フォントテーブルオブジェクト
 *
 */
public class TypefaceTable extends TableCreater {

    private static final String sampleText = "ア";
    /**
     * Four zeros whose length alone gives one page and valid indices 0 to 3; it must stay as long
     * as TABLE_TTF.
     */
    private static final int[] TABLE_TTF_DUMY = new int[4];

    private static final String[] TABLE_TTF = {
        TypefacePaint.TTF_DEFAULT, TypefacePaint.TTF_1, TypefacePaint.TTF_2, TypefacePaint.TTF_3
    };

    /**
     * コンストラクタ
     * @param context アクティビティコンテキスト
     * @param layout テーブルレイアウト
     * @param drawView メイン画面描画オブジェクト
     */
    public TypefaceTable(Activity context, LinearLayout layout, DrawSurfaceView drawView) {
        super(context, layout, drawView);
    }

    /**
     * 国産フォントテーブルを作成
     * @param pageNum ページ番号
     */
    @Override
    public void make(final int pageNum) {
        if (!TypefacePaint.existsAll(mContext)) {
            final Handler handler = new Handler();
            final ProgressDialog progress = new ProgressDialog(mContext);
            progress.setMessage(mContext.getString(R.string.text_downloading));
            // Cancelling hides the panel and unlocks the drawing view, but it does not stop the
            // download thread. When that thread finishes, it still posts makeTableLayout.
            progress.setCancelable(true);
            progress.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mMainLayout.setVisibility(View.GONE);
                                mDrawView.unlock();
                            }
                        });
                    }
                }
            );
            progress.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread, and the layout work is posted back to the Handler
                    // because views may only be changed on the thread that owns them.
                    TypefacePaint.downloadAll(mContext);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            makeTableLayout(TABLE_TTF_DUMY, pageNum);
                            progress.dismiss();
                        }
                    });
                }
            }).start();
        } else {
            makeTableLayout(TABLE_TTF_DUMY, pageNum);
        }
    }

    /**
     * 国産フォントのアイコンを作成
     * @param tableIndex  テーブルインデックス
     */
    @Override
    protected View onMakeView(int tableIndex) {
        ImageView view = null;
        // Index 4 and above return null, so on the single page only the first four cells appear.
        if (TABLE_TTF_DUMY.length <= tableIndex) {
            return view;
        }

        final String ttf = TABLE_TTF[tableIndex];
        final int color = mDrawView.getPencilColor1();
        final int size = 80;
        Paint paint = TypefacePaint.getTypefacePaint(mContext, ttf, color, size);

        final int textW = (int) paint.measureText(sampleText);
        final int textH = (int)(paint.descent()-paint.ascent());
        // Centres the glyph in an 80 px square. For example, with ascent -70 and descent 20, textH
        // is 90 and textY is -5, giving a baseline at 70 - 5 = 65.
        final int textX = (80-textW)/2;
        final int textY = (80-textH)/2;

        int yOffset = 0;
        // The TTF_3 entry is drawn 10 px higher than the others.
        if (TABLE_TTF[tableIndex] == TypefacePaint.TTF_3) {
            yOffset = -10;
        }

        Bitmap bmp = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bmp);
        canvas.drawText(sampleText, textX, (int)(-(paint.ascent()))+textY+yOffset, paint);
        if (color == Color.WHITE) {
            // Applies only to a white pencil colour. The second colour has alpha (int)(255 *
            // 0.267f) = 68.
            BitmapUtil.maskFrame(bmp, color, Color.argb((int)(255 * 0.267f), 0x00, 0x00, 0x00));
        }

        // Dims the same indices that checkTableIndex rejects, using the same centring and grey
        // overlay as the stamp tables.
        if (tableIndex > 0) {
            Bitmap tmp = Bitmap.createBitmap(VIEW_W, VIEW_H, Bitmap.Config.ARGB_4444);
            Canvas canvas2 = new Canvas(tmp);
            canvas2.drawBitmap(bmp, (VIEW_W - bmp.getWidth())/2, (VIEW_H - bmp.getHeight())/2, null);
            canvas2.drawColor(Color.argb(85, 0x33, 0x33, 0x33));
            bmp.recycle();
            bmp = tmp;
        }
        view = new ImageView(mContext);
        view.setImageBitmap(bmp);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setLayoutParams(new LinearLayout.LayoutParams(VIEW_W, VIEW_H));
        return view;
    }

    /**
     * 次ページ機能
     * @param pageNum ページ番号
     */
    @Override
    protected void onPage(int pageNum) {
        makeTableLayout(TABLE_TTF_DUMY, pageNum);
    }

    @Override
    protected boolean checkTableIndex(int tableIndex) {
        // Only the default font at index 0 (or a negative index) is selectable.
        if (tableIndex <= 0) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean checkPageNum(int pageNum) {
        // Refuses all page changes; with one page, no page buttons appear.
        return false;
    }

    @Override
    protected void onSelect(int tableIndex) {
        if (tableIndex < TABLE_TTF.length) {
            // The font is set before the dialog is built, so TextDialog receives the drawing view
            // with the new TTF already applied.
            mDrawView.setTTF(TABLE_TTF[tableIndex]);
            final AlertDialog dialog = TextDialog.Builder(mContext, mDrawView);
            dialog.show();
        }
    }

}
