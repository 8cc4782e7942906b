/*
 * Ties a text field to a clear button: the button is visible only while the field has text, and
 * clicking it empties the field. setup attaches both helper listeners, and clearing the text fires
 * the watcher, which then hides the button.
 */
package com.gardevo.eva.widgets;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;

public abstract class ClearButtonAdapter
{

    /**
     * Each call adds another text watcher to the field. setup does not set the button's visibility
     * itself; the button keeps its current state until the next text change.
     */
    public static void setup(final EditText input, final View clearButton, final EventBus eventBus,
                             final String screenName, final String eventText)
    {
        final ClearButtonEnablerTextWatcher textWatcher = new ClearButtonEnablerTextWatcher(clearButton);
        input.addTextChangedListener(textWatcher);

        final ClearButtonOnClickListener clickListener = new ClearButtonOnClickListener(input, eventBus, screenName, eventText);
        clearButton.setOnClickListener(clickListener);
    }

    public static class ClearButtonEnablerTextWatcher implements TextWatcher
    {
        public final View mClearButton;

        public ClearButtonEnablerTextWatcher(final View clearButton)
        {
            this.mClearButton = clearButton;
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
        {
            // Not needed
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
        {
            // Not needed
        }

        @Override
        public void afterTextChanged(final Editable s)
        {
            // Empty or null text makes the button INVISIBLE, which still keeps its space in the
            // layout; any text makes it visible again.
            if (TextUtils.isEmpty(s))
            {
                mClearButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                mClearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public static class ClearButtonOnClickListener implements View.OnClickListener
    {
        public final EditText mInput;

        public final EventBus mEventBus;

        public final String mScreenName;

        public final String mEventText;

        public ClearButtonOnClickListener(final EditText input, final EventBus eventBus, final String screenName,
                                           final String eventText)
        {
            this.mInput = input;
            this.mEventBus = eventBus;
            this.mScreenName = screenName;
            this.mEventText = eventText;
        }

        @Override
        public void onClick(final View v)
        {
            // Setting empty text triggers afterTextChanged on the watcher, which hides this
            // button.
            mInput.setText("");
        }
    }
}
