/*
 * A text span that replaces its characters with a rounded box in a set background colour and draws
 * the text centred on it. The box is always as wide as "99+" measured with the current paint, so a
 * one-digit count and "99+" take up the same space.
 */
package com.gardevo.eva.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {
    /**
     * Corner radius in pixels, used for both axes of drawRoundRect.
     */
    public final int mRoundRadius = 32;
    public int mBackgroundColor = 0;
    public int mTextColor = 0;

    public RoundedBackgroundSpan(int backgroundColor, int textColor) {
        super();
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Fixed width, wide enough for the largest shown count
        return (int) paint.measureText("99+");
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float measuredText = paint.measureText("99+");
        // Half the spare width centres the text. If the box measures 30 px and the text 10 px, the
        // text starts 10 px in.
        float textPositioning = 0.5f * (measuredText - paint.measureText(text.subSequence(start, end).toString()));
        RectF rect = new RectF(x, top, x + measuredText, bottom);
        // The same Paint draws both the box and the text, so its colour is switched before each
        // drawing call.
        paint.setColor(mBackgroundColor);

        canvas.drawRoundRect(rect, mRoundRadius, mRoundRadius, paint);
        paint.setColor(mTextColor);
        // Text wider than "99+" gives a negative offset, which is clamped to 0. Such text starts
        // at the box's left edge and runs past the right edge.
        canvas.drawText(text, start, end, x+Math.max((int)textPositioning, 0), y, paint);
    }
}
