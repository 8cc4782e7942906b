/*
 * Layout listener plus the mail, URL and phone callbacks that LinkHelper calls.
 */
package helper;

import com.radaee.view.ILayoutView;

public interface PDFClickListener extends ILayoutView.PDFLayoutListener {
    void sendMailTo(String mail);

    void openURL(String s);

    void callNumber(String phoneNumber);
}
