/*
 * Concrete page that inflates the additional-info layout and binds the list and attachmentCellView
 * fields by view id through the AndroidAnnotations change notifier. In onCreate it installs its
 * own notifier and registers itself, then restores the previous notifier. onViewCreated fires the
 * notifier, so the fields are bound before the parent's onActivityCreated runs afterViews.
 * onDestroyView clears the view references so the parent's null checks see the view as gone.
 */
package com.gardevo.eva.fragments.alarm_create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.fragments.AttachmentCellView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AdditionalInfoListFragment_
        extends AdditionalInfoListFragment
        implements HasViews, OnViewChangedListener
{

    public View contentView_;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes init_ register this fragment with its own notifier. Restoring the
        // previous notifier afterwards keeps other components from registering on this one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent supplies no view, so the page layout is inflated without attaching it,
        // because the fragment manager adds the returned view itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_alarm_create_add_info_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the references keeps destroyed views from being held. The parent skips
        // setAdapter when list is null.
        contentView_ = null;
        list = null;
        attachmentCellView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        list = ((ListView) hasViews.internalFindViewById(R.id.list));
        attachmentCellView = ((AttachmentCellView) hasViews.internalFindViewById(R.id.attachmentCellView));
    }

}
