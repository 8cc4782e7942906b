/*
 * Supplies a PDFLayoutView listener whose only active callback sends annotation taps back to the
 * view, so the view performs the annotation. Every other event is accepted and ignored, and double
 * taps return false.
 */
package com.gardevo.eva.utils;

import android.graphics.Canvas;

import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.ILayoutView;

/**
 * An empty implementation of the {@link ILayoutView.PDFLayoutListener} interface of PDFLayoutView.
 *
 */

public class EmptyPDFLayoutListener implements ILayoutView.PDFLayoutListener {
  /**
   * Set by the constructor and used only by OnPDFAnnotTapped, so a null view makes an annotation
   * tap throw.
   */
  public PDFLayoutView pdfView;
  
  public EmptyPDFLayoutListener(PDFLayoutView v) {
    this.pdfView = v;
  }

  /**
   * If possible it will perform the available annotation.
   */
  @Override
  public void OnPDFAnnotTapped (int pageno, Page.Annotation annotation) {
    // Neither pageno nor annotation is passed on, because PDFPerformAnnot takes no arguments.
    pdfView.PDFPerformAnnot();
  }

  @Override
  public void OnPDFOpenRendition (String path) {
    
  }

  @Override
  public void OnPDFOpenSound (int[] attr, String path) {

  }

  @Override
  public void OnPDFOpenAttachment (String path) {

  }

  @Override
  public void OnPDFOpen3D (String activation) {

  }

  @Override
  public void OnPDFOpenMovie (String path) {
    
  }
  
  @Override
  public void OnPDFPageChanged( int pageno )
  {

  }

  @Override
  public void OnPDFOpenJS (String path) {

  }

  @Override
  public void OnPDFOpenURI (String path) {

  }

  @Override
  public void OnPDFLongPressed (int pageno, float x, float y) {

  }
  
  @Override
  public void OnPDFBlankTapped (int pageno)
  {

  }
  
  @Override
  public boolean OnPDFDoubleTapped (int page, float x, float y) {
    // This is the only callback with a return value, and it always answers false whatever the page
    // or position.
    return false;
  }
  
  @Override
  public void OnPDFPageModified( int pageno )
  {

  }

  @Override
  public void OnPDFPageRendered( ILayoutView.IVPage vpage )
  {
  }
  
  @Override
  public void OnPDFPageDisplayed( Canvas canvas, ILayoutView.IVPage vpage )
  {
  }

  @Override
  public void OnPDFZoomStart()
  {
  }

  @Override
  public void OnPDFZoomEnd()
  {
  }
    
  @Override
  public void OnPDFSelectEnd( String text )
  {
  }
  
  @Override
  public void OnPDFSearchFinished( boolean found )
  {
  }
  
}
