/*
 * Builds a non-cancelable progress dialog with no title bar from the dialog_progress layout,
 * showing a message and, optionally, a spinner. Each getDialog call creates and returns a new
 * dialog instead of configuring this instance. This instance only supplies the default context.
 */
package com.gardevo.eva.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

public class MyProgressDialog extends Dialog {

  public Context mContext;

  public MyProgressDialog(Context context) {
    super(context);
    mContext = context;

  }

  public MyProgressDialog getDialog() {
    return getDialog(mContext, null, true);
  }

  public MyProgressDialog getDialog(String title) {
    return getDialog(mContext, title, true);
  }

  /**
   * A null or empty title falls back to the please_wait string; the returned dialog is not shown
   * yet.
   */
  public MyProgressDialog getDialog(Context context, String title, boolean showProgressBar) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(R.layout.dialog_progress, null);

    MyProgressDialog dialog = new MyProgressDialog(context);
    // Dialog requires window features to be requested before content is set.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(v);
    dialog.setCancelable(false);

    // These lookups succeed only after setContentView, and the layout must contain bar and title.
    ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.bar);
    if (!showProgressBar) {
      progressBar.setVisibility(View.GONE);
    }

    TextView txtTitle = (TextView) dialog.findViewById(R.id.title);
    if (TextUtils.isEmpty(title)) {
      title = context.getString(R.string.please_wait);
    }
    txtTitle.setText(title);

    return dialog;

  }

}
