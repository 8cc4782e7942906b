/*
 * Adds no behaviour to Dialog: both constructors pass straight to the superclass, and onCreate
 * only delegates.
 */
package com.gardevo.eva.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class MyDialog extends Dialog {


  public MyDialog(Context context) {
    super(context);
  }

  public MyDialog(Context context, int theme) {
    super(context, theme);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
