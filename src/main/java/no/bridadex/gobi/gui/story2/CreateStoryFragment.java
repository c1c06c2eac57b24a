/*
 * Full-screen dialog that collects a story name and, for protected stories, a codeword, then asks
 * the API to create the story. A debounced Rx watch on the name field toggles an indicator view
 * and the create button. A tap on create trims the name, checks it locally and enqueues the
 * request with a CreateStoryCallback, which shows progress and posts one LoadResult on the main
 * bus. onStoryCreated receives that result only while the fragment is registered between onStart
 * and onStop. On success it opens PickStoryTypeFragment and closes itself; on a taken name it
 * keeps the name in nameStatus, so a retry with the same text is refused without a request.
 */
package no.bridadex.gobi.gui.story2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.CreateStoryResult;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.storage.CacheEntry;
import no.bridadex.gobi.storage.LoadResult;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.main.listener.KeyboardDismissListener;
import no.bridadex.gobi.sdk.dialog.ProgressDialogCallback;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.util.sticker.FontManager;

import retrofit2.Response;

import rx.functions.Func1;
import rx.Observable;
import rx.Observer;
import rx.Subscription;
import timber.log.Timber;

/**
 * One click listener serves both the create and exit buttons, and onClick tells them apart by
 * comparing view identity.
 */
public class CreateStoryFragment extends FullScreenDialogFragment implements View.OnClickListener, FullScreenDialogFragment.OnDismissListener {

    /**
     * Filled by AndroidSupportInjection in onAttach; submitStory reads username and token from it
     * for the create request.
     */
    @Inject
    Credentials session;
    private View exitButton;
    private TextView createButton;
    EditText nameField;
    private EditText codewordField;
    private String initialName;
    /**
     * Stays 0 when no arguments are set, and 0 is the value that makes the form password protected
     * in onCreate.
     */
    private int storyType = 0;
    private boolean isPasswordProtected;
    private ViewGroup rootView;
    private float touchPadding;
    private Subscription nameSubscription;
    View groupNameInvalidView;
    private View peopleImageView;

    private Typeface typeface;

    /**
     * Type and name go into the arguments bundle so they survive recreation; onCreate reads them
     * back with defaults 0 and empty string.
     */
    public static CreateStoryFragment newInstance(int type, String name) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("name", name);
        CreateStoryFragment fragment = new CreateStoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            storyType = args.getInt("type", 0);
            initialName = args.getString("name", "");
        }

        // Only type 0 turns protection on; any other type hides the codeword field in screenRatio
        // and sends an empty codeword.
        this.isPasswordProtected = storyType == 0;
    }

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach, so session is assigned before onCreate and the
        // later callbacks run.
        dagger.android.support.AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_create_story, container, false);

        nameField = (EditText) rootView.findViewById(R.id.text_create_story_name);

        codewordField = (EditText) rootView.findViewById(R.id.text_create_story_codeword);

        createButton = (TextView) rootView.findViewById(R.id.button_create);
        exitButton = rootView.findViewById(R.id.button_create_story_exit);
        peopleImageView = rootView.findViewById(R.id.view_fragment_create_story_people_image);
        groupNameInvalidView = rootView.findViewById(R.id.view_fragmentCreateGroup_groupNameValid);

        nameField.setText(initialName);

        final float density = getResources().getDisplayMetrics().density;
        // Four density-independent pixels converted to pixels; for example, a density of 2.0 gives
        // 8.
        touchPadding = 4 * density;
        createButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        // A touch on the background hides the soft keyboard and clears the error marks on both
        // fields before the base listener handles the touch.
        rootView.setOnTouchListener(new KeyboardDismissListener(getActivity()){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)CreateStoryFragment.this.getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                nameField.setError(null);
                codewordField.setError(null);

                return super.onTouch(v, event);
            }
        });

        // Must run after nameField and groupNameInvalidView are looked up, because the watch
        // subscribes to the field and writes to the view.
        isTallScreen();

        typeface = FontManager.INSTANCE.getTypeface(getContext(), "proximanova-thin.otf");
        nameField.setTypeface(typeface);
        codewordField.setTypeface(typeface);

        // Depends on isPasswordProtected having been set in onCreate and on the views found above.
        screenRatio();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the name watch together with the view, so its callbacks stop touching views of a
        // destroyed layout.
        nameSubscription.unsubscribe();
    }

    // Watches the name field and shows the name indicator once the name is long enough.
    private void isTallScreen() {

        ApiClient.getService();

        // Each keystroke hides the indicator at once. The text is read only after 350 ms without
        // typing, repeats are dropped, and then the length check runs. For example, typing "abc"
        // quickly yields one check on "abc", which gives true, while "ab" gives false.
        nameSubscription = com.jakewharton.rxbinding.widget.RxTextView.afterTextChangeEvents(nameField)
                .doOnNext(new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent>() {
                            @Override
                            public void call(com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent textchange) { // called for every key press
                                groupNameInvalidView.setVisibility(View.GONE);
                            }
                        }
                )
                .debounce(350, TimeUnit.MILLISECONDS)
                .map(new Func1<com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent, String>() {
                         @Override
                         public String call(com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent tc) {
                             Editable editable = tc.editable();
                             // A null editable maps to the empty string, which the length check
                             // turns into false.
                             return (editable == null) ? "" : editable.toString();
                         }
                    }
                )
                .distinctUntilChanged()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .switchMap(new Func1<String, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(String text) {
                        // True only for three or more characters. Spaces count here, so "   "
                        // passes this check even though submitStory trims it to empty.
                        return Observable.just(
                                (!TextUtils.isEmpty(text) && (text.length() > 2)));
                    }
                }
        )
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        // An error ends the subscription, so later typing no longer updates the
                        // indicator or the button.
                        Timber.e(e, "Failed to get group name availability");
                        groupNameInvalidView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(Boolean willChange) {
                        if (willChange) {
                            groupNameInvalidView.setVisibility(View.VISIBLE);
                        } else {
                            groupNameInvalidView.setVisibility(View.GONE);
                        }
                        // The button follows the length check, so a name of two characters leaves
                        // create disabled until more is typed.
                        setCreateEnabled(willChange);
                    }

                    @Override
                    public void onCompleted() {
                        //completed - don't mind
                    }
                });
    }

    private void screenRatio() {
        // The image's activated state and the codeword field's visibility both mirror
        // isPasswordProtected.
        peopleImageView.setActivated(isPasswordProtected);
        codewordField.setVisibility(isPasswordProtected ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.color.gobicore_transparent);
                // With this mode the soft keyboard is requested whenever the dialog window gains
                // focus.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

        // Paired with unregister in onStop(). onStoryCreated receives LoadResult posts only between the
        // two calls.
        BusProvider.getMainBus().register(this);
        // Logs a screen view on the background bus each time the dialog starts.
        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Group Create - name"));
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getMainBus().unregister(this);
    }

    @Subscribe
    public void onStoryCreated(LoadResult loadResult) {
        // Entry point from CreateStoryCallback.
        final Context context = getContext();
        final MessageDialogFragment.Builder builder =
                new MessageDialogFragment.Builder();
        final LoadResult.LoadStatus status = loadResult.getStatus();

        // On CREATED the type picker is shown first, the fields are cleared and this dialog is
        // dismissed; the create button is left disabled because the dialog is closing.
        if (status == LoadResult.LoadStatus.CREATED) {
            final PickStoryTypeFragment dialogFragment = PickStoryTypeFragment.newInstance(loadResult.getName());
            dialogFragment.show(getFragmentManager(), "pick story type fragment");

            if (context != null) {
                Toast.makeText(context, "Story created", Toast.LENGTH_SHORT).show();
            }
            nameField.setText("");
            codewordField.setText("");
            dismissAllowingStateLoss();
            return;
        }

        // Any other status re-enables create, which onClick disabled before sending.
        setCreateEnabled(true);
        if (status == LoadResult.LoadStatus.ALREADY_EXISTS) {
            // Records the field's current text as taken, so validateInput refuses that exact text
            // until it is edited. The dialog message uses the name from the result instead.
            NameStatus takenName = new NameStatus();
            takenName.name = nameField.getText().toString();
            takenName.taken = true;
            nameStatus = takenName;
            builder.setTitle("Failed to create story")
                    .setMessage(loadResult.getName() + " already exists")
                    .setPositiveButton(R.string.gobicore_gobi_dialog_ok,
                            MessageDialogFragment.NoOpClickListener.INSTANCE)
                    .build()
                    .show(getFragmentManager(), "dialog_storyCreated");
        } else {
            builder.setTitle("Failed to create story")
                    .setMessage("Please check your network connection")
                    .setPositiveButton(R.string.gobicore_gobi_dialog_ok,
                            MessageDialogFragment.NoOpClickListener.INSTANCE)
                    .build()
                    .show(getFragmentManager(), "dialog_storyCreated");
        }
    }

    @Override
    public void onClick(View view) {
        // Create is disabled before submitting, so repeated taps cannot send a second request;
        // submitStory or onStoryCreated enables it again.
        if (view == createButton) {
            setCreateEnabled(false);
            submitStory();
        } else if (view == exitButton) {
            ViewUtils.hideKeyboardFromView(view);
            dismissAllowingStateLoss();
        }
    }

    private void setCreateEnabled(boolean enabled) {
        createButton.setEnabled(enabled);
        createButton.setClickable(enabled);
    }

    private void submitStory() {
        // The trimmed name is written back, so the field shows what is sent; for example, "  Trip
        // " becomes "Trip".
        final String name = nameField.getText().toString().trim();
        nameField.setText(name);

        // The codeword is not trimmed, and it is empty when the story is not protected.
        final String codeword = isPasswordProtected ? codewordField.getText().toString() : "";

        // validateInput returns true when the input is rejected; create is then enabled again so
        // the user can correct and retry.
        if (validateInput(name, codeword)) {
            setCreateEnabled(true);
        } else {
            final View viewToHide = isPasswordProtected ? codewordField : nameField;
            ViewUtils.hideKeyboardFromView(viewToHide);

            // Gives 1 when protected and 0 otherwise; this type only goes into the posted
            // LoadResult and is not part of the request.
            final int type = isPasswordProtected ? 1 : 0;
            final CreateStoryCallback callback = new CreateStoryCallback(getContext(), name, type, codeword);
            callback.showProgress();

            // Both coordinates are sent as the string "0".
            final String mLongtude = "0";
            final String mLatitude = "0";

            CallbackAdapter.enqueue(ApiClient.getService()
                    .createStory(session.username,
                            session.token,
                            name,
                            codeword,
                            mLongtude,
                            mLatitude), callback);
        }
    }

    /**
     * Checks in order: empty name, a name last reported as taken, and an empty codeword when
     * protected. The first failure marks that field, focuses it with the cursor at the end and
     * returns true; false means the input may be sent.
     */
    private boolean validateInput(String name, String codeword) {
        if (name.isEmpty()) {
            nameField.setError(getString(R.string.error_invalid_name), null);
            nameField.requestFocus();
            nameField.setSelection(nameField.getText().length());
            return true;
        }

        // Exact, case-sensitive comparison with the trimmed name, so any changed spelling is tried
        // against the server again.
        if (nameStatus != null && nameStatus.taken && name.equals(nameStatus.name)) {
            nameField.setError(getString(R.string.error_taken_name), null);
            nameField.requestFocus();
            nameField.setSelection(nameField.getText().length());
            return true;
        }

        if (isPasswordProtected && codeword.length() == 0) {
            codewordField.setError(getString(R.string.error_invalid_pasword));
            codewordField.requestFocus();
            codewordField.setSelection(codewordField.getText().length());
            return true;
        }

        return false;
    }

    /**
     * Null until onStoryCreated handles ALREADY_EXISTS; after that it holds the last name the
     * server reported as taken.
     */
    volatile
    NameStatus nameStatus = null;

    /**
     * Pairs a name with whether the server reported it as taken.
     */
    static class NameStatus {
        public String name;
        public boolean taken;
    }

    @Override
    public void onDismissed(FullScreenDialogFragment dialog) {
        // No-op.
    }

    /**
     * Turns the create reply into one LoadResult on the main bus after the base class handles the
     * progress dialog through its super calls.
     */
    private static final class CreateStoryCallback extends ProgressDialogCallback<CreateStoryResult> {
        private final String name;
        private final int type;
        private final String codeword;

        public CreateStoryCallback(Context context, String name, int type, String codeword) {
            super(context);
            this.name = name;
            this.type = type;
            // An empty codeword is stored as null, so the LoadResult for an unprotected story
            // carries null.
            this.codeword = TextUtils.isEmpty(codeword) ? null : codeword;

            final ProgressDialog dialog = getProgressDialog();
            dialog.setTitle("Creating story");
            dialog.setMessage(name + " should be ready any moment...");
        }

        @Override
        public void success(CreateStoryResult result, Response response) {
            super.success(result, response);

            Timber.d("Created story %s. Status: %s", result.getStory(), result.getStatus());

            final BusProvider.EventBus bus = BusProvider.getMainBus();
            final LoadResult.LoadStatus status;
            // Only the server's "allready exist" status is reported as ALREADY_EXISTS. Any other
            // non-success result is reported as a failure, which leaves the name free to try again.
            // CacheEntry is posted only on success, before the LoadResult.
            if(result.isSuccess()) {
                bus.post(new CacheEntry());
                status = LoadResult.LoadStatus.CREATED;
            } else if ("allready exist".equals(result.getStatus())) {
                status = LoadResult.LoadStatus.ALREADY_EXISTS;
            } else {
                status = LoadResult.LoadStatus.NETWORK_FAILURE;
            }

            // A reply posts the story name from the result, while failure below posts the name
            // that was submitted.
            bus.post(new LoadResult(result.getStory(), type, status, codeword));
        }

        @Override
        public void failure(Throwable error) {
            // A thrown error is reported as NETWORK_FAILURE, so the fragment shows the network
            // message and re-enables create.
            super.failure(error);
            // Inform UI.
            BusProvider.getMainBus().post(
                new LoadResult(name, type, LoadResult.LoadStatus.NETWORK_FAILURE, codeword));
        }
    }
}
