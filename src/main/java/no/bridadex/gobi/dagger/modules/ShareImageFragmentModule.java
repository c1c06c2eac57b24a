package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.share.sendimage.ShareImageFragment;

public abstract class ShareImageFragmentModule {

    /**
     * Member injector for ShareImageFragment; its empty Builder only inherits the seed and build
     * steps.
     */
    public interface ShareImageFragmentSubcomponent extends AndroidInjector<ShareImageFragment> {
        abstract class Builder extends AndroidInjector.Builder<ShareImageFragment> {}
    }
}
