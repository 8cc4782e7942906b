/*
 * Stand-in for the PDF SDK's PDFLayoutView, written from the app's callers. It renders no PDF: it
 * shows the open document's page count and each page's text as plain lines over the whole view,
 * and hands a tap to the app: as a map position (view coordinates) to the wizard when one is set,
 * else a tap on a word to the app's helper.LinkHelper (links, e-mails and phone numbers for a
 * helper.PDFClickListener), else to the listener as a blank tap.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.ILayoutView;

import java.util.ArrayList;
import java.util.List;

import helper.IFDPlan;

public class PDFLayoutView extends View implements ILayoutView {

    /** A drawn line: a page's header (start -1) or a line of its text starting at start. */
    private static final class Line {
        final int pageno;
        final Page page;
        final int start;
        final String text;

        Line(int pageno, Page page, int start, String text) {
            this.pageno = pageno;
            this.page = page;
            this.start = start;
            this.text = text;
        }
    }

    private static final String PUNCTUATION = "()[]{}<>,;:!?\"'.";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float padding;
    private final float lineHeight;
    private final List<Line> lines = new ArrayList<>();
    private Document doc;
    private PDFLayoutListener listener;
    private IFDPlan wizard;

    public PDFLayoutView(Context context) {
        this(context, null);
    }

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        padding = paint.getTextSize();
        lineHeight = paint.getTextSize() * 1.25f;
    }

    public void PDFOpen(Document doc, PDFLayoutListener listener) {
        PDFClose();
        this.doc = doc;
        this.listener = listener;
        int count = doc.GetPageCount();
        for (int pageno = 0; pageno < count; pageno++) {
            Page page = doc.GetPage(pageno);
            lines.add(new Line(pageno, page, -1, "Page " + (pageno + 1) + " of " + count));
            int start = 0;
            for (String text : page.ObjsGetString(0, page.ObjsGetCharCount()).split("\r\n")) {
                lines.add(new Line(pageno, page, start, text));
                start += text.length() + 2;
            }
        }
        invalidate();
    }

    public void PDFClose() {
        doc = null;
        listener = null;
        lines.clear();
        invalidate();
    }

    /** Performs the tapped annotation; this stand-in reads no annotations, so there is none. */
    public void PDFPerformAnnot() {
    }

    public void setWizard(IFDPlan wizard) {
        this.wizard = wizard;
    }

    /** The document is laid out over the whole view, scrolled by the view's scroll offsets. */
    public float PDFGetX() {
        return getScrollX();
    }

    public float PDFGetY() {
        return getScrollY();
    }

    public float PDFGetWidth() {
        return getWidth();
    }

    public float PDFGetHeight() {
        return getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = padding + paint.getTextSize();
        for (Line line : lines) {
            paint.setFakeBoldText(line.start < 0);
            canvas.drawText(line.text, padding, y, paint);
            y += lineHeight;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (doc == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            tap(event.getX(), event.getY());
        }
        return true;
    }

    private void tap(float x, float y) {
        if (wizard != null) {
            wizard.onMapPositionClick((int) x, (int) y);
            return;
        }
        if (lines.isEmpty()) {
            return;
        }
        int row = (int) Math.floor((y - padding) / lineHeight);
        Line line = lines.get(Math.max(0, Math.min(row, lines.size() - 1)));
        int at = -1;
        for (int k = 1; x >= padding && k <= line.text.length() && at < 0; k++) {
            if (padding + paint.measureText(line.text, 0, k) > x) {
                at = k - 1;
            }
        }
        boolean onText = row >= 0 && row < lines.size() && line.start >= 0;
        if (onText && at >= 0 && line.text.charAt(at) != ' ') {
            int from = at;
            int to = at + 1;
            while (from > 0 && line.text.charAt(from - 1) != ' ') {
                from--;
            }
            while (to < line.text.length() && line.text.charAt(to) != ' ') {
                to++;
            }
            // Punctuation around the word, e.g. "(www.example.org)," is not part of a link.
            while (from < to && PUNCTUATION.indexOf(line.text.charAt(from)) >= 0) {
                from++;
            }
            while (to > from && PUNCTUATION.indexOf(line.text.charAt(to - 1)) >= 0) {
                to--;
            }
            if (to > from && linkTapped(line.text.substring(from, to), line, line.start + from, line.start + to)) {
                return;
            }
        }
        if (listener != null) {
            listener.OnPDFBlankTapped(line.pageno);
        }
    }

    /**
     * Hands the tapped word and its line to helper.LinkHelper.checkClickEvent when the listener is
     * a helper.PDFClickListener. Both are app classes that the app's build may still leave out, so
     * they are looked up by name.
     */
    private boolean linkTapped(String word, Line line, int from, int to) {
        try {
            Class<?> clickListener = Class.forName("helper.PDFClickListener");
            if (!clickListener.isInstance(listener)) {
                return false;
            }
            Class.forName("helper.LinkHelper")
                    .getMethod("checkClickEvent", clickListener, String.class, String.class, Page.class, int.class, int.class)
                    .invoke(null, listener, word, line.text, line.page, from, to);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
