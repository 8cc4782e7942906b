/*
 * Edit text base class that intercepts setTypeface and substitutes a typeface read from app
 * assets. Subclasses name the asset for each style, and TypeFaceAssetCache shares the faces it has
 * loaded.
 */
package com.gardevo.eva.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public abstract class EditTextWithFont extends AppCompatEditText {
    public EditTextWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithFont(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Edit mode, which layout previews use, skips the asset lookup and keeps tf.
        if (!isInEditMode()) {
            Typeface t = getTypefaceByStyle(style);
            if (t != null) {
                tf = t;
            }
        }

        // The style is still passed on, so TextView derives the styled variant from whichever face
        // was chosen.
        super.setTypeface(tf, style);
    }

    private Typeface getTypefaceByStyle(int style) {
        String typefaceAssetPathByStyle = getTypefaceAssetPathByStyle(style);
        if (typefaceAssetPathByStyle != null) {
            return TypeFaceAssetCache.getTypeface(getContext(), typefaceAssetPathByStyle);
        }
        return null;
    }

    @Nullable
    public abstract String getTypefaceAssetPath();

    @Nullable
    public abstract String getTypefaceAssetPathByStyle(int style);
}
