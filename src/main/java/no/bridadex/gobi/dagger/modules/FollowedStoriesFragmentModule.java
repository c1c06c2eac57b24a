/*
 * Declares an injector for FollowedStoriesFragment, with a nested abstract Builder extending the
 * dagger-android builder for that fragment.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.settings.stories.FollowedStoriesFragment;

public abstract class FollowedStoriesFragmentModule {

    public interface FollowedStoriesFragmentSubcomponent extends AndroidInjector<FollowedStoriesFragment> {
        abstract class Builder extends AndroidInjector.Builder<FollowedStoriesFragment> {}
    }
}
