/*
 * Sets up process-wide state when the app starts, before any activity runs. MultiDex is installed
 * in attachBaseContext, which comes before onCreate. onCreate then stores the static context and
 * instance, triggers a menu refresh and starts the tag manager, Flurry, Google Analytics,
 * Localytics and Facebook SDKs. Finally it makes sure the "pwkey" keystore entry exists. Other
 * classes read getAppContext and getInstance, which stay null until onCreate has run.
 */
package uk.co.evbenia.hybrid.application;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.localytics.android.MessagingListenerV2Adapter;
import com.localytics.android.PushCampaign;
import com.security.crypto.KeyStoreHelper;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;

/**
 * {@link Application} Android class wrapper for basic configuration initialization.
 *
 */
public class ApplicationContextProvider extends MultiDexApplication {

  /**
   * Assigned only in initAnalytics, so getClientId returns an empty string until that has run.
   */
  private Tracker tracker;
  /**
   * Static so that helpers without their own Context, such as the mail sender, can reach resources
   * and system services.
   */
  private static Context appContext;
  private static ApplicationContextProvider instance;

  public static ApplicationContextProvider getInstance() {
    return instance;
  }

  public static Context getAppContext() {
    return appContext;
  }

  private void initLocalytics() {
    // Automatically integrate with Localytics
    Localytics.autoIntegrate(this);

    // Show push notifications with a custom drawable icon
    Localytics.setMessagingListener(new MessagingListenerV2Adapter() {
      @NonNull
      @Override
      public NotificationCompat.Builder localyticsWillShowPushNotification(@NonNull NotificationCompat.Builder builder, @NonNull PushCampaign campaign) {
        // Every Localytics push passes through here, so all of them get the same small icon
        // whatever the campaign.
        return builder.setSmallIcon(getNotificationIcon());
      }
    });
  }

  private int getNotificationIcon() {
    // On API 21 (Lollipop) and later the notification drawable is used; on older releases the
    // launcher mipmap is used instead.
    boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    return useWhiteIcon ? R.drawable.ic_notification : R.mipmap.ic_launcher;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Must run here rather than in onCreate, because classes in secondary dex files have to be
    // loadable before onCreate runs.
    MultiDex.install(this);
  }

  public void initAnalytics() {
    // Dispatch hits to Google Analytics every 30 minutes.
    GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
    analytics.setLocalDispatchPeriod(1800);

    tracker = analytics.newTracker(R.xml.app_tracker_config);
    tracker.enableExceptionReporting(true);
    tracker.enableAdvertisingIdCollection(true);
    tracker.enableAutoActivityTracking(true);

    GoogleAnalytics.getInstance(this).getLogger().setLogLevel(3);
  }

  public String getClientId() {
    // "&cid" is the tracker's client ID field.
    return tracker == null ? "" : tracker.get("&cid");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Both statics are set before any other setup, so code called later in this method can already
    // use getAppContext and getInstance.
    appContext = getApplicationContext();
    instance = this;

    MenuStore.getInstance().refresh(RequestHandler.RequestAction.NO_ACTION);

    TagManagerHelper.getInstance().initialize(this);

    FlurryAgent.setCaptureUncaughtExceptions(true);
    FlurryAgent.init(appContext, "YOUR_FLURRY_API_KEY");

    initAnalytics();

    initLocalytics();

    FacebookSdk.sdkInitialize(getApplicationContext());
    AppEventsLogger.activateApp(this);

    // Create the "pwkey" entry if it does not exist yet:
    KeyStoreHelper keyStoreHelper = new KeyStoreHelper(this.getApplicationContext());
    // The check keeps an existing key; getOrCreateKey runs only when the alias is missing.
    if (!keyStoreHelper.hasKey("pwkey")) {
      keyStoreHelper.getOrCreateKey("pwkey", null);
    }
  }

}
