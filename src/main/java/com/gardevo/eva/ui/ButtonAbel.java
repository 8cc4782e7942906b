/*
 * Button that draws in the bundled Abel regular font for every style, because it answers the base
 * class's per-style lookup with one fixed asset path.
 */
package com.gardevo.eva.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class ButtonAbel extends ButtonWithFont {

    public ButtonAbel(Context context) {
        super(context);
    }

    public ButtonAbel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Nullable
    @Override
    public String getTypefaceAssetPath() {
        return null;
    }

    @Override
    public String getTypefaceAssetPathByStyle(int style) {
        return "fonts/Abel-Regular.ttf";
    }

}
