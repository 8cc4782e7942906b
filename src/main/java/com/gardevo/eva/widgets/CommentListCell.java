/*
 * Shows one task comment as a card with its completion status in green or red, a formatted date,
 * the author's name underlined and the message, plus an optional translate/revert toggle. setData
 * stores a comment paired with a translated flag, together with a listener. tryApplyDataToUI fills
 * the views only once both the data and the bound views exist, so setData and afterViews may come
 * in either order. Filling the views also hands the message to the TextTranslator, whose callbacks
 * switch the button between translate, loading and revert, and report successful translations to
 * the listener. A comment written by the signed-in user has its card pushed toward the end side.
 */
package com.gardevo.eva.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.tasks.DbTaskItem_Comments;
import com.gardevo.eva.interfaces.OnUserClickedListener;
import com.gardevo.eva.interfaces.TranslatorCallbacks;
import com.gardevo.eva.utils.ConversionUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.TextTranslator;
import com.gardevo.eva.utils.TranslationUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * The views come from the cell_task_comment layout; the fields below are bound by id once it is
 * inflated.
 */
@EViewGroup(R.layout.cell_task_comment)
public class CommentListCell extends RelativeLayout {

    @ViewById
    public ConstraintLayout card;

    @ViewById
    public TextView status;
    @ViewById
    public TextView date;
    @ViewById
    public TextView message;
    @ViewById
    public TextView title;
    @ViewById
    public TextView translateButton;
    @ViewById
    public TextView userName;

    /**
     * The pattern is day.month.year, then hour:minute on a 24-hour clock, in the device's default
     * locale.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());

    /**
     * left is the comment and right tells whether it is shown translated; the revert click writes
     * false back into this shared pair.
     */
    public MutablePair<DbTaskItem_Comments, Boolean> commentState;
    public TaskCommentsDialogFragment.TranslationListener translationListener;
    /**
     * The initializer runs after the RelativeLayout constructor, so getContext() is already set.
     * Each callback changes views through post, which runs the change on the UI thread whatever
     * thread delivers the callback.
     */
    public final TextTranslator translator = new TextTranslator(getContext(), new TranslatorCallbacks() {

        @Override
        public void onSuccess(String result) {
            // Replaces the shown text with the translation; the revert listener later restores
            // commentState.left.message.
            message.post(() -> message.setText(result));

            translateButton.post(() -> {
                translateButton.setText(getContext().getString(R.string.translate_revert));
                translateButton.setOnClickListener(getRevertClickListener());
            });

            // This is called directly rather than posted, after the view changes have been queued.
            translationListener.onTranslated(commentState.left);
        }

        @Override
        public void onIdentificationFailure(Exception exception) {
            // INVISIBLE hides the button but keeps its space, unlike GONE in onIsTranslatable.
            translateButton.post(() -> translateButton.setVisibility(INVISIBLE));
            LogWrapper.e(getClass().getSimpleName(), "onFailure while initializing TextTranslator", exception);
        }

        @Override
        public void onFailure(String error) {
            translateButton.post(() -> translateButton.setVisibility(INVISIBLE));

            // The cast throws when the context is not an Activity, and the catch prints the error
            // so the callback still returns. A null or empty error shows no toast.
            try {
                if (!TextUtils.isEmpty(error)) {
                    ((Activity) getContext()).runOnUiThread(() -> Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTranslationFailure(Exception e) {
            // Puts the button back in its translate state, so the user can retry after setLoading
            // cleared its listener.
            translateButton.post(() -> {
                translateButton.setText(getContext().getString(R.string.translate));
                translateButton.setOnClickListener(getTranslateClickListener());
            });

            LogWrapper.e(getClass().getSimpleName(), "Failed to translate with TextTranslator", e);
        }

        @Override
        public void onIsTranslatable(boolean isTranslatable) {
            CommentListCell.this.translateButton.post(() -> {
                if (isTranslatable) {
                    translateButton.setVisibility(VISIBLE);

                    translateButton.setOnClickListener(getTranslateClickListener());
                    // A comment already marked as translated is translated again at once;
                    // setLoading runs only when translate() reports that a request started.
                    if (commentState.right && translator.translate()) {
                        setLoading();
                    }
                } else {
                    // GONE removes the button's space, and the null listener makes it inert.
                    translateButton.setVisibility(GONE);
                    translateButton.setOnClickListener(null);
                }
            });
        }
    });
    /**
     * Set by afterViews; tryApplyDataToUI does nothing until it is true.
     */
    public boolean afterViews = false;

    public CommentListCell(Context context) {
        super(context);
    }

    public void setData(MutablePair<DbTaskItem_Comments, Boolean> commentState, TaskCommentsDialogFragment.TranslationListener translationListener) {
        this.commentState = commentState;
        this.translationListener = translationListener;
        // A comment already marked as translated is reported to the listener at once, before any
        // translation arrives.
        if (commentState != null && commentState.right) {
            translationListener.onTranslated(commentState.left);
        }
        // Does nothing yet if the views are not bound; afterViews calls it again later.
        tryApplyDataToUI();
    }

    public OnUserClickedListener mListener;

    public void setListener(OnUserClickedListener userClickedListener) {
        mListener = userClickedListener;

    }

    @AfterViews
    public void afterViews() {
        afterViews = true;
        tryApplyDataToUI();
    }

    public void tryApplyDataToUI() {
        try {
            // A null commentState throws here and ends in the catch below, which logs it.
            if (afterViews && commentState.left != null) {
                DbTaskItem_Comments comment = commentState.left;
                // Compares the author with the session user's full name, ignoring case; a match
                // aligns the card to the end side.
                boolean alignRight = comment.doneByUser.equalsIgnoreCase(EVApplication.mInstance.getConnection().getSession().userSettings.getFullName());

                setCardPosition(alignRight);

                String completed = getContext().getString(comment.isDone ? R.string.task_list_complete : R.string.task_list_reseted);
                status.setText(completed);

                int color = ResourcesCompat.getColor(getContext().getResources(), comment.isDone ? R.color.green : R.color.red, null);
                status.setTextColor(color);
                // doneAt is formatted through EVAUtils.convertDate using the pattern above.
                date.setText(EVAUtils.convertDate(getContext(), dateFormat, comment.doneAt));

                // Set here, then overwritten below with the prefixed text whenever the message is
                // not empty.
                message.setText(comment.message);
                int messageVisibility = TextUtils.isEmpty(comment.message) ? GONE : VISIBLE;
                message.setVisibility(messageVisibility);

                // The underline covers the whole name, from 0 to its length.
                SpannableString content = new SpannableString(comment.doneByUser);
                content.setSpan(new UnderlineSpan(), 0, comment.doneByUser.length(), 0);
                userName.setText(content);

                // The translator gets the raw message, not the prefixed text shown below, keyed by
                // the comment's unique id.
                translator.init(comment.message,comment.getUniqueId());

                // Names without a contact id get no click listener here.
                if (comment.doneByUserContact != null && comment.doneByUserContact.id != null){
                    userName.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clicks before setListener, or with a null listener, do nothing.
                            if (mListener!=null){
                                mListener.onUserClick(comment.doneByUserContact);
                            }
                        }
                    });
                }

                if (!TextUtils.isEmpty(comment.message)) {
                    // A message that already starts with the attachment title followed by ": " is
                    // shown as it is; any other message is wrapped by the comentar format string.
                    String messageText = comment.message.startsWith(getContext().getString(R.string.attachment_title) + ": ") ? comment.message : getContext().getString(R.string.comentar, comment.message);

                    message.setText(messageText);
                    message.setVisibility(VISIBLE);
                }
            }
        } catch (Throwable t) {
            LogWrapper.e(getClass().getSimpleName(), "AfterViews", t);
        }
    }

    /**
     * true gives a big start margin and a small end margin, pushing the card toward the end; false
     * swaps them.
     */
    private void setCardPosition(boolean isRight) {
        Context context = card.getContext();
        // Both dimens are read from resources, passed through convertDpToPixel and truncated to
        // int.
        int comment_cell_padding_big = (int)ConversionUtils.convertDpToPixel(context.getResources().getDimension(R.dimen.padding_comment_cell_big), context);
        int comment_cell_padding_small = (int)ConversionUtils.convertDpToPixel(context.getResources().getDimension(R.dimen.padding_comment_cell_small), context);

        // The cast relies on card sitting directly in this RelativeLayout, and setLayoutParams
        // after the edits applies the new margins.
        LayoutParams cardParams = (LayoutParams)card.getLayoutParams();
        cardParams.setMarginStart(isRight ? comment_cell_padding_big : comment_cell_padding_small);
        cardParams.setMarginEnd(isRight ? comment_cell_padding_small : comment_cell_padding_big);
        card.setLayoutParams(cardParams);
    }

    final OnClickListener getTranslateClickListener() {
        return view -> {
            // Shows loading only when translate() returns true; otherwise the button stays as it
            // was.
            if (translator.translate()) setLoading();
        };
    }

    /**
     * Restores the original text, re-arms translation, clears the flag in the shared pair and
     * saves the untranslated state under the comment's unique id.
     */
    final OnClickListener getRevertClickListener() {
        return view -> {
            translateButton.setText(getContext().getString(R.string.translate));
            translateButton.setOnClickListener(getTranslateClickListener());

            this.message.setText(this.commentState.left.message);
            this.commentState.right = false;

            TranslationUtils.saveTranslationState(getContext(), this.commentState.left.getUniqueId(), false);
        };
    }

    /**
     * Clearing the listener blocks further taps until a callback installs a new one.
     */
    final void setLoading() {
        translateButton.setText(getContext().getString(R.string.loading_alarm_types));
        translateButton.setOnClickListener(null);
    }
}
