/*
 * Declares an injector for MyUploadImageFragment, with a nested abstract Builder extending the
 * dagger-android builder for that fragment.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.main.fragment.MyUploadImageFragment;

public abstract class MyUploadImageFragmentModule {

    public interface MyUploadImageFragmentSubcomponent extends AndroidInjector<MyUploadImageFragment> {
        abstract class Builder extends AndroidInjector.Builder<MyUploadImageFragment> {}
    }
}
