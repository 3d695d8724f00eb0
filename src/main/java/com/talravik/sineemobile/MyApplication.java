/*
 * Application class that registers lifecycle callbacks to keep an activity counter. When the
 * counter drops to zero during a destroy that is not a configuration change, the callbacks set
 * isLock in the "PassWord" preferences. getInstance returns a static instance and creates one when
 * it is null.
 */
package com.talravik.sineemobile;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Application类
 */
public class MyApplication extends Application {

    private Resources resources;
    private DisplayMetrics dm;
    private Configuration config;
    private static  MyApplication mApplicationInstance;
    /**
     * Raised in onActivityCreated and onActivityStarted, lowered in onActivityStopped and
     * onActivityDestroyed. One created and started activity therefore adds 2 and gets back to 0
     * only after both stop and destroy.
     */
    private int activityCounter;

    @Override
    public void onCreate() {
        super.onCreate();

        mApplicationInstance = new MyApplication();
        ActivityLifecycleCallbacksImpl mActivityLifecycleCallbacksImpl = new ActivityLifecycleCallbacksImpl();
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacksImpl);
    }

    /**
     * Creates the instance lazily when it is null, then returns the static field.
     */
    public static MyApplication getInstance(){
        if(mApplicationInstance == null){
            mApplicationInstance = new MyApplication();
        }
        return mApplicationInstance;
    }

    /**
     * An inner class, so the callbacks can update the enclosing application's activityCounter
     * directly.
     */
    public class ActivityLifecycleCallbacksImpl implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityCounter++;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityCounter--;
            // When the count falls back to zero in a destroy callback that is not part of a
            // configuration change, isLock is set to true in the "PassWord" preferences. commit
            // writes it synchronously before the callback returns.
            if (activityCounter == 0 && !activity.isChangingConfigurations()){
                SharedPreferences sp=  activity.getSharedPreferences("PassWord", MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                editor.putBoolean("isLock",true);
                editor.commit();
            }

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            activityCounter++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityCounter--;
        }
    }
}
