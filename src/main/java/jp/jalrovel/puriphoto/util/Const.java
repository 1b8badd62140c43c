/*
 * Holds string constants shared across the app: six action names and a package name, all built on
 * the same package-style prefix, plus two plain keys named MY_PHOTO and FILE_PATH.
 */
package jp.jalrovel.puriphoto.util;

/**
 * 定数
 * 
 */
public class Const {
	
	/**
	 * Each action differs only in its suffix after the PACKAGES prefix.
	 */
	public static final String ACTION_REDRAW = "jp.jalrovel.pthostickers.ACTION_REDRAW";
	public static final String ACTION_LIST_LOAD_START = "jp.jalrovel.pthostickers.ACTION_LIST_LOAD_START";
	public static final String ACTION_SCALE_CHANGE = "jp.jalrovel.pthostickers.ACTION_SCALE_CHANGE";
	public static final String ACTION_COLOR_CHANGE = "jp.jalrovel.pthostickers.ACTION_COLOR_CHANGE";
	public static final String ACTION_ROLE_CHANGE = "jp.jalrovel.pthostickers.ACTION_ROLE_CHANGE";
	public static final String ACTION_ITEM_CHANGE = "jp.jalrovel.pthostickers.ACTION_ITEM_CHANGE";

	public static final String PACKAGES = "jp.jalrovel.pthostickers";
	
	public static final String MY_PHOTO = "MY_PHOTO";
	public static final String FILE_PATH = "FILE_PATH";
}
