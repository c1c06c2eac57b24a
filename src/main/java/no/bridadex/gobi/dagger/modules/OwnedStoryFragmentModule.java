/*
 * Declares an injector for OwnedStoryFragment, with a nested abstract Builder extending the
 * dagger-android builder for it.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.ownedstories.OwnedStoryFragment;

public abstract class OwnedStoryFragmentModule {

    public interface OwnedStoryFragmentSubcomponent extends AndroidInjector<OwnedStoryFragment> {
        abstract class Builder extends AndroidInjector.Builder<OwnedStoryFragment> {}
    }
}
