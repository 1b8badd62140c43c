/*
 * Builds, without showing, an AlertDialog with a single-line text field limited to 20 characters.
 * OK passes the entered text to the given DrawSurfaceView through setItemText, and Cancel just
 * closes the dialog. The caller must call show() on the returned dialog.
 */
package jp.jalrovel.puriphoto.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.jalrovel.puriphoto.free.R;
import jp.jalrovel.puriphoto.view.DrawSurfaceView;

/**
 * TextDialog
 * 
 */
public class TextDialog {

	private static final int LL_WC = ViewGroup.LayoutParams.WRAP_CONTENT;

	private static final int VG_WC = ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * A width in pixels, used both as the field's maximum width and as its layout width, with no
	 * scaling for screen density.
	 */
	private static final int MAX_WIDTH = 300;

	public static AlertDialog Builder(Context context,
			final DrawSurfaceView surface) {

		LinearLayout linearLayout = new LinearLayout(context);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				VG_WC, LL_WC);
		linearLayout.setLayoutParams(layoutParams);

		linearLayout.setGravity(Gravity.CENTER);

		// LengthFilter caps every edit at 20 characters, so pasted text is cut off too.
		InputFilter[] inputFilter = new InputFilter[] { new InputFilter.LengthFilter(
				20) };

		final EditText editText = new EditText(context);
		editText.setHint(context.getString(R.string.text_please_input));
		editText.setMaxWidth(MAX_WIDTH);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setPadding(5, 10, 5, 10);

		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				MAX_WIDTH, LL_WC);
		editText.setLayoutParams(textParams);
		editText.setFilters(inputFilter);

		linearLayout.addView(editText);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setPositiveButton(R.string.text_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is read when OK is pressed, so an empty field passes an empty
						// string to the surface.
						surface.setItemText(editText.getText().toString());
					}
				});

		builder.setNegativeButton(R.string.text_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 何もせずに閉じる
					}
				});

		builder.setView(linearLayout);

		return builder.create();
	}
}
