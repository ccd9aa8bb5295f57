/*
 * Sets the process-wide instance, prepares RemoteSharedPreference and stores a random device ID
 * once.
 */
package com.velvefen.shopmanager.app;

import android.app.Application;
import android.text.TextUtils;

import com.velvefen.shopmanager.utils.RemoteSharedPreference;

import java.util.UUID;

public class MyApplication extends Application {
    /**
     * Null until onCreate runs.
     */
    public static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // init must run before the getString and put calls below use the preference store.
        RemoteSharedPreference.INSTANCE.init(this);
        // 设备唯一标识：首次启动生成，之后一直沿用
        if (TextUtils.isEmpty(RemoteSharedPreference.INSTANCE.getString("uniqueID", ""))) {
            RemoteSharedPreference.INSTANCE.put("uniqueID", UUID.randomUUID().toString());
        }
    }
}
