/*
 * Shows one answer item as a row: the time, the author's name and auto-linked answer text, plus a
 * translate button. setData writes into the view fields, so those fields must be bound first,
 * which InfoItemCell_.onViewChanged does. Taps on the button go through a cycle. The translate
 * listener calls setLoading, a successful translation installs the revert listener, and revert
 * brings back originalAnswer and the translate listener while saving the state as false.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbInfoItemAnswer;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.fragments.alarm_details.ContactDetailsDialogFragment;
import com.gardevo.eva.fragments.alarm_details.ContactDetailsDialogFragment_;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.TextTranslator;
import com.gardevo.eva.utils.TranslationUtils;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class InfoItemCell extends RelativeLayout {

    public TextView dateInitiator;

    public TextView translateButton;

    public TextView userName;

    public AutoLinkTextView answer;

    /**
     * Kept so the revert listener can restore the untranslated text after the answer view shows a
     * translation.
     */
    public String originalAnswer;

    /**
     * Key for the translation state saved through TranslationUtils for this item.
     */
    public String uniqueId;

    public String TAG = InfoItemCell.class.getSimpleName();

    /**
     * Formats the timestamp as 24-hour hours and minutes, for example 14:05.
     */
    public final SimpleDateFormat mDateFormater = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Field initializers run after super(context), so getContext() already returns the cell's
     * context here.
     */
    public final TextTranslator translator = new TextTranslator(this.getContext(), new CellTranslatorCallbacks(this));

    /**
     * Set only when the initiator info converts; it decides whether the name is underlined and
     * whether a tap opens the contact dialog.
     */
    public DbContact contact = null;

    public InfoItemCell(Context context) {
        super(context);
    }

    public void setData(final DbInfoItemAnswer item, final FragmentManager manager) {
        // A null item leaves whatever the views showed before.
        if (item == null)
            return;

        dateInitiator.setText(mDateFormater.format(item.timestamp));
        try {
            // A failed conversion is treated the same as having no contact.
            contact = ModelConverter.convertInitiatorInfoToContact(item.jsonInitiatorInfo);
        } catch (Throwable e) {
            contact = null;
            e.printStackTrace();
        }

        if (contact != null) {
            SpannableString content = new SpannableString(item.userFullName);
            // The underline covers the whole name, from 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, item.userFullName.length(), 0);
            userName.setText(content);
        } else {
            userName.setText(item.userFullName);
        }

        originalAnswer = item.answer;
        uniqueId = item.getUniqueId();

        // Hands the raw answer and id to the translator; its results come back through
        // CellTranslatorCallbacks.
        translator.init(item.answer, uniqueId);

        answer.setAutoLinkText(item.answer, getContext().getString(R.string.info_alarm_apply));

        userName.setOnClickListener(view -> {
            // The contact is read when the tap happens, so it reflects the latest setData call.
            if (contact != null) {
                try {
                    ContactDetailsDialogFragment dialog = ContactDetailsDialogFragment_.builder().build();
                    dialog.setContact(contact);
                    dialog.show(manager, "contact_details");
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "showDialog", e);
                }
            }
        });
    }

    /**
     * Returns a new listener on each call; CellTranslatorCallbacks uses it to restore translate
     * mode.
     */
    final View.OnClickListener getTranslateClickListener() {
        return view -> {
            if (translator.translate()) {
                setLoading();
            }
        };
    }

    final View.OnClickListener getRevertClickListener() {
        return view -> {
            // Reverting needs no translator call, and saving false stops the next bind from
            // translating on its own.
            translateButton.setText(getContext().getString(R.string.translate));
            translateButton.setOnClickListener(getTranslateClickListener());
            answer.setAutoLinkText(originalAnswer, getContext().getString(R.string.info_alarm_apply));
            TranslationUtils.saveTranslationState(getContext(), uniqueId, false);
        };
    }

    public final void setLoading() {
        // Clearing the listener blocks repeat taps until a callback installs a new one.
        translateButton.setText(getContext().getString(R.string.loading_alarm_types));
        translateButton.setOnClickListener(null);
    }
}
