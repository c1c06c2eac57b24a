/*
 * Declares an injector for StorySettingsFragment, with a nested abstract Builder extending the
 * dagger-android builder for that fragment.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.story.StorySettingsFragment;

public abstract class StorySettingsFragmentModule {

    public interface StorySettingsFragmentSubcomponent extends AndroidInjector<StorySettingsFragment> {
        abstract class Builder extends AndroidInjector.Builder<StorySettingsFragment> {}
    }
}
