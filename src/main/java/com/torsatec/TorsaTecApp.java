package com.torsatec;

import android.app.Application;

/**
 * 应用入口类
 */
public final class TorsaTecApp extends Application {

    /**
     * Set when Home starts its automatic scan, so that scan runs once per start of the app.
     */
    public boolean autoScanStarted;

    /**
     * Only delegates to the framework; no app-wide setup happens here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
