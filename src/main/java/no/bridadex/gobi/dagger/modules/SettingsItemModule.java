package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.settings.stories.FollowedStoriesFragment;

public abstract class SettingsItemModule {

    /**
     * Member injector for FollowedStoriesFragment, under the name AppComponentImpl uses; its empty
     * Builder only inherits the seed and build steps.
     */
    public interface SettingsItemSubcomponent extends AndroidInjector<FollowedStoriesFragment> {
        abstract class Builder extends AndroidInjector.Builder<FollowedStoriesFragment> {}
    }
}
