/*
 * Shows a follow-story label and, in interact mode, lets the user toggle a join choice by tapping
 * it. The choice takes effect only when the view is cleared. If joined is true at that point,
 * clearView sends an addStory request with values read from preferences and reports the outcome in
 * a toast. createContentView must run before clearView for any request to be sent, because it sets
 * the context and those values.
 */
package no.bridadex.gobi.sticker.interactive.stickers.join;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import logging.core.Logger;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.core.R;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.util.callback.AddGroupCallback;

import retrofit2.Response;

public class JoinPresenter extends StickerController<JoinSticker> {
    private String token;
    private String secret;

    /**
     * Flipped by each tap, and only its value at clearView time matters, so two taps cancel the
     * join.
     */
    boolean joined = false;
    /**
     * Application context, kept for the toasts shown from the network callback after the view has
     * been cleared.
     */
    Context context;

    public JoinPresenter(JoinSticker sticker) {
        super(sticker);

        // Disable rotating and scaling for this sticker
        rotateEnabled = false;
        scaleEnabled = false;

    }

    @Override
    protected View createContentView(Context context, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.gobicore_sticker_interactive_join, parent, false);
        final TextView textView = (TextView) view.findViewById(R.id.textView_stickerInteractiveJoin_followStory);
        final String story = getSticker().getData().getStory();
        // Here context is the method parameter, which shadows the field; the field is still unset
        // at this point.
        textView.setText(context.getString(R.string.gobicore_sticker_interactive_join_followStory, story));

        if (isInteractMode()) {
            textView.setBackgroundDrawable(ViewUtils.withRipple(textView.getBackground()));
            // The context and preference values are captured only in interact mode. That is also
            // the only mode that installs the click listener able to set joined.
            this.context = context.getApplicationContext();
            token = PrefsHelper.getUsername(this.context);
            secret = PrefsHelper.getToken(this.context);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("Clicked join sticker for story %s", story);
                    joined = !joined;
                    textView.setActivated(joined);
                }
            });
        }
        return view;
    }

    @Override
    public void clearView() {
        super.clearView();
        // joined can only be true after a tap in interact mode, so context, token and secret were
        // all set by then.
        if (joined) {
            final String story = getSticker().getData().getStory();

            AddGroupCallback callback = new AddGroupCallback() {
                @Override
                public void success(Result result, Response response) {
                    super.success(result, response);
                    if (result.isSuccess()) {
                        Toast.makeText(context, "Joined " + story, Toast.LENGTH_SHORT).show();
                    } else if ("followed".equals(result.getStatus())) {
                        Toast.makeText(context, "Already following " + story, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void failure(Throwable t) {
                    Toast.makeText(context, "Failed to join " + story, Toast.LENGTH_SHORT).show();
                }
            };
            CallbackAdapter.enqueue(ApiClient.getService().addStory(token, secret, story), callback);
        }
    }
}
