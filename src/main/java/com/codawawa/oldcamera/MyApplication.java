package com.codawawa.oldcamera;

import android.app.Application;
import android.content.Context;

/**
 * The application; its context is what code without one (such as VideoSegment) resolves URIs with.
 */
public class MyApplication extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until onCreate has run; anything reading it earlier gets null.
        context = this;
    }
}
