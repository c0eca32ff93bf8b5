/*
 * Sets up app-wide services when the process starts: AppsFlyer, Glide's image cache, preference
 * migration, the saved system language, and the Room database that getDatabase returns afterwards.
 * getDatabase returns null until onCreate has run.
 */
package com.rh;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.room.Room;

import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.rh.database.AppDatabase;
import com.rh.utils.Logger;
import com.rh.utils.PrefMigrationUtils;

public class RadioHubApplication extends Application {
    private AppDatabase db;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("RadioHubApplication", "onCreate()");

        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this);
        AppsFlyerLib.getInstance().start(this);

        // 30*1024*1024 is 31,457,280 bytes, a 30 MiB disk cache named glideCache in internal
        // storage.
        Glide
                .init(this, new GlideBuilder()
                .setDiskCache(new InternalCacheDiskCacheFactory(this, "glideCache", 30*1024*1024))
                        .setLogLevel(Log.ERROR));
        PrefMigrationUtils.migratePrefs(this);
        saveSystemLocale();

        // With fallbackToDestructiveMigration, a schema version change that has no migration drops
        // and recreates the tables, so stored rows are lost.
        if(db==null)db = Room.databaseBuilder(getApplicationContext(),
                AppDatabase.class, "radiohub")
                .fallbackToDestructiveMigration()
                .build();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public AppDatabase getDatabase()
    {
        return db;
    }

    private void saveSystemLocale(){
        SharedPreferences.Editor ed = getApplicationContext()
                .getSharedPreferences("rhpreferences", Context.MODE_PRIVATE).edit();
        // Stores only the language code of the first locale, such as "en" for en-US.
        ed.putString("languageSystem", getResources().getConfiguration().getLocales().get(0).getLanguage());
        // commit writes synchronously, so the value is saved before onCreate continues.
        ed.commit();
    }
}
