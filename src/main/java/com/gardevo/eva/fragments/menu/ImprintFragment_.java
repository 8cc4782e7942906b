/*
 * Subclass of ImprintFragment that inflates the fragment_web_view layout when the parent supplies
 * no view and binds the webView field to R.id.web_view. It swaps in its own notifier during
 * onCreate, so the listener registered in init_ belongs to this instance. onViewCreated then fires
 * that notifier, which sets webView before onActivityCreated calls loadHTMLFile. onDestroyView
 * clears the view references, and builder() yields a FragmentBuilder_ that builds an instance with
 * its arguments.
 */
package com.gardevo.eva.fragments.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ImprintFragment_
    extends ImprintFragment
    implements HasViews, OnViewChangedListener
{

    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping notifiers ties the static registration in init_ to this instance; the previous
        // notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_web_view, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears both references so the destroyed hierarchy can be released; internalFindViewById
        // returns null afterwards.
        contentView_ = null;
        webView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the parent's onViewCreated, so webView is bound before onActivityCreated
        // loads the page.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ImprintFragment_.FragmentBuilder_ builder() {
        return new ImprintFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        webView = hasViews.internalFindViewById(R.id.web_view);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder
    {


        @Override
        public ImprintFragment build() {
            ImprintFragment_ fragment_ = new ImprintFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
