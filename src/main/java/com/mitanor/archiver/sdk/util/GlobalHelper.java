/*
 * Reads process-wide state from the hidden android.app.ActivityThread class through reflection, to
 * return the Application, the system Context, the main-thread Handler, package manager objects and
 * the live Activity and Service instances. Every lookup catches Throwable, prints it, and returns
 * null or an empty list, so callers must handle those results. getContext prefers the Application
 * and falls back to the system context, and getPackageManager builds on getContext.
 * getSystemContext, getActivities and getServices all start from getActivityThread, so when it
 * returns null they return null or an empty list.
 */
package com.mitanor.archiver.sdk.util;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 通过 ActivityThread(隐藏类) 获取 Application / SystemContext / PackageManager(IPackageManager)
 * 等全局接口的工具类
 */
@SuppressWarnings("unused")
public class GlobalHelper {

    /**
     * @return 当前应用程序Application
     */
    public static Application getApplication() {
        try {
            // Both methods are looked up with getMethod, so only public ones are found;
            // currentActivityThread is invoked with a null receiver, which works only for a static
            // method.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");

            // triggle ActivityThread#currentActivityThread
            Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = currentActivityThreadMethod.invoke(null);

            // triggle ActivityThread#getApplication
            Method getApplicationMethod = activityThreadClass.getMethod("getApplication");
            // The ActivityThread instance from the previous call is the receiver here, because
            // getApplication is an instance method.
            return (Application) getApplicationMethod.invoke(activityThread);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return ActivityThread
     */
    public static Object getActivityThread() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            return currentActivityThreadMethod.invoke(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * @return Ui线程的Handler
     */
    public static Handler getMainHandler() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            // A static field is read with get(null), so no ActivityThread instance is needed;
            // setAccessible lets the read pass whatever access modifier the field has.
            Field mainHandlerField = activityThreadClass.getDeclaredField("sMainThreadHandler");
            mainHandlerField.setAccessible(true);
            return (Handler) mainHandlerField.get(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return SystemContext
     */
    public static Context getSystemContext() {
        Object activityThread = getActivityThread();
        if (activityThread != null) {
            try {
                // getDeclaredMethod searches only the runtime class of the instance, not its
                // superclasses.
                Method getSystemContextMethod = activityThread.getClass().getDeclaredMethod("getSystemContext");
                getSystemContextMethod.setAccessible(true);
                return (Context) getSystemContextMethod.invoke(activityThread);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * @return 获取Application,或者SystemContext
     */
    public static Context getContext() {
        Application application = getApplication();
        // If getApplication returns null, the system Context from ActivityThread is used instead;
        // when both lookups fail the result is null.
        return application != null ? application : getSystemContext();
    }

    /**
     * @return PackageManager
     */
    public static PackageManager getPackageManager() {
        Context context = getContext();
        // Returns null instead of throwing when neither context could be obtained.
        return context != null ? context.getPackageManager() : null;
    }

    /**
     * @return android.content.pm.IPackageManager
     */
    public static Object getIPackageManager() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method getPackageManagerMethod = activityThreadClass.getMethod("getPackageManager");
            getPackageManagerMethod.setAccessible(true);
            // The method is invoked with a null receiver, so it is treated as static. The result
            // is typed Object because IPackageManager is a hidden interface.
            return getPackageManagerMethod.invoke(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return 基于AIDL获得android.content.pm.IPackageManager
     */
    public static IInterface newIPackageManager() {
        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getMethod = serviceManagerClass.getMethod("getService", String.class);
            getMethod.setAccessible(true);
            // getService is static, so the Class object passed as receiver is ignored; the binder
            // is fetched by the service name "package".
            IBinder remote = (IBinder) getMethod.invoke(serviceManagerClass, "package");

            Class<?> packageManagerStubClass = Class.forName("android.content.pm.IPackageManager$Stub");
            Method asInterfaceMethod = packageManagerStubClass.getDeclaredMethod("asInterface", IBinder.class);
            asInterfaceMethod.setAccessible(true);
            // asInterface wraps the raw binder in a new IPackageManager proxy, instead of asking
            // ActivityThread for one as getIPackageManager does.
            return (IInterface) asInterfaceMethod.invoke(null, remote);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return 目前正在运行的Activity
     */
    public static List<Activity> getActivities() {
        List<Activity> activities = new ArrayList<>();
        Object activityThread = getActivityThread();
        try {
            // When getActivityThread returned null, this dereference throws inside the try, and
            // the caught exception leaves the list empty.
            Field mActivitiesField = activityThread.getClass().getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Object mActivities = mActivitiesField.get(activityThread);
            if (mActivities instanceof Map) {
                Map map = (Map) mActivities;
                // Each map value is a record object whose activity field holds the Activity; null
                // records and null activities are skipped. Any exception during the walk stops it,
                // and the activities collected so far are returned.
                for (Object object : map.entrySet()) {
                    Map.Entry entry = (Map.Entry) object;
                    Object activityClientRecord = entry.getValue();
                    if (activityClientRecord != null) {
                        Class activityClientRecordClass = activityClientRecord.getClass();
                        Field activityField = activityClientRecordClass.getDeclaredField("activity");
                        activityField.setAccessible(true);
                        Activity activity = (Activity) activityField.get(activityClientRecord);
                        if (activity != null) {
                            activities.add(activity);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return activities;
    }

    /**
     * @return 目前正在运行的Service
     */
    public static List<Service> getServices() {
        List<Service> services = new ArrayList<>();
        Object activityThread = getActivityThread();
        try {
            // The same null-ActivityThread rule as in getActivities applies: the exception is
            // caught and the list stays empty.
            Field mServicesField = activityThread.getClass().getDeclaredField("mServices");
            mServicesField.setAccessible(true);
            Object mServices = mServicesField.get(activityThread);
            if (mServices instanceof Map) {
                Map map = (Map) mServices;
                for (Object object : map.entrySet()) {
                    Map.Entry entry = (Map.Entry) object;
                    // Unlike mActivities, the values of mServices are cast straight to Service
                    // with no wrapper record in between.
                    Service service = (Service) entry.getValue();
                    if (service != null) {
                        services.add(service);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return services;
    }
}
