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
 * and each process starts with a fresh event bus and the static singletons (WorkManager, the app's
 * sync adapter ...) unset. Robolectric runs all tests in one class loader, so those are reset here.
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
        // ... with no app initializers run and no WorkManager yet, and with the app's own singletons unset
        // (the sync adapter and its account, the websocket's flags) and the database helper's table lists empty
        for (String[] f : new String[][]{{"androidx.startup.AppInitializer", "sInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
                {"com.gardevo.eva.syncadapter.SyncService", "sSyncAdapter"}, {"com.gardevo.eva.syncadapter.SyncAdapter", "mAccount"},
                {"com.gardevo.eva.service.worker.WebSocketWorker", "isConnected"}, {"com.gardevo.eva.service.worker.WebSocketWorker", "isServiceRunning"},
                {"com.gardevo.eva.service.worker.WebSocketWorker", "retryCount"},
                {"com.gardevo.eva.database.EVADatabaseHelper", "tableClasses"}, {"com.gardevo.eva.database.EVADatabaseHelper", "relationTableClasses"}}) {
            Field field = sandbox.getRobolectricClassLoader().loadClass(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof java.util.Collection) ((java.util.Collection<?>) value).clear();
            else if (value instanceof java.util.Map) ((java.util.Map<?, ?>) value).clear();
            else if (value instanceof Boolean) field.set(null, false);
            else if (value instanceof Integer) field.set(null, 0);
            else field.set(null, null);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
