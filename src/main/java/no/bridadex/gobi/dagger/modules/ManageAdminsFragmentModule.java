/*
 * Declares an injector for ManageAdminsFragment, with a nested abstract Builder extending the
 * dagger-android builder for that fragment.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.ownedstories.ManageAdminsFragment;

public abstract class ManageAdminsFragmentModule {

    public interface ManageAdminsFragmentSubcomponent extends AndroidInjector<ManageAdminsFragment> {
        abstract class Builder extends AndroidInjector.Builder<ManageAdminsFragment> {}
    }
}
