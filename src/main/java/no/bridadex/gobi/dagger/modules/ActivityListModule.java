package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.ownedstories.ManageAdminsFragment;

public abstract class ActivityListModule {

    /**
     * Member injector for ManageAdminsFragment, under the name AppComponentImpl uses; its empty
     * Builder only inherits the seed and build steps.
     */
    public interface ActivityListSubcomponent extends AndroidInjector<ManageAdminsFragment> {
        abstract class Builder extends AndroidInjector.Builder<ManageAdminsFragment> {}
    }
}
