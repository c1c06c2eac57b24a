package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.gui.story3.StoryImageFragment;

public abstract class EditorModule {

    /**
     * Member injector for StoryImageFragment, under the name AppComponentImpl uses; its empty
     * Builder only inherits the seed and build steps.
     */
    public interface EditorSubcomponent extends AndroidInjector<StoryImageFragment> {
        abstract class Builder extends AndroidInjector.Builder<StoryImageFragment> {}
    }
}
