/*
 * Manages three optional font files kept directly in the app's files directory. It checks whether
 * they are present, fetches the missing ones over FTP, and builds a text Paint that uses one of
 * them. An empty name skips the file check: it counts as present, and the paint keeps its default
 * typeface. A font that fails to load is deleted, so the presence checks report it missing again.
 */
package jp.jalrovel.puriphoto.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;

import jp.jalrovel.puriphoto.http.FTPJalrovel;

public class TypefacePaint 
{
  public static final String TTF_1      = "XANO-mincho-U32.ttf";
  public static final String TTF_2      = "YOzM90.ttf";
  public static final String TTF_3      = "nikukyu.ttf";
  public static final String TTF_DEFAULT= "";
  
  public static boolean exists(Context context, String ttf)
  {
    boolean ret = false;
  
    if(ttf.equals("")) {
      ret = true;
    }else{
      String dir = context.getFilesDir().getAbsolutePath() + "/";
      File file = new File(dir, ttf);
      ret = file.exists();
    }
    return ret;
  }
  
  public static boolean existsAll(Context context)
  {
    boolean ttf_1 = exists(context, TTF_1);
    boolean ttf_2 = exists(context, TTF_2);
    boolean ttf_3 = exists(context, TTF_3);
    boolean ret = (ttf_1 && ttf_2 && ttf_3);
    return ret;
  }
  
  public static void downloadAll(Context context)
  {
    // Each font is requested from the server root only when it is absent locally; files already
    // present are left alone.
    FTPJalrovel ftp = new FTPJalrovel(context, "ftp.fonthost.example", "FTP_USER", "FTP_PASSWORD");
    if(!exists(context, TTF_1)) ftp.download("/", TTF_1);
    if(!exists(context, TTF_2)) ftp.download("/", TTF_2);
    if(!exists(context, TTF_3)) ftp.download("/", TTF_3);
  }
  
  /**
   * Colour, size and anti-aliasing are set first, so an empty name or a missing file still returns
   * a usable paint.
   */
  public static Paint getTypefacePaint(Context context, final String ttf, int color, int size) {
      Paint paint = new Paint();
      paint.setColor(color);
      paint.setTextSize(size);
      paint.setAntiAlias(true);
      
      if(ttf.equals("")) return paint;
      String dir = context.getFilesDir().getAbsolutePath() + "/";
      final File file = new File(dir, ttf);
      
      if(file.exists()) {
        try {
          Typeface tf = Typeface.createFromFile(file);
          paint.setTypeface(tf);
        } catch(RuntimeException e) {
          e.printStackTrace();
          if(file.exists()) {
            file.delete();
          }
        }
      }
      return paint;
  }
}
