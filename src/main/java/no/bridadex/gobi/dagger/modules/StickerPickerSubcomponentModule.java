/*
 * Declares StickerPickerSubcomponent, an injector for StoryPickerDialog, with a nested abstract
 * Builder extending the dagger-android builder for it.
 */
package no.bridadex.gobi.dagger.modules;

import dagger.android.AndroidInjector;
import no.bridadex.gobi.sticker.picker.ui.dialog.StoryPickerDialog;

public abstract class StickerPickerSubcomponentModule {

    public interface StickerPickerSubcomponent extends AndroidInjector<StoryPickerDialog> {

        abstract class Builder extends AndroidInjector.Builder<StoryPickerDialog> {}
    }
}
