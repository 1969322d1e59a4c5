/*
 * Application subclass that enables multidex while attaching. On creation it stores the resources
 * and the application context in static fields, then touches the app-wide singletons so that they
 * are built at startup.
 */
package com.LanraNex.SongOfCardiB;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.ThreadEnforcer;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    static Context appContext;
    private ThreadEnforcer threadEnforcer;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here because classes in secondary dex files cannot load until it
        // has run.
        MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        threadEnforcer = ThreadEnforcer.ANY;
        resources = getResources();
        appContext = getApplicationContext();

        // Touch the singletons so they are set up at startup
        AppManager appManager = AppManager.Holder.INSTANCE;
        AdManager.init(this);
        AppSession appSession = AppSession.Holder.INSTANCE;

    }
}
