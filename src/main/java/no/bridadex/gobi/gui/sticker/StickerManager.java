/*
 * Turns the interactive stickers of an image into controllers and hands them to a renderer. The
 * constructor registers link, join, vote and like/dislike converters; attachStickers asks that
 * registry for a controller per sticker, puts it into the mode chosen by setMode and setEditable,
 * renders it and keeps it until clear() empties the renderer and each kept controller's view.
 * setRenderer has to be called before attachStickers or clear.
 */
package no.bridadex.gobi.gui.sticker;

import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.sticker.interactive.converter.ConverterRegistry;
import no.bridadex.gobi.sticker.interactive.stickers.join.JoinConverter;
import no.bridadex.gobi.sticker.interactive.stickers.likedislike.LikeDislikeConverter;
import no.bridadex.gobi.sticker.interactive.stickers.link.LinkConverter;
import no.bridadex.gobi.sticker.interactive.stickers.link.LinkPresenter;
import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;
import no.bridadex.gobi.sticker.interactive.vote.VoteStickerFactory;

public class StickerManager implements StickerPresenter {

    /**
     * Controllers from every attachStickers call pile up here until clear(), the only place they
     * are released.
     */
    private final ArrayList<StickerController> stickers = new ArrayList<>(4);
    private final ConverterRegistry registry;
    private StickerPresenter.StickerRenderer renderer;
    private StickerController.Mode mode = StickerController.Mode.INTERACT;
    private boolean editable = false;

    public StickerManager(String voteVariant) {
        registry = new ConverterRegistry();
        registry.registerConverter(new LinkConverter());
        registry.registerConverter(new JoinConverter());
        // The vote factory is the only converter given an argument, the vote variant string passed
        // to this constructor.
        registry.registerConverter(new VoteStickerFactory(voteVariant));
        registry.registerConverter(new LikeDislikeConverter());
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public void setRenderer(StickerPresenter.StickerRenderer renderer) {
        this.renderer = renderer;
    }

    public void setMode(StickerController.Mode mode) {
        this.mode = mode;
    }

    @Override
    public void loadImages(List<Image> images, boolean newList) {

    }

    @Override
    public void attachStickers(Image image) {
        List<InteractiveSticker> interactiveStickers = image.getStickers();
        if (interactiveStickers == null) {
            return;
        }
        for (InteractiveSticker interactiveSticker : interactiveStickers) {
            if (interactiveSticker == null) {
                continue;
            }
            StickerController stickerController = registry.getPresenter(interactiveSticker, image);
            // A null controller means the registry produced nothing for this sticker, which is
            // then skipped without rendering.
            if (stickerController == null) {
                continue;
            }
            if (mode == StickerController.Mode.VIEW) {
                // In view mode an editable manager still lets link stickers be interacted with;
                // every other controller is view-only. For example, editable true with a
                // LinkPresenter enters interact mode, while editable false gives enterViewMode.
                if (editable && stickerController instanceof LinkPresenter) {
                    stickerController.enterInteractMode();
                } else {
                    stickerController.enterViewMode();
                }
            } else if (mode == StickerController.Mode.INTERACT) {
                stickerController.enterInteractMode();
            } else if (mode == StickerController.Mode.EDIT) {
                stickerController.enterEditMode();
            }

            renderer.renderSticker(image, stickerController);
            stickers.add(stickerController);
        }
    }

    @Override
    public void clear() {
        renderer.clear();
        for (StickerController controller : stickers) {
            controller.clearView();
        }
        stickers.clear();
    }
}
