package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.ownedstories.OwnedStoriesFragment;

public abstract class ActivityViewModule {

    /**
     * Member injector for OwnedStoriesFragment, under the name AppComponentImpl uses; its empty
     * Builder only inherits the seed and build steps.
     */
    public interface ActivityViewSubcomponent extends AndroidInjector<OwnedStoriesFragment> {
        abstract class Builder extends AndroidInjector.Builder<OwnedStoriesFragment> {}
    }
}
