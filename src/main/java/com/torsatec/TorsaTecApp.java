package com.torsatec;

import android.app.Application;

/**
 * 应用入口类
 */
public final class TorsaTecApp extends Application {

    /**
     * Only delegates to the framework; no app-wide setup happens here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
