/*
 * Subclass of the comments dialog that inflates its layout, binds its views and starts the data
 * load. onCreate registers the fragment with its own change notifier. onCreateView inflates
 * fragment_task_comments when the parent supplies no view, and onViewCreated fires the notifier,
 * which runs onViewChanged to look up the close button, title and list, attach the close handler
 * and call afterViews. onDestroyView drops those references, and builder creates instances through
 * FragmentBuilder.
 */
package com.gardevo.eva.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskCommentsDialogFragment_
    extends TaskCommentsDialogFragment
    implements HasViews, OnViewChangedListener
{

    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle bundle) {
        // Swaps this notifier in as the global one so init_ registers the fragment on it, then
        // restores the previous notifier below.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no view, so every lookup returns
        // null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // false leaves attaching the view to the container to the fragment manager.
            contentView_ = inflater.inflate(R.layout.fragment_task_comments, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these keeps destroyed views from being held; onViewChanged sets them again on
        // the next view creation.
        contentView_ = null;
        buttonBarClose = null;
        title = null;
        list = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying runs onViewChanged on this fragment, because init_ registered it with this
        // notifier.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TaskCommentsDialogFragment_.FragmentBuilder_ builder() {
        return new TaskCommentsDialogFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout leaves its field null.
        buttonBarClose = ((ImageButton) hasViews.internalFindViewById(R.id.button_bar_close));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        list = ((ListView) hasViews.internalFindViewById(R.id.list));
        {
            View view = hasViews.internalFindViewById(R.id.button_bar_close);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TaskCommentsDialogFragment_.this.buttonBarClose(view);
                    }

                }
                );
            }
        }
        // Called last so that tryToSetDataToUI finds title and list already bound.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TaskCommentsDialogFragment_.FragmentBuilder_, TaskCommentsDialogFragment>
    {


        @Override
        public TaskCommentsDialogFragment build() {
            // Only the builder's arguments are set; setData still has to be called on the result
            // before its views are created.
            TaskCommentsDialogFragment_ fragment_ = new TaskCommentsDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
