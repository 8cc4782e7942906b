/*
 * Dialog fragment for editing a piece of text, with optional tappable hint phrases that are
 * inserted into the editor, an optional character limit, and a done button that hands the trimmed
 * text back through a callback together with an opaque key. Callers pass data with setData, and
 * the view-binding subclass calls afterViews once the view fields exist. Whichever of the two runs
 * last, while the fragment is added, triggers tryApplyDataToUI to fill the views. setLimited must
 * come before that point to take effect, and setFullscreen must come before onStart.
 */
package com.gardevo.eva.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.utils.FocusUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.util.ArrayList;
import java.util.List;

public class EditWithHintsDialogFragment extends DialogFragment {

    /**
     * Set by afterViews once the view fields are bound; tryApplyDataToUI does nothing until then
     * because it dereferences editor, list, title and the other views.
     */
    public boolean afterViews = false;

    public EditStatusDialogCallback callback;

    /**
     * Handed back unchanged to the callback; while it is null tryApplyDataToUI also skips all UI
     * setup, so setData needs a non-null key for the dialog to be filled.
     */
    public Object key;

    public String contentText;

    public String contentHintText;

    public String titleText;

    /**
     * Copied in setData only when the passed list is non-empty; items are cast to String when
     * tapped.
     */
    public List hints;

    /**
     * When false, done rejects whitespace-only text and deactivateDone stays visible until some
     * non-blank text is typed.
     */
    public boolean allowsEmptyInput;

    public boolean isLimited = false;

    /**
     * Only enforced when isLimited is true, as the length of a LengthFilter and the right side of
     * the counter text.
     */
    public int mLimitNumber;

    public boolean showAsFullScreen = false;

    public ImageButton buttonBarClose;

    public ImageButton done;

    public EditText editor;

    public ListView list;

    public TextView title;

    public TextView enteredChars;

    public View deactivateDone;

    /**
     * Only read in onStart, so calling this later has no effect on the current window.
     */
    public void setFullscreen() {
        this.showAsFullScreen = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        // A title-less window has to be requested before the dialog gets its content.
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because it must be in place before onCreateDialog builds
        // the dialog.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // getDialog is null when the fragment is not shown as a dialog, so the window is only
        // touched when one exists.
        if (dialog != null) {
            if (showAsFullScreen) {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                // A transparent background lets the full-screen layout draw its own background
                // instead of the default dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    public void setLimited(int limitNumber) {
        mLimitNumber = limitNumber;
        isLimited = true;
    }

    public void setData(Object key, List hints, String contentText, String contentHintText,
                        String titleText, boolean allowsEmptyInput, EditStatusDialogCallback callback) {
        this.key = key;
        this.contentText = contentText;
        this.contentHintText = contentHintText;
        this.titleText = titleText;
        this.allowsEmptyInput = allowsEmptyInput;
        this.callback = callback;

        // A copy keeps later changes to the caller's list out of the adapter; for a null or empty
        // list the field keeps whatever value it already had.
        if (hints != null && !hints.isEmpty()) {
            this.hints = new ArrayList(hints);
        }

        // When not yet added, the values just wait in the fields until afterViews applies them.
        if (isAdded()) {
            tryApplyDataToUI();
        }
    }

    public void afterViews() {
        afterViews = true;
        if (isAdded()) {
            tryApplyDataToUI();
        }
    }

    /**
     * The editor is cleared first and contentText is appended at the end, so a repeated run starts
     * from an empty editor rather than doubling the text.
     */
    private void tryApplyDataToUI() {
        if (afterViews && key != null) {
            editor.setText("");
            FocusUtils.safeRequestFocus(editor);

            // getDialog can return null here, and catching the resulting NullPointerException lets
            // the rest of the setup continue without the keyboard request.
            try {
                //show the keyboard
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            editor.setHint(contentHintText);

            if (!allowsEmptyInput) {

                // Visible from the start because the editor was just cleared; the watcher below
                // hides it once the trimmed text is non-empty, e.g. "  " keeps it shown while " a"
                // hides it.
                deactivateDone.setVisibility(View.VISIBLE);

                // add a listener to the editor, if it is no more empty, show button again
                editor.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // if the edittext is not empty anymore, disable deactivator
                        deactivateDone.setVisibility(s != null && !TextUtils.isEmpty(s.toString().trim()) ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            } else {
                // disable deactivater
                deactivateDone.setVisibility(View.GONE);
            }

            title.setText(titleText);

            // Without hints the editor gets 5 lines and the list is hidden; with hints it shrinks
            // to 3 lines to leave room for the list.
            if (hints == null || hints.isEmpty()) {
                editor.setLines(5);
                list.setVisibility(View.GONE);
            } else {
                editor.setLines(3);
                list.setAdapter(new ArrayAdapter(getActivity(), R.layout.cell_simple_list_item_eva, R.id.title, hints));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // A tapped hint replaces a non-empty selection as is; otherwise it goes in
                        // at the cursor. For text "Gate" with the cursor at 4, the preceding 'e'
                        // is not whitespace, so a space goes in first and both positions move to
                        // 5, giving "Gate open" for the hint "open".
                        final String hint = (String)parent.getAdapter().getItem(position);

                        try {
                            int selectionStart = editor.getSelectionStart();
                            int selectionEnd = editor.getSelectionEnd();

                            final Editable sb = editor.getText();

                            if (selectionEnd - selectionStart > 0) {
                                sb.replace(selectionStart, selectionEnd, hint);
                            } else {

                                // The separating space is added only after a non-whitespace
                                // character, so a hint at the very start or after a space is
                                // inserted directly.
                                if (sb.length() > 0 && selectionEnd > 0 && !Character.isWhitespace(sb.charAt(selectionEnd - 1))) {
                                    sb.replace(selectionStart, selectionEnd, " ");
                                    selectionStart++;
                                    selectionEnd++;
                                }

                                sb.replace(selectionStart, selectionEnd, hint);
                            }

                            editor.requestLayout();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
                list.setVisibility(View.VISIBLE);
            }

            // The counter shows the current length over the limit, e.g. "0 / 140". Both the filter
            // and this watcher are set before contentText is appended, so prefilled text is cut to
            // the limit too and the counter reflects it.
            if (isLimited) {
                enteredChars.setText((editor.getText().length()) + " / " + mLimitNumber);

                InputFilter[] fa = new InputFilter[1];
                fa[0] = new InputFilter.LengthFilter(mLimitNumber);
                // setFilters replaces any filters the editor already had with this single length
                // filter.
                editor.setFilters(fa);
                enteredChars.setVisibility(View.VISIBLE);

                editor.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // check number of character entered in textfield
                        enteredChars.setText((editor.getText().length()) + " / " + mLimitNumber);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

            // If append throws, the text is rebuilt with a space before contentText. A second
            // failure is only logged and the editor keeps its current text.
            if (!TextUtils.isEmpty(contentText)) {
                try {
                    editor.append(contentText);
                } catch (Throwable e) {
                    LogWrapper.e("ERROR", "append edit", e);

                    try {
                        editor.setText(editor.getText().toString() + " " + contentText);
                    } catch (Throwable inner) {
                        LogWrapper.e("ERROR", "append edit", inner);
                    }
                }
            }
        }
    }

    public void buttonBarClose(View button) {
        dismiss();
    }

    /**
     * Content stays "" if reading the editor fails, and the empty-input rule then decides whether
     * to commit.
     */
    public void done(View button) {
        String content = "";
        try {
            content = editor.getText().toString().trim();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (allowsEmptyInput || !TextUtils.isEmpty(content)) {

            if (callback != null) {
                // The callback runs before dismiss and receives the trimmed text, never the raw
                // editor content.
                callback.onCommitStatusEdit(this.key, content);
            }
            dismiss();
        } else {
            try {
                // On rejected empty input the dialog stays open and the editor's hint is shown as
                // a toast; a null hint makes toString throw, which the catch absorbs.
                Toast.makeText(getActivity(), editor.getHint().toString(), Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called only from done, with the key from setData and the trimmed text.
     */
    public static interface EditStatusDialogCallback {
        public void onCommitStatusEdit(Object key, String content);
    }
}
