/*
 * Extends RouteMapsFragment with its route-map tab layout, view lookup and click wiring through
 * the AndroidAnnotations view-change notifier. onCreate registers the fragment on its own
 * notifier, and onCreateView keeps the root in contentView_. onViewCreated then fires
 * onViewChanged, which fills the inherited view fields and routes clicks to frontSite, backSite,
 * rightBtn, leftBtn, permissions and online. Because onViewCreated comes before onActivityCreated,
 * the superclass finds emptyView and siteArea bound when it starts listing maps.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.radaee.reader.PDFLayoutView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RouteMapsFragment_
  extends RouteMapsFragment
  implements HasViews, OnViewChangedListener
{

  /**
   * Root view; non-null only between onCreateView and onDestroyView, which is when
   * internalFindViewById can find anything.
   */
  public View contentView_;
  public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This fragment's notifier is installed only for this call, so the registration done in init_
    // lands on it; the earlier notifier is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View internalFindViewById(int id) {
    if (contentView_ == null) {
      return null;
    }
    return contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The tab layout is inflated only when the superclass returns no view, and it is left
    // unattached for the fragment manager to add.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_route_maps_tab, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    // super.onDestroyView runs first because RouteMapsFragment closes the PDF view there through
    // resetPDFSettings, which skips a null pdfView; clearing the fields beforehand would skip that
    // close.
    super.onDestroyView();
    contentView_ = null;
    emptyView = null;
    frontSite = null;
    backSite = null;
    routeMapName = null;
    siteArea = null;
    onlineMode = null;
    pdfView = null;
    leftBtn = null;
    rightBtn = null;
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
    emptyView = ((TextView) hasViews.internalFindViewById(R.id.empty_view));
    frontSite = ((TextView) hasViews.internalFindViewById(R.id.front_site));
    backSite = ((TextView) hasViews.internalFindViewById(R.id.back_site));
    routeMapName = ((TextView) hasViews.internalFindViewById(R.id.route_map_name));
    siteArea = ((LinearLayout) hasViews.internalFindViewById(R.id.site_area));
    onlineMode = ((ViewGroup) hasViews.internalFindViewById(R.id.online_mode));
    pdfView = ((PDFLayoutView) hasViews.internalFindViewById(R.id.pdf_view));
    leftBtn = ((ImageButton) hasViews.internalFindViewById(R.id.left_btn));
    rightBtn = ((ImageButton) hasViews.internalFindViewById(R.id.right_btn));
    // These two views are found once and reused below; no superclass field holds them.
    View view_permissions = hasViews.internalFindViewById(R.id.permissions);
    View view_online = hasViews.internalFindViewById(R.id.online);
    {
      View view = hasViews.internalFindViewById(R.id.front_site);
      // Handlers are attached only to views that exist in the layout; frontSite and backSite take
      // no view argument, unlike permissions and online.
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            RouteMapsFragment_.this.frontSite();
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.back_site);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            RouteMapsFragment_.this.backSite();
          }

        }
        );
      }
    }
    {
      // The superclass ignores these paging clicks while a map is loading.
      View view = hasViews.internalFindViewById(R.id.right_btn);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            RouteMapsFragment_.this.rightBtn();
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.left_btn);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            RouteMapsFragment_.this.leftBtn();
          }

        }
        );
      }
    }
    {
      View view = view_permissions;
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            RouteMapsFragment_.this.permissions(view);
          }

        }
        );
      }
    }
    {
      View view = view_online;
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            RouteMapsFragment_.this.online(view);
          }

        }
        );
      }
    }
  }

}
