/*
 * Sets up process-wide services when the application starts. It stores itself as the static
 * instance and creates the app's preference store, then starts the Hawk store, the Sugar ORM,
 * Branch and the Helpshift support SDK. Other code reaches the preferences through
 * getInstance().getAppPreferences(), which returns null until onCreate has run.
 */
package com.soltanor.driver;

import android.app.Application;
import android.util.Log;

import com.helpshift.Core;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;
import com.orhanobut.hawk.Hawk;
import com.orm.SugarContext;

import io.branch.referral.Branch;

public class App extends Application {

    // Placeholders: the real support-desk credentials are not part of the code. They only have
    // the shape Helpshift checks.
    private static final String HELPSHIFT_API_KEY = "helpshift-api-key";
    private static final String HELPSHIFT_DOMAIN = "example.helpshift.com";
    private static final String HELPSHIFT_APP_ID = "example_platform_00000000000000000-000000000000000";

    private static App instance;

    private AppPreferences appPreferences;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any library is started, so getInstance() is non-null for the rest of startup.
        instance = this;
        appPreferences = new AppPreferences(this);

        Hawk.init(this).build();
        SugarContext.init(this);
        Branch.getAutoInstance(this);

        Core.init(Support.getInstance());
        try {
            // A failed Helpshift install is only logged, so the rest of startup still completes.
            Core.install(this, HELPSHIFT_API_KEY, HELPSHIFT_DOMAIN, HELPSHIFT_APP_ID);
        } catch (InstallException e) {
            Log.e("App", "Helpshift install failed", e);
        }
    }

    public AppPreferences getAppPreferences() {
        return appPreferences;
    }
}
