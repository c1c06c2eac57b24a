package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.ownedstories.OwnedStoryFragment;

public abstract class ActivityCardModule {

    /**
     * Member injector for OwnedStoryFragment, under the name AppComponentImpl uses; its empty
     * Builder only inherits the seed and build steps.
     */
    public interface ActivityCardSubcomponent extends AndroidInjector<OwnedStoryFragment> {
        abstract class Builder extends AndroidInjector.Builder<OwnedStoryFragment> {}
    }
}
