/*
 * Dialog that lists info items and lets the user attach a free-text comment to each one, switching
 * between a list mode and an edit mode inside one window. setData supplies the items and a new
 * comment map. afterViews then sets up the header and item-click listener and builds an
 * InfoItemAdapter, which reads names from the items and comments from that same map. Clicking an
 * item hides the list and opens the editor with the item's hint answers and existing comment. Done
 * either stores or removes that comment and returns to the list, or, in list mode, hands the map
 * to the completion listener through apply. Close and back return from the editor and dismiss only
 * from the list.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.StatusListCell;
import com.gardevo.eva.widgets.StatusListCell_;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeAlarmInfoItemsDialogFragment extends DialogFragment {

    /**
     * Receives the comment map, keyed by item, when apply finds saved changes.
     */
    public interface IOnCompletionListener {
        void onApplyDialogResults(Map<DbInfoItem, String> items);
    }

    public IOnCompletionListener dialogListener;
    public ImageButton btnDone;
    public View deactivateDone;
    public ImageButton buttonBarClose;
    public TextView title;
    public ListView list;
    public ListView hintList;
    public EditText editor;
    public TextView enteredChars;
    public ViewGroup editListItemContainer;
    public ViewGroup listContainer;

    /**
     * True while the editor is showing; btnDone uses it to choose between saving one comment and
     * applying the whole dialog.
     */
    public boolean isInEditMode = false;

    //State
    public List items;
    /**
     * Set when a non-empty comment is saved; apply reports to the listener only when it is true,
     * and removing a comment leaves it unchanged.
     */
    public boolean someChanges = false;
    /**
     * Item whose comment the editor is changing; set by the list click and used as the map key
     * when btnDone saves.
     */
    public DbInfoItem selectedItem;
    /**
     * The same map object is held by the adapter and read on every getView; keys are DbInfoItem
     * objects, so lookups depend on that class's equals and hashCode.
     */
    public Map comments;

    public InfoItemAdapter adapter;

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Back in edit mode behaves like the close button and returns to the list; otherwise it
        // dismisses the dialog.
        final Dialog d = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (editListItemContainer.getVisibility() == View.VISIBLE) {
                    buttonBarClose(null);
                } else {
                    dismiss();
                }
            }
        };
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before onCreateDialog runs, so that getTheme there returns this dialog
        // theme.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
    }

    public void buttonBarClose(View view) {
        // The visible container tells which mode is showing. From the list the dialog closes if
        // still added; from the editor the same restore steps as btnDone run, but the typed text
        // is dropped and the comment map is left untouched.
        if (listContainer.getVisibility() == View.VISIBLE) { //element list
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        } else { //editor
            deactivateDone.setVisibility(View.GONE);
            isInEditMode = false;
            btnDone.setEnabled(true);
            hideKeyboard();
            editListItemContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
            title.setText(getString(R.string.alarm_info));
            buttonBarClose.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cancel));
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
    }

    /**
     * Replaces the items and starts an empty comment map, discarding earlier comments; the adapter
     * is not rebuilt here, so data must be set before afterViews runs to be shown.
     */
    public void setData(List items) {
        this.items = items;
        this.comments = new HashMap();
    }

    private void tryToSetDataToUI() {
        if (items != null) {
            // The adapter gets the same comments map, so later puts and removes show up after
            // notifyDataSetChanged.
            this.adapter = new InfoItemAdapter(getActivity(), items, comments);
        } else {
            this.adapter = null;
        }
        list.setAdapter(this.adapter);
        //auto click item if there is only one item
        if (items != null && items.size() == 1) {
            list.performItemClick(list.getChildAt(0), 0, adapter.getItemId(0));
        }
    }

    public void afterViews() {
        // Skips setup when the fragment is no longer attached, because getString and getActivity
        // need a host.
        if (isAdded()) {
            setupUIListeners();
            tryToSetDataToUI();
        }
    }

    public void btnDone(View view) {
        if (!isInEditMode) { //If the list of elements is displayed
            apply();
        } else { //if editform
            isInEditMode = false;
            hideKeyboard();
            deactivateDone.setVisibility(View.GONE);
            editListItemContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
            title.setText(getString(R.string.alarm_info));
            buttonBarClose.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cancel));
            //put comment into map
            String comment = editor.getText().toString().trim();
            if (!TextUtils.isEmpty(comment)) {
                someChanges = true;
                comments.put(selectedItem, comment);
                adapter.notifyDataSetChanged();
            } else if (!TextUtils.isEmpty((CharSequence) comments.get(selectedItem))) { //remove comment
                comments.remove(selectedItem);
                adapter.notifyDataSetChanged();
            }
            // With a single item, whose editor opened automatically, saving also runs apply, so
            // one tap finishes the dialog.
            if (items.size() == 1) {
                apply();
            }
        }
    }

    private void setupUIListeners() {
        btnDone.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.check));
        btnDone.setVisibility(View.VISIBLE);
        deactivateDone.setVisibility(View.GONE);
        title.setText(getString(R.string.alarm_info));

        //Event Item is clicked
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter; a null item leaves the dialog in list mode.
                selectedItem = (DbInfoItem) parent.getAdapter().getItem(position);
                if (selectedItem == null) {
                    return;
                }
                buttonBarClose.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.back_btn_blue));
                title.setText(getString(R.string.alarm_info_edit));
                listContainer.setVisibility(View.GONE);
                editListItemContainer.setVisibility(View.VISIBLE);
                // Passes the item's hint answers as a list, or null when it has none, its current
                // comment from the map, and its name as the editor hint.
                initEditView(selectedItem.hintAnswers != null ? Arrays.asList(selectedItem.hintAnswers) : null, (String) comments.get(selectedItem), selectedItem.name);
            }
        });
    }

    public final void initEditView(List hintAnswers, String comment, String hint) {
        isInEditMode = true;
        //clear textview
        editor.setText("");
        //show keyboard
        try {
            // Asking the window for a visible keyboard is wrapped in a try because getDialog or
            // its window may be unavailable; on failure the trace is printed and the forced toggle
            // below still runs.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        editor.requestFocus();
        editor.setHint(hint);
        //configure hintlist
        if (hintAnswers == null || hintAnswers.isEmpty()) {
            // Without hint answers the editor gets five lines and the hint list is hidden; with
            // answers it shrinks to three lines and the list is shown.
            editor.setLines(5);
            //invisible
            hintList.setVisibility(View.GONE);
        } else {
            editor.setLines(3);
            //visible
            hintList.setAdapter(new ArrayAdapter(getActivity(), R.layout.cell_simple_list_item_eva, R.id.title, hintAnswers));
            hintList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String text = (String) parent.getAdapter().getItem(position);

                    // Selected text is replaced by the chosen hint. Otherwise the hint is inserted
                    // at the cursor, preceded by a space when the previous character is not
                    // whitespace. For example, with 'door' and the cursor at 4, choosing 'open'
                    // gives 'door open', and both positions move by one so the hint follows the
                    // space.
                    int pos = editor.getSelectionStart();
                    int pos2 = editor.getSelectionEnd();
                    Editable text2 = editor.getText();
                    if (pos2 - pos > 0) {
                        text2.replace(pos, pos2, text);
                    } else {
                        // Do we need a space?
                        if ((text2.length() > 0) && (pos2 > 0) && !Character.isWhitespace(text2.charAt(pos2 - 1))) {
                            text2.replace(pos, pos2, " ");
                            pos++;
                            pos2++;
                        }
                        text2.replace(pos, pos2, text);
                    }

                    editor.requestLayout();
                }
            });
            hintList.setVisibility(View.VISIBLE);
        }
        // The existing comment is appended to the cleared editor; if append throws, the text is
        // rebuilt with setText as a fallback, and a second failure is only logged.
        if (!TextUtils.isEmpty(comment)) {
            try {
                editor.append(comment);
            } catch (Throwable tr) {
                LogWrapper.e("ERROR", "append edit", tr);
                try {
                    editor.setText(editor.getText().toString() + " " + comment);
                } catch (Throwable tr1) {
                    LogWrapper.e("ERROR", "append edit", tr1);
                }
            }
        }
    }

    public void setOnCompletionListener(IOnCompletionListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public void apply() {
        // Reports the map only when a listener is set and a comment was saved, without dismissing
        // on that path; otherwise it just closes.
        if (dialogListener != null && someChanges) {
            dialogListener.onApplyDialogResults(comments);
        } else {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Shows each item's name together with its comment from the shared map, using StatusListCell
     * rows.
     */
    public static class InfoItemAdapter extends BaseAdapter {

        public final Context context;
        public final List items;
        public final Map comments;

        public InfoItemAdapter(Context context, List items, Map comments) {
            super();
            this.context = context;
            this.items = items;
            this.comments = comments;
        }

        public int getCount() {
            return items.size();
        }

        public DbInfoItem getItem(int position) {
            return (DbInfoItem) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which is what the auto-click in tryToSetDataToUI
            // passes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StatusListCell cell = null;
            // A recycled view is reused only when it is a StatusListCell; otherwise a new cell is
            // built.
            if (convertView instanceof StatusListCell) {
                cell = (StatusListCell) convertView;
            } else {
                cell = StatusListCell_.build(context);
            }

            DbInfoItem item = getItem(position);
            // The comment is read on every bind, so notifyDataSetChanged after a map change is
            // enough to refresh the rows; items without a comment get null.
            cell.setData(item.name, (String) this.comments.get(item));

            return cell;
        }

    }
}
