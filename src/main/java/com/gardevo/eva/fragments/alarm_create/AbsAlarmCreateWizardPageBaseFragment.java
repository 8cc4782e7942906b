/*
 * Base for the alarm-creation wizard pages. It logs every lifecycle callback with the runtime
 * class name and the name of the calling method. In onCreate it takes the hosting activity as the
 * wizard and fails immediately if no wizard is available. The builder commit and load hooks only
 * log here; subclasses override them and call super to move page data to and from the shared
 * AlarmCreateBuilder.
 */
package com.gardevo.eva.fragments.alarm_create;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gardevo.eva.dto.AlarmCreateDTO;
import com.gardevo.eva.utils.LogWrapper;

public abstract class AbsAlarmCreateWizardPageBaseFragment extends Fragment implements IAlarmCreateWizardPage {

    public IAlarmCreateWizard wizard;

    public void logMethodCall() {
        // A freshly created Exception records its own stack, where element 0 is this method and
        // element 1 is the caller. A call from onResume in a subclass therefore logs "fragment
        // AdditionalInfoListFragment_.onResume()", because getClass() reports the runtime
        // subclass.
        StackTraceElement method = new Exception().getStackTrace()[1];
        LogWrapper.d("lifecycle", String.format("fragment %s.%s()", getClass().getSimpleName(), method.getMethodName()));
    }

    public AbsAlarmCreateWizardPageBaseFragment() {
        super();
        // Logged from the constructor, so the method name appears as the JVM constructor name
        // "<init>".
        logMethodCall();
    }

    @Override
    public void commitPageDataToBuilder(String page, AlarmCreateBuilder builder) {
        logMethodCall();
    }

    @Override
    public void loadPageDataFromBuilder(String page, AlarmCreateDTO alarmCreateDTO, AlarmCreateBuilder builder) {
        logMethodCall();
    }

    public void hideKeyboard() {

    }

    @Override
    public void setInitialSavedState(SavedState state) {
        super.setInitialSavedState(state);
        logMethodCall();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logMethodCall();
        FragmentActivity activity = getActivity();
        if (activity instanceof IAlarmCreateWizard) {
            wizard = (IAlarmCreateWizard) activity;
        }

        // A wizard set through setWizard before onCreate also passes this check. Only when neither
        // the activity nor setWizard provided one does creation abort.
        if (wizard == null) {
            throw new IllegalStateException("must have parent Acticity that implements IAlarmCreateWizard");
        }
    }

    /**
     * If the host activity implements the wizard interface, onCreate later replaces whatever was
     * set here.
     */
    public void setWizard(IAlarmCreateWizard wizard) {
        this.wizard = wizard;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        logMethodCall();
        // The base Fragment supplies no layout of its own here, so concrete pages must inflate
        // their views when this returns null.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logMethodCall();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logMethodCall();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        logMethodCall();
    }

    @Override
    public void onStart() {
        super.onStart();
        logMethodCall();
    }

    @Override
    public void onResume() {
        super.onResume();
        logMethodCall();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logMethodCall();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logMethodCall();
    }

    @Override
    public void onPause() {
        super.onPause();
        logMethodCall();
    }

    @Override
    public void onStop() {
        super.onStop();
        logMethodCall();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logMethodCall();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logMethodCall();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logMethodCall();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logMethodCall();
    }
}
