/*
 * Declares an injector for AllStoriesFragment, whose nested abstract Builder extends the
 * dagger-android builder for that fragment.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.main.allstories.AllStoriesFragment;

public abstract class AllStoriesFragmentModule {

    public interface AllStoriesFragmentSubcomponent extends AndroidInjector<AllStoriesFragment> {
        abstract class Builder extends AndroidInjector.Builder<AllStoriesFragment> {}
    }
}
