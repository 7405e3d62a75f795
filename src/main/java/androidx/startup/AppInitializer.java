/*
 * Finds Initializer classes named in the meta-data of the app's InitializationProvider and runs
 * each one once, creating its declared dependencies first and caching every result by class.
 * discoverAndInitialize reads the meta-data and passes it to discoverComponents, which loads the
 * matching classes and calls initializeComponent for each. get reaches the same method through
 * getOrInitialize, which holds LOCK. Both paths share the initialized map, so a class run at
 * startup is not created again on a later get.
 */
package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.tracing.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Performs the initialization of Initializers in an application.
 */
public final class AppInitializer {
    /**
     * Volatile so the unsynchronized null check in getInstance sees a fully built instance.
     */
    private static volatile AppInitializer instances;
    private static final Object LOCK = new Object();

    final Context context;
    /**
     * Filled only by discoverComponents; dependencies and classes reached only through get are not
     * added, so isDiscovered stays false for them.
     */
    final Set<Class<? extends Initializer<?>>> discoveredClasses;
    final Map<Class<?>, Object> initialized;

    AppInitializer(Context context) {
        this.context = context.getApplicationContext();
        this.discoveredClasses = new HashSet<>();
        this.initialized = new HashMap<>();
    }

    /**
     * Retrieves an instance of the {@link AppInitializer} based on the
     * {@link Context} provided.
     *
     * @param context the context used to perform initializations.
     * @return A cached instance of the {@link AppInitializer}
     */
    public static AppInitializer getInstance(Context context) {
        // Only the first caller's context is kept; later calls return that instance whatever
        // context they pass.
        if (instances == null) {
            synchronized (LOCK) {
                if (instances == null) {
                    instances = new AppInitializer(context);
                }
            }
        }
        return instances;
    }

    void discoverAndInitialize() {
        try {
            Trace.beginSection("Startup");
            ComponentName provider = new ComponentName(context.getPackageName(),
                    InitializationProvider.class.getName());
            ProviderInfo providerInfo = context.getPackageManager()
                    .getProviderInfo(provider, PackageManager.GET_META_DATA);
            Bundle metadata = providerInfo.metaData;
            discoverComponents(metadata);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new StartupException(exception);
        } finally {
            Trace.endSection();
        }
    }

    /**
     * initializing holds the classes on the current dependency chain, so meeting one again means a
     * cycle. If A depends on B and B on A, the nested call for A throws IllegalStateException,
     * which the enclosing catch wraps in a StartupException.
     */
    private <T> T initializeComponent(Class<? extends Initializer<?>> component,
            Set<Class<?>> initializing) {

        boolean traceEnabled = Trace.isEnabled();
        try {
            if (traceEnabled) {
                Trace.beginSection(component.getSimpleName());
            }

            if (initializing.contains(component)) {
                String message = String.format("Cannot initialize %s. Cycle detected.",
                        component.getName()
                );
                throw new IllegalStateException(message);
            }

            Object result;
            if (!initialized.containsKey(component)) {
                initializing.add(component);

                try {
                    // Needs an accessible no-argument constructor; reflection errors and any throw
                    // from a dependency or from create are wrapped in StartupException below.
                    Object instance = component.getDeclaredConstructor().newInstance();
                    Initializer<?> initializer = (Initializer<?>) instance;
                    List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class<? extends Initializer<?>> clazz : dependencies) {
                            if (!initialized.containsKey(clazz)) {
                                initializeComponent(clazz, initializing);
                            }
                        }
                    }

                    result = initializer.create(context);
                    // Taking the class off the chain before caching lets a later top-level call in
                    // discoverComponents, which reuses the same set, return the cached result
                    // instead of reporting a cycle.
                    initializing.remove(component);
                    initialized.put(component, result);
                } catch (Throwable throwable) {
                    throw new StartupException(throwable);
                }
            } else {
                result = initialized.get(component);
            }

            return (T) result;
        } finally {
            Trace.endSection();
        }
    }

    <T> T getOrInitialize(Class<? extends Initializer<?>> component) {
        synchronized (LOCK) {
            // A stored null reads as missing here, but initializeComponent then finds the key and
            // returns that null without calling create again.
            Object result = initialized.get(component);
            if (result == null) {
                result = initializeComponent(component, new HashSet<Class<?>>());
            }
            return (T) result;
        }
    }

    void discoverComponents(Bundle metadata) {
        // Only entries whose value equals this resource string count; other meta-data on the
        // provider is ignored.
        String startup = context.getString(R.string.androidx_startup);
        if (metadata != null) {
            try {
                Set<Class<?>> initializing = new HashSet<>();
                Set<String> keys = metadata.keySet();
                for (String key : keys) {
                    String value = metadata.getString(key, null);
                    if (startup.equals(value)) {
                        Class<?> implementation = Class.forName(key);
                        Class<?> component = Initializer.class;
                        // Non-Initializer classes are skipped, while a name that cannot be loaded
                        // fails the whole discovery with StartupException.
                        if (component.isAssignableFrom(implementation)) {
                            Class<? extends Initializer<?>> clazz =
                                    (Class<? extends Initializer<?>>) implementation;
                            discoveredClasses.add(clazz);
                        }
                    }
                }

                for (Class<? extends Initializer<?>> clazz : discoveredClasses) {
                    initializeComponent(clazz, initializing);
                }
            } catch (ClassNotFoundException exception) {
                throw new StartupException(exception);
            }
        }
    }

    /**
     * @param component {@link Initializer} to retrieve the instance of {@link T}.
     * @return an instance of {@link T} managed by the provided {@link Initializer},
     *         initializing it first when needed.
     * @throws StartupException when the {@link Initializer} fails to initialize.
     */
    public <T> T get(Class<? extends Initializer<T>> component) {
        return getOrInitialize(component);
    }

    /**
     * @param component {@link Initializer} to verify against.
     * @return A boolean indicating whether the {@link Initializer} is discovered or not.
     */
    public boolean isDiscovered(Class<? extends Initializer<?>> component) {
        return discoveredClasses.contains(component);
    }
}
