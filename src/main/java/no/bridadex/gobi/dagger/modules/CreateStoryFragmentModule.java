/*
 * Declares an injector for CreateStoryFragment, with a nested abstract Builder extending the
 * dagger-android builder for it.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.story2.CreateStoryFragment;

public abstract class CreateStoryFragmentModule {

    public interface CreateStoryFragmentSubcomponent extends AndroidInjector<CreateStoryFragment> {
        abstract class Builder extends AndroidInjector.Builder<CreateStoryFragment> {}
    }
}
