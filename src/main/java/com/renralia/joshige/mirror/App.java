/*
 * Application subclass that keeps process-wide statics: its own instance, set in the constructor;
 * the current activity, set by BaseActivity.onCreate; and one shared JsgServiceCheck. onCreate
 * first starts Crashlytics tagged with the stored SNS id. It then starts Adjust only when
 * advertisement_flag is "0", initializes the service check with the test or production app id, and
 * forces one check at launch.
 */
package com.renralia.joshige.mirror;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.crashlytics.android.Crashlytics;
import com.renralia.joshige.common.servicecheck.JsgServiceCheck;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.SilentLogger;

public class App extends Application {

    private static App instance;
    private static Activity activity;

    private static JsgServiceCheck jsgServiceCheck = new JsgServiceCheck();


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs secondary dex files before onCreate runs any code that may live in them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the Adjust and service-check setup, so crashes in those steps are reported.
        setCrashlytics();
        if (getString(R.string.advertisement_flag).equals("0")) {
            String appToken = getString(R.string.adjust_app_token);
            // A debug_flag of "1" selects the sandbox environment; any other value selects
            // production.
            String environment = getString(R.string.debug_flag).equals("1") ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(this, appToken, environment);
            config.setLogLevel(LogLevel.INFO);
            Adjust.onCreate(config);
        }

        // Service Check 初期化
        getJsgServiceCheck().initJsgServiceCheck(
                getString(getString(R.string.debug_flag).equals("1") ? R.string.test_app_id : R.string.app_id),
                getResources().getDrawable(R.drawable.icon_push),
                getString(R.string.debug_flag).equals("1")
        );

        // 起動時にSERVICE CHECK！！
        getJsgServiceCheck().onceForceCheck();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    public App() {
        // Assigned here rather than in onCreate so that getInstance already works inside
        // setCrashlytics; before construction it returns null.
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static void setActivity(Activity activity) {
        App.activity = activity;
    }

    public static Activity getActivity() {
        return App.activity;
    }

    public static JsgServiceCheck getJsgServiceCheck() {
        return jsgServiceCheck;
    }



    //CrashlyticsのuserIdentifierに私達のSnsIdを登録する
    private void setCrashlytics(){
        Fabric.with(
                new Fabric.Builder(App.getInstance().getApplicationContext())
                        .kits(new Crashlytics())
                        .logger(new SilentLogger())
                        .build()
        );

        JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());
        // Start data is loaded into the helper before getAppSnsId is read for the Crashlytics
        // identifier.
        Preference.loadAppStartData(jsgCommonHelper);
        Crashlytics.getInstance().core.setUserIdentifier(jsgCommonHelper.getAppSnsId());
    }
}
