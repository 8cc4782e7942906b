/*
 * Extends LoginUserActivity with view binding and a launch builder. init_ runs while this
 * instance's notifier is the static current one, so registering itself as a listener ties it to
 * onViewChangedNotifier_. After the parent's onCreate, the user login layout is set; each
 * setContentView overload then notifies, which calls onViewChanged and looks up bottomAnchor
 * again. intent(context) builds the launch, and startForResult chooses a fragment, an activity or
 * a plain context.
 */
package com.gardevo.eva.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginUserActivity_ extends LoginUserActivity
    implements HasViews, OnViewChangedListener {

  public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  public final Map<Class<?>, Object> beans_ = new HashMap();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must precede init_, since the registration there attaches to whichever notifier is current
    // at that moment.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // bottomAnchor stays null until this call, so code in the parent's onCreate cannot use it.
    setContentView(R.layout.activity_user_login);
  }

  @Override
  public View internalFindViewById(int id) {
    return findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    // Without this registration, setContentView would notify no one and bottomAnchor would never
    // be set.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static LoginUserActivity_.IntentBuilder_ intent(Context context) {
    return new LoginUserActivity_.IntentBuilder_(context);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Looked up again after every setContentView; null when the current layout has no view with
    // this id.
    bottomAnchor = hasViews.internalFindViewById(R.id.bottom_anchor);
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<LoginUserActivity_.IntentBuilder_> {

    public Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, LoginUserActivity_.class);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Fragment first, then an Activity context with lastOptions; a plain Context starts with no
      // request code, so no result returns.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          Activity activity = (Activity) context;
          ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
        } else {
          context.startActivity(intent);
        }
      }
      return new PostActivityStarter(context);
    }
  }
}
