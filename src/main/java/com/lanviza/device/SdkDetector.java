/*
 * Builds, once at construction, the set of short names of libraries and frameworks whose marker
 * classes this class's class loader can load. A local table maps fully qualified class names to
 * names; the constructor tries to load each class and adds its name when loading succeeds. Several
 * markers can map to one name and the set keeps each name once, so a library found through two
 * classes is reported once. Only the set outlives the constructor, and getDetectedSdks hands it
 * out.
 */
package com.lanviza.device;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("Convert2streamapi")
public class SdkDetector {
    /**
     * Holds reported names, not class names; as a HashSet its iteration order does not follow the
     * table.
     */
    private final Set<String> detectedSdks = new HashSet<String>();

    public SdkDetector() {
        // hashmap sdk_marker -> sdk_name
        Map<String, String> classes = new HashMap<String, String>(80);
        // A key put twice keeps its last value, so repeating a line with the same pair changes
        // nothing.
        classes.put("com.flurry.android.FlurryAgent", "flurry");
        classes.put("com.flurry.android.FlurryAds", "flurry-ads");
        // Two markers share one name here, so either class alone is enough to report it.
        classes.put("com.facebook.LoginActivity", "facebook");
        classes.put("com.facebook.android.FbDialog", "facebook");
        classes.put("com.crittercism.app.Crittercism", "crittercism");
        classes.put("net.hockeyapp.android.UpdateActivity", "hockeyapp");
        classes.put("roboguice.activity.RoboActivity", "roboguice");
        classes.put("com.unity3d.player.UnityPlayer", "unity");
        classes.put("com.unity3d.player.UnityPlayerProxyActivity", "unity");
        classes.put("com.adobe.air.AndroidActivityWrapper", "adobe-air");
        classes.put("com.ansca.corona.CoronaActivity", "corona");
        classes.put("org.cocos2dx.lib.Cocos2dxActivity", "cocos2dx");
        classes.put("com.ironsource.mobilcore.MobileCore", "mobilecore");
        classes.put("com.applovin.sdk.AppLovinSdk", "applovin");
        classes.put("org.fmod.FMODAudioDevice", "fmod");
        classes.put("com.appbrain.AppBrain", "appbrain");
        classes.put("com.appbrain.AppBrainActivity", "appbrain");
        classes.put("org.andengine.ui.activity.BaseActivity", "andengine");
        classes.put("com.mongodb.Mongo", "mongodb");
        classes.put("com.tapjoy.TapjoyConnect", "tapjoy");
        classes.put("com.urbanairship.UAirship", "urbanairship");
        classes.put("com.zong.android.engine.ui.ZongUI", "zong");
        classes.put("com.admob.android.ads.AdView", "admob");
        classes.put("com.chartboost.sdk.Chartboost", "chartboost");
        // Either of these two classes reports the same name.
        classes.put("android.support.v4.app.Fragment", "supportv4");
        classes.put("android.support.v4.view.PagerAdapter", "supportv4");
        classes.put("com.uservoice.uservoicesdk.UserVoice", "uservoice");
        classes.put("com.crashlytics.android.Crashlytics", "crashlytics");
        classes.put("com.mixpanel.android.mpmetrics.MixpanelAPI", "mixpanel");
        classes.put("com.gryphonet.appright.AppRight", "appright");
        classes.put("com.droidwatcher.nativehandler.NativeDebuggerService", "droidwatcher");
        classes.put("org.acra.ACRA", "acra");
        classes.put("com.actionbarsherlock.app.SherlockListActivity", "actionbar-sherlock");
        classes.put("com.mobileapptracker.MobileAppTracker", "mobile-app-tracker");
        classes.put("org.videolan.libvlc.LibVLC", "libvlc");
        classes.put("org.msgpack.MessagePack", "msgpack");
        classes.put("com.testflightapp.lib.TestFlight", "testflight");
        classes.put("butterknife.ButterKnife", "butterknife");
        classes.put("retrofit.RequestBuilder", "retrofit");
        classes.put("uk.co.senab.photoview.PhotoView", "photoview");
        classes.put("com.newrelic.agent.android.NewRelic", "new-relic");
        classes.put("com.google.android.apps.analytics.GoogleAnalyticsTracker", "google-analytics");
        classes.put("com.google.android.apps.analytics.AnalyticsReceiver", "google-analytics");
        classes.put("com.google.android.gms.maps.GoogleMap", "google-maps");
        classes.put("com.appsee.Appsee", "appsee");
        // Same key and value as an earlier line; the map keeps one entry for it.
        classes.put("com.crashlytics.android.Crashlytics", "crashlytics");
        classes.put("io.fabric.sdk.android.Fabric", "fabric");
        classes.put("io.intercom.android.sdk.Intercom", "intercom");
        classes.put("com.adobe.fre.FREExtension", "adobe-air");
        classes.put("org.appcelerator.kroll.KrollModule", "titanium");
        classes.put("com.localytics.android.Localytics", "localytics");
        classes.put("com.google.firebase.FirebaseApp", "firebase");
        classes.put("org.apache.cordova.CordovaPlugin", "cordova");
        // This package's own entry point is listed too, so the result can include the SDK itself.
        classes.put("com.lanviza.LanviZa", "lanviza-sdk");
        classes.put("com.tns.ManualInstrumentation", "nativescript");
        classes.put("io.ionic.keyboard.IonicKeyboard", "ionic");
        classes.put("com.facebook.react.ReactActivity", "react-native");
        classes.put("mono.MonoRuntimeProvider", "xamarin");
        classes.put("io.flutter.view.FlutterView", "flutter");
        classes.put("com.amazon.lumberyard.LumberyardActivity", "lumberyard");
        classes.put("com.lanviza.flutter.LanvizaFlutterPlugin", "lanviza-flutter-plugin");
        classes.put("com.lanviza.modules.crash.NativeCrashHandler", "lanviza-android-ndk");
        // Repeats an earlier pair, so the map still holds one entry for this class.
        classes.put("org.cocos2dx.lib.Cocos2dxActivity", "cocos2dx");
        classes.put("com.android.volley.toolbox.Volley", "volley");
        classes.put("okhttp3.OkHttpClient", "okhttp3");
        classes.put("retrofit2.Retrofit", "retrofit2");

        // Entries come in HashMap order, which does not matter because results go into a set.
        for (Map.Entry<String, String> cls : classes.entrySet()) {
            // Any Throwable, such as ClassNotFoundException or a linkage error, means the class is
            // absent or unusable, and only that name is skipped; the loop still tries the rest.
            try {
                // Loaded without initializing, so no static initializer of a detected SDK runs.
                Class.forName(cls.getKey(), false, SdkDetector.class.getClassLoader());
                // Reached only when loading succeeded; adding a name already present leaves the
                // set unchanged.
                detectedSdks.add(cls.getValue());
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Returns the field itself, so every caller sees and can change the one set.
     */
    public Set<String> getDetectedSdks() {
        return detectedSdks;
    }
}
