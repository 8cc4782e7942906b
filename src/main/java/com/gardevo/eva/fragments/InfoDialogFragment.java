/*
 * Shows a dialog with a title and body text. newInstance stores both strings in the fragment's
 * argument Bundle, and onCreate copies them into fields and sets a no-title dialog style.
 * onCreateDialog records target sizes derived from the display, and onCreateView inflates the
 * layout and hands it to initComponent. initComponent fills the text views and makes the close
 * button dismiss the dialog.
 */
package com.gardevo.eva.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telrinix.evalarm.prod.R;

public class InfoDialogFragment
    extends DialogFragment
{

    /**
     * Set in onCreateDialog: a 1080x2340 px display gives width 1026 (1080 * 0.95, truncated) and
     * height 1170.
     */
    public int screenHeight;
    public int screenWidth;
    public String textToDisplay;
    public String mTitle;

    public static InfoDialogFragment newInstance(final String title, final String content) {
        InfoDialogFragment fragment = new InfoDialogFragment();

        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate; arguments are kept across fragment
        // recreation, unlike fields.
        args.putString("info_content", content);
        args.putString("info_title", title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and initComponent then leaves the layout's own
        // texts in place.
        if (getArguments() != null) {
            textToDisplay = getArguments().getString("info_content");
            mTitle = getArguments().getString("info_title");
        }

        // setStyle only takes effect before the dialog is created, so it belongs here rather than
        // in onCreateDialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // calculate screen width and height size
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        screenWidth = (int) (metrics.widthPixels * 0.95);
        screenHeight = metrics.heightPixels / 2;

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_dialog, container, false);
        initComponent(view);

        return view;
    }

    public final void initComponent(View view) {

        ImageButton close = (ImageButton) view.findViewById(R.id.button_bar_close);
        close.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView content = (TextView) view.findViewById(R.id.info_content);
        if (!TextUtils.isEmpty(textToDisplay)) {
            content.setText(textToDisplay);
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        // An empty title falls back to the content text; if both are empty the layout's default
        // title stays.
        if (!TextUtils.isEmpty(mTitle)) {
            title.setText(mTitle);
        } else if (!TextUtils.isEmpty(textToDisplay)) {
            title.setText(textToDisplay);
        }
    }

}
