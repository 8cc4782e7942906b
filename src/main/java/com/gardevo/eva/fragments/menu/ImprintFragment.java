/*
 * Shows the imprint page from the raw imprint resource through the WebViewFragment parent and
 * reports its title and key to the menu over the event bus. It registers with the bus in onCreate
 * and posts UpdateMenuData there. It posts again on each GetMenuData request while attached and
 * unregisters in onDestroy. loadHTMLFile runs in onActivityCreated, after the view exists.
 */
package com.gardevo.eva.fragments.menu;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.utils.LogWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImprintFragment extends WebViewFragment {

    public int fragmentPosition;

    public EventBus mEventBus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventBus = EVApplication.mInstance.getEventBus();
        mEventBus.register(this);
        try {
            mEventBus.post(new Event.UpdateMenuData(getString(R.string.imprint_title),"Imprint", fragmentPosition));
        } catch (Throwable t) {
            LogWrapper.e("Imprint", "Imprint", t);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadHTMLFile();
    }

    @Override
    public int getRawResourceId() {
        return R.raw.imprint;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.GetMenuData responseMenu) {
        // The isAdded check guards getString, which throws while the fragment is detached.
        if(isAdded()) {
            try {
                mEventBus.post(new Event.UpdateMenuData(getString(R.string.imprint_title), "Imprint", fragmentPosition));
            } catch (Throwable t) {
                LogWrapper.e("Imprint", "Imprint", t);
            }
        }
    }


}
