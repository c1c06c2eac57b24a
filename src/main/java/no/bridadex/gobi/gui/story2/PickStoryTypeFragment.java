/*
 * Full-screen dialog shown after a story is created, letting the user mark its content as expiring
 * or standard. A tap on either card sends setStoryNeverExpires with the saved username and token,
 * the story name from the arguments, and true for standard or false for expiring. Any reply is
 * shown as a toast and closes the dialog, while a request error only shows a toast and leaves it
 * open. Between onStart and onStop it also listens on the main bus and closes itself on a CREATED
 * LoadResult.
 */
package no.bridadex.gobi.gui.story2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.storage.LoadResult;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.util.PrefsHelper;

import retrofit.Callback;

import retrofit2.Response;

public class PickStoryTypeFragment extends FullScreenDialogFragment implements FullScreenDialogFragment.OnDismissListener {

    /**
     * Read from the "story name" argument, defaulting to "" when the key is absent; sent as the
     * third request argument.
     */
    private String storyNameArg;
    private String storyName;
    private String userId;
    private View expiringCard;
    private View standardCard;
    private View exitButton;

    public static PickStoryTypeFragment newInstance(String storyName) {
        Bundle args = new Bundle();
        args.putString("story name", storyName);
        PickStoryTypeFragment fragment = new PickStoryTypeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            storyNameArg = args.getString("story name", "");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(
                R.layout.fragment_create_pick_story_type, container, false);

        exitButton = view.findViewById(R.id.button_fragmentCreateGroupTypePicker_exit);
        expiringCard = view.findViewById(R.id.cardView_fragmentCreateStoryTypePicker_expiring);
        standardCard = view.findViewById(R.id.cardView_fragmentCreateStoryTypePicker_standard);
        // storyName gets the saved username and userId the saved token; they are sent as the first
        // two request arguments.
        storyName = PrefsHelper.getUsername(getContext());
        userId = PrefsHelper.getToken(getContext());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Listeners are attached here because onCreateView has already looked up all three views.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        expiringCard.setOnClickListener(this::onExpiringClicked);
        standardCard.setOnClickListener(this::onStandardClicked);
    }

    private void onExpiringClicked(View view) {
        setStoryType(false);
    }

    private void onStandardClicked(View view) {
        setStoryType(true);
    }

    private void setStoryType(boolean isStandard) {
        // The context is captured at tap time; both callbacks check it for null and dismiss only
        // while the fragment is still added.
        final Context appContext = getContext();
        CallbackAdapter.enqueue(ApiClient.getService().setStoryNeverExpires(storyName, userId, storyNameArg, isStandard), new Callback<Result>() {
            @Override
            public void success(Result result, Response response) {
                // The status comparison ignores case, so "SUCCESS" also counts; any other status
                // shows the retry message but still closes the dialog.
                String status = "success".equalsIgnoreCase(result.getStatus()) ?
                        "Success" :
                        "Failed to set story type. Try again later";

                if (appContext != null) {
                    Toast.makeText(appContext, status, Toast.LENGTH_SHORT).show();
                    if (isAdded()) dismissAllowingStateLoss();
                }
            }

            @Override
            public void failure(Throwable error) {
                if (appContext != null) {
                    // The dialog stays open, so the user can pick a card again.
                    Toast.makeText(appContext, "Failed to change content lifetime", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    @Override
    public void onStart() {
        super.onStart();

        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Group Create - type"));
        // The screen view is posted before registering, so it is logged even if no bus event ever
        // arrives.
        BusProvider.getMainBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getMainBus().unregister(this);
    }

    @Override
    public void onDismissed(FullScreenDialogFragment dialog) {
        // Posts the same screen name as onStart(), so each child attach logs another view.
        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Group Create - type"));
    }

    @Subscribe
    public void onStoryCreated(LoadResult loadResult) {
        // Entry point from CreateStoryCallback.
        final LoadResult.LoadStatus status = loadResult.getStatus();
        // Only CREATED is handled. It dismisses only when isAdded() holds, and every other status is
        // ignored.
        if (status == LoadResult.LoadStatus.CREATED) {
            if(isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    }
}
