/*
 * UI hooks that CallbackHelper calls on the login wizard: dialogs and the keyboard, the email,
 * namespace and password fields for inline errors, the save-password choice, and shared
 * preferences.
 */
package com.gardevo.eva.interfaces;

import android.content.SharedPreferences;
import android.widget.TextView;

public interface ICallbackHelper {

    boolean isClassAdded();

    void showErrorDialog(String error);

    void closeDialog();

    void showAppUpdateDialog();

    void showCustomDialog(String customMessage);

    TextView getEmailInput();

    TextView getNamespaceInput();

    TextView getPasswordInput();

    void hideKeyboard();

    boolean getSavePassword();

    SharedPreferences getSharedPref();
}
