/*
 * Stand-in for the PDF SDK's ILayoutView, written from the app's callers: the listener interface
 * that the app's activities and EmptyPDFLayoutListener implement, and the page type it names.
 */
package com.radaee.view;

import android.graphics.Canvas;

import com.radaee.pdf.Page;

public interface ILayoutView {

    /** A page as the view shows it; the app only passes it on. */
    interface IVPage {
    }

    interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);

        void OnPDFPageChanged(int pageno);

        void OnPDFAnnotTapped(int pageno, Page.Annotation annotation);

        void OnPDFBlankTapped(int pageno);

        void OnPDFLongPressed(int pageno, float x, float y);

        boolean OnPDFDoubleTapped(int pageno, float x, float y);

        void OnPDFSelectEnd(String text);

        void OnPDFOpenURI(String uri);

        void OnPDFOpenJS(String js);

        void OnPDFOpen3D(String activation);

        void OnPDFOpenMovie(String path);

        void OnPDFOpenSound(int[] attr, String path);

        void OnPDFOpenAttachment(String path);

        void OnPDFOpenRendition(String path);

        void OnPDFZoomStart();

        void OnPDFZoomEnd();

        void OnPDFSearchFinished(boolean found);

        void OnPDFPageDisplayed(Canvas canvas, IVPage vpage);

        void OnPDFPageRendered(IVPage vpage);
    }
}
