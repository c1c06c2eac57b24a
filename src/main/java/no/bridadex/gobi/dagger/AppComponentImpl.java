/*
 * Builds this app's dependency graph on top of Dagger's Android injection support.
 * AppComponentBuilder collects an AppModule, an OkHttpClient and a FeatureRegistry. The outer
 * component keeps those three and one app-wide Gson provider, and injecting the application
 * installs an activity dispatcher whose only entry is MainActivity. Each MainActivity injection
 * gets a new builder and so a new MainActivitySubcomponentImpl, which creates its own cached
 * providers for credentials, preferences, the upload queue and the frequency tracker, injects the
 * activity, and gives it a fragment dispatcher with fifteen entries. The fragment subcomponents
 * are inner classes of that activity subcomponent, so an activity and its fragments share one set
 * of cached objects. The outer component must be built and the application injected before any
 * activity injection can happen.
 */
package no.bridadex.gobi.dagger;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

import no.bridadex.gobi.GobiApplication;
import no.bridadex.gobi.GobiApplicationInjector;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.dagger.modules.FileCacheFactory;
import no.bridadex.gobi.dagger.modules.FilesDirFactory;
import no.bridadex.gobi.dagger.modules.GsonCacheFactory;
import no.bridadex.gobi.dagger.modules.MainActivitySubcomponent;
import no.bridadex.gobi.dagger.modules.PreferencesModule;
import no.bridadex.gobi.dagger.modules.SharedPreferencesFactory;
import no.bridadex.gobi.dagger.modules.UploadManagerFactory;
import no.bridadex.gobi.dagger.modules.UploadModule;
import no.bridadex.gobi.dagger.modules.UserDirectoryFactory;
import no.bridadex.gobi.dagger.modules.UserInfoFactory;
import no.bridadex.gobi.dagger.modules.StorySettingsFragmentModule.StorySettingsFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.AllStoriesFragmentModule.AllStoriesFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.CreateStoryFragmentModule.CreateStoryFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.FollowedStoriesFragmentModule.FollowedStoriesFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.ManageAdminsFragmentModule.ManageAdminsFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.OwnedStoryFragmentModule.OwnedStoryFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.MainListFragmentModule.MainListFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.MyUploadsFragmentModule.MyUploadsFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.OwnedStoriesFragmentModule.OwnedStoriesFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.SendImageFragmentModule.SendImageFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.SettingsFragmentModule.SettingsFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.StickerPickerSubcomponentModule.StickerPickerSubcomponent;
import no.bridadex.gobi.dagger.modules.ShareImageFragmentModule.ShareImageFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.StoryImageFragmentModule.StoryImageFragmentSubcomponent;
import no.bridadex.gobi.dagger.modules.MyUploadImageFragmentModule.MyUploadImageFragmentSubcomponent;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.main.activity.MainActivityInjector;
import no.bridadex.gobi.gui.settings.stories.FollowedStoriesFragment;
import no.bridadex.gobi.gui.settings.stories.FollowedStoriesInjector;
import no.bridadex.gobi.gui.main.fragment.SendImageFragmentInjector;
import no.bridadex.gobi.gui.main.fragment.SettingsFragment;
import no.bridadex.gobi.gui.main.fragment.SettingsFragmentInjector;
import no.bridadex.gobi.gui.main.fragment.MyUploadImageFragment;
import no.bridadex.gobi.gui.main.fragment.FragmentClientSetter;
import no.bridadex.gobi.gui.sendimage.SendImageFragment;
import no.bridadex.gobi.gui.sendimage.SendImageInjector;
import no.bridadex.gobi.gui.story.StorySettingsFragment;
import no.bridadex.gobi.gui.story.StorySettingsInjector;
import no.bridadex.gobi.gui.main.allstories.AllStoriesFragment;
import no.bridadex.gobi.gui.main.allstories.AllStoriesFragmentInjector;
import no.bridadex.gobi.gui.story2.CreateStoryFragment;
import no.bridadex.gobi.gui.story2.CreateStoryFragmentInjector;
import no.bridadex.gobi.gui.main.stories.MainListFragment;
import no.bridadex.gobi.gui.main.stories.MainListFragmentInjector;
import no.bridadex.gobi.gui.ownedstories.AdminStoryHelper;
import no.bridadex.gobi.gui.ownedstories.ManageAdminsFragment;
import no.bridadex.gobi.gui.ownedstories.OwnedStoriesFragment;
import no.bridadex.gobi.gui.ownedstories.OwnedStoriesInjector;
import no.bridadex.gobi.gui.ownedstories.OwnedStoryBinder;
import no.bridadex.gobi.gui.ownedstories.OwnedStoryFragment;
import no.bridadex.gobi.gui.settings.account.MyUploadsFragment;
import no.bridadex.gobi.gui.settings.account.MyUploadsFragmentInjector;
import no.bridadex.gobi.gui.story3.StoryImageFragment;
import no.bridadex.gobi.gui.story3.StoryViewerInjector;
import no.bridadex.gobi.sticker.picker.ui.dialog.StoryPickerDialog;
import no.bridadex.gobi.manager.feature.FeatureRegistry;
import no.bridadex.gobi.manager.feature.GalleryUploadToggle;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;
import no.bridadex.gobi.manager.frequency.FrequencyTrackerFactory;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;
import no.bridadex.gobi.sticker.challenge.ApiChallengeReporter;
import no.bridadex.gobi.sticker.challenge.ChallengeTrigger;
import no.bridadex.gobi.sticker.challenge.StreakStore;
import no.bridadex.gobi.util.callback.UnfollowGroupCallbackFactory;

/**
 * Implements ApplicationComponent. The constructor is private and calls initialize() at once, so
 * callers get instances only through builder(), and all six fields are assigned before the object
 * is returned.
 */
public final class AppComponentImpl implements ApplicationComponent {

    /**
     * Unscoped provider: each get() returns a new MainActivitySubcomponentBuilder. Each
     * MainActivity injection therefore ends in a separate activity subcomponent with its own
     * cached providers.
     */
    private Provider<MainActivitySubcomponent.Builder> mainActivitySubcomponentBuilderProvider;
    /**
     * Created once from the AppModule and read by every activity subcomponent's initialize(). It
     * is passed to the factories for the files directory, credentials, shared preferences and user
     * directory.
     */
    private ContextFactory contextFactory;
    /**
     * Wrapped in DoubleCheck, so the first get() creates the Gson and every later call returns
     * that same object, from any activity subcomponent. Both the upload queue factory and the
     * frequency codec factory receive this provider, so they share one Gson per application
     * component.
     */
    private Provider<com.google.gson.Gson> gsonProvider;

    /**
     * Reached only from AppComponentBuilder.build(), which has already checked that the module,
     * client and registry are all non-null.
     */
    private AppComponentImpl(AppComponentBuilder builder) {
        initialize(builder);
    }

    /**
     * The returned builder needs an AppModule, an OkHttpClient and a FeatureRegistry before
     * build(). A missing one makes build() throw IllegalStateException.
     */
    public static ApplicationComponent.ApplicationComponentBuilder builder() {
        return new AppComponentBuilder();
    }

    /**
     * Single-entry map keyed by MainActivity's exact class. The raw (Provider) cast is needed
     * because Java generics are invariant: a Provider of MainActivitySubcomponent.Builder is not
     * typed as a Provider of AndroidInjector.Factory, even though the dispatcher uses the builder
     * it returns as a factory at runtime.
     */
    private Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>
    mainActivityInjectors() {
        return Collections.<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>
                singletonMap(MainActivity.class, (Provider) mainActivitySubcomponentBuilderProvider);
    }

    /**
     * Builds a new dispatcher on each call; injectGobiApplication calls it once per application
     * injection. An activity of any other class, including a subclass of MainActivity, finds no
     * map entry and cannot be injected through this dispatcher.
     */
    private DispatchingAndroidInjector<Activity> activityInjector() {
        return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(mainActivityInjectors());
    }

    /**
     * Returns a new toggle on each call. It uses featureRegistry and the value that
     * ContextFactory.proxyProvideContext derives from appModule. Both fields are set in
     * initialize(), so calling this earlier would pass nulls.
     */
    private GalleryUploadToggle galleryUploadToggle() {
        return new GalleryUploadToggle(featureRegistry, ContextFactory.proxyProvideContext(appModule));
    }

    /**
     * Copies the builder inputs into fields and creates the app-wide providers. Nothing is
     * resolved here: no Gson and no activity builder exists until something calls get(). The
     * suppression covers the raw generic types these factories use.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final AppComponentBuilder builder) {

        //Generate providers for the following objects
        this.gsonProvider = DoubleCheck.provider(GsonFactory.create());
        // Stored unchanged and later handed by the activity subcomponent to StoryImageFragment and
        // MyUploadImageFragment.
        this.okHttpClient = builder.httpClient;
        this.appModule = builder.appModule;
        // An anonymous provider without caching. Each get() yields a fresh builder with empty
        // module and activity fields, so each MainActivity injection builds its own subcomponent
        // instead of reusing one.
        this.mainActivitySubcomponentBuilderProvider =
                new Provider<MainActivitySubcomponent.Builder>() {
                    @Override
                    public MainActivitySubcomponent.Builder get() {
                        return new MainActivitySubcomponentBuilder();
                    }
                };
        this.featureRegistry = builder.featureRegistry;
        // Built from the same module that appModule holds. This must be assigned before any
        // activity subcomponent is built, because their initialize() passes
        // AppComponentImpl.this.contextFactory to four factories.
        this.contextFactory = ContextFactory.create(builder.appModule);
    }

    /**
     * Call this once, after the component is built. Until then the application has neither the
     * activity dispatcher nor the gallery upload toggle.
     */
    @Override
    public void inject(GobiApplication gobiApplication) {
        injectGobiApplication(gobiApplication);
    }

    /**
     * Gives the instance a newly built activity dispatcher and a newly built gallery toggle, then
     * returns the same instance. A second call would replace both with new objects.
     */
    private GobiApplication injectGobiApplication(GobiApplication instance) {

        GobiApplicationInjector.setActivityInjector(instance, activityInjector());

        GobiApplicationInjector.setFeatureManager(instance, galleryUploadToggle());

        return instance;
    }

    /**
     * In this class only galleryUploadToggle() reads it. contextFactory is built from the same
     * module during initialize().
     */
    private AppModule appModule;
    /**
     * The same client instance is passed to every StoryImageFragment and MyUploadImageFragment. No
     * per-activity client is made.
     */
    private okhttp3.OkHttpClient okHttpClient;
    /**
     * One registry object reaches the gallery toggle, every MainActivity and every
     * StoryImageFragment.
     */
    private FeatureRegistry featureRegistry;

    /**
     * One instance per MainActivity injection. Its initialize() wires the per-activity providers,
     * inject() fills the activity, and the fragment subcomponents read the same provider fields
     * through MainActivitySubcomponentImpl.this. So an activity and all of its fragments see one
     * Credentials, one upload queue and one frequency tracker, while a second activity gets its
     * own.
     */
    private final class MainActivitySubcomponentImpl implements MainActivitySubcomponent {
        /**
         * SingleCheck caches the first result. If two threads make the first get() at the same
         * time, the factory may run twice; later calls return the stored value.
         */
        private Provider<SharedPreferences> sharedPreferencesProvider;
        /**
         * This field and the next fourteen each return a new fragment builder per get(). Their
         * names do not match the subcomponent types they build, so when editing, follow the
         * generic type and the key in fragmentInjectors.
         */
        private Provider<FollowedStoriesFragmentSubcomponent.Builder> settingsItemBuilderProvider;
        private Provider<SendImageFragmentSubcomponent.Builder> mainListFragmentBuilderProvider;
        private Provider<ShareImageFragmentSubcomponent.Builder> detailBuilderProvider;
        private Provider<StickerPickerSubcomponent.Builder> stickerPickerBuilderProvider;
        private Provider<StoryImageFragmentSubcomponent.Builder> editorBuilderProvider;
        private Provider<MyUploadImageFragmentSubcomponent.Builder> mainFragmentItemBuilderProvider;
        private Provider<CreateStoryFragmentSubcomponent.Builder> activityDialogBuilderProvider;
        private Provider<OwnedStoryFragmentSubcomponent.Builder> activityCardBuilderProvider;
        private Provider<ManageAdminsFragmentSubcomponent.Builder> activityListBuilderProvider;
        private Provider<OwnedStoriesFragmentSubcomponent.Builder> activityViewBuilderProvider;
        private Provider<StorySettingsFragmentSubcomponent.Builder> activityFragmentBuilderProvider;
        private Provider<MainListFragmentSubcomponent.Builder> mainFeedFragmentBuilderProvider;
        private Provider<AllStoriesFragmentSubcomponent.Builder> mainBottomFragmentBuilderProvider;
        private Provider<MyUploadsFragmentSubcomponent.Builder> settingsFragmentBuilderProvider;
        private Provider<SettingsFragmentSubcomponent.Builder> mainFragmentBuilderProvider;
        /**
         * DoubleCheck-cached credentials. The first get(), from the activity or any of its
         * fragments, runs UserInfoFactory; every later get() on this subcomponent returns that
         * object.
         */
        private Provider<Credentials> userInfoProvider;
        /**
         * The codec that the tracker uses, built from the outer Gson provider. It is cached once
         * per activity subcomponent.
         */
        private Provider<FrequencyTracker.FrequencyCodec> frequencyCodecProvider;
        /**
         * A second File provider, separate from fileProvider. It depends on credentials as well as
         * on the context factory, and it feeds the tracker's storage.
         */
        private Provider<File> userDirectoryProvider;
        /**
         * Storage for the tracker, built over userDirectoryProvider. Resolving it resolves the
         * user directory and, through that, the credentials.
         */
        private Provider<FrequencyTracker.FrequencyStorage> frequencyStorageProvider;
        /**
         * SingleCheck keeps one tracker per activity subcomponent. That is why several get() calls
         * during one injection return the same object.
         */
        private Provider<FrequencyTracker> frequencyTrackerProvider;
        /**
         * A plain factory, not a caching provider. It holds the tracker provider, and the same
         * factory object is given to every MainListFragment under this activity.
         */
        private UnfollowGroupCallbackFactory unfollowGroupCallbackFactory;
        /**
         * The files directory from the upload module, cached by SingleCheck. Only the upload queue
         * factory reads it.
         */
        private Provider<File> fileProvider;
        /**
         * One queue per activity subcomponent, shared by MainActivity, MainListFragment,
         * MyUploadsFragment and SettingsFragment.
         */
        private Provider<OfflineUploadQueue> offlineUploadQueueProvider;

        /**
         * Only MainActivitySubcomponentBuilder.build() calls this, after it has filled the module
         * fields and checked the activity.
         */
        private MainActivitySubcomponentImpl(MainActivitySubcomponentBuilder builder) {
            initialize(builder);
        }

        /**
         * Returns a new store on each call. Only the SharedPreferences inside it are cached.
         */
        private StreakStore streakStore() {
            return new StreakStore(sharedPreferencesProvider.get());
        }

        /**
         * Each call builds a new reporter from the API service, the cached credentials and a new
         * StreakStore. Calling this resolves the credentials and the preferences if they do not
         * exist yet.
         */
        private ApiChallengeReporter challengeReporter() {
            return new ApiChallengeReporter(
                    ApiServiceFactory.proxyProvideApiService(),
                    userInfoProvider.get(),
                    streakStore());
        }

        /**
         * Called once per MainActivity injection. Each trigger gets its own reporter and streak
         * store, but these wrap the same cached preferences and credentials.
         */
        private ChallengeTrigger challengeTrigger() {
            return new ChallengeTrigger(challengeReporter());
        }

        /**
         * Maps each fragment class to the builder provider of its subcomponent. The dispatcher
         * looks up the fragment's exact class, so a subclass of a listed fragment needs its own
         * entry. Keys do not follow the provider names (for example, MainListFragment goes to
         * mainFeedFragmentBuilderProvider). The class that builder's seedInstance() casts to decides which
         * fragment it accepts. Each key must point at a builder that casts to that same class, or
         * injection fails with ClassCastException.
         */
        private Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>
        fragmentInjectors() {
            // Two classes share the simple name SendImageFragment. The fully qualified one in
            // gui.main.fragment maps to mainListFragmentBuilderProvider, and the imported one in
            // gui.sendimage maps to detailBuilderProvider. The raw casts mean a swapped pair would
            // still compile. MapBuilder stores entries in a map, so a repeated key would silently
            // replace the earlier entry. The size hint of fifteen equals the number of put calls.
            return MapBuilder.
                    <Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>
                            newMapBuilder(15).
                    put(FollowedStoriesFragment.class, (Provider) settingsItemBuilderProvider).
                    put(no.bridadex.gobi.gui.main.fragment.SendImageFragment.class, (Provider) mainListFragmentBuilderProvider).
                    put(SendImageFragment.class, (Provider) detailBuilderProvider).
                    put(StoryPickerDialog.class, (Provider) stickerPickerBuilderProvider).
                    put(StoryImageFragment.class, (Provider) editorBuilderProvider).
                    put(MyUploadImageFragment.class, (Provider) mainFragmentItemBuilderProvider).
                    put(CreateStoryFragment.class, (Provider) activityDialogBuilderProvider).
                    put(OwnedStoryFragment.class, (Provider) activityCardBuilderProvider).
                    put(ManageAdminsFragment.class, (Provider) activityListBuilderProvider).
                    put(OwnedStoriesFragment.class, (Provider) activityViewBuilderProvider).
                    put(StorySettingsFragment.class, (Provider) activityFragmentBuilderProvider).
                    put(MainListFragment.class, (Provider) mainFeedFragmentBuilderProvider).
                    put(AllStoriesFragment.class, (Provider) mainBottomFragmentBuilderProvider).
                    put(MyUploadsFragment.class, (Provider) settingsFragmentBuilderProvider).
                    put(SettingsFragment.class, (Provider) mainFragmentBuilderProvider).
                    build();
        }

        /**
         * Builds a new dispatcher on each call, once per MainActivity injection. The map holds
         * providers, not builders, so each fragment injection still gets its own builder and
         * subcomponent.
         */
        private DispatchingAndroidInjector<Fragment> fragmentInjector() {
            return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(fragmentInjectors());
        }

        /**
         * Assigns the providers in dependency order. Each factory receives the current value of
         * the provider fields it needs, so a field used before it is assigned would be captured as
         * null. For example, fileProvider precedes offlineUploadQueueProvider, userInfoProvider
         * precedes sharedPreferencesProvider and userDirectoryProvider, and the codec and storage
         * precede frequencyTrackerProvider.
         */
        @SuppressWarnings("unchecked")
        private void initialize(final MainActivitySubcomponentBuilder builder) {

            // builder.uploadModule is non-null here, because build() fills in a default before
            // this constructor runs.
            this.fileProvider = SingleCheck.provider(FilesDirFactory.create(builder.uploadModule, AppComponentImpl.this.contextFactory));
            // Receives the outer gsonProvider, so the queue uses the app-wide Gson rather than one
            // per activity.
            this.offlineUploadQueueProvider = SingleCheck.provider(UploadManagerFactory.create(builder.uploadModule, fileProvider, gsonProvider));

            // Must come before sharedPreferencesProvider and userDirectoryProvider, which both
            // take this provider as an argument.
            this.userInfoProvider = DoubleCheck.provider(UserInfoFactory.create(AppComponentImpl.this.contextFactory));

            // The preferences factory receives the preferences module, the context factory and the
            // credentials provider. Only the provider is passed here; nothing is resolved until
            // get().
            this.sharedPreferencesProvider =
                    SingleCheck.provider(SharedPreferencesFactory.create(builder.preferencesModule, AppComponentImpl.this.contextFactory, userInfoProvider));

            // The fifteen fragment builder providers below use no other field, so their order
            // among themselves does not matter. Each builder they return is an inner class of this
            // subcomponent, which links it to this activity's providers.
            this.settingsItemBuilderProvider =
                    new Provider<FollowedStoriesFragmentSubcomponent.Builder>() {
                        @Override
                        public FollowedStoriesFragmentSubcomponent.Builder get() {
                            return new SettingsItemSubcomponentBuilder();
                        }
                    };

            this.mainListFragmentBuilderProvider =
                    new Provider<SendImageFragmentSubcomponent.Builder>() {
                        @Override
                        public SendImageFragmentSubcomponent.Builder get() {
                            return new MainListFragmentSubcomponentBuilder();
                        }
                    };

            this.detailBuilderProvider =
                    new Provider<ShareImageFragmentSubcomponent.Builder>() {
                        @Override
                        public ShareImageFragmentSubcomponent.Builder get() {
                            return new DetailSubcomponentBuilder();
                        }
                    };

            this.stickerPickerBuilderProvider =
                    new Provider<StickerPickerSubcomponent.Builder>() {
                        @Override
                        public StickerPickerSubcomponent.Builder get() {
                            return new StickerPickerSubcomponentBuilder();
                        }
                    };
            this.editorBuilderProvider =
                    new Provider<StoryImageFragmentSubcomponent.Builder>() {
                        @Override
                        public StoryImageFragmentSubcomponent.Builder get() {
                            return new EditorSubcomponentBuilder();
                        }
                    };
            this.mainFragmentItemBuilderProvider =
                    new Provider<MyUploadImageFragmentSubcomponent.Builder>() {
                        @Override
                        public MyUploadImageFragmentSubcomponent.Builder get() {
                            return new MainFragmentItemSubcomponentBuilder();
                        }
                    };
            this.activityDialogBuilderProvider =
                    new Provider<CreateStoryFragmentSubcomponent.Builder>() {
                        @Override
                        public CreateStoryFragmentSubcomponent.Builder get() {
                            return new ActivityDialogSubcomponentBuilder();
                        }
                    };

            this.activityCardBuilderProvider =
                    new Provider<OwnedStoryFragmentSubcomponent.Builder>() {
                        @Override
                        public OwnedStoryFragmentSubcomponent.Builder get() {
                            return new ActivityCardSubcomponentBuilder();
                        }
                    };
            this.activityListBuilderProvider =
                    new Provider<ManageAdminsFragmentSubcomponent.Builder>() {
                        @Override
                        public ManageAdminsFragmentSubcomponent.Builder get() {
                            return new ActivityListSubcomponentBuilder();
                        }
                    };
            this.activityViewBuilderProvider =
                    new Provider<OwnedStoriesFragmentSubcomponent.Builder>() {
                        @Override
                        public OwnedStoriesFragmentSubcomponent.Builder get() {
                            return new ActivityViewSubcomponentBuilder();
                        }
                    };
            this.activityFragmentBuilderProvider =
                    new Provider<StorySettingsFragmentSubcomponent.Builder>() {
                        @Override
                        public StorySettingsFragmentSubcomponent.Builder get() {
                            return new ActivityFragmentSubcomponentBuilder();
                        }
                    };
            this.mainFeedFragmentBuilderProvider =
                    new Provider<MainListFragmentSubcomponent.Builder>() {
                        @Override
                        public MainListFragmentSubcomponent.Builder get() {
                            return new MainFeedFragmentSubcomponentBuilder();
                        }
                    };
            this.mainBottomFragmentBuilderProvider =
                    new Provider<AllStoriesFragmentSubcomponent.Builder>() {
                        @Override
                        public AllStoriesFragmentSubcomponent.Builder get() {
                            return new MainBottomFragmentSubcomponentBuilder();
                        }
                    };
            this.settingsFragmentBuilderProvider =
                    new Provider<MyUploadsFragmentSubcomponent.Builder>() {
                        @Override
                        public MyUploadsFragmentSubcomponent.Builder get() {
                            return new SettingsFragmentSubcomponentBuilder();
                        }
                    };
            this.mainFragmentBuilderProvider =
                    new Provider<SettingsFragmentSubcomponent.Builder>() {
                        @Override
                        public SettingsFragmentSubcomponent.Builder get() {
                            return new MainFragmentSubcomponentBuilder();
                        }
                    };

            // The codec wraps the app-wide Gson provider, and SingleCheck keeps one codec per
            // activity subcomponent.
            this.frequencyCodecProvider = SingleCheck.provider(GsonCacheFactory.create(gsonProvider));

            // Uses DoubleCheck, unlike the SingleCheck storage and tracker around it, so
            // concurrent first calls agree on one directory. It needs userInfoProvider, which is
            // already assigned.
            this.userDirectoryProvider = DoubleCheck.provider(UserDirectoryFactory.create(AppComponentImpl.this.contextFactory, userInfoProvider));
            this.frequencyStorageProvider = SingleCheck.provider(FileCacheFactory.create(userDirectoryProvider));
            // Captures the codec and storage providers, so it must stay after both. Creating it
            // does not build a tracker.
            this.frequencyTrackerProvider = SingleCheck.provider(FrequencyTrackerFactory.create(frequencyCodecProvider, frequencyStorageProvider));
            // Captures the tracker provider itself, not a tracker, so making this factory builds
            // nothing yet.
            this.unfollowGroupCallbackFactory = UnfollowGroupCallbackFactory.create(frequencyTrackerProvider);
        }

        /**
         * Called through the activity dispatcher once the builder has been seeded and built.
         */
        @Override
        public void inject(MainActivity mainActivity) {
            injectMembers(mainActivity);
        }

        /**
         * Resolving the queue and the challenge trigger here creates the files directory,
         * credentials and preferences on first use. An error in those factories therefore appears
         * while the activity is being injected, not later.
         */
        private MainActivity injectMembers(MainActivity instance) {

            MainActivityInjector.injectUploadManager(instance, offlineUploadQueueProvider.get());
            MainActivityInjector.injectStickerManager(instance, challengeTrigger());
            // The activity receives this very subcomponent, so anything it later obtains through
            // it uses the same cached providers as its fragments.
            MainActivityInjector.injectAppInjector(instance, MainActivitySubcomponentImpl.this);
            // The dispatcher is built now, but each fragment subcomponent is created only when
            // that fragment is injected.
            MainActivityInjector.injectFragmentInjector(instance, fragmentInjector());
            MainActivityInjector.injectCredentials(instance, userInfoProvider.get());
            // The outer component's registry, the same object that the application's gallery
            // toggle was built with.
            MainActivityInjector.injectFeatureManager(instance, featureRegistry);

            return instance;
        }

        /**
         * The same builder shape repeats for every fragment below. seedInstance(Object) casts and stores the
         * instance, and a() delegates to build(). A null instance fails in setFragment with
         * NullPointerException. An instance of another class fails the cast with
         * ClassCastException. Calling build() before an instance is stored throws
         * IllegalStateException.
         */
        private final class ActivityFragmentSubcomponentBuilder extends StorySettingsFragmentSubcomponent.Builder {
            /**
             * Kept only so that build() can check the builder was seeded. The subcomponent that
             * build() creates does not read it.
             */
            private StorySettingsFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(StorySettingsFragment o) {
                setFragment((StorySettingsFragment) o);
            }

            public StorySettingsFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(StorySettingsFragment.class.getCanonicalName() + " must be set");
                }
                // The constructor takes the builder but reads nothing from it. The fragment
                // reaches injectMembers as the argument of inject().
                return new ActivityFragmentSubcomponentImpl(this);
            }

            public void setFragment(StorySettingsFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        /**
         * Injects StorySettingsFragment with the activity's credentials and nothing else.
         */
        private final class ActivityFragmentSubcomponentImpl implements StorySettingsFragmentSubcomponent {
            private ActivityFragmentSubcomponentImpl(ActivityFragmentSubcomponentBuilder builder) {
            }

            @Override
            public void inject(StorySettingsFragment fragment) {
                injectMembers(fragment);
            }

            private StorySettingsFragment injectMembers(StorySettingsFragment instance) {

                // Resolves the shared credentials. Whichever of the activity or its fragments
                // calls get() first creates them, and later callers receive the same object.
                StorySettingsInjector.inject(instance, MainActivitySubcomponentImpl.this.userInfoProvider.get());
                return instance;
            }
        }

        /**
         * Builder for AllStoriesFragment, reached through mainBottomFragmentBuilderProvider. It
         * follows the same shape as the StorySettingsFragment builder above.
         */
        private final class MainBottomFragmentSubcomponentBuilder extends AllStoriesFragmentSubcomponent.Builder {
            private AllStoriesFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(AllStoriesFragment o) {
                setFragment((AllStoriesFragment) o);
            }

            public AllStoriesFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(AllStoriesFragment.class.getCanonicalName() +
                            " must be set");
                }
                // Each build() returns a new subcomponent, but every such subcomponent reads the
                // same provider fields of the enclosing activity subcomponent.
                return new MainBottomFragmentSubcomponentImpl(this);
            }

            public void setFragment(AllStoriesFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class MainBottomFragmentSubcomponentImpl implements AllStoriesFragmentSubcomponent {
            private MainBottomFragmentSubcomponentImpl(MainBottomFragmentSubcomponentBuilder builder) {
            }

            @Override
            public void inject(AllStoriesFragment fragment) {
                injectMembers(fragment);
            }

            private AllStoriesFragment injectMembers(AllStoriesFragment instance) {

                // Credentials are resolved now. The tracker on the next line is deferred.
                AllStoriesFragmentInjector.injectSession(instance, MainActivitySubcomponentImpl.this.userInfoProvider.get());
                // DoubleCheck.lazy wraps the tracker provider, so injecting the fragment builds no
                // tracker; the first get() on the Lazy does so and caches it. The underlying
                // provider is already cached per activity, so this Lazy yields the same tracker
                // the other fragments get.
                AllStoriesFragmentInjector.injectApiClientProvider(instance, DoubleCheck.lazy(MainActivitySubcomponentImpl.this.frequencyTrackerProvider));
                return instance;
            }
        }

        /**
         * Builder for CreateStoryFragment, reached through activityDialogBuilderProvider.
         */
        private final class ActivityDialogSubcomponentBuilder extends CreateStoryFragmentSubcomponent.Builder {
            private CreateStoryFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(CreateStoryFragment o) {
                setFragment((CreateStoryFragment) o);
            }

            public CreateStoryFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(CreateStoryFragment.class.getCanonicalName() +
                            " must be set");
                }
                return new ActivityDialogSubcomponentImpl(this);
            }

            public void setFragment(CreateStoryFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class ActivityDialogSubcomponentImpl implements CreateStoryFragmentSubcomponent {
            private ActivityDialogSubcomponentImpl(ActivityDialogSubcomponentBuilder builder) {
            }

            @Override
            public void inject(CreateStoryFragment fragment) {
                injectMembers(fragment);
            }

            private CreateStoryFragment injectMembers(CreateStoryFragment instance) {

                // CreateStoryFragment receives only the credentials, the same object the activity
                // holds.
                CreateStoryFragmentInjector.injectSession(instance, MainActivitySubcomponentImpl.this.userInfoProvider.get());
                return instance;
            }
        }

        /**
         * Builder for FollowedStoriesFragment, keyed under FollowedStoriesFragment.class and
         * reached through settingsItemBuilderProvider.
         */
        private final class SettingsItemSubcomponentBuilder extends FollowedStoriesFragmentSubcomponent.Builder {
            private FollowedStoriesFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(FollowedStoriesFragment o) {
                setFragment((FollowedStoriesFragment) o);
            }

            public FollowedStoriesFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(FollowedStoriesFragment.class.getCanonicalName() +
                            " must be set");
                }
                return new SettingsItemSubcomponentImpl(this);
            }

            public void setFragment(FollowedStoriesFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class SettingsItemSubcomponentImpl implements FollowedStoriesFragmentSubcomponent {
            private SettingsItemSubcomponentImpl(SettingsItemSubcomponentBuilder builder) {
            }

            @Override
            public void inject(FollowedStoriesFragment fragment) {
                injectMembers(fragment);
            }

            private FollowedStoriesFragment injectMembers(FollowedStoriesFragment instance) {
                // Credentials come from the shared provider, so this fragment and the activity
                // hold one object.
                FollowedStoriesInjector.injectSession(instance, MainActivitySubcomponentImpl.this.userInfoProvider.get());
                // A Lazy again, so injecting this fragment does not force the tracker, its codec,
                // its storage and the user directory to be created until the fragment asks.
                FollowedStoriesInjector.injectManagerProvider(instance, DoubleCheck.lazy(MainActivitySubcomponentImpl.this.frequencyTrackerProvider));
                return instance;
            }
        }

        /**
         * Builder for MainListFragment, reached through mainFeedFragmentBuilderProvider.
         */
        private final class MainFeedFragmentSubcomponentBuilder extends MainListFragmentSubcomponent.Builder {
            private MainListFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(MainListFragment o) {
                setFragment((MainListFragment) o);
            }

            public MainListFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(MainListFragment.class.getCanonicalName() +
                            " must be set");
                }
                return new MainFeedFragmentSubcomponentImpl(this);
            }

            public void setFragment(MainListFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class MainFeedFragmentSubcomponentImpl implements MainListFragmentSubcomponent {
            private MainFeedFragmentSubcomponentImpl(MainFeedFragmentSubcomponentBuilder builder) {
            }

            @Override
            public void inject(MainListFragment fragment) {
                injectMembers(fragment);
            }

            private MainListFragment injectMembers(MainListFragment instance) {

                // MainListFragment gets four dependencies. The queue is resolved now, the tracker
                // is deferred through a Lazy, the credentials are resolved now, and the unfollow
                // callback factory holds the tracker provider.
                MainListFragmentInjector.injectUploadManager(instance, offlineUploadQueueProvider.get());
                MainListFragmentInjector.injectManagerProvider(instance, DoubleCheck.lazy(frequencyTrackerProvider));
                MainListFragmentInjector.injectSessionStore(instance, userInfoProvider.get());
                // The same factory object set up in initialize(). It is not rebuilt per fragment.
                MainListFragmentInjector.injectCacheProvider(instance, unfollowGroupCallbackFactory);
                return instance;
            }
        }

        /**
         * Builder for ManageAdminsFragment, reached through activityListBuilderProvider.
         */
        private final class ActivityListSubcomponentBuilder extends ManageAdminsFragmentSubcomponent.Builder {
            private ManageAdminsFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(ManageAdminsFragment o) {
                setFragment((ManageAdminsFragment) o);
            }

            public ManageAdminsFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(ManageAdminsFragment.class.getCanonicalName() +
                            " must be set");
                }
                return new ActivityListSubcomponentImpl(this);
            }

            public void setFragment(ManageAdminsFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class ActivityListSubcomponentImpl implements ManageAdminsFragmentSubcomponent {
            private ActivityListSubcomponentImpl(ActivityListSubcomponentBuilder builder) {
            }

            @Override
            public void inject(ManageAdminsFragment fragment) {
                injectMembers(fragment);
            }

            private ManageAdminsFragment injectMembers(ManageAdminsFragment instance) {

                // Passes the credentials object, the same one the activity holds, to
                // AdminStoryHelper.setStory.
                AdminStoryHelper.setStory(instance, MainActivitySubcomponentImpl.this.userInfoProvider.get());
                return instance;
            }
        }

        /**
         * Builder for OwnedStoryFragment, reached through activityCardBuilderProvider.
         */
        private final class ActivityCardSubcomponentBuilder extends OwnedStoryFragmentSubcomponent.Builder {
            private OwnedStoryFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(OwnedStoryFragment o) {
                setFragment((OwnedStoryFragment) o);
            }

            public OwnedStoryFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(OwnedStoryFragment.class.getCanonicalName() +
                            " must be set");
                }
                return new ActivityCardSubcomponentImpl(this);
            }

            public void setFragment(OwnedStoryFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class ActivityCardSubcomponentImpl implements OwnedStoryFragmentSubcomponent {
            private ActivityCardSubcomponentImpl(ActivityCardSubcomponentBuilder builder) {
            }

            @Override
            public void inject(OwnedStoryFragment fragment) {
                injectMembers(fragment);
            }

            private OwnedStoryFragment injectMembers(OwnedStoryFragment instance) {

                // OwnedStoryBinder.bind receives only the shared credentials.
                OwnedStoryBinder.bind(instance, MainActivitySubcomponentImpl.this.userInfoProvider.get());
                return instance;
            }
        }

        /**
         * Builder for MyUploadsFragment, reached through settingsFragmentBuilderProvider.
         */
        private final class SettingsFragmentSubcomponentBuilder extends MyUploadsFragmentSubcomponent.Builder {
            private MyUploadsFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(MyUploadsFragment o) {
                setFragment((MyUploadsFragment) o);
            }

            public MyUploadsFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(MyUploadsFragment.class.getCanonicalName() +
                            " must be set");
                }
                return new SettingsFragmentSubcomponentImpl(this);
            }

            public void setFragment(MyUploadsFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class SettingsFragmentSubcomponentImpl implements MyUploadsFragmentSubcomponent {
            private SettingsFragmentSubcomponentImpl(SettingsFragmentSubcomponentBuilder builder) {
            }

            @Override
            public void inject(MyUploadsFragment fragment) {
                injectMembers(fragment);
            }

            private MyUploadsFragment injectMembers(MyUploadsFragment instance) {

                // Only the upload queue is injected. It is the same queue instance that
                // MainActivity holds, so both work on one object.
                MyUploadsFragmentInjector.injectOfflineUploadQueue(instance, offlineUploadQueueProvider.get());
                return instance;
            }
        }

        /**
         * Builder for OwnedStoriesFragment, reached through activityViewBuilderProvider.
         */
        private final class ActivityViewSubcomponentBuilder extends OwnedStoriesFragmentSubcomponent.Builder {
            private OwnedStoriesFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(OwnedStoriesFragment o) {
                setFragment((OwnedStoriesFragment) o);
            }

            public OwnedStoriesFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(OwnedStoriesFragment.class.getCanonicalName() +
                            " must be set");
                }
                return new ActivityViewSubcomponentImpl(this);
            }

            public void setFragment(OwnedStoriesFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class ActivityViewSubcomponentImpl implements OwnedStoriesFragmentSubcomponent {
            private ActivityViewSubcomponentImpl(ActivityViewSubcomponentBuilder builder) {
            }

            @Override
            public void inject(OwnedStoriesFragment fragment) {
                injectMembers(fragment);
            }

            private OwnedStoriesFragment injectMembers(OwnedStoriesFragment instance) {
                // OwnedStoriesInjector.inject receives only the shared credentials.
                OwnedStoriesInjector.inject(instance, MainActivitySubcomponentImpl.this.userInfoProvider.get());
                return instance;
            }
        }

        /**
         * Builder for the SendImageFragment in gui.main.fragment, written with its full name
         * because the simple name in this file refers to the gui.sendimage class.
         */
        private final class MainListFragmentSubcomponentBuilder extends SendImageFragmentSubcomponent.Builder {
            private no.bridadex.gobi.gui.main.fragment.SendImageFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(no.bridadex.gobi.gui.main.fragment.SendImageFragment o) {
                setFragment((no.bridadex.gobi.gui.main.fragment.SendImageFragment) o);
            }

            public SendImageFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(no.bridadex.gobi.gui.main.fragment.SendImageFragment.class.getCanonicalName() +
                            " must be set");
                }
                return new MainListFragmentSubcomponentImpl(this);
            }

            public void setFragment(no.bridadex.gobi.gui.main.fragment.SendImageFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class MainListFragmentSubcomponentImpl implements SendImageFragmentSubcomponent {
            private MainListFragmentSubcomponentImpl(MainListFragmentSubcomponentBuilder builder) {
            }

            @Override
            public void inject(no.bridadex.gobi.gui.main.fragment.SendImageFragment fragment) {
                injectMembers(fragment);
            }

            private no.bridadex.gobi.gui.main.fragment.SendImageFragment injectMembers(no.bridadex.gobi.gui.main.fragment.SendImageFragment instance) {
                // SingleCheck caches after the first get(), so both tracker setters in this method
                // receive one instance.
                SendImageInjector.injectStoryManager(instance, frequencyTrackerProvider.get());
                SendImageInjector.injectUserSession(instance, userInfoProvider.get());
                // This fragment is also handled by SendImageFragmentInjector, which gets the same
                // tracker again. Removing either setter leaves a field unset.
                SendImageFragmentInjector.setRecentStoriesManager(instance, frequencyTrackerProvider.get());
                return instance;
            }
        }

        /**
         * Builder for SettingsFragment, reached through mainFragmentBuilderProvider.
         */
        private final class MainFragmentSubcomponentBuilder extends SettingsFragmentSubcomponent.Builder {
            private SettingsFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(SettingsFragment o) {
                setFragment((SettingsFragment) o);
            }

            public SettingsFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(SettingsFragment.class.getCanonicalName() +
                            " must be set");
                }
                return new MainFragmentSubcomponentImpl(this);
            }

            public void setFragment(SettingsFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class MainFragmentSubcomponentImpl implements SettingsFragmentSubcomponent {
            private MainFragmentSubcomponentImpl(MainFragmentSubcomponentBuilder builder) {
            }

            @Override
            public void inject(SettingsFragment fragment) {
                injectMembers(fragment);
            }

            private SettingsFragment injectMembers(SettingsFragment instance) {

                // The upload queue and the credentials are both resolved now, not deferred.
                SettingsFragmentInjector.setUploadManager(instance, offlineUploadQueueProvider.get());
                SettingsFragmentInjector.setSession(instance, userInfoProvider.get());
                return instance;
            }
        }

        /**
         * Builder for StoryPickerDialog. The map key type is a Class of a Fragment subtype, so the
         * dialog must extend the support Fragment for fragmentInjectors to compile.
         */
        private final class StickerPickerSubcomponentBuilder extends StickerPickerSubcomponent.Builder {
            private StoryPickerDialog fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(StoryPickerDialog o) {
                setFragment((StoryPickerDialog) o);
            }

            public StickerPickerSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(StoryPickerDialog.class.getCanonicalName() +
                            " must be set");
                }
                return new StickerPickerSubcomponentImpl(this);
            }

            public void setFragment(StoryPickerDialog fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class StickerPickerSubcomponentImpl implements StickerPickerSubcomponent {
            private StickerPickerSubcomponentImpl(StickerPickerSubcomponentBuilder builder) {
            }

            @Override
            public void inject(StoryPickerDialog fragment) {
                injectMembers(fragment);
            }

            private StoryPickerDialog injectMembers(StoryPickerDialog instance) {

                // Uses the same SendImageInjector setters as the two SendImageFragment classes.
                // Each compiles only because the setters accept the type passed to them.
                SendImageInjector.injectStoryManager(instance, frequencyTrackerProvider.get());
                SendImageInjector.injectUserSession(instance, userInfoProvider.get());
                return instance;
            }
        }

        /**
         * Builder for the SendImageFragment in gui.sendimage, reached through
         * detailBuilderProvider.
         */
        private final class DetailSubcomponentBuilder extends ShareImageFragmentSubcomponent.Builder {
            private SendImageFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(SendImageFragment o) {
                setFragment((SendImageFragment) o);
            }

            public ShareImageFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(SendImageFragment.class.getCanonicalName() +
                            " must be set");
                }
                return new DetailSubcomponentImpl(this);
            }

            public void setFragment(SendImageFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class DetailSubcomponentImpl implements ShareImageFragmentSubcomponent {
            private DetailSubcomponentImpl(DetailSubcomponentBuilder builder) {
            }

            @Override
            public void inject(SendImageFragment fragment) {
                injectMembers(fragment);
            }

            private SendImageFragment injectMembers(SendImageFragment instance) {

                // The same tracker and credentials as the other send-image screens of this
                // activity.
                SendImageInjector.injectStoryManager(instance, frequencyTrackerProvider.get());
                SendImageInjector.injectUserSession(instance, userInfoProvider.get());
                return instance;
            }
        }

        /**
         * Builder for StoryImageFragment, reached through editorBuilderProvider.
         */
        private final class EditorSubcomponentBuilder extends StoryImageFragmentSubcomponent.Builder {
            private StoryImageFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(StoryImageFragment o) {
                setFragment((StoryImageFragment) o);
            }

            public StoryImageFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(StoryImageFragment.class.getCanonicalName() +
                            " must be set");
                }
                return new EditorSubcomponentImpl(this);
            }

            public void setFragment(StoryImageFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class EditorSubcomponentImpl implements StoryImageFragmentSubcomponent {
            private EditorSubcomponentImpl(EditorSubcomponentBuilder builder) {
            }

            @Override
            public void inject(StoryImageFragment fragment) {
                injectMembers(fragment);
            }

            private StoryImageFragment injectMembers(StoryImageFragment instance) {
                // Like MyUploadImageFragment, this fragment gets only values from the outer
                // component, the client and registry passed to AppComponentBuilder. Nothing
                // per-activity is resolved.
                StoryViewerInjector.setClient(instance, okHttpClient);
                StoryViewerInjector.setFeatureManager(instance, featureRegistry);
                return instance;
            }
        }

        /**
         * Builder for MyUploadImageFragment, reached through mainFragmentItemBuilderProvider.
         */
        private final class MainFragmentItemSubcomponentBuilder extends MyUploadImageFragmentSubcomponent.Builder {
            private MyUploadImageFragment fragment;

            public AndroidInjector a() {
                return build();
            }

            @Override
            public void seedInstance(MyUploadImageFragment o) {
                setFragment((MyUploadImageFragment) o);
            }

            public MyUploadImageFragmentSubcomponent build() {
                if (fragment == null) {
                    throw new IllegalStateException(MyUploadImageFragment.class.getCanonicalName() +
                            " must be set");
                }
                return new MainFragmentItemSubcomponentImpl(this);
            }

            public void setFragment(MyUploadImageFragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
            }
        }

        private final class MainFragmentItemSubcomponentImpl implements MyUploadImageFragmentSubcomponent {
            private MainFragmentItemSubcomponentImpl(MainFragmentItemSubcomponentBuilder builder) {
            }

            @Override
            public void inject(MyUploadImageFragment fragment) {
                injectMembers(fragment);
            }

            private MyUploadImageFragment injectMembers(MyUploadImageFragment instance) {
                // The same OkHttpClient instance that was given to the application builder.
                FragmentClientSetter.setClient(instance, okHttpClient);
                return instance;
            }
        }
    }

    /**
     * Gathers the seeded MainActivity and the two modules. mainActivitySubcomponentBuilderProvider
     * makes a new one for each injection, so no builder is shared between activities.
     */
    private final class MainActivitySubcomponentBuilder extends MainActivitySubcomponent.Builder {
        /**
         * Read by MainActivitySubcomponentImpl.initialize() for the files directory and the upload
         * queue.
         */
        private UploadModule uploadModule;
        private MainActivity activity;
        /**
         * Read by initialize() for the SharedPreferences provider.
         */
        private PreferencesModule preferencesModule;

        public AndroidInjector a() {
            return build();
        }

        @Override
        public void seedInstance(MainActivity o) {
            // A null activity fails inside setActivity; an activity of another class fails the
            // cast.
            setActivity((MainActivity) o);
        }

        /**
         * The two modules fall back to new default instances when not set. The activity has no
         * default, so build() throws IllegalStateException if neither seedInstance() nor setActivity was
         * called.
         */
        @Override
        public MainActivitySubcomponent build() {
            if (uploadModule == null) {
                this.uploadModule = new UploadModule();
            }
            if (preferencesModule == null) {
                this.preferencesModule = new PreferencesModule();
            }
            if (activity == null) {
                throw new IllegalStateException(MainActivity.class.getCanonicalName() +
                        " must be set");
            }
            // The new subcomponent's constructor runs initialize(), which reads both modules, so
            // the defaults above must be in place first.
            return new MainActivitySubcomponentImpl(this);
        }

        /**
         * A null activity fails here with NullPointerException, before build() is reached. Calling
         * this again replaces the stored activity.
         */
        public void setActivity(MainActivity activity) {
            this.activity = Preconditions.checkNotNull(activity);
        }
    }

    /**
     * Static nested, so it exists before any component and needs no outer instance. build() hands
     * it to the private constructor, which copies its three fields.
     */
    private static final class AppComponentBuilder implements ApplicationComponent.ApplicationComponentBuilder {
        private AppModule appModule;
        private okhttp3.OkHttpClient httpClient;
        private FeatureRegistry featureRegistry;

        /**
         * The interface setters return the interface type for chaining and delegate to the bind
         * methods, which hold the null checks.
         */
        @Override
        public ApplicationComponent.ApplicationComponentBuilder setAppModule(AppModule object) {
            return bindAppModule(object);
        }

        @Override
        public ApplicationComponent.ApplicationComponentBuilder setFeatureManager(FeatureRegistry object) {
            return bindFeatureRegistry(object);
        }

        @Override
        public ApplicationComponent.ApplicationComponentBuilder setHttpClient(okhttp3.OkHttpClient object) {
            return bindHttpClient(object);
        }

        /**
         * The checks run in field order, so with all three inputs missing the message names
         * AppModule. Calling build() twice on one builder gives two independent components, each
         * with its own Gson provider and activity dispatcher.
         */
        @Override
        public ApplicationComponent build() {
            if (appModule == null) {
                throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
            }
            if (httpClient == null) {
                throw new IllegalStateException(okhttp3.OkHttpClient.class.getCanonicalName() + " must be set");
            }
            if (featureRegistry == null) {
                throw new IllegalStateException(FeatureRegistry.class.getCanonicalName() +
                        " must be set");
            }
            return new AppComponentImpl(this);
        }

        /**
         * A null client is rejected at once with NullPointerException, so null never reaches
         * build(). Calling again replaces the stored client.
         */
        public AppComponentBuilder bindHttpClient(okhttp3.OkHttpClient httpClient) {
            this.httpClient = Preconditions.checkNotNull(httpClient);
            return this;
        }

        /**
         * Same rule as the client: null is rejected here, and a second call replaces the first
         * registry.
         */
        public AppComponentBuilder bindFeatureRegistry(FeatureRegistry featureRegistry) {
            this.featureRegistry = Preconditions.checkNotNull(featureRegistry);
            return this;
        }

        /**
         * The module stored here becomes both appModule and the source of contextFactory in the
         * built component.
         */
        public AppComponentBuilder bindAppModule(AppModule appModule) {
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }
    }

}
