/*
 * Check box base class that replaces any typeface being set with one loaded from app assets. The
 * subclass picks the path per style, and TypeFaceAssetCache loads that face and keeps it.
 */
package com.gardevo.eva.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

public abstract class CheckBoxWithFont extends AppCompatCheckBox {

  public CheckBoxWithFont(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CheckBoxWithFont(Context context) {
    super(context);
  }

  @Override
  public void setTypeface(Typeface tf, int style) {
    // Skipped in edit mode, so layout previews keep the typeface that was passed in.
    if (!isInEditMode()) {
      Typeface t = getTypefaceByStyle(style);
      if (t != null) {
        tf = t;
      }
    }

    super.setTypeface(tf, style);
  }

  /**
   * Returns null when the subclass gives no path or the asset fails to load, and setTypeface then
   * falls back to tf.
   */
  @Nullable
  public final Typeface getTypefaceByStyle(int style) {
    String typefaceAssetPathByStyle = getTypefaceAssetPathByStyle(style);
    if (typefaceAssetPathByStyle != null) {
      return TypeFaceAssetCache.getTypeface(getContext(), typefaceAssetPathByStyle);
    }
    return null;
  }

  /** @return the typeface asset to load, or null if none should be loaded */
  @Nullable
  public abstract String getTypefaceAssetPath();

  @Nullable
  public abstract String getTypefaceAssetPathByStyle(int style);
}
