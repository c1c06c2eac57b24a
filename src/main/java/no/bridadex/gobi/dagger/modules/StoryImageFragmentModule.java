/*
 * Declares an injector for StoryImageFragment, with a nested abstract Builder extending the
 * dagger-android builder for it.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.story3.StoryImageFragment;

public abstract class StoryImageFragmentModule {

    public interface StoryImageFragmentSubcomponent extends AndroidInjector<StoryImageFragment> {
        abstract class Builder extends AndroidInjector.Builder<StoryImageFragment> {}
    }
}
