/*
 * Number picker that sets the bundled Abel regular font on each EditText child as the child is
 * added. The two addView overloads that take layout params reload the font from assets into the
 * shared type field before styling the child.
 */
package com.gardevo.eva.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class NumberPickerAble extends NumberPicker {
    public NumberPickerAble(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, int index,
                        ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // The font is loaded with Typeface.createFromAsset directly rather than through
        // TypeFaceAssetCache, so every such add creates a new Typeface.
        type= Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Abel-Regular.ttf");
        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        type= Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Abel-Regular.ttf");
        updateView(child);
    }

    public Typeface type;
    public final void updateView(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setTypeface(type);
        }
    }
}
