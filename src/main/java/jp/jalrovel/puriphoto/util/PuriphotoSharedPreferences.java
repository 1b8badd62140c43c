/*
 * Saves and reads a list type and list position in the private preferences file "Puriphoto". The
 * getters return -1 when a value was never saved or has been cleared. clearPhotoListInfo removes
 * every key in that file, not only these two. Each call writes a debug log line with the value.
 */
package jp.jalrovel.puriphoto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * PuriphotoSharedPreferences
 * 
 * 
 */
public class PuriphotoSharedPreferences {

	private static final String COLUMN_LIST_TYPE = "LIST_TYPE";
	private static final String COLUMN_LIST_POS = "LIST_POS";
	private static final String NAME = "Puriphoto";
	private static final String TAG = "SharePreferences";

	public static void savePhotoListInfo(Context context, int listType, int position) {

		SharedPreferences pref = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = pref.edit();

		edit.putInt(COLUMN_LIST_TYPE, listType);
		edit.putInt(COLUMN_LIST_POS, position);
		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		edit.commit();
		Log.d(TAG, "save TYPE=" + listType + ", POS=" + position);
	}
	
	public static void clearPhotoListInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = pref.edit();

		edit.clear();
		edit.commit();
		Log.d(TAG, "clear");
	}

	public static int getPhotoListType(Context context) {
        SharedPreferences prep = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        int listtype = prep.getInt(COLUMN_LIST_TYPE, -1);
        Log.d(TAG, "get TYPE=" + listtype);
        return listtype;
	}

	public static int getPhotoListPosition(Context context) {
        SharedPreferences prep = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        int position = prep.getInt(COLUMN_LIST_POS, -1);
        Log.d(TAG, "get POS=" + position);
        return position;
	}
}
