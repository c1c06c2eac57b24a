/*
 * Declares an injector for SettingsFragment, with a nested abstract Builder extending the
 * dagger-android builder for it.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.main.fragment.SettingsFragment;

public abstract class SettingsFragmentModule {

    public interface SettingsFragmentSubcomponent extends AndroidInjector<SettingsFragment> {
        abstract class Builder extends AndroidInjector.Builder<SettingsFragment> {}
    }
}
