/*
 * Holds app-wide state: a static list of open activities, the current activity and intent, and a
 * singleton set in onCreate. onCreate registers adapters, sets up Fresco and the cloud service,
 * and reads sharing and login settings from manifest meta-data into fields. Getters return null
 * until onCreate has run. The login checks need the meta-data to have been read.
 */
package com.calmevel.morespace;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.calmevel.morespace.adapter.AdapterRegistry;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainApplication extends Application {

    public static boolean enabled = true;
    /**
     * A copy-on-write list gives reads from any thread a consistent snapshot, while each add or
     * remove copies the backing array.
     */
    public static List<Activity> activities = new CopyOnWriteArrayList<Activity>();
    /**
     * Null until onCreate runs. Volatile, so other threads see the assignment.
     */
    private static volatile MainApplication instance = null;
    private IWXAPI wxApi;
    private IWeiboShareAPI weiboApi;
    private String weiboAppId;
    private String weiboRedirectUrl;
    private String weiboScope;

    private String wechatLogin;
    private String weiboLogin;

    public static MainApplication getInstance() {
        return instance;
    }

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    private static Activity currentActivity;
    private static Intent currentIntent;

    public static void setCurrentIntent(Intent currentIntent) {
        MainApplication.currentIntent = currentIntent;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        MainApplication.currentActivity = currentActivity;
    }

    /**
     * Finishes every tracked activity except the current one, which is dropped from the list but
     * left running. Example: list [A, B, C] with current B. B is removed, giving [A, C]. Then C
     * and A are finished and removed, leaving B open and untracked.
     */
    public static void finishAllActivities() {

        if(MainApplication.currentActivity != null){
            if(activities.contains(MainApplication.currentActivity))
                activities.remove(MainApplication.currentActivity);
        }

        // Walking from the end keeps the lower indices valid while entries are removed.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            activity.finish();
            activities.remove(activity);
        }

        if(activities.size() == 0){
            activities.clear();
        }

    }

    public static Activity getCurrentActivity() {
        return MainApplication.currentActivity;
    }


    public IWeiboShareAPI getWeiboApi() {
        return weiboApi;
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    public String getWeiboAppId() {
        return weiboAppId;
    }

    public String getWeiboRedirectUrl() {
        return weiboRedirectUrl;
    }

    public String getWeiboScope() {
        return weiboScope;
    }

    /**
     * Returns null if the package lookup fails.
     */
    public String getVersionName() {
        PackageManager manager = this.getPackageManager();
        String name = null;
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return name;

    }

    /**
     * Calls equals on the stored value, so onCreate must already have read weibo_login. Only the
     * exact string "1" counts as enabled.
     */
    public boolean isWeiboLogin() {
        return weiboLogin.equals("1");
    }

    public boolean isWechatLogin() {
        return wechatLogin.equals("1");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        android.support.multidex.MultiDex.install(this);

        // Assigned first, because Fresco.initialize and the Weibo setup below read it through
        // instance and getInstance().
        instance = this;

        AdapterRegistry.registerAdapters();

        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getApplicationContext())
                .setDownsampleEnabled(true)
                .build();
        Fresco.initialize(instance, config);

        String tempKey = "";
        String tempId = "";

        // If the lookup fails, both values keep their initial strings and are still passed to
        // AVOSCloud.initialize.
        try {
            tempId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("leancloud_app_id");
            tempKey = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("leancloud_app_key");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AVOSCloud.initialize(this, tempId, tempKey);
        AVAnalytics.enableCrashReport(getApplicationContext(), false);
        AVOSCloud.setDebugLogEnabled(false);

        try {
            // Each value is fetched with a fresh getApplicationInfo call. Bundle.getString gives
            // null for a missing key.
            wxApi = WXAPIFactory.createWXAPI(this, getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_app_id"), false);
            weiboAppId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_app_id");
            weiboRedirectUrl = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_redirect_url");
            weiboScope = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_scope");
            wechatLogin = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_login");
            weiboLogin = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_login");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Needs weiboAppId from the block above. The API is registered at once, so getWeiboApi
        // returns a registered instance.
        weiboApi = WeiboShareSDK.createWeiboAPI(this, getInstance().getWeiboAppId());
        weiboApi.registerApp();


    }


}
