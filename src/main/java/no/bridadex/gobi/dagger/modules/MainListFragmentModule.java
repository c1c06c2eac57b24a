/*
 * Declares an injector for MainListFragment, with a nested abstract Builder extending the
 * dagger-android builder for it.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.main.stories.MainListFragment;

public abstract class MainListFragmentModule {

    public interface MainListFragmentSubcomponent extends AndroidInjector<MainListFragment> {
        abstract class Builder extends AndroidInjector.Builder<MainListFragment> {}
    }
}
