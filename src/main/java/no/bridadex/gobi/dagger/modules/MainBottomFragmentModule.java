package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.main.allstories.AllStoriesFragment;

public abstract class MainBottomFragmentModule {

    /**
     * Member injector for AllStoriesFragment, under the name AppComponentImpl uses; its empty
     * Builder only inherits the seed and build steps.
     */
    public interface MainBottomFragmentSubcomponent extends AndroidInjector<AllStoriesFragment> {
        abstract class Builder extends AndroidInjector.Builder<AllStoriesFragment> {}
    }
}
