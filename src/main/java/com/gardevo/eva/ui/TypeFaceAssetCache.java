/*
 * Static map from asset path to Typeface, shared by every font view, that loads a face from assets
 * only on its first request.
 */
package com.gardevo.eva.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public abstract class TypeFaceAssetCache {

  public static Map typefaceCache = new HashMap();

  public static Typeface getTypeface(Context context, String typefaceAsset) {
    Typeface tf = (Typeface) typefaceCache.get(typefaceAsset);
    if (tf == null) {
      try {
        tf = Typeface.createFromAsset(context.getAssets(), typefaceAsset);
      } catch (Exception e) {
        // On a failed load tf is still null, and it is returned without being cached, so the next
        // call tries the load again.
        return tf;
      }
      typefaceCache.put(typefaceAsset, tf);
    }
    return tf;
  }
}
