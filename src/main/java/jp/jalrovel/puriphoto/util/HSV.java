/*
 * Converts an ARGB colour to hue in degrees and saturation and value in 0 to 1, copying alpha
 * unchanged; the int constructor goes through ARGB.
 */
package jp.jalrovel.puriphoto.util;

/**
 * HSV
 * 
 *  H(色相		:0→360)
 *  S(鮮やかさ	:0→1)
 *  V(明るさ   	:0→1)
 *  a
 */
public class HSV {
	public float h = 0; // 色相
	public float s = 0; // 鮮やかさ
	public float v = 0; // 明るさ
	public int a = 0; // アルファ
	
	public HSV(ARGB rgb){
		this.a = rgb.a;
		
		float r = (float) rgb.r / 255;
		float g = (float) rgb.g / 255;
		float b = (float) rgb.b / 255;
		float max = Math.max(Math.max(r, g), b);
		float min = Math.min(Math.min(r, g), b);

		// Black stops here, with s and h left at 0.
		if (max == 0) {
			this.v = 0;
			return;
		} else {
			float delta = max - min;
			this.s = delta / max;
			this.v = max;
		}
		if (max == min) {
			// Gray has no hue.
			this.h = 0;
		} else if (r == max) {
			this.h = 60f * (g - b) / (max - min);
		} else if (g == max) {
			this.h = 120f + 60f * (b - r) / (max - min);
		} else if (b == max) {
			this.h = 240f + 60f * (r - g) / (max - min);
		}
		// A negative hue is wrapped into range: r 255, g 0, b 128 gives about -30, stored as about
		// 330.
		if (this.h < 0) this.h += 360;
	}
	
	public HSV(int color){
		this(new ARGB(color));
	}
}
