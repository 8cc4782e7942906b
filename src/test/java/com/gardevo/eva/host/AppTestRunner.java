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
 * and each process starts with a fresh event bus, the database helper's table lists empty (its
 * constructor fills them, once per process on a device), and no sync adapter, sync account or web
 * services factory of an earlier process.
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
        Class<?> helper = sandbox.bootstrappedClass(com.gardevo.eva.database.EVADatabaseHelper.class);
        for (String name : new String[]{"tableClasses", "relationTableClasses"}) {
            Field tables = helper.getDeclaredField(name);
            tables.setAccessible(true);
            Object value = tables.get(null);
            if (value instanceof java.util.Collection) ((java.util.Collection<?>) value).clear();
            else ((java.util.Map<?, ?>) value).clear();
        }
        set(sandbox, com.gardevo.eva.syncadapter.SyncService.class, "sSyncAdapter", null);
        set(sandbox, com.gardevo.eva.syncadapter.SyncAdapter.class, "mAccount", null);
        set(sandbox, com.gardevo.eva.network.webservices.WebServicesFactory.class, "mInstance", null);
        Class<?> sync = sandbox.bootstrappedClass(com.gardevo.eva.syncadapter.SyncAdapter.class);
        java.util.Arrays.fill((int[]) sync.getField("syncLevelReferenceCount").get(null), 0);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static void set(Sandbox sandbox, Class<?> type, String field, Object value) throws Exception {
        Field f = sandbox.bootstrappedClass(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
