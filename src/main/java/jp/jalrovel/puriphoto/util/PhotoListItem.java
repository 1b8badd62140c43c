package jp.jalrovel.puriphoto.util;

/**
 * PhotoListItem
 * 
 * 
 */
public class PhotoListItem {

	/**
	 * -1 means no image ID has been set.
	 */
	public int img_id; // Android / Image_ID ( 自分のテーブルの ID )

	public int orientation; // 向き

	public String file_path; // 画像パス

	public PhotoListItem() {
		this.img_id = -1;
		this.orientation = 0;
		this.file_path = "";
	}
}
