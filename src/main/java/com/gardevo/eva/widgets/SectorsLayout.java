/*
 * Lays out children in left-to-right rows that wrap by child type, by available width and by a
 * column cap. Spacing, row height, column width and column count come from XML attributes.
 * onMeasure measures each child and adds up row heights to size the container. onLayout repeats
 * the same row-breaking rules to place each child, using the measured sizes. Each child's
 * LayoutParams carries a viewType. Types 1 and 2 always begin a new row, and type 0 children share
 * a row only with a type 0 predecessor.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.telrinix.evalarm.R;

public class SectorsLayout extends ViewGroup {
    public final int DEFAULT_ROW_HEIGHT = 0;
    public final int DEFAULT_COLUMN_WIDTH = 48;
    public final int DEFAULT_COLUMNS_COUNT = 5;

    /**
     * Attribute-backed settings: a maxColumns of zero or less disables the column cap, and
     * rowHeight or maxColumnWidth above zero constrain how children are measured.
     */
    public int maxColumns = DEFAULT_COLUMNS_COUNT;
    public float rowHeight = DEFAULT_ROW_HEIGHT;
    public final float maxColumnWidth;
    public float spacingVertical = 0;
    public float spacingHorizontal = 0;

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Restricting children to this LayoutParams type keeps the casts in onMeasure and onLayout
     * valid.
     */
    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attr) {
        return new LayoutParams(getContext(), attr);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Dimensions come back in pixels. Defaults are no spacing, no fixed row height, no width cap
     * and five columns.
     */
    public SectorsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SectorsLayout);
        spacingVertical = a.getDimension(R.styleable.SectorsLayout_SpacingVertical, 0);
        spacingHorizontal = a.getDimension(R.styleable.SectorsLayout_SpacingHorizontal, 0);
        rowHeight = a.getDimension(R.styleable.SectorsLayout_RowHeight, DEFAULT_ROW_HEIGHT);
        maxColumns = a.getInteger(R.styleable.SectorsLayout_MaxColumns, DEFAULT_COLUMNS_COUNT);
        maxColumnWidth = a.getDimension(R.styleable.SectorsLayout_ColumnWidth, 0.0f);
        try {
            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Child params that add a viewType to the usual margins. The value is read from the
     * PavementLayout_Layout attribute set and defaults to 2 on every path.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public int viewType = 2;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.PavementLayout_Layout);
            viewType = a.getInt(R.styleable.PavementLayout_Layout_layout_pavement_view_type, 2);
            try {
                a.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Only a source of this same class passes on its viewType. Any other params keep the
         * default 2.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                viewType = ((LayoutParams) source).viewType;
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int leftCoordinate, int topCoordinate, int rightCoordinate, int bottomCoordinate) {
        int lastLaidoutViewWidth = 0;
        int lastLaidoutViewHeight = 0;
        int lastLaidoutViewType = 0;
        int columnsCount = 0;
        int contentWidth = 0;
        int contentHeight = 0;
        int contentBottom = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                int viewType = layoutParams.viewType;

                // Row width so far, plus spacing when the row is not empty, plus this child and
                // both paddings, compared against the measured width of the whole view.
                int projectedWidth = (lastLaidoutViewWidth > 0? (int) spacingHorizontal : 0) + lastLaidoutViewWidth + width + getPaddingRight() + getPaddingLeft();

                // The break adds the finished row's tallest child, plus vertical spacing after the
                // first row, to contentHeight, which is the top of the next row.
                if ((viewType == 2 && lastLaidoutViewWidth > 0) || (viewType == 1 && lastLaidoutViewWidth > 0) || (viewType == 0 && lastLaidoutViewType != 0 && lastLaidoutViewWidth > 0) || projectedWidth > getMeasuredWidth() || (maxColumns > 0 && columnsCount >= maxColumns)) {
                    if (contentHeight > 0) {
                        contentHeight += spacingVertical;
                    }
                    contentHeight += lastLaidoutViewHeight;
                    lastLaidoutViewWidth = 0;
                    lastLaidoutViewHeight = 0;
                    columnsCount = 0;
                }

                // With padding 16 and spacing 8, a first child 40 wide starts at 16 and leaves a
                // row width of 40. The next child starts at 40 + 8 + 16 = 64, and the row width
                // becomes 64 - 16 + its width.
                int childStartLeft = lastLaidoutViewWidth + (lastLaidoutViewWidth > 0 ? (int) spacingHorizontal : 0) + getPaddingLeft();
                int childStartTop = contentHeight + getPaddingTop();
                lastLaidoutViewHeight = Math.max(lastLaidoutViewHeight, height);
                int right = childStartLeft + width;
                int bottom = childStartTop + height;
                child.layout(childStartLeft, childStartTop, right, bottom);
                lastLaidoutViewWidth = childStartLeft - getPaddingLeft() + width;
                columnsCount += 1;
                lastLaidoutViewType = viewType;

                contentWidth = Math.max(contentWidth, bottom);
                contentBottom = Math.max(contentBottom, height + contentHeight);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);

        int resultWidth = 0;

        int row = 0;
        int rowW = 0;
        int columnsCount = 0;
        int maxChildHeight = 0;

        boolean wrapWidth = false;
        // An UNSPECIFIED width means no wrapping by width, and the widest row becomes the width.
        // Otherwise the space inside the padding is the limit.
        if (widthMode != MeasureSpec.AT_MOST && widthMode != MeasureSpec.EXACTLY) {
            wrapWidth = true;
        } else {
            resultWidth = requestedWidth - getPaddingLeft() - getPaddingRight();
        }

        boolean wrapHeight = false;
        // Only an EXACTLY height is kept. AT_MOST and UNSPECIFIED heights are computed from the
        // rows below.
        if (heightMode != MeasureSpec.EXACTLY) {
            wrapHeight = true;
        } else {
            requestedHeight = requestedHeight - getPaddingTop() - getPaddingBottom();
        }

        int mLastViewType = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // A positive column width caps each child's width at that value. A positive rowHeight
            // forces each child to exactly that height. Otherwise the child picks its own size.
            if (maxColumnWidth > 0) {
                measureChildWithMargins(child,
                        MeasureSpec.makeMeasureSpec((int) maxColumnWidth, MeasureSpec.AT_MOST),
                        0,
                        rowHeight > 0 ? MeasureSpec.makeMeasureSpec((int) rowHeight, MeasureSpec.EXACTLY)
                                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        0);
            } else {
                measureChildWithMargins(child,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        0,
                        rowHeight > 0 ? MeasureSpec.makeMeasureSpec((int) rowHeight, MeasureSpec.EXACTLY)
                                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        0);
            }

            int childw = child.getMeasuredWidth();
            int childh = child.getMeasuredHeight();

            int projectedWidth = (rowW > 0 ? (int) spacingHorizontal : 0 ) + rowW + childw;
            int viewType = lp.viewType;

            // row holds the running total height. Because it is zero before the first child, that
            // child always opens a row. A new row adds spacing (after the first) and the child's
            // height, and resets the row width and column count.
            if ((viewType == 2 && rowW > 0) || (viewType == 1 && rowW > 0) || (viewType == 0 && mLastViewType != 0 && rowW > 0) || (!wrapWidth && projectedWidth > resultWidth) || row == 0 || (maxColumns > 0 && columnsCount >= maxColumns)) {
                if (row > 0) {
                    row += spacingVertical;
                }

                row += childh;

                rowW = childw;
                columnsCount = 0;
                // maxChildHeight then tracks the tallest child of this row, starting with its first.
                maxChildHeight = childh;
            } else {
                // Only children that join an existing row get this call. First children of rows
                // are left as they are.
                if (child instanceof SectorGridCell) {
                    ((SectorGridCell) child).setLineVisible();
                }
                rowW += rowW > 0 ? spacingHorizontal : 0;
                rowW += childw;
                if (childh > maxChildHeight) {
                    row += childh - maxChildHeight;
                    maxChildHeight = childh;
                }
            }
            // Only when wrapping does the widest row decide the width. Otherwise the width stays
            // at the available space.
            if (wrapWidth) {
                resultWidth = Math.max(rowW, resultWidth);
            }

            columnsCount += 1;
            mLastViewType = viewType;
        }
        // Example: two single-child rows of heights 50 and 60 with spacing 8 give 50 + 8 + 60,
        // plus 8, for a height of 126.
        if (wrapHeight) {
            row += (int) spacingVertical;
            // An AT_MOST height is clamped to the space inside the padding. With no limit the
            // total row height is used as is. Padding is added back below.
            requestedHeight = heightMode == MeasureSpec.AT_MOST ? Math.min(row, requestedHeight - getPaddingTop() - getPaddingBottom()) : row;
        }

        setMeasuredDimension(resultWidth + getPaddingLeft() + getPaddingRight(),
                requestedHeight + getPaddingTop() + getPaddingBottom());
    }
}
