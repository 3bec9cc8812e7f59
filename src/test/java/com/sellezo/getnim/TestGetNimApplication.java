/*
 * Resets process-wide state, then does the system's start-up work, before handing over to the
 * app's own onCreate. The reset runs first and has two parts. restoreProcessState records the
 * statics of the PROCESS_STATE classes on the first run and writes them back on later runs.
 * resetArchLifecycleStatics returns the lifecycle singletons to their start state. Then the uid is
 * named and the manifest's providers are created and registered. super.onCreate comes last so the
 * app only ever sees this fresh state.
 */
package com.sellezo.getnim;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Process;

import com.applovin.sdk.AppLovinSdk;
import com.pollfish.main.PollFish;
import com.sellezo.getnim.adnim.AdsHelper;
import com.sellezo.getnim.adnim.utils.Settings;
import com.sellezo.getnim.api.APIHelper;
import com.sellezo.getnim.api.utils.PreferenceProvider;
import com.sellezo.getnim.utils.Constants;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The phone's part that Robolectric lacks (Robolectric uses this class in place of
 * GetNimApplication, by its name): before Application.onCreate, Android creates the manifest's
 * providers (ProcessLifecycleOwnerInitializer, PreferenceProvider) and knows this app's uid.
 * Robolectric keeps one class loader for many runs, where a phone starts a new process: the statics
 * of the app and of the stand-ins are put back to their first values (their timers cancelled), and
 * the lifecycle statics are reset. No app logic.
 */
public class TestGetNimApplication extends GetNimApplication {
    /**
     * Only these classes have their statics recorded and restored; a class left out keeps whatever
     * an earlier test stored in its statics.
     */
    private static final Class<?>[] PROCESS_STATE = {APIHelper.class, AdsHelper.class, GetNimApplication.class,
            Settings.class, Constants.class, PreferenceProvider.class, PollFish.class, AppLovinSdk.class};
    /**
     * Maps each field to its first value. It is null until the first onCreate, and it survives
     * between runs because this class is not itself in PROCESS_STATE.
     */
    private static Map<Field, Object> sFirstValues;

    @Override
    public void onCreate() {
        restoreProcessState();
        resetArchLifecycleStatics();
        // Lets the package manager map this process's uid back to the app's package name.
        Shadows.shadowOf(getPackageManager()).setNameForUid(Process.myUid(), getPackageName());
        try {
            // GET_PROVIDERS fills the providers array from the manifest. Each provider is built
            // with its no-argument constructor, then attached to this context, which runs its
            // onCreate. It is then registered under its authority so that content-resolver calls
            // reach it.
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).newInstance();
                provider.attachInfo(this, info);
                ShadowContentResolver.registerProviderInternal(info.authority, provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    @SuppressWarnings("unchecked")
    private static void restoreProcessState() {
        try {
            // The first call only records values and restores nothing, since every static still
            // holds its first value.
            if (sFirstValues == null) {
                sFirstValues = new HashMap<>();
                for (Class<?> type : PROCESS_STATE) {
                    for (Field field : type.getDeclaredFields()) {
                        // Only static fields that are not synthetic are recorded; instance fields
                        // are never touched.
                        if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                            field.setAccessible(true);
                            Object value = field.get(null);
                            // A collection is stored as a copy, so later changes to the live
                            // collection leave the recorded value as it was; for example, a list
                            // that was empty here stays empty in the record.
                            sFirstValues.put(field, value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value);
                        }
                    }
                }
                return;
            }
            for (Map.Entry<Field, Object> entry : sFirstValues.entrySet()) {
                Field field = entry.getKey();
                // The old process's timers end with it.
                if (field.get(null) instanceof Timer) {
                    ((Timer) field.get(null)).cancel();
                }
                // A non-final static is reassigned its first value, with a fresh copy for
                // collections so the record itself is never shared. A final collection cannot be
                // reassigned, so its contents are cleared and refilled instead. A final static
                // that is not a collection is left as it is.
                if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(null, entry.getValue() instanceof Collection ? new ArrayList<>((Collection<?>) entry.getValue()) : entry.getValue());
                } else if (entry.getValue() instanceof Collection) {
                    Collection<Object> collection = (Collection<Object>) field.get(null);
                    collection.clear();
                    collection.addAll((Collection<?>) entry.getValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void resetArchLifecycleStatics() {
        try {
            // Sets LifecycleDispatcher's sInitialized flag back to false, so its once-per-process
            // setup is not skipped on this run.
            Field initialized = Class.forName("android.arch.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
            initialized.setAccessible(true);
            ((AtomicBoolean) initialized.get(null)).set(false);

            // ProcessLifecycleOwner is one process-wide instance, so it is put back to its state
            // in a new process: no started or resumed activities, pause and stop already sent, and
            // a new registry with no observers.
            LifecycleOwner owner = ProcessLifecycleOwner.get();
            set(owner, "mStartedCounter", 0);
            set(owner, "mResumedCounter", 0);
            set(owner, "mPauseSent", true);
            set(owner, "mStopSent", true);
            set(owner, "mRegistry", new LifecycleRegistry(owner));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks the field up only on the target's own class, so a field inherited from a superclass
     * would throw NoSuchFieldException.
     */
    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
