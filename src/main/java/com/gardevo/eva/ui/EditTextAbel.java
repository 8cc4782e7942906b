/*
 * Edit field that renders in the bundled Abel regular font whatever style is requested, because it
 * gives the base class's per-style lookup a single asset path.
 */
package com.gardevo.eva.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class EditTextAbel extends EditTextWithFont {

    public EditTextAbel(Context context) {
        super(context);
    }

    public EditTextAbel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Nullable
    @Override
    public String getTypefaceAssetPath() {
        return null;
    }

    @Override
    public  String getTypefaceAssetPathByStyle(int style){
        return "fonts/Abel-Regular.ttf";
    }
}
