package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.main.fragment.SettingsFragment;

public abstract class MainFragmentModule {

    /**
     * Member injector for SettingsFragment, under the name AppComponentImpl uses; its empty Builder
     * only inherits the seed and build steps.
     */
    public interface MainFragmentSubcomponent extends AndroidInjector<SettingsFragment> {
        abstract class Builder extends AndroidInjector.Builder<SettingsFragment> {}
    }
}
