/*
 * Reads the window manager's private list of root views by reflection to find the activity on top.
 * getWindowManager obtains the global window manager instance. getViewInfos then wraps each entry
 * of its mRoots field in a ViewInfo that records visibility, root view, context and activity.
 * getTopViewInfo and getTopActivity pick one of those, scanning from the end of the list. Along
 * the getViewInfos path, failures are logged and reported as null rather than thrown.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.util.Reflect;
import app.util.DzLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public abstract class WindowInspector {

    public static final DzLogger LOG = DzLogger.getLogger("DzWindow");

    /**
     * Snapshot of one window root, read once at construction.
     */
    public static class ViewInfo {
        public final Context context;
        public final Activity activity;
        public final CharSequence title;
        public final boolean appVisible;
        public final Object root;
        public final View rootView;

        public ViewInfo(Object root) {
            this.root = root;
            // mAppVisible and mView are fields of the root object, read by reflection by name.
            appVisible = Reflect.getBooleanField(root, "mAppVisible");
            rootView = (View) Reflect.getField(root, "mView");
            View view;
            // The context comes from the first child of a root group when there is one. Otherwise
            // it comes from the root view itself, which covers a root that is not a group or has
            // no children.
            if (rootView instanceof ViewGroup) {
                view = ((ViewGroup) rootView).getChildAt(0);
            }
            else {
                view = null;
            }
            view = view != null ? view : rootView;
            // A null root view leaves view null, so this throws. getViewInfos catches that and
            // skips the root.
            context = view.getContext();
            // Only a context that is itself an Activity counts. Any other context gives a null
            // activity and a null title.
            activity = context instanceof Activity ? (Activity) context : null;
            title = activity != null ? activity.getTitle() : null;
        }

        public int getTaskId() {
            // 0 means there is no activity.
            return activity == null ? 0 : activity.getTaskId();
        }

        @Override
        public String toString() {
            return String.format("ViewInfo.%s [TaskId=%d, mTitle=%s, mAppVisible=%s]", context == null ? null : context.getClass().getSimpleName(), getTaskId(), title, appVisible);
        }
    }

    public static Activity getTopActivity() {
        ViewInfo viewInfo = getTopViewInfo();
        return viewInfo == null ? null : viewInfo.activity;
    }

    /**
     * Scans from the end of the list toward the start and skips roots without an activity. The
     * first visible one found wins; otherwise the first hidden one met is returned. For [A
     * visible, B hidden, C no activity], C is skipped, B is remembered and A is returned, so
     * visibility outranks position. Returns null when nothing has an activity.
     */
    public static ViewInfo getTopViewInfo() {
        ArrayList<ViewInfo> viewInfos = getViewInfos();
        ViewInfo first = null;
        if (viewInfos != null && viewInfos.size() > 0) {
            for (int index = viewInfos.size() - 1; index >= 0; index--) {
                ViewInfo info = viewInfos.get(index);
                if (info.activity != null) {
                    if (info.appVisible) {
                        return info;
                    }
                    else if (first == null) {
                        first = info;
                    }
                }
            }
        }
        return first;
    }

    /**
     * Returns null when the window manager cannot be obtained or an error escapes the per-root
     * handling. Returns an empty list when mRoots is null.
     */
    public static ArrayList<ViewInfo> getViewInfos() {
        ArrayList<ViewInfo> result = null;

        try {
            Object wm = getWindowManager();
            if (wm == null) {
                return null;
            }

            result = new ArrayList<>();
            Object mRoots = Reflect.getField(wm, "mRoots");
            if (mRoots != null) {
                // mRoots may be a collection or an array. Anything else fails the array cast and
                // ends in the ClassCastException branch, which returns null.
                if (mRoots instanceof Iterable) {
                    for (Object root : (Iterable) mRoots) {
                        try {
                            ViewInfo viewInfo = new ViewInfo(root);
                            result.add(viewInfo);
                        }
                        catch (Throwable t) {
                            // A root that fails is logged and skipped, so the list can be shorter
                            // than mRoots.
                            LOG.logWarnFormat("DzWindow.getViewInfos() new ViewInfo(%s) failed.", root);
                        }
                    }
                }
                else {
                    for (Object root : (Object[]) mRoots) {
                        try {
                            ViewInfo viewInfo = new ViewInfo(root);
                            result.add(viewInfo);
                        }
                        catch (Throwable t) {
                            LOG.logWarnFormat("DzWindow.getViewInfos() new ViewInfo(%s) failed.", root);
                        }
                    }
                }
            }
        }
        catch (ClassCastException ex) {
            LOG.logErrorFormat("DzWindow.getViewInfos() failed for %s", ex.toString());
            result = null;
        }
        catch (Throwable t) {
            LOG.logErrorFormat("DzWindow.getViewInfos() failed for %s", t.toString());
            result = null;
        }

        return result;
    }

    /**
     * Tries android.view.WindowManagerGlobal.getInstance first. If that class is absent, it falls
     * back to android.view.WindowManagerImpl.getDefault. Either method is invoked as a static
     * method with a null receiver.
     */
    public static Object getWindowManager() {
        Class wmg_Clz = null;
        try {
            wmg_Clz = Class.forName("android.view.WindowManagerGlobal");
            LOG.logDebug("DzWindow.getWindowManager() with android.view.WindowManagerGlobal");
        }
        catch (ClassNotFoundException ignore) {
            LOG.logDebug("DzWindow.getWindowManager() without android.view.WindowManagerGlobal");
        }

        Object wm = null;
        if (wmg_Clz != null) {
            Method mthd = Reflect.findMethod(wmg_Clz, "getInstance", null);
            // A null lookup result ends the attempt with null; the other class is not tried.
            if (mthd == null) {
                LOG.logError("DzWindow.getWindowManager() failed for getInstance failed.");
                return null;
            }

            try {
                // The three reflection exceptions caught below are logged and give null. Other
                // unchecked exceptions reach the caller, and getViewInfos catches them.
                wm = mthd.invoke(null);
            }
            catch (IllegalArgumentException ex) {
                LOG.logError("DzWindow.getWindowManager() failed for getInstance failed for IllegalArgumentException.");
                return null;
            }
            catch (IllegalAccessException ex) {
                LOG.logError("DzWindow.getWindowManager() failed for getInstance failed for IllegalAccessException.");
                return null;
            }
            catch (InvocationTargetException ex) {
                LOG.logError("DzWindow.getWindowManager() failed for getInstance failed for InvocationTargetException.");
                return null;
            }
        }
        else {
            Class wm_Clz = null;
            try {
                wm_Clz = Class.forName("android.view.WindowManagerImpl");
            }
            catch (ClassNotFoundException ex) {
                LOG.logError("DzWindow.getWindowManager() failed for android.view.WindowManagerImpl class not found.");
                return null;
            }

            Method mthd = Reflect.findMethod(wm_Clz, "getDefault", null);
            if (mthd == null) {
                LOG.logError("DzWindow.getWindowManager() failed for getDefault failed.");
                return null;
            }

            try {
                wm = mthd.invoke(null);
            }
            catch (IllegalArgumentException ex) {
                LOG.logError("DzWindow.getWindowManager() failed for getDefault failed for IllegalArgumentException.");
                return null;
            }
            catch (IllegalAccessException ex) {
                LOG.logError("DzWindow.getWindowManager() failed for getDefault failed for IllegalAccessException.");
                return null;
            }
            catch (InvocationTargetException ex) {
                LOG.logError("DzWindow.getWindowManager() failed for getDefault failed for InvocationTargetException.");
                return null;
            }
        }

        // A null instance is logged but still returned.
        if (wm == null) {
            LOG.logError("DzWindow.getWindowManager() failed for return value is null.");
        }
        return wm;
    }
}
