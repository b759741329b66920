/*
 * Holds process-wide runtime flags in one instance that init creates and get returns, together
 * with the application context used for resource lookups. The fields are public and written
 * directly by callers such as SettingsActivity. init must run before get or getContext; getContext
 * dereferences the instance and fails before that.
 */
package com.pelbezo.accudart.utils;

import android.content.Context;

public class AppState {

    public boolean firstInit = true;
    public boolean signedIn = false;
    public boolean sendMessageAllowed = false;
    public boolean signinoutFromPreference = false; // true if sign in/out event came from settings

    private Context mAppContext;
    public int toolbarIconSize;

    private AppState(Context appContext) {
        mAppContext = appContext;
    }

    public String getString(int resId, Object... formatArgs) {
        // Resolves a string resource and formats it with the given arguments, so activities are
        // not needed for lookups.
        return mAppContext.getResources().getString(resId, formatArgs);
    }

    public static AppState get() { return sInstance; }

    public static Context getContext() { return sInstance.mAppContext; }

    private static AppState sInstance;

    public static void init(Context appContext) {
        if (sInstance != null) return;
        sInstance = new AppState(appContext.getApplicationContext());
    }
}
