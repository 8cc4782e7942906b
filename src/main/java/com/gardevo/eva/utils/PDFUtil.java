/*
 * Opens a Document in a PDFLayoutView with a layout listener, by default an EmptyPDFLayoutListener
 * built for the view; the Activity overload lets the activity take over as listener and wizard
 * when it implements the matching interfaces.
 */
package com.gardevo.eva.utils;

import android.app.Activity;

import com.radaee.pdf.Document;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.ILayoutView;

import helper.IFDPlan;
import helper.PDFClickListener;

public abstract class PDFUtil {

    public static void PDFOpen(PDFLayoutView pdfView, Document doc) {
        ILayoutView.PDFLayoutListener l = new EmptyPDFLayoutListener(pdfView);
        pdfView.PDFOpen(doc, l);

    }

    public static void PDFOpen(PDFLayoutView pdfView, Document doc, Activity a) {
        ILayoutView.PDFLayoutListener l = new EmptyPDFLayoutListener(pdfView);

        if (a instanceof PDFClickListener) {
            l = (PDFClickListener) a;
        }

        if (a instanceof IFDPlan) {
            pdfView.setWizard((IFDPlan) a);
        }
        pdfView.PDFOpen(doc, l);
    }

}
