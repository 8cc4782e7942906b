/*
 * Auto-linking text view that shows every style in the bundled Abel regular font through the base
 * class's per-style asset lookup.
 */
package com.gardevo.eva.ui;

import android.content.Context;
import android.util.AttributeSet;

public class TextViewAbel extends TextViewWithFont {

    public TextViewAbel(Context context) {
        super(context);
    }

    public TextViewAbel(Context context,AttributeSet attrs){
        super(context,attrs);
    }

    @Override
    public String getTypefaceAssetPathByStyle(int style) {
        return "fonts/Abel-Regular.ttf";
    }
}
