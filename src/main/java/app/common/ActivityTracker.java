/*
 * Fans out Android activity lifecycle events from one Application to any number of listeners and
 * turns them into app-level foreground and background events. A single shared instance is reached
 * through getInstance. The first register attaches one set of lifecycle callbacks to the
 * Application, and unregister detaches them once the last listener leaves. The callbacks count
 * started activities: onAppForeground fires when that count goes from zero to one, and
 * onAppBackground fires when it drops back to zero.
 */
package app.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ActivityTracker {
    /**
     * The holder's static field is built when the holder class is first initialized, which gives
     * one lazily created tracker.
     */
    public static class InstanceHolder {
        public static final ActivityTracker instance = new ActivityTracker();

        public static ActivityTracker getInstance() {
            return instance;
        }
    }


    public static ActivityTracker getInstance() {
        return InstanceHolder.getInstance();
    }

    public List<ActivityListener> listeners = new ArrayList<>();

    public void register(Application application, ActivityListener listener) {
        // The list keeps duplicates, so a listener added twice gets every event twice and must be
        // removed twice.
        listeners.add(listener);

        // The flag keeps the same callbacks from being attached to the Application more than once.
        if (!registered) {
            application.registerActivityLifecycleCallbacks(callbacks);
            registered = true;
        }
    }

    public void unregister(Application application, ActivityListener listener) {
        listeners.remove(listener);
        // Callbacks stay attached while any listener remains; once the list empties they are
        // detached and the flag is cleared, so the next register attaches them again.
        if (listeners.isEmpty()) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
            registered = false;
        }
    }

    public interface ActivityListener {
        void onActivityCreated(Activity activity);

        void onAppForeground(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onAppBackground(Activity activity);

        void onActivityDestroyed(Activity activity);

    }

    public boolean registered = false;
    public final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

        // Activities between onStart and onStop, e.g. A starts (1, foreground), B starts (2), A
        // stops (1), B stops (0, background).
        public int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            for (ActivityListener listener : listeners) {
                listener.onActivityCreated(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (++startedCount == 1) {
                for (ActivityListener listener : listeners) {
                    listener.onAppForeground(activity);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (ActivityListener listener : listeners) {
                listener.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (ActivityListener listener : listeners) {
                listener.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--startedCount == 0) {
                for (ActivityListener listener : listeners) {
                    listener.onAppBackground(activity);
                }
            }
        }

        // Saved state is not forwarded because the listener interface has no matching method.
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (ActivityListener listener : listeners) {
                listener.onActivityDestroyed(activity);
            }
        }
    };
}
