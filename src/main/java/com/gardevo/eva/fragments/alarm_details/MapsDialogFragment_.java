/*
 * Extends MapsDialogFragment to supply its layout, look up its views and wire their clicks, using
 * the AndroidAnnotations view-change notifier. onCreate registers this fragment as a listener on
 * its own notifier, and onCreateView keeps the root view in contentView_. onViewCreated then fires
 * that notifier, whose callback onViewChanged finds views through internalFindViewById, assigns
 * the inherited fields, attaches click handlers and finally calls afterViews. onDestroyView drops
 * the root and each bound view field. New instances come from builder(), which hands the builder's
 * arguments bundle to the fragment.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapsDialogFragment_
  extends MapsDialogFragment
  implements HasViews, OnViewChangedListener
{

  /**
   * Root of the fragment's view tree; set in onCreateView and cleared in onDestroyView, so lookups
   * between those two calls reach real views and all others return null.
   */
  public View contentView_;
  public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The static notifier is swapped for this fragment's own one so that init_ registers the
    // listener on it; the previous notifier is put back afterwards, so the swap lasts only for
    // this call.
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
    // A view returned by the superclass is kept; only when it returns null is the dialog layout
    // inflated, unattached, because the fragment manager adds it to the container itself.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_google_maps_dialog, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The fields are cleared after super.onDestroyView, so the superclass still sees them during
    // its own teardown; afterwards nothing here holds the old view tree.
    contentView_ = null;
    buttonBarClose = null;
    buttonBarNavigateTo = null;
    webView = null;
    locationTimestamp = null;
    accuracy = null;
    loadingView = null;
    noConnectionView = null;
    btnConnect = null;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // contentView_ is set by now, so onViewChanged, reached through the notifier, can find every
    // view.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static MapsDialogFragment_.FragmentBuilder_ builder() {
    return new MapsDialogFragment_.FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Each lookup yields null if the id is absent from the layout; the casts rely on the layout
    // using these view types.
    buttonBarClose = ((ImageButton) hasViews.internalFindViewById(R.id.button_bar_close));
    buttonBarNavigateTo = ((ImageButton) hasViews.internalFindViewById(R.id.button_bar_navigate_to));
    webView = ((WebView) hasViews.internalFindViewById(R.id.web_view));
    locationTimestamp = ((TextView) hasViews.internalFindViewById(R.id.location_timestamp));
    accuracy = ((TextView) hasViews.internalFindViewById(R.id.accuracy));
    loadingView = ((ViewGroup) hasViews.internalFindViewById(R.id.loading_view));
    noConnectionView = ((TextView) hasViews.internalFindViewById(R.id.no_connection_view));
    btnConnect = ((ImageButton) hasViews.internalFindViewById(R.id.btn_connect));
    {
      View view = hasViews.internalFindViewById(R.id.button_bar_close);
      // A handler is attached only when the view exists, so a layout without this button is
      // tolerated.
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            MapsDialogFragment_.this.buttonBarClose(view);
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.button_bar_navigate_to);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            MapsDialogFragment_.this.buttonBarNavigateTo(view);
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.btn_connect);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            MapsDialogFragment_.this.btnConnect();
          }

        }
        );
      }
    }
    // Called last, after every field is bound and every click handler attached.
    afterViews();
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<MapsDialogFragment_.FragmentBuilder_, MapsDialogFragment>
  {


    @Override
    public MapsDialogFragment build() {
      MapsDialogFragment_ fragment_ = new MapsDialogFragment_();
      // args holds whatever the builder collected; setting it before the fragment is added makes
      // it available through getArguments.
      fragment_.setArguments(args);
      return fragment_;
    }
  }

}
