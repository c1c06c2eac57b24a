/*
 * Shows a vote sticker's text and count and, in interact mode, lets a tap toggle the user's vote.
 * createContentView inflates the layout, stores the saved username and token, and fills in the
 * text. In interact mode it also installs a click handler that flips the voted flag, adjusts the
 * shown count and writes both back into the sticker's VoteData. clearView then sends the final
 * state to the server: it adds the vote if voted is set and removes it otherwise. voted, userId
 * and sessionToken are all filled in createContentView, so clearView depends on that having run
 * first.
 */
package no.bridadex.gobi.sticker.interactive.vote;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import me.grantland.widget.AutofitTextView;

import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.core.R;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.StringUtils;
import no.bridadex.gobi.util.callback.LoggingCallback;
import no.bridadex.gobi.util.sticker.FontManager;

public class VoteStickerView extends StickerController<VoteSticker> {

    /**
     * This user's current vote state. It is seeded from the VoteData when the view is built and
     * flipped by each tap.
     */
    boolean voted;

    private String userId, sessionToken;


    public VoteStickerView(VoteSticker stickerObject) {
        super(stickerObject);
        // Clears the inherited rotateEnabled flag right after the base constructor runs.
        rotateEnabled = false;
    }

    @Override
    protected View createContentView(Context context, LayoutInflater inflater, ViewGroup stickerLayoutRoot) {
        final View root = inflater.inflate(R.layout.gobicore_sticker_interactive_vote, stickerLayoutRoot, false);
        final AutofitTextView textView = (AutofitTextView) root.findViewById(R.id.customfont_stickerInteractiveVote_vote_description);
        final TextView votes = (TextView) root.findViewById(R.id.customFont_stickerInteractiveVote_number_of_votes);
        final TextView voteAdded = (TextView) root.findViewById(R.id.customFontText_vote_added);

        // Kept in fields so that clearView can send them with the vote request later.
        userId = PrefsHelper.getUsername(context);
        sessionToken = PrefsHelper.getToken(context);


        Typeface face = FontManager.INSTANCE.getTypeface(context, "proximanovasoft-regular.otf");
        textView.setTypeface(face);

        String text = getSticker().getVote().getText();
        String numberVotes = String.valueOf(getSticker().getVote().getVotes());
        voted = getSticker().getVote().hasInteracted();

        // Strip out skin tone emoji on API 23 and below
        if (android.os.Build.VERSION.SDK_INT <= 23) {
            text = StringUtils.stripSkinTones(text);
        }
        // Caps the line count by character count after any stripping; for example, a 30-character
        // text gets 3 lines.
        textView.setMaxLines(linesForLength(text, text.length()));
        textView.setText(text);
        votes.setText(numberVotes);


        // Outside interact mode no listener is attached, so the text and count only display the
        // stored values.
        if (isInteractMode()) {
            // Load animation for vote click
            final Animation animClick = AnimationUtils.loadAnimation(context, R.anim.gobicore_vote_clicked);
            animClick.setInterpolator(new AccelerateInterpolator());

            // Load animation for vote added
            final Animation animVoteAdded = AnimationUtils.loadAnimation(context, R.anim.gobicore_vote_added);
            // The +1 or -1 label is visible only while its animation plays and is hidden again
            // when the animation ends.
            animVoteAdded.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    voteAdded.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    voteAdded.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOOP
                }
            });

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The count is read back from the TextView rather than from VoteData, so it
                    // relies on that text staying a plain integer.
                    int voteCount = Integer.valueOf(votes.getText().toString());
                    view.startAnimation(animClick);
                    // Each tap flips the state. An unvoted tap adds one and a voted tap takes one
                    // away, so two taps return the count to where it started.
                    if (!voted) {
                        voteCount++;
                        voteAdded.setText("+1");
                        voteAdded.startAnimation(animVoteAdded);
                        voted = true;
                    } else {
                        voteCount--;
                        voted = false;
                        voteAdded.setText("-1");
                        voteAdded.startAnimation(animVoteAdded);
                    }
                    votes.setText(String.valueOf(voteCount));
                    // The activated state follows voted, matching the initial setActivated call
                    // made after setup.
                    view.setActivated(voted);

                    // Update the vote
                    getSticker().getVote().setVotes(voteCount);
                    getSticker().getVote().setInteracted(voted);
                }
            });

        }

        // Sets the starting activated state from the stored interaction flag, in both interact and
        // non-interact mode.
        textView.setActivated(voted);

        return root;
    }

    @Override
    public void clearView() {
        super.clearView();
        VoteData vote = getSticker().getVote();
        LoggingCallback cb = new LoggingCallback<>();
        // A request is sent on every clearView, not only after a change: true adds the vote and
        // false removes it. The result goes only to a LoggingCallback.
        if (voted) {
            CallbackAdapter.enqueue(ApiClient.getService().addVoteToVoteSticker(userId, sessionToken, vote.getIssueId(), vote.getImage(), vote.getStickerType()), cb);
        } else {
            CallbackAdapter.enqueue(ApiClient.getService().removeVoteFromSticker(userId, sessionToken, vote.getIssueId(), vote.getImage(), vote.getStickerType()), cb);
        }
    }


    /**
     * Maps a length to a maximum line count: under 15 gives 1, under 25 gives 2, under 40 gives 3,
     * under 60 gives 4, under 75 gives 5, and 75 or more gives 6. Only length is read.
     */
    public static int linesForLength(String text, int length) {
        if (length < 15) {
            return 1;
        } else if (length < 25) {
            return 2;
        } else if (length < 40) {
            return 3;
        } else if (length < 60) {
            return 4;
        } else if (length < 75) {
            return 5;
        } else {
            return 6;
        }
    }
}
