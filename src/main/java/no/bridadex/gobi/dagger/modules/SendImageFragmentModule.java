/*
 * Declares an injector for the main-screen SendImageFragment, with a nested abstract Builder
 * extending the dagger-android builder.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.main.fragment.SendImageFragment;

public abstract class SendImageFragmentModule {

    public interface SendImageFragmentSubcomponent extends AndroidInjector<SendImageFragment> {
        abstract class Builder extends AndroidInjector.Builder<SendImageFragment> {}
    }
}
