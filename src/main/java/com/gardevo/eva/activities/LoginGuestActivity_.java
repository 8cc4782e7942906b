/*
 * Adds view-change notification and a launch builder on top of LoginGuestActivity. onCreate makes
 * this instance's notifier the static current one while init_ and the parent's onCreate run, then
 * restores the previous one and inflates the guest login layout, so the parent's setup runs before
 * any view exists. Each setContentView variant sets the layout first and then notifies listeners;
 * init_ registers none here, so those notifications reach nobody. Callers start the screen through
 * intent(context), whose builder picks how to launch it.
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
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginGuestActivity_ extends LoginGuestActivity
    implements HasViews {

  public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  public final Map<Class<?>, Object> beans_ = new HashMap();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier returned here must be restored at the end of setup; any listener registered in
    // between attaches to onViewChangedNotifier_ rather than to another screen's notifier.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Runs after the restore, so notifyViewChanged reaches only listeners registered during init_.
    setContentView(R.layout.activity_login_guest);
  }

  @Override
  public View internalFindViewById(int id) {
    return findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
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

  public static LoginGuestActivity_.IntentBuilder_ intent(Context context) {
    return new LoginGuestActivity_.IntentBuilder_(context);
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<LoginGuestActivity_.IntentBuilder_> {

    public Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, LoginGuestActivity_.class);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Order of choice: a support fragment receives the result, else an Activity context starts
      // with the builder's last options; a plain Context starts without a request code, so no
      // result comes back.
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
