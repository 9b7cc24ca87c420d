/*
 * Registers this application with the shared ContextHelper twice: before the base context is
 * attached, and again after the standard onCreate.
 */
package com.game.gamelib;

import android.app.Application;
import android.content.Context;

import com.game.gamelib.utils.ContextHelper;

public class DefaulApplication extends Application{

    @Override
    protected void attachBaseContext(Context base) {
        ContextHelper.self().Init(this);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHelper.self().Init(this);
    }
}
