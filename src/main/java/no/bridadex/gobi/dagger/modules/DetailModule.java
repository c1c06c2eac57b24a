package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.sendimage.SendImageFragment;

public abstract class DetailModule {

    /**
     * Member injector for SendImageFragment, under the name AppComponentImpl uses; its empty
     * Builder only inherits the seed and build steps.
     */
    public interface DetailSubcomponent extends AndroidInjector<SendImageFragment> {
        abstract class Builder extends AndroidInjector.Builder<SendImageFragment> {}
    }
}
