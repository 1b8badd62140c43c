/*
 * Holds one colour as separate alpha, red, green and blue ints. It can be built from hue,
 * saturation and value, from an HSV object, or from a packed 32-bit colour, and toColor packs it
 * back.
 */
package jp.jalrovel.puriphoto.util;

import android.graphics.Color;

/**
 * 
 * 色設定(ARGB)
 *
 */
public class ARGB {
	public int a = 0;
	public int r = 0;
	public int g = 0;
	public int b = 0;
	
	/**
	 * コンストラクタ
	 * @param h  色相（0.0F - 359.99F）
	 * @param s  彩度（0.0F - 1.0F）
	 * @param v  明度（0.0F - 1.0F）
	 * @param a  透明度（0 - 255）
     */
	public ARGB (float h, float s, float v, int a) {
		this.a = a;
		// Zero saturation is a grey. All three channels take v scaled to 0–255, so v = 0.5 gives
		// 127 each.
		if (s == 0F) {
			r = (int)(v * 255F);
			g = r;
			b = r;
		} else {
			// i picks one of six 60-degree hue sectors and f is the position inside it. For
			// example, h = 150, s = 1, v = 1 gives i = 2, f = 0.5, p = 0 and t = 0.5, so r = 0, g
			// = 255 and b = 127.
			int i = (int)(h / 60F % 6F);
			if (i < 0) i *= -1;
			float f = (h / 60F) - i;
			float p = v * (1F - s);
			float q = v * (1F - (s * f));
			float t = v * (1F - (s * (1F - f)));
			float v255 = v * 255F;
			float p255 = p * 255F;
			float q255 = q * 255F;
			float t255 = t * 255F;
			if (v255 > 255F) v255 = 255F;
			if (p255 > 255F) v255 = 255F;
			if (q255 > 255F) v255 = 255F;
			if (t255 > 255F) v255 = 255F;
			// Each sector decides which channel gets the maximum v, which gets the minimum p, and
			// which gets the falling q or rising t.
			switch (i) {
			case 0:
				r = (int)v255; g = (int)t255; b = (int)p255;
				break;
			case 1:
				r = (int)q255; g = (int)v255; b = (int)p255;
				break;
			case 2:
				r = (int)p255; g = (int)v255; b = (int)t255;
				break;
			case 3:
				r = (int)p255; g = (int)q255; b = (int)v255;
				break;
			case 4:
				r = (int)t255; g = (int)p255; b = (int)v255;
				break;
			case 5:
				r = (int)v255; g = (int)p255; b = (int)q255;
				break;
			}
		}
	}
	
	/**
	 * コンストラクタ
	 * @param argb ARGB_8888の色値
     */
	public ARGB(int argb) {
		// The right shift carries the sign bit, but the 0xFF mask removes it. For example,
		// 0x80FF0000 gives a = 128, r = 255, g = 0 and b = 0.
		this.a = (argb>>24) & 0xFF;
		this.r = (argb>>16) & 0xFF;
		this.g = (argb>>8)  & 0xFF;
		this.b = (argb>>0)  & 0xFF;
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param hsv 設定値
     */
	public ARGB(HSV hsv) {
		// Delegates to the HSV constructor so both paths share one conversion.
		this(hsv.h, hsv.s, hsv.v, hsv.a);
	}
	
	/**
	 * ARGB_8888の色値に変更する
     */
	public int toColor() {
		return Color.argb(a, r, g, b);
	}
}
