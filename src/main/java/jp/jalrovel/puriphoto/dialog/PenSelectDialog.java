/*
 * Builds a non-cancelable pen-and-color picker dialog entirely in code. A vertical column holds a
 * label, a row of three pen swatches, a second label and a three-by-three grid of color swatches.
 * Every swatch is an ImageView showing a solid bitmap made by getColorImgView, and both row
 * builders call it with the same 80-pixel size and 5-pixel padding. As an AlertDialog.Builder it
 * only prepares the dialog; the caller still has to create or show it.
 */
package jp.jalrovel.puriphoto.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PenSelectDialog extends AlertDialog.Builder {
	
	public PenSelectDialog(Context context) {
		super(context);
		
		LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linear.setGravity(Gravity.CENTER);
		
		TextView penText = new TextView(context);
		penText.setText("ペン");
		
		TextView colorText = new TextView(context);
		colorText.setText("色");
		
		LinearLayout pencilLayout = getPencilListLayout(context);
		LinearLayout colorLayout = getColorListLayout(context);
		
		// Labels get 20 px on the left and half of that, 10 px, on the right; these are raw
		// pixels, not scaled for screen density.
		final int pad = 20;
		final int pad2 = pad / 2;
		penText.setPadding(pad, 0, pad2, 0);
		colorText.setPadding(pad, 0, pad2, 0);
		// Child order gives the on-screen order from top to bottom: pen label, pen row, color
		// label, color grid.
		linear.addView(penText);
		linear.addView(pencilLayout);
		linear.addView(colorText);
		linear.addView(colorLayout);
		
		setView(linear);
		setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		// With cancelable off, the back key and touches outside do not dismiss the dialog, so OK
		// and CANCEL are the only ways to close it.
		setCancelable(false);
	}
	
	/**
	 * Fills a width-by-height RGB_565 bitmap with one color and wraps it in a padded ImageView.
	 * RGB_565 has no alpha channel, so only opaque colors appear exactly as given. With width and
	 * height 80 and pad 5, each swatch takes 90 by 90 pixels.
	 */
	private ImageView getColorImgView(Context context, int color,
			int width, int height, int pad) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Config.RGB_565);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(color);
		
		ImageView img = new ImageView(context);
		img.setImageBitmap(bmp);
		img.setPadding(pad, pad, pad, pad);
		
		return img;
	}
	
	/**
	 * Returns a centered horizontal row of three pen swatches, black, red and white, added left to
	 * right in that order.
	 */
	private LinearLayout getPencilListLayout(Context context) {
		LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		linear.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linear.setGravity(Gravity.CENTER);
		
		final int ICON_WIDTH = 80;
		final int ICON_HEIGHT = 80;
		final int PAD = 5;
		ImageView pImg = this.getColorImgView(context,
				Color.BLACK, ICON_WIDTH, ICON_HEIGHT, PAD);
		ImageView fImg = this.getColorImgView(context,
				Color.RED, ICON_WIDTH, ICON_HEIGHT, PAD);
		ImageView eImg = this.getColorImgView(context,
				Color.WHITE, ICON_WIDTH, ICON_HEIGHT, PAD);
		
		linear.addView(pImg);
		linear.addView(fImg);
		linear.addView(eImg);
		
		return linear;
	}
	
	/**
	 * Three centered horizontal rows stacked in a vertical parent form a 3x3 grid: red, green,
	 * blue; cyan, magenta, yellow; white, dark gray, black. Each row is 3 x 90 = 270 pixels of
	 * swatches wide before centering.
	 */
	private LinearLayout getColorListLayout(Context context) {
		LinearLayout linear = new LinearLayout(context);
		LinearLayout linear1 = new LinearLayout(context);
		LinearLayout linear2 = new LinearLayout(context);
		LinearLayout linear3 = new LinearLayout(context);
		
		linear1.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linear2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linear3.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		linear1.setGravity(Gravity.CENTER);
		linear2.setGravity(Gravity.CENTER);
		linear3.setGravity(Gravity.CENTER);
		
		linear.setOrientation(LinearLayout.VERTICAL);
		linear1.setOrientation(LinearLayout.HORIZONTAL);
		linear2.setOrientation(LinearLayout.HORIZONTAL);
		linear3.setOrientation(LinearLayout.HORIZONTAL);
		
		final int ICON_WIDTH = 80;
		final int ICON_HEIGHT = 80;
		final int PAD = 5;
		ImageView red = this.getColorImgView(context,
				Color.RED, ICON_WIDTH, ICON_HEIGHT, PAD);
		ImageView gre = this.getColorImgView(context,
				Color.GREEN, ICON_WIDTH, ICON_HEIGHT, PAD);
		ImageView blu = this.getColorImgView(context,
				Color.BLUE, ICON_WIDTH, ICON_HEIGHT, PAD);
		ImageView cya = this.getColorImgView(context,
				Color.CYAN, ICON_WIDTH, ICON_HEIGHT, PAD);
		ImageView mag = this.getColorImgView(context,
				Color.MAGENTA, ICON_WIDTH, ICON_HEIGHT, PAD);
		ImageView yel = this.getColorImgView(context,
				Color.YELLOW, ICON_WIDTH, ICON_HEIGHT, PAD);
		ImageView whi = this.getColorImgView(context,
				Color.WHITE, ICON_WIDTH, ICON_HEIGHT, PAD);
		ImageView dkg = this.getColorImgView(context,
				Color.DKGRAY, ICON_WIDTH, ICON_HEIGHT, PAD);
		ImageView bla = this.getColorImgView(context,
				Color.BLACK, ICON_WIDTH, ICON_HEIGHT, PAD);
		
		linear1.addView(red);
		linear1.addView(gre);
		linear1.addView(blu);
		linear2.addView(cya);
		linear2.addView(mag);
		linear2.addView(yel);
		linear3.addView(whi);
		linear3.addView(dkg);
		linear3.addView(bla);
		
		linear.addView(linear1);
		linear.addView(linear2);
		linear.addView(linear3);
		
		return linear;
	}
}
