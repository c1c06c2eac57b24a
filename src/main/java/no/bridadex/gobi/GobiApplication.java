/*
 * Application that sets up crash reporting, dependency injection, analytics and upload-failure
 * handling once per process, and gives Activities their injector. Both onCreate and
 * MainProcessInitializer lead into initialize(true). Whichever runs first does the work, and the
 * initialized flag turns the other call into a logged no-op. This class never assigns
 * featureManager or activityInjector itself. GobiApplicationInjector's setters write them from the
 * same package, and they stay null until something does. attachBaseContext installs SplitCompat
 * before any of this runs.
 */
package no.bridadex.gobi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.play.core.splitcompat.SplitCompat;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasActivityInjector;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import no.bridadex.gobi.analytics.AnalyticsEventSink;
import no.bridadex.gobi.analytics.AnalyticsEventTracker;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.dagger.AppComponentImpl;
import no.bridadex.gobi.dagger.ApplicationComponent;
import no.bridadex.gobi.dagger.AppModule;
import no.bridadex.gobi.dagger.DaggerGobiComponent;
import no.bridadex.gobi.dagger.GobiCoreInitializer;
import no.bridadex.gobi.manager.feature.GalleryUploadToggle;
import no.bridadex.gobi.util.init.AppInit;
import no.bridadex.gobi.util.logging.CrashlyticsTree;
import no.bridadex.gobi.util.uploadfailure.UploadFailedBroadcaster;
import no.bridadex.gobi.util.uploadfailure.UploadFailedReceiver;

import timber.log.Timber;

import jonathanfinerty.once.Once;

/**
 * Main application state
 */
public class GobiApplication extends Application implements HasActivityInjector {

    static {
        // Sets RxJava's unsafe-disable flag on Samsung devices running API 21
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) && "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            // Set at class load, before attachBaseContext or onCreate run, so the property is
            // already in place when later setup starts.
            System.setProperty("rx.unsafe-disable", "True");
        }
    }

    // Guards against running initialization more than once
    private boolean initialized = false;


    /**
     * Built in initialize, and null until that has run.
     */
    ApplicationComponent appComponent;
    protected DispatchingAndroidInjector<Activity> activityInjector;

    private Tracker tracker;

    private AnalyticsEventSink analyticsTracker;

    protected GalleryUploadToggle featureManager;

    /**
     * Get Tracker which is shared across the entire app.
     *
     * @return the shared tracker instance.
     */
    public synchronized Tracker getTracker() {
        // Created once, under the instance lock, from the R.xml.global_tracker configuration.
        // Every later call returns the same object, including the call initialize makes for the
        // analytics wrapper.
        if (tracker == null) {
            // Shared Analytics
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        }

        return tracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Makes split APK code and resources available to the application
        SplitCompat.install(this);
    }

    @Override
    public void onLowMemory() {
        // Reports the device and the per-app memory class in MB, for example "Available memory
        // 192MB". The report goes to Timber and also to Crashlytics as a non-fatal exception.
        ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
        int memoryClass = am.getMemoryClass();
        String message = "onLowMemory "
                + " - MANUFACTURER " + Build.MANUFACTURER
                + " PRODUCT " + Build.PRODUCT
                + " MODEL " + Build.MODEL + "\n"
                + "Available memory " + memoryClass + "MB";
        Timber.d(message);

        Crashlytics.logException(new Exception(message));

        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Passes true, as initializeFromContext does. Android creates content providers before
        // Application.onCreate, so MainProcessInitializer normally gets here first, and this call
        // only logs.
        initialize(true);
    }

    private void initialize(boolean fromContentProvider) {
        // The flag is set before any setup step. A repeat call therefore returns at once, even if
        // a later step in the first call threw.
        if (initialized) {
            Timber.d("Already initialized application. Called from ContentProvider: %s", fromContentProvider);
            return;
        }
        initialized = true;

        // Logging and crash reporting start outside the fromContentProvider branch, so they are
        // active whichever value is passed.
        Timber.plant(new CrashlyticsTree());
        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        Fabric.with(this, new Crashlytics.Builder().core(crashlyticsCore).build(), new CrashlyticsNdk());

        // The full setup only runs when triggered by MainProcessInitializer
        if (fromContentProvider) {
            Once.initialise(this);
            // GobiCoreInitializer.component is a shared static that supplies the HTTP client and
            // feature manager for appComponent. It is created here only if nothing has set it yet.
            if (GobiCoreInitializer.component == null) {
                GobiCoreInitializer.component = DaggerGobiComponent.create();
            }

            appComponent = AppComponentImpl.builder()
                    .setAppModule(new AppModule(this))
                    .setHttpClient(GobiCoreInitializer.component.okHttpClient())
                    .setFeatureManager(GobiCoreInitializer.component.featureManager())
                    .build();

            // Must come before featureManager is used below. This class never assigns that field
            // itself, so it is null unless set from outside.
            appComponent.inject(this);

            String msg = "Initializing application. Called from ContentProvider: %s";
            Timber.d(msg, fromContentProvider);

            featureManager.disableGalleryUpload();
            AppInit.init(this);
            // getTracker creates the shared tracker on first use. The wrapper is then registered
            // on the background bus.
            analyticsTracker = new AnalyticsEventTracker(getTracker());
            BusProvider.getBackgroundBus().register(analyticsTracker);
            registerBroadcastReceiver();
            Branch.getAutoInstance(this);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public AndroidInjector<Activity> activityInjector() {
        // Returns null until something has set activityInjector.
        return activityInjector;
    }

    private void registerBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(new UploadFailedReceiver(), UploadFailedBroadcaster.createIntentFilter());
    }

    /**
     * Initializes the gobi core application state.
     * Called from MainProcessInitializer.onCreate().
     */
    static void initializeFromContext(Context context) {
        // Uses the application context because the caller's context need not be the Application.
        // Any other Application class only gets an error log and is not initialized.
        Context appContext = context.getApplicationContext();
        if (appContext instanceof GobiApplication) {
            ((GobiApplication)appContext).initialize(true);
        } else {
            Timber.e("Failed to initialize application! App class: %s", appContext.getClass().getName());
        }
    }
}
