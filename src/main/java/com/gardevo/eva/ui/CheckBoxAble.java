/*
 * Check box that uses the bundled Abel regular font for every style, because it returns one fixed
 * asset path to the base class's per-style lookup.
 */
package com.gardevo.eva.ui;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxAble extends CheckBoxWithFont {

    public CheckBoxAble(Context context) {
        super(context);
    }

    public CheckBoxAble(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getTypefaceAssetPath() {
        return null;
    }

    @Override
    public String getTypefaceAssetPathByStyle(int style) {
        return "fonts/Abel-Regular.ttf";
    }

}
