/*
 * Declares an injector for the SendImageFragment in gui.sendimage, which is a different class from
 * the one in gui.main.fragment.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.sendimage.SendImageFragment;

public abstract class ShareImageFragmentModule {

    public interface ShareImageFragmentSubcomponent extends AndroidInjector<SendImageFragment> {
        abstract class Builder extends AndroidInjector.Builder<SendImageFragment> {}
    }
}
