package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.story2.CreateStoryFragment;

public abstract class ActivityDialogModule {

    /**
     * Member injector for CreateStoryFragment, under the name AppComponentImpl uses; its empty
     * Builder only inherits the seed and build steps.
     */
    public interface ActivityDialogSubcomponent extends AndroidInjector<CreateStoryFragment> {
        abstract class Builder extends AndroidInjector.Builder<CreateStoryFragment> {}
    }
}
