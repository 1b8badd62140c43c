/*
 * Builds and drives the drawing screen's tool menus: a right-hand column of main tool buttons, and
 * a sub-menu row whose contents depend on the chosen tool. Releasing a main button sets the
 * DrawSurfaceView's tool, rebuilds the sub-menu and puts a preview icon of the current tool at
 * index 0. Sub buttons open a ToolTableView picker, rotate the item, switch pen kind or raise a
 * dialog, then refresh that preview. The picker and a contrast bar share the top FrameLayout:
 * showing the contrast bar locks the draw view, and dismissing either overlay unlocks it.
 * Highlighting works by swapping border backgrounds on the remembered selected views.
 */
package jp.jalrovel.puriphoto.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import jp.jalrovel.puriphoto.free.PhotoStickersActivity;
import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;
import jp.jalrovel.puriphoto.view.ToolTableView;
import jp.jalrovel.puriphoto.view.table.FrameTable;
import jp.jalrovel.puriphoto.view.table.StampLineTable;

public class ToolMenuUtil {
    private static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
    private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
    
    /**
     * Side in pixels of every menu button and of the preview view. Preview bitmaps are drawn 14
     * pixels smaller, 52 square, which leaves a 7 pixel margin on each side.
     */
    private static final int BLOCK_W = 66;
    private static final int BLOCK_H = 66;
    public static final int HEIGHT = 70;
    
    private PhotoStickersActivity mContext;
    private DrawSurfaceView mDrawView;
    
    /**
     * mRightMenu holds the main tool buttons. mSubMenu holds the current tool's preview icon at
     * index 0, followed by that tool's sub buttons.
     */
    private LinearLayout mRightMenu;
    private LinearLayout mSubMenu;
    /**
     * Parent of both overlays. The picker table and the contrast row are stacked in it and shown
     * or hidden by visibility.
     */
    private FrameLayout mTopLayout;
    
    /**
     * Main button currently marked with border2. It is null after setToolList clears the menus.
     */
    private View mSelectView = null;
    /**
     * Sub button marked as the chosen pen kind. Only presses on bt_a_01 and bt_a_02 move it.
     */
    private View mSubSelectView = null;
    
    private ToolTableView mTableView;
    private LinearLayout mContrastLayout;
    /**
     * Lock object taken only by the contrast close handler.
     */
    private static final Object CONTRAST_SYNC = new Object();
    
    public ToolMenuUtil(PhotoStickersActivity context,
            			DrawSurfaceView drawView,
            			LinearLayout rightMenu,
            			LinearLayout subMenu,
            			FrameLayout topLayout) {
        mContext = context;
        mDrawView = drawView;
        mTopLayout = topLayout;
       
        mRightMenu = rightMenu;
        mSubMenu = subMenu;
    
        // Both overlays must exist before setToolList runs, because it calls tableDismiss, which
        // hides them.
        mTableView = new ToolTableView(mContext, mDrawView);
        mTableView.setVisibility(View.GONE);
        mContrastLayout = createContrastLayout();
        mContrastLayout.setVisibility(View.GONE);
        
        // A FrameLayout draws later children above earlier ones, so the contrast row sits over the
        // table.
        mTopLayout.addView(mTableView);
        mTopLayout.addView(mContrastLayout);
        
        setToolList();
    }
    
    /**
     * True while the picker table or the contrast row is visible. Both start GONE, so this is
     * false right after construction.
     */
    public boolean tableShowing() {
    	return mTableView.getVisibility() == View.VISIBLE || mContrastLayout.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Called before any new menu or overlay opens, so at most one overlay is visible at a time. It
     * also releases the draw view lock taken by setContrastView.
     */
    public void tableDismiss() {
        mTableView.setVisibility(View.GONE);
        mContrastLayout.setVisibility(View.GONE);
        mDrawView.unlock();
    }
    
    /**
     * Builds a preview of the current tool and puts it at index 0 of the sub-menu. Line and frame
     * tools get their icons from their table classes; pen-like, item and text tools go through
     * createMenuTopView. Any other tool type, such as DRAW_TOOL_NONE, returns before the sub-menu
     * is touched. Menu builders pass false right after clearing the sub-menu; sub button presses
     * pass true, replacing the icon already at slot 0.
     */
    public void resetMenuTop(boolean remove) {
        ImageView view = new ImageView(mContext);
        view.setLayoutParams(new LinearLayout.LayoutParams(BLOCK_W, BLOCK_H));
        // CENTER leaves the 52 pixel bitmap unscaled inside the 66 pixel bordered view.
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setBackgroundResource(R.drawable.border);
        
        int toolType = mDrawView.getDrawToolType();
        switch(toolType) {
            case DrawSurfaceView.DRAW_TOOL_ITEM_LINE: {
                Bitmap bmp = StampLineTable.makeMiniIcon(mContext,
                        mDrawView.getItemRid1(), mDrawView.getItemRid2(), 
                        mDrawView.getItemRid3(), BLOCK_W, 
                        mDrawView.getItemRole(), mDrawView.getPencilWidth());
                view.setImageBitmap(bmp);
                break;
            }
            case DrawSurfaceView.DRAW_TOOL_FRAME: {
                Bitmap bmp = FrameTable.makeMiniIcon(mContext, 
                        mDrawView.getItemRid1(), mDrawView.getItemRid2(), BLOCK_W, 
                        mDrawView.getItemRole());
                view.setImageBitmap(bmp);
                break;
            }
            case DrawSurfaceView.DRAW_TOOL_PEN:
            case DrawSurfaceView.DRAW_TOOL_FELTPEN:
            case DrawSurfaceView.DRAW_TOOL_DUBLE_PEN:
            case DrawSurfaceView.DRAW_TOOL_ERASER:
            case DrawSurfaceView.DRAW_TOOL_SPRAY:
            case DrawSurfaceView.DRAW_TOOL_ITEM:
            case DrawSurfaceView.DRAW_TOOL_ALPHABET:
            case DrawSurfaceView.DRAW_TOOL_TTF: {
                // Pen-like tools keep rid 0 because their icon is drawn rather than loaded. Item,
                // alphabet and TTF tools pass the selected resource.
                int rid = 0;
                switch(toolType) {
                    case DrawSurfaceView.DRAW_TOOL_PEN:
                    case DrawSurfaceView.DRAW_TOOL_FELTPEN:
                    case DrawSurfaceView.DRAW_TOOL_DUBLE_PEN:
                    case DrawSurfaceView.DRAW_TOOL_ERASER:
                    case DrawSurfaceView.DRAW_TOOL_SPRAY: {
                        break;
                    }
                    default: {
                        rid = mDrawView.getItemRid1();
                    }
                }
                
                createMenuTopView(rid, view);
                break;
            }
            default: {
                return;
            }
        }
        
        // ここですでにviewがある場合は削除する
        if(remove) {
            mSubMenu.removeViewAt(0);
        }
        mSubMenu.addView(view, 0);
    }
    
    /**
     * Sets a preview image on view. For pen-like tools it paints a circle whose radius follows the
     * width type. For the other tools it loads resource rid, rotates and scales it by the item
     * settings, and tints alphabet glyphs. A rid of 0 or less returns early and leaves the view
     * without an image.
     */
    private void createMenuTopView(int rid, ImageView view) {

        int toolType = mDrawView.getDrawToolType();
        int pencilWidth = mDrawView.getPencilWidth();
        int role = mDrawView.getItemRole();
        
        int color1 = mDrawView.getPencilColor1();
        // Both colours equal pencil colour 1 unless the two-tone pen is active.
        int color2 = color1;
        if(toolType == DrawSurfaceView.DRAW_TOOL_DUBLE_PEN) {
            color2 = mDrawView.getPencilColor2();
        }
        
        Bitmap bmp = null;
        switch(toolType) {
            case DrawSurfaceView.DRAW_TOOL_PEN:
            case DrawSurfaceView.DRAW_TOOL_FELTPEN:
            case DrawSurfaceView.DRAW_TOOL_DUBLE_PEN:
            case DrawSurfaceView.DRAW_TOOL_ERASER:
            case DrawSurfaceView.DRAW_TOOL_SPRAY: {
                Paint brushPaint = new Paint();
                brushPaint.setStrokeWidth(1);
                brushPaint.setAntiAlias(true);
                brushPaint.setColor(color1);
                
                // wh is 52 and the centre c is 26, so the largest radius, 22, gives a 44 pixel
                // disc that still fits.
                int wh = BLOCK_W - 14;
                bmp = Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_4444);
                Canvas buffer = new Canvas(bmp);
                
                int r = 0;
                // A width type other than S, M or L leaves r at 0.
                switch(pencilWidth) {
                    case DrawSurfaceView.PEN_WIDTH_TYPE_S: r = 10; break;
                    case DrawSurfaceView.PEN_WIDTH_TYPE_M: r = 16; break;
                    case DrawSurfaceView.PEN_WIDTH_TYPE_L: r = 22; break;
                }
                int c = wh / 2;
                // 消しゴム
                if(toolType == DrawSurfaceView.DRAW_TOOL_ERASER) {
                    // The eraser shows a black 1 pixel outline instead of a filled disc.
                    brushPaint.setColor(0xff000000);
                    brushPaint.setStyle(Paint.Style.STROKE);
                }
                // 薄い鉛筆
                if(toolType == DrawSurfaceView.DRAW_TOOL_FELTPEN) {
                    brushPaint.setAlpha(DrawSurfaceView.ALPHA);
                }
                // ツートン鉛筆
                if(toolType == DrawSurfaceView.DRAW_TOOL_DUBLE_PEN) {
                    // The two-tone pen draws an outer disc in colour 1 at full radius, then an
                    // inner disc in colour 2 at half radius. For example, width M gives radii 16
                    // and 8.
                    buffer.drawCircle(c, c, r, brushPaint);
                    brushPaint.setColor(color2);
                    r /= 2;
                }
                buffer.drawCircle(c, c, r, brushPaint);
                break;
            }
            default: {
                if(rid <= 0) {
                    return;
                }
                // The bitmap is loaded at a 52 pixel target. The S, M and L factors below are
                // computed from the size actually loaded: a 52 pixel wide bitmap scales by about
                // 0.31, 0.65 and 1.0.
                int width = BLOCK_W - 14;
                bmp = BitmapUtil.loadBitmap(mContext, rid, width, width, Bitmap.Config.ARGB_4444, BitmapUtil.UNSPECIFIED);
                
                Matrix matrix = new Matrix();

                // 回転
                switch(toolType) {
                    case DrawSurfaceView.DRAW_TOOL_ITEM:
                    case DrawSurfaceView.DRAW_TOOL_ITEM_LINE:
                    case DrawSurfaceView.DRAW_TOOL_FRAME:
                    case DrawSurfaceView.DRAW_TOOL_ALPHABET: {
                        // postScale appends to this matrix, so the rotation by the item angle
                        // about the bitmap centre is applied before the scale.
                        matrix.postRotate(role, (bmp.getWidth() / 2), (bmp.getHeight() /2));
                        break;
                    }
                }
                
                float sw = 1;
                float sh = 1;
                // An unknown width type keeps both factors at 1, which leaves the loaded size.
                switch(pencilWidth) {
                    case DrawSurfaceView.PEN_WIDTH_TYPE_S: sw = 16f / bmp.getWidth(); sh = 16f / bmp.getHeight(); break;
                    case DrawSurfaceView.PEN_WIDTH_TYPE_M: sw = 34f / bmp.getWidth(); sh = 34f / bmp.getHeight(); break;
                    case DrawSurfaceView.PEN_WIDTH_TYPE_L: sw = 52f / bmp.getWidth(); sh = 52f / bmp.getHeight(); break;
                }
                // リサイズ
                matrix.postScale(sw, sh);                

                // Filtering is on, so the scaled and rotated copy is smoothed. The source is
                // recycled because only the copy is kept.
                Bitmap imgBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                bmp.recycle();
                bmp = imgBmp;
                
                // 文字
                if(toolType == DrawSurfaceView.DRAW_TOOL_ALPHABET) {
                    int backColor = 0;
                    // Only opaque pure white gets a translucent black back colour, with alpha 68.
                    // Every other text colour passes 0.
                    if(color1 == 0xffffffff) {
                        backColor = Color.argb(68, 0, 0, 0);
                    }
                    BitmapUtil.maskFrame(imgBmp, color1, backColor);
                }
                break;
            }
        }
        view.setImageBitmap(bmp);
    }
    
    /**
     * Returns to the main menu. It clears the tool, hides the overlays, empties both menus and
     * clears the highlight, then adds seven main buttons in order. Last, it resets the activity's
     * scroll position.
     */
    private void setToolList() {
    	mDrawView.setDrawTool(DrawSurfaceView.DRAW_TOOL_NONE);
    	tableDismiss();
        mRightMenu.removeAllViews();
        mSubMenu.removeAllViews();
        mSelectView = null;
        // 鉛筆/消しゴム/文字/スタンプ/スタンプライン/フレーム/コントラスト
        addMainTool(mRightMenu, R.drawable.bt_a_01);
        addMainTool(mRightMenu, R.drawable.bt_a_05);
        addMainTool(mRightMenu, R.drawable.bt_a_06);
        addMainTool(mRightMenu, R.drawable.bt_a_07);
        addMainTool(mRightMenu, R.drawable.bt_a_08);
        addMainTool(mRightMenu, R.drawable.bt_a_09); 
        addMainTool(mRightMenu, R.drawable.bt_a_10);
        mContext.resetScrollPosition();
    }
    
    /**
     * 確認ダイアログ表示
     * @param rid
     */
    private void showConfirmationDialog(int rid) {
        
        // The message depends on rid: bt_a_03 selects msg_free_tool_double, and any other rid
        // selects msg_free_tool_splay. The positive button opens a search URI with a view intent;
        // cancel only closes the dialog.
        String msg = null;
        if(R.drawable.bt_a_03 == rid) {
            msg = mContext.getString(R.string.msg_free_tool_double);
        }else{
            msg = mContext.getString(R.string.msg_free_tool_splay);
        }
        
        new AlertDialog.Builder(mContext)
        .setTitle(R.string.text_confirmation)
        .setMessage(msg)
        .setPositiveButton(R.string.text_look, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
		    	Uri uri = Uri.parse("market://search?q=pname:jp.jalrovel.puriphoto");
		        Intent it  = new Intent(Intent.ACTION_VIEW,uri);
		        mContext.startActivity(it);
	        }
        })
        .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
        })
        .show();
    }
    /**
     * 鉛筆
     * @param rid
     */
    private void setPencilMenu(int rid) {
        // Saves the main menu scroll position, clears the sub-menu and any overlay, and switches
        // to the plain pen. The preview icon then goes in at index 0, before the buttons.
        mContext.saveScrollPosition();
        // サブメニュークリア
        mSubMenu.removeAllViews();
        
        tableDismiss();
        
        mDrawView.setDrawTool(DrawSurfaceView.DRAW_TOOL_PEN);
        
        resetMenuTop(false);
        
        // 色/太さ/鉛筆種類
        addSubTool(mSubMenu, R.drawable.bt_b_05);
        addSubTool(mSubMenu, R.drawable.bt_b_03);
        
        addSubTool(mSubMenu, R.drawable.bt_a_01);
        addSubTool(mSubMenu, R.drawable.bt_a_02);
        addSubTool(mSubMenu, R.drawable.bt_a_03);
        addSubTool(mSubMenu, R.drawable.bt_a_04);
        
        // Index 3 is bt_a_01, because the preview icon sits at 0, followed by bt_b_05 and bt_b_03.
        // So the plain pen starts highlighted; adding a button ahead of it shifts this index.
        mSubSelectView = mSubMenu.getChildAt(3);
        mSubSelectView.setBackgroundResource(R.drawable.border2);
    }
    
    /**
     * 消しゴム
     */
    private void setEraserMenu() {
        // The eraser sub-menu holds only the preview and a width button.
        mContext.saveScrollPosition();
        mSubMenu.removeAllViews();
        tableDismiss();
        mDrawView.setDrawTool(DrawSurfaceView.DRAW_TOOL_ERASER);
        resetMenuTop(false);
        // 太さ
        addSubTool(mSubMenu, R.drawable.bt_b_03);
    }
    /**
     * 文字
     * @param rid
     */
    private void setAlphabetMenu(int rid) {
        // The text sub-menu ends with bt_b_06, which switches the tool to TTF when pressed.
        mContext.saveScrollPosition();
        mSubMenu.removeAllViews();
        tableDismiss();
        mDrawView.setDrawTool(DrawSurfaceView.DRAW_TOOL_ALPHABET);
        resetMenuTop(false);
        // 文字一覧/色/サイズ/角度/文字種類
        addSubTool(mSubMenu, R.drawable.bt_b_02);
        addSubTool(mSubMenu, R.drawable.bt_b_05);
        addSubTool(mSubMenu, R.drawable.bt_b_03);
        addSubTool(mSubMenu, R.drawable.bt_b_04);
        addSubTool(mSubMenu, R.drawable.bt_b_06);
    }
    
    /**
     * スタンプ
     * @param rid
     */
    private void setStampMenu(int rid) {
        // Shared by bt_a_07 and bt_a_08. rid picks the plain stamp or the stamp line as the tool,
        // and both get the same three sub buttons.
        mContext.saveScrollPosition();
        mSubMenu.removeAllViews();
        tableDismiss();
        // Any other rid keeps the previous tool, so the preview built next follows that tool.
        switch(rid) {
        case R.drawable.bt_a_07:
        	mDrawView.setDrawTool(DrawSurfaceView.DRAW_TOOL_ITEM);
        	break;
        case R.drawable.bt_a_08:
        	mDrawView.setDrawTool(DrawSurfaceView.DRAW_TOOL_ITEM_LINE);
        	break;
        }
        resetMenuTop(false);
        // スタンプ一覧/サイズ/角度
        addSubTool(mSubMenu, R.drawable.bt_b_02);
        addSubTool(mSubMenu, R.drawable.bt_b_03);
        addSubTool(mSubMenu, R.drawable.bt_b_04);
    }
    
    /**
     * フレーム
     * @param rid
     */
    private void setFrameMenu(int rid) {
        // The frame sub-menu has only the list button and the angle button.
        mContext.saveScrollPosition();
        mSubMenu.removeAllViews();
        tableDismiss();
        mDrawView.setDrawTool(DrawSurfaceView.DRAW_TOOL_FRAME);
        resetMenuTop(false);
        // フレーム一覧/角度
        addSubTool(mSubMenu, R.drawable.bt_b_02);
        addSubTool(mSubMenu, R.drawable.bt_b_04);
    }
    
    /**
     * 共通項目View作成
     * @return
     */
    private ImageView makeView() {
        // Uniform 66 pixel square button with a 2 pixel inset; FIT_XY stretches the resource to
        // fill it.
        ImageView view = new ImageView(mContext);
        view.setLayoutParams(new LinearLayout.LayoutParams(BLOCK_W, BLOCK_H));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setPadding(2, 2, 2, 2);
        return view;
    }
    
    /**
     * 右側メニュー生成
     * @param layout
     * @param rid
     */
    private void addMainTool(LinearLayout layout, final int rid) {
        ImageView view = makeView();
        view.setImageResource(rid);
        
        // Acts only on ACTION_UP. Returning true for every event, including ACTION_DOWN, keeps the
        // view receiving the gesture so that ACTION_UP arrives.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        switch(rid) {
                            case R.drawable.bt_a_01: setPencilMenu(rid); break;
                            case R.drawable.bt_a_05: setEraserMenu(); break;
                            case R.drawable.bt_a_06: setAlphabetMenu(rid); break;
                            case R.drawable.bt_a_07: setStampMenu(rid);break;
                            case R.drawable.bt_a_08: setStampMenu(rid);break;
                            case R.drawable.bt_a_09: setFrameMenu(rid);break;
                            // Contrast opens its overlay and returns before the highlight code, so
                            // the main button highlighted earlier stays marked.
                            case R.drawable.bt_a_10: setContrastView(mTopLayout);return true;
                            default: return true;
                        }
                        
                        // 選択状態を変えたViewを変更
                        if(mSelectView != null) {
                            mSelectView.setBackgroundResource(R.drawable.border_none);
                        }
                        v.setBackgroundResource(R.drawable.border2);
                        mSelectView = v;
                    }
                }
                return true;
            }
        });
        layout.addView(view);
    }
    
    /**
     * サブメニュー生成
     * @param layout
     * @param rid
     */
    private void addSubTool(LinearLayout layout, final int rid) {
        ImageView view = makeView();
        view.setImageResource(rid);
        
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                    	// The tool type is read once. The bt_b_02 switch acts on this value even
                    	// though a TTF branch changes the tool.
                    	int toolType = mDrawView.getDrawToolType();
                    	// ツールチップを閉じる
                        tableDismiss();
                        // ツールチップの設定
                        if(rid == R.drawable.bt_b_02) {
                            // 文字・スタンプ・フレーム
                            switch(toolType) {
                                case DrawSurfaceView.DRAW_TOOL_ITEM: {// スタンプ
                                	mTableView.makeTable(ToolTableView.TYPE_STAMP);
                                	break;
                                }
                                case DrawSurfaceView.DRAW_TOOL_ITEM_LINE: {// スタンプライン
                                	mTableView.makeTable(ToolTableView.TYPE_STAMP_LINE);
                                	break;
                                }
                                case DrawSurfaceView.DRAW_TOOL_FRAME: {// フレーム
                                	mTableView.makeTable(ToolTableView.TYPE_FRAME);
                                	break;
                                }
                                case DrawSurfaceView.DRAW_TOOL_ALPHABET:
                                case DrawSurfaceView.DRAW_TOOL_TTF: {// 文字
                                	// Pressing the list button in TTF mode switches back to
                                	// ALPHABET before the character table opens.
                                	mDrawView.setDrawTool(DrawSurfaceView.DRAW_TOOL_ALPHABET);
                                    mTableView.makeTable(ToolTableView.TYPE_ALPHABET);
                                	break;
                                }
                            }
                        }
                        
                        if(rid == R.drawable.bt_b_03) { // 太さ
                            // The width button opens a separate table for the eraser and the
                            // shared scale table for every other tool.
                            if(toolType == DrawSurfaceView.DRAW_TOOL_ERASER) {
                            	mTableView.makeTable(ToolTableView.TYPE_ERASER);
                            }else{
                            	mTableView.makeTable(ToolTableView.TYPE_SCALE);
                            }
                        }
                        
                        // 各ボタンの処理
                        switch(rid) {
                            case R.drawable.bt_b_05: {
                                mTableView.makeTable(ToolTableView.TYPE_COLOR);
                                break;
                            }
                            case R.drawable.bt_b_06: {
                            	// bt_b_06 switches to TTF before opening the font table. The
                            	// bt_b_02 branch above is how the tool returns to ALPHABET.
                            	mDrawView.setDrawTool(DrawSurfaceView.DRAW_TOOL_TTF);
                            	mTableView.makeTable(ToolTableView.TYPE_TTF);
                                break;
                            }
                            case R.drawable.bt_b_04: {
                                // 角度
                                mDrawView.addItemRole();
                                break;
                            }
                            case R.drawable.bt_a_01: {
                            	mDrawView.setDrawTool(DrawSurfaceView.DRAW_TOOL_PEN);
                                break;
                            }
                            case R.drawable.bt_a_02: {
                            	mDrawView.setDrawTool(DrawSurfaceView.DRAW_TOOL_FELTPEN);
                                break;
                            }
                            // bt_a_03 and bt_a_04 only show the dialog; the draw tool and the
                            // highlight stay as they were.
                            case R.drawable.bt_a_03: {
                            	// 確認ダイアログを表示する
                            	showConfirmationDialog(rid);
                                break;
                            }
                            case R.drawable.bt_a_04: {
                            	// 確認ダイアログを表示する
                            	showConfirmationDialog(rid);
                                break;
                            }
                        }
                        // Only the two pen kinds that switch the tool move the sub-menu highlight.
                        // After this, the preview at index 0 is rebuilt with remove true,
                        // replacing the icon added when the sub-menu was built.
                        switch(rid) {
                            case R.drawable.bt_a_01:
                            case R.drawable.bt_a_02: {
                                // 選択状態を変えたsubMenuViewを変更
                                if(mSubSelectView != null) {
                                    mSubSelectView.setBackgroundResource(R.drawable.border_none);
                                }
                                v.setBackgroundResource(R.drawable.border2);
                                mSubSelectView = v;
                                break;
                            }
                        }
                        // 先頭のアイコンを更新
                        resetMenuTop(true);
                    }
                }
                return true;
            }
        });
        layout.addView(view);
    }
    
    /**
     * コントラストレイアウト
     * @return
     */
    private LinearLayout createContrastLayout() {
        
        // Full-size row in the top FrameLayout, centred with a 45 pixel left inset, holding the
        // seek bar and a close icon.
        final LinearLayout contrastLinear = new LinearLayout(mContext);
        contrastLinear.setLayoutParams(new FrameLayout.LayoutParams(FP, FP));
        contrastLinear.setPadding(45, 0, 0, 0);
        contrastLinear.setGravity(Gravity.CENTER);
        
        SeekBar seekBar = new SeekBar(mContext);
        seekBar.setMax(DrawSurfaceView.CONTRAST_MAX);
        // Progress is seeded from the draw view once, when this layout is built.
        seekBar.setProgress(mDrawView.getContrast());
        seekBar.setLayoutParams(new LinearLayout.LayoutParams(250, WC));
        seekBar.setPadding(5, 0, 5, 0);
        seekBar.setBackgroundColor(Color.argb(0xb0, 0xff, 0xff, 0x0));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Contrast is applied only when the user lets go of the bar. If setContrast, called
            // with false, reports failure, the bar snaps back to the contrast the draw view still
            // holds.
            boolean ret = mDrawView.setContrast(seekBar.getProgress(), false);
            if(!ret) {
              seekBar.setProgress(mDrawView.getContrast());
            }
          }
          
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
              boolean fromUser) {

          }
        });
        
        // 閉じるボタン
        ImageView img = new ImageView(mContext);
        img.setImageResource(R.drawable.batu);
        img.setLayoutParams(new LinearLayout.LayoutParams(40, 40));
        img.setPadding(5, 0, 0, 0);
        img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
               // On release, the close icon hides only the contrast row and unlocks the draw view,
               // the same release that tableDismiss performs.
               switch(event.getAction()) {
               case MotionEvent.ACTION_UP:
                 //ツールチップ初期化
                 synchronized(CONTRAST_SYNC) {
                   contrastLinear.setVisibility(View.GONE);
                   mDrawView.unlock();
                 }
                 break;
               }
               return true;
            }
        });
        
        contrastLinear.addView(seekBar);
        contrastLinear.addView(img);
        return contrastLinear;
    }
    
    /**
     * The lock must come after tableDismiss, whose unlock would otherwise cancel it; the draw view
     * stays locked while the contrast row is shown.
     */
    private void setContrastView(View v) {
    	tableDismiss();
    	mDrawView.lock();
        mContrastLayout.setVisibility(View.VISIBLE);
    }
    
}
