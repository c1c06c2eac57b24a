/*
 * Injector for MainActivity, whose Builder declares an explicit build() that returns this
 * subcomponent type instead of the generic injector.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.main.activity.MainActivity;

public interface MainActivitySubcomponent extends AndroidInjector<MainActivity> {

    abstract class Builder extends AndroidInjector.Builder<MainActivity> {

        public abstract MainActivitySubcomponent build();
    }
}
