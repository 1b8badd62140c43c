/*
 * Base class that fills a LinearLayout panel with a 3 by 3 grid of icon cells for one page, plus a
 * back/next button row. A subclass's make or onPage calls makeTableLayout, which locks the drawing
 * view, clears the panel, and asks onMakeView for each cell's view by global index. On a tap,
 * checkTableIndex decides between onSelect and a confirmation dialog that opens a store search.
 * After onSelect, the panel fades out and is hidden, and the drawing view is unlocked. Page
 * buttons go through checkPageNum and onPage in the same way.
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
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;

/**
 * Subclasses must supply make, onMakeView, onSelect and onPage; the two check methods default to
 * allowing everything.
 */
public abstract class TableCreater {

    /**
     * Size of each icon cell in pixels. It is passed straight into layout params, so it is not
     * density-scaled.
     */
    protected static final int VIEW_W = 100;
    protected static final int VIEW_H = 100;

    /**
     * Three lines of three cells give nine items per page; getPageSize and the page offset both
     * rely on this product.
     */
    protected static final int LINE_MAX = 3;
    protected static final int ROW_MAX = 3;

    /**
     * Gap in pixels between cells and around the grid; makePaddingView uses it for both width and
     * height.
     */
    protected static final int PADDING = 10;

    protected DrawSurfaceView mDrawView;
    protected Activity mContext;
    protected LinearLayout mMainLayout;

    /**
     * コンストラクタ
     * @param context アクティビティコンテキスト
     * @param layout テーブルレイアウト
     * @param drawView メイン画面描画オブジェクト
     */
    public TableCreater(Activity context, LinearLayout layout, DrawSurfaceView drawView) {
        mContext = context;
        mMainLayout = layout;
        mDrawView = drawView;
    }

    /**
     * アイコンの作成
     * @param tableIndex テーブルインデックス
     * @return アイコンビュー（範囲外の場合はnull）
     */
    protected abstract View onMakeView(int tableIndex);

    /**
     * アイコンクリック時処理
     * @param tableIndex テーブルインデックス
     */
    protected abstract void onSelect(int tableIndex);

    /**
     * 次ページ機能
     * @param pageNum ページ番号
     */
    protected abstract void onPage(int pageNum);

    /**
     * 指定したインデックスが選択可能かチェック
     * デフォルトでは常にtrueを返す
     * @param tableIndex テーブルインデックス
     */
    protected boolean checkTableIndex(int tableIndex) {
        return true;
    }

    /**
     * 指定したページが選択可能かチェック
     * デフォルトでは常にtrueを返す
     * @param pageNum ページ番号
     */
    protected boolean checkPageNum(int pageNum) {
        return true;
    }

    /**
     * ページ数を取得
     * 1ページ9アイテムとして計算しています
     * @param table インデックス配列
     */
    protected int getPageSize(int[] table) {
        // Rounds up so a partly filled last page counts: 24 items give ceil(24/9.0) = 3, and an
        // empty table gives 0, so every page number is then rejected.
        return (int)Math.ceil(table.length / (double)(LINE_MAX * ROW_MAX));
    }

    /**
     * テーブルコンテンツの作成
     * @param table インデックス配列
     * @param pageNum ページ番号
     */
    protected void makeTableLayout(int[] table, int pageNum) {
        // The lock comes first and is released only by a completed selection in the touch handler,
        // so the view stays locked while the panel is open. An invalid page still leaves it
        // locked, with the panel cleared.
        mDrawView.lock();
        mMainLayout.removeAllViews();

        final int PAGESIZE = getPageSize(table);
        // Accepts 1 to PAGESIZE only; page 0, negative pages or pages past the end leave an empty
        // panel.
        if (pageNum <= 0 || PAGESIZE < pageNum) {
            //不正なページ番号の場合はテーブル作成を行わない
            return;
        }

        // Page 2 starts at index 9, so its cells ask for indices 9 to 17.
        final int offset = (pageNum - 1) * (LINE_MAX * ROW_MAX); 
        int tableIndex = offset;
        if (tableIndex < 0) {
            return;
        }

        LinearLayout baseLayout = makeBaseLayout();
        baseLayout.addView(makePaddingView());

        // The outer loop adds one line per iteration and the inner loop adds its cells. tableIndex
        // keeps counting across lines, so each cell gets a distinct global index even when
        // onMakeView returns null.
        for (int line=0; line<LINE_MAX; ++line) {
            LinearLayout layout = makeLineLayout(VIEW_H);
            // A line reads padding, cell, padding, cell, padding, cell, padding:
            // 10+100+10+100+10+100+10 = 340, which matches the width set in makeLineLayout.
            layout.addView(makePaddingView());

            for (int row=0; row<ROW_MAX; ++row, tableIndex++) {
                View view = onMakeView(tableIndex);
                if (view != null) {
                    // A final copy of the index is captured, because tableIndex changes after the
                    // listener is created.
                    final int index = tableIndex;
                    view.setOnTouchListener(new View.OnTouchListener() {
                        
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {

                            boolean ret = true;
                            final float x = event.getX();
                            final float y = event.getY();
                            // A touch outside the view's bounds is not consumed, so lifting the
                            // finger after dragging off the icon selects nothing.
                            if (x < 0 || view.getWidth()<x || y<0 || view.getHeight()<y) {
                                return false;
                            }
                            
                            switch (event.getAction()) {
                                // Acts only on ACTION_UP; returning true for the earlier in-bounds
                                // events keeps the gesture coming to this view.
                                case MotionEvent.ACTION_UP: {
                                    if (checkTableIndex(index)) {
                                        // onSelect runs before the panel is hidden and the drawing
                                        // view unlocked, so a subclass can open its own dialog
                                        // here.
                                        onSelect(index);
                                        mMainLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_out));
                                        mMainLayout.setVisibility(View.GONE);
                                        mDrawView.unlock();
                                    } else {
                                        // The rejected path leaves the panel open and the drawing
                                        // view locked. The positive button starts an ACTION_VIEW
                                        // intent for a store search, and the negative button only
                                        // closes the dialog.
                                        new AlertDialog.Builder(mContext)
                                        .setTitle(R.string.text_confirmation)
                                        .setMessage(R.string.msg_free)
                                        .setPositiveButton(R.string.text_look,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    Uri uri = Uri.parse("market://search?q=pname:jp.jalrovel.puriphoto");
                                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                    mContext.startActivity(it);
                                                }
                                            }
                                        )
                                        .setNegativeButton(R.string.text_cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }
                                        )
                                        .show();
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            
                            return ret;
                        }
                    });
                    view.setBackgroundResource(R.drawable.border);
                    layout.addView(view);
                    layout.addView(makePaddingView());
                }
            }

            baseLayout.addView(layout);
            baseLayout.addView(makePaddingView());
        }

        // The button row is added even when there is only one page; in that case both arrows
        // become blank spacers.
        baseLayout.addView(makePageButtonLayout(pageNum, PAGESIZE));
        baseLayout.addView(makePaddingView());

        mMainLayout.addView(baseLayout);
        mMainLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
    }

    /**
     * テーブルのベースレイアウトの作成
     */
    private LinearLayout makeBaseLayout() {
        // The small two-colour tile from createBackgroundBmp repeats in both directions to fill
        // whatever size the grid wraps to.
        BitmapDrawable drawable = new BitmapDrawable(createBackgroundBmp());
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        LinearLayout baseLayout = new LinearLayout(mContext);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        baseLayout.setBackgroundDrawable(drawable);
        baseLayout.setGravity(Gravity.CENTER);
        return baseLayout;
    }

    /**
     * テーブルの１列のアイコン行の作成
     * @param height 列の高さ
     */
    private LinearLayout makeLineLayout(int height) {
        LinearLayout layout = new LinearLayout(mContext);
        // Wide enough for three cells and four gaps: 100*3 + 10*4 = 340 px.
        layout.setLayoutParams(new LinearLayout.LayoutParams(VIEW_W * LINE_MAX + PADDING * (LINE_MAX+1), height));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * ページ送りボタンの作成
     * @param str ボタンテキスト
     * @param pageNum ページ番号
     */
    private TextView makePageButtonView(String str, final int pageNum) {
        TextView textView = new TextView(mContext);
        textView.setText(str);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextSize(22f);
        textView.setLayoutParams(new LinearLayout.LayoutParams(VIEW_W, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Uses the same bounds check and ACTION_UP handling as the icon cells, but with
        // checkPageNum and onPage.
        textView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                boolean ret = true;
                final float x = event.getX();
                final float y = event.getY();
                if (x < 0 || view.getWidth()<x || y<0 || view.getHeight()<y) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        // pageNum here is the target page, already shifted by one from the current
                        // page.
                        if (checkPageNum(pageNum)) {
                            onPage(pageNum);
                        } else {
                            new AlertDialog.Builder(mContext)
                            .setTitle(R.string.text_confirmation)
                            .setMessage(R.string.msg_free)
                            .setPositiveButton(R.string.text_look,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        Uri uri = Uri.parse("market://search?q=pname:jp.jalrovel.puriphoto");
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        mContext.startActivity(it);
                                    }
                                }
                            )
                            .setNegativeButton(R.string.text_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }
                            )
                            .show();
                        }
                        break;
                    }
                    default:
                        break;
                }
                return ret;
            }
        });
        return textView;
    }

    /**
     * ページ送りボタン行の作成
     * @param pageNum ページ番号 
     * @param pageMax ページの最大数
     */
    private LinearLayout makePageButtonLayout(int pageNum, int pageMax) {
        TextView back = makePageButtonView("back", pageNum-1);
        TextView next = makePageButtonView("next", pageNum+1);

        LinearLayout layout = makeLineLayout(LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(makePaddingView());
        // A back button appears only when the previous page exists. For page 1 of 3, back is a
        // blank spacer and next leads to page 2.
        if ((pageNum-1 > 0) && (pageNum-1 <= pageMax)) {
            layout.addView(back);
        } else {
            layout.addView(makeDumyView(VIEW_W, 1));
        }
        layout.addView(makePaddingView());
        // The middle slot is always a blank 100 px spacer, so the arrows stay at the outer
        // columns.
        layout.addView(makeDumyView(VIEW_W, 1));
        layout.addView(makePaddingView());
        // A next button appears only when pageNum+1 does not exceed pageMax, so it is absent on
        // the last page.
        if ((pageNum+1 > 0) && (pageNum+1 <= pageMax)) {
            layout.addView(next);
        } else {
            layout.addView(makeDumyView(VIEW_W, 1));
        }
        layout.addView(makePaddingView());

        return layout;
    }

    /**
     * アイコンとアイコンの間に付けるスペース用ビューの作成
     */
    private View makePaddingView() {
        View view = new View(mContext);
        view.setLayoutParams(new LinearLayout.LayoutParams(PADDING, PADDING));
        return view;
    }

    /**
     * ダミービューの作成
     */
    private View makeDumyView(int width, int height) {
        // A blank view of the given size that reserves space without drawing anything; the button
        // row uses it at height 1.
        View view = new View(mContext);
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return view;
    }

    /**
     * タイル背景の作成
     */
    private Bitmap createBackgroundBmp() {
        // A 30 by 30 tile split into four 15 px rounded squares. The two peach squares sit on one
        // diagonal and the two pink squares on the other, over white.
        final int w = 30;
        final int h = 30;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);

        // RGB_565 has no alpha, which fits here because white fills the whole tile before the
        // squares are drawn.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);

        canvas.drawColor(Color.WHITE);

        paint.setColor(Color.rgb(0xff, 0xcc, 0x99));
        canvas.drawRoundRect(new RectF(0,0, 15, 15), 2.0f, 2.0f, paint);
        canvas.drawRoundRect(new RectF(15,15, 30, 30), 2.0f, 2.0f, paint);

        paint.setColor(Color.rgb(0xff, 0xcc, 0xff));
        canvas.drawRoundRect(new RectF(0,15, 15, 30), 2.0f, 2.0f, paint);
        canvas.drawRoundRect(new RectF(15,0, 30, 15), 2.0f, 2.0f, paint);

        return bmp;
    }

	/**
	 * Entry point that subclasses implement to show the given page, normally by calling
	 * makeTableLayout.
	 */
	public abstract void make(int i);
	
}
