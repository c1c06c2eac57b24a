/*
 * Displays the sticker's like and dislike counts in a centered text view built in code. This
 * constructor leaves rotation and scaling at the base controller's settings.
 */
package no.bridadex.gobi.sticker.interactive.stickers.likedislike;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import no.bridadex.gobi.sticker.interactive.StickerController;

public class LikeDislikePresenter extends StickerController<LikeDislikeSticker> {
    public LikeDislikePresenter(LikeDislikeSticker sticker) {
        super(sticker);
    }

    @Override
    protected View createContentView(Context context, LayoutInflater inflater, ViewGroup parent) {
        TextView textView = new AppCompatTextView(context);
        // For 3 likes and 1 dislike, the label reads "This has 3 likes," and then " and 1
        // dislikes." on a second line.
        textView.setText("This has " + String.valueOf(getSticker().getData().getLikes()) + " likes,\n and " + String.valueOf(getSticker().getData().getDislikes()) + " dislikes.");
        textView.setBackgroundColor(0xFF00FF00);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }
}
