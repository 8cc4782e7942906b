package com.gardevo.eva.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.telrinix.evalarm.R;
import com.gardevo.eva.utils.LogWrapper;

/**
 * Draws one line of text turned a quarter turn counter-clockwise, so it reads bottom to top. The
 * measured width comes from the text's line height and the measured height from the text's length.
 */
public class VerticalLabelView extends View {

    public static final String TAG = "VerticalLabelView";

    public String mText;

    public final Rect mTextBounds = new Rect();

    public TextPaint mTextPaint;

    public int mViewWidth;
    public int mViewHeight;
    public int mAscent;
    public int mTextLineHeight;
    public int mTextLineWidth;

    /**
     * Stays false until the attribute constructor has applied its values, so setters called during
     * construction skip the layout and redraw requests.
     */
    public boolean initCompleted = false;


    public VerticalLabelView(Context context) {
        super(context);
        initLabelView();
    }

    public VerticalLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabelView();
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.VerticalLabelView);

        CharSequence s = a.getString(0);
        if (s != null) {
            setText(s.toString());
        }
        setTextColor(a.getColor(1, Color.BLACK));
        // A size of zero or less keeps the default paint size of 10 set in initLabelView.
        int textSize = a.getDimensionPixelOffset(2, 0);
        if (textSize > 0)
            setTextSize(textSize);
        try {
            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initCompleted = true;
    }

    public final void initLabelView() {
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(10);
        mTextPaint.setColor(0xFF000000);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        setPadding(4, 4, 4, 4);
    }

    /**
     * Sets the text to display in this label
     *
     * @param text The text to display. This will be drawn as one line.
     */
    public void setText(String text) {
        mText = text;
        // Text over 21 characters keeps its first 21 and gets ".." appended, so a 30-character
        // string becomes 23 characters.
        if(mText!=null && mText.length()>21)
            mText = mText.substring(0, 21) + "..";
        if (initCompleted) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Sets the text size for this label
     *
     * @param size Font size
     */
    public void setTextSize(int size) {
        mTextPaint.setTextSize(size);
        if (initCompleted) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Sets the text color for this label
     *
     * @param color ARGB value for the text
     */
    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        if (initCompleted) {
            // A colour change doesn't alter the size, so a redraw is enough without a new layout.
            invalidate();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Line height comes from a fixed sample with tall and descending letters, so the view
        // width stays the same whatever text is shown.
        mTextPaint.getTextBounds("QPJKqpjklftgh", 0, 13, mTextBounds);
        mTextLineHeight = mTextBounds.height();
        try {
            // If measuring fails, for example when no text was set, the previous line width is
            // kept.
            mTextLineWidth = (int) mTextPaint.measureText(mText, 0, mText.length());
        } catch (Throwable e) {
            LogWrapper.e(TAG, "measureText", e);
        }

        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    public final int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // With padding 4 on each side and a 12 px line height, the wanted width is 20.
        if (specMode == MeasureSpec.EXACTLY) {
            /*
             * We were told how big to be
             */
            result = specSize;
        } else {
            /*
             * Measure the text
             */
            result = mTextLineHeight + getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                /*
                 * Respect AT_MOST value if that was what is called for by
                 * measureSpec
                 */
                result = Math.min(result, specSize);
            }
        }

        mViewWidth = result;
        return result;
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    public final int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Ascent is negative; onDraw subtracts it to move the baseline inward so the tops of the
        // glyphs stay inside the view.
        mAscent = (int) mTextPaint.ascent();
        if (specMode == MeasureSpec.EXACTLY) {
            /*
             * We were told how big to be
             */
            result = specSize;
        } else {
            // Height has to hold the text's full length because the text runs vertically.
            result = mTextLineWidth + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                /*
                 * Respect AT_MOST value if that was what is called for by
                 * measureSpec
                 */
                result = Math.min(result, specSize);
            }
        }
        mViewHeight = result;
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int cx = mViewHeight >> 1;
        int cy = mAscent;
        canvas.clipRect(getPaddingTop(), getPaddingLeft(), mViewWidth - getPaddingBottom(), mViewHeight - getPaddingRight());
        // Text is drawn centre-aligned at the origin, so translating by half the view height and
        // rotating -90 degrees centres it along the height.
        canvas.translate(getPaddingTop() - cy, cx);
        canvas.rotate(-90);
        try {
            canvas.drawText(mText, 0, 0, mTextPaint);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
