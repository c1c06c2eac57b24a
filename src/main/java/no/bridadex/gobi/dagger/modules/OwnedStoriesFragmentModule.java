/*
 * Declares an injector for OwnedStoriesFragment, with a nested abstract Builder extending the
 * dagger-android builder for that fragment.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.ownedstories.OwnedStoriesFragment;

public abstract class OwnedStoriesFragmentModule {

    public interface OwnedStoriesFragmentSubcomponent extends AndroidInjector<OwnedStoriesFragment> {
        abstract class Builder extends AndroidInjector.Builder<OwnedStoriesFragment> {}
    }
}
