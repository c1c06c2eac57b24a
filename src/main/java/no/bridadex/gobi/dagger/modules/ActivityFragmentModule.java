package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.story.StorySettingsFragment;

public abstract class ActivityFragmentModule {

    /**
     * Member injector for StorySettingsFragment, under the name AppComponentImpl uses; its empty
     * Builder only inherits the seed and build steps.
     */
    public interface ActivityFragmentSubcomponent extends AndroidInjector<StorySettingsFragment> {
        abstract class Builder extends AndroidInjector.Builder<StorySettingsFragment> {}
    }
}
