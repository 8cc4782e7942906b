/*
 * Subclass that supplies this page's layout, binds its view fields by id and installs the options
 * menu with the check item. onCreate registers it as view-change listener on its own notifier;
 * onViewCreated fires that notifier so onViewChanged looks views up through internalFindViewById
 * on contentView_. onDestroyView nulls the view fields so the null checks in
 * InfoAlarmMessageFragment skip them afterwards.
 */
package com.gardevo.eva.fragments.alarm_create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.fragments.AttachmentCellView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InfoAlarmMessageFragment_
    extends InfoAlarmMessageFragment
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public View contentView_;
    public final Map beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in so init_ registers this fragment on its own notifier, then
        // the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so every lookup returns
        // null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's view is used if it made one; otherwise the info-message layout is inflated
        // without attaching it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_alarm_create_info_message, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        attachmentCellView = null;
        messageText = null;
        titleText = null;
        rootView = null;
        titleCell = null;
        enteredChars = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Needed so the options-menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged once the view exists, binding all fields before onActivityCreated
        // runs myAfterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        attachmentCellView = (AttachmentCellView) hasViews.internalFindViewById(R.id.attachmentCellView);
        messageText = (EditText) hasViews.internalFindViewById(R.id.message_text);
        titleText = (EditText) hasViews.internalFindViewById(R.id.title_text);
        rootView = (ViewGroup) hasViews.internalFindViewById(R.id.root_view);
        titleCell = (ViewGroup) hasViews.internalFindViewById(R.id.title_cell);
        enteredChars = (TextView) hasViews.internalFindViewById(R.id.entered_chars);
        // Only a present message field gets the click handler that hides navigation.
        if (messageText != null) {
            messageText.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    messageText();
                }

            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_create_alarm_info_meessage, menu);

        // checkMenuItem must be assigned before the parent call, which configures its action view.
        checkMenuItem = menu.findItem(R.id.action_check);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Choosing the check item from the menu acts like tapping its action view.
        if (item.getItemId() == R.id.action_check) {
            onActionBarCheckClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
