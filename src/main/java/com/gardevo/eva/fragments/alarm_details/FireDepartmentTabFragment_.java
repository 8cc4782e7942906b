/*
 * Extends FireDepartmentTabFragment to fill in its view fields and click handlers at runtime. In
 * onCreate, init_ registers the fragment with its own notifier. onCreateView keeps the root view,
 * onViewCreated then fires the notifier, and onViewChanged looks up each view by id through
 * internalFindViewById. onDestroyView clears the root and every bound field, so the whole chain
 * runs again on the next view creation.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.radaee.reader.PDFLayoutView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds FireDepartmentTabFragment's views and click handlers; each click calls the parent method
 * of the same name.
 */
public final class FireDepartmentTabFragment_
  extends FireDepartmentTabFragment
  implements HasViews, OnViewChangedListener
{

  public View contentView_;
  /**
   * The fragment's own notifier; only init_ registers anything on it, and onViewCreated fires it.
   */
  public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Created empty; no code here reads or fills it.
   */
  public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The current notifier is swapped for this one so that init_'s static registration lands on
    // it; the previous notifier is put back afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View internalFindViewById(int id) {
    // The root view is null before onCreateView and after onDestroyView, so lookups then return
    // null instead of throwing.
    if (contentView_ == null) {
      return null;
    }
    return contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    // fragment_fire_department_tab is inflated only when the parent returns no view.
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_fire_department_tab, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The references are cleared after the parent's teardown so the fragment holds no views once
    // they are destroyed.
    contentView_ = null;
    pdfView = null;
    blinkingWrapper = null;
    onlineMode = null;
    emptyView = null;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Binding happens here, before onActivityCreated uses emptyView and pdfView.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A missing id leaves the field null, and a view of another type throws ClassCastException.
    pdfView = ((PDFLayoutView) hasViews.internalFindViewById(R.id.alarm_details_fd_pdf_layout));
    blinkingWrapper = ((RelativeLayout) hasViews.internalFindViewById(R.id.alarm_details_fd_view_layout));
    onlineMode = ((RelativeLayout) hasViews.internalFindViewById(R.id.alarm_details_fd_online_layout));
    emptyView = ((TextView) hasViews.internalFindViewById(R.id.alarm_details_fd_empty_layout));
    {
      View view = hasViews.internalFindViewById(R.id.alarm_details_permissions_text);
      // A layout without this view gets no listener and no error.
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            // The click goes to the parent's permissions method with the clicked view.
            FireDepartmentTabFragment_.this.permissions(view);
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.alarm_details_online_text);
      // Like the permissions text, this listener is attached only when the view exists.
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            // The click goes to the parent's online method.
            FireDepartmentTabFragment_.this.online(view);
          }

        }
        );
      }
    }
  }

}
