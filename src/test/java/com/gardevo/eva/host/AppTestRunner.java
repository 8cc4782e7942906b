package com.gardevo.eva.host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.TestEnvironment;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * The host's part that Robolectric leaves out: Android installs the manifest's content providers
 * (the sync authority, the file provider, WorkManager's initializer) before the Application starts,
 * and each process starts with a fresh event bus and none of the static state of the one before.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        TestEnvironment environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        Field bus = sandbox.bootstrappedClass(org.greenrobot.eventbus.EventBus.class).getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // what the app keeps in static fields belongs to the previous process
        sandbox.bootstrappedClass(com.gardevo.eva.syncadapter.SyncAdapter.class).getField("mAccount").set(null, null);
        sandbox.bootstrappedClass(com.gardevo.eva.syncadapter.SyncService.class).getField("sSyncAdapter").set(null, null);
        Field tables = sandbox.bootstrappedClass(com.gardevo.eva.database.EVADatabaseHelper.class).getDeclaredField("tableClasses");
        tables.setAccessible(true);
        ((java.util.List<?>) tables.get(null)).clear();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
