package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.main.fragment.MyUploadImageFragment;

public abstract class MainFragmentItemModule {

    /**
     * Member injector for MyUploadImageFragment, under the name AppComponentImpl uses; its empty
     * Builder only inherits the seed and build steps.
     */
    public interface MainFragmentItemSubcomponent extends AndroidInjector<MyUploadImageFragment> {
        abstract class Builder extends AndroidInjector.Builder<MyUploadImageFragment> {}
    }
}
