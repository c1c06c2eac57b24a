/*
 * Declares an injector for MyUploadsFragment, with a nested abstract Builder extending the
 * dagger-android builder for it.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.settings.account.MyUploadsFragment;

public abstract class MyUploadsFragmentModule {

    public interface MyUploadsFragmentSubcomponent extends AndroidInjector<MyUploadsFragment> {
        abstract class Builder extends AndroidInjector.Builder<MyUploadsFragment> {}
    }
}
