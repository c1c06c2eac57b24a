package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.main.stories.MainListFragment;

public abstract class MainFeedFragmentModule {

    /**
     * Member injector for MainListFragment, under the name AppComponentImpl uses; its empty Builder
     * only inherits the seed and build steps.
     */
    public interface MainFeedFragmentSubcomponent extends AndroidInjector<MainListFragment> {
        abstract class Builder extends AndroidInjector.Builder<MainListFragment> {}
    }
}
