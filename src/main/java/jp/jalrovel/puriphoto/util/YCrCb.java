/*
 * Holds one colour as luma Y, chroma Cr and Cb, and alpha. The constructor splits a packed ARGB
 * int, and toColor rebuilds one, clamping each channel to 0–255.
 */
package jp.jalrovel.puriphoto.util;

import android.graphics.Color;

public class YCrCb {
    /**
     * Y ranges from 0 to 255. Cr and Cb are stored centred on zero, from -128 to 127, once the
     * offset is removed.
     */
    public float Y = 0;
    public float Cr = 0;
    public float Cb = 0;
    public int a = 0;
    
    public YCrCb(int color) {
        // Masking with 0xff after the shift undoes the sign extension of an opaque colour's top
        // byte.
        a = (color >> 24) & 0xff;
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = (color) & 0xff;
        
        Y = 0.299f * r + 0.587f * g + 0.114f * b;
        Cr = 0.500f * r - 0.419f * g - 0.081f * b + 128;
        Cb = -0.169f * r - 0.332f * g + 0.500f * b + 128;
        
        if(Y < 0) {
            Y = 0;
        }
        if(Cr < 0) {
            Cr = 0;
        }
        if(Cb < 0) {
            Cb = 0;
        }
        
        if(255 < Y) {
            Y = 255;
        }
        if(255 < Cr) {
            Cr = 255;
        }
        if(255 < Cb) {
            Cb = 255;
        }
        
        // The 128 offset is removed only after clamping, so chroma ends up between -128 and 127.
        Cr -= 128;
        Cb -= 128;
    }
    
    /**
     * Casts truncate toward zero before clamping. Opaque red gives Y 76.245, Cr 255.5 clamped to
     * 255 then 127, and Cb -43.095. Here red 254.299 becomes 254, green 0.392 becomes 0 and blue
     * -0.119 becomes 0, so red returns as 254, 0, 0.
     */
    public int toColor() {
        int xr = (int)(Y + 1.402f * Cr);
        int xg = (int)(Y - 0.714f * Cr - 0.344f * Cb);
        int xb = (int)(Y + 1.772f * Cb);
        if(xr < 0) {
            xr = 0;
        }
        if(xg < 0) {
            xg = 0;
        }
        if(xb < 0) {
            xb = 0;
        }
        if(255 < xr) {
            xr = 255;
        }
        if(255 < xg) {
            xg = 255;
        }
        if(255 < xb) {
            xb = 255;
        }
        return Color.argb(a, xr, xg, xb);
    }
}
