/*
 * Button base class that swaps in a typeface loaded from app assets whenever a typeface is set.
 * Subclasses choose the asset path per style, and TypeFaceAssetCache loads each face and reuses
 * it.
 */
package com.gardevo.eva.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

public abstract class ButtonWithFont extends AppCompatButton {
    public ButtonWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonWithFont(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // In edit mode, as in a layout preview, the asset lookup is skipped and the caller's
        // typeface is kept.
        if (!isInEditMode()) {
            Typeface t = getTypefaceByStyle(style);
            // A null asset path or a failed load leaves the caller's tf in place.
            if (t != null) {
                tf = t;
            }
        }

        super.setTypeface(tf, style);
    }

    private Typeface getTypefaceByStyle(int style) {
        String typefaceAssetPathByStyle = getTypefaceAssetPathByStyle(style);
        if (typefaceAssetPathByStyle != null) {
            return TypeFaceAssetCache.getTypeface(getContext(), typefaceAssetPathByStyle);
        }
        return null;
    }

    /**
     * @return the typeface asset to load, or null if none should be loaded
     */
    @Nullable
    public abstract String getTypefaceAssetPath();

    @Nullable
    public abstract String getTypefaceAssetPathByStyle(int style);
}
