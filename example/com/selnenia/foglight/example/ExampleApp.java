/*
 * Builds a config carrying the app version and starts the agent with the app's name and key when
 * the application is created, before any activity.
 */
package com.selnenia.foglight.example;

import android.app.Application;

import com.selnenia.foglight.FoglightAPM.FoglightAPM;
import com.selnenia.foglight.FoglightAPM.FoglightAPMConfig;

/**
 * The example app: it starts the agent when it is created.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FoglightAPMConfig config = new FoglightAPMConfig();
        config.setVersion("1.0");
        FoglightAPM.initialize(this, "ExampleApp", "example-key", config);
    }
}
