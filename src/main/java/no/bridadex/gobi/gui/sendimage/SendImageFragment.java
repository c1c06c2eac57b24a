/*
 * Shows a full-screen picker where the user chooses up to maxStories stories to send an image to,
 * and can join more stories found by search. onViewCreated builds a StoryLoader from the server
 * call and the frequency tracker, observes its results on the main thread and fills
 * SendImageAdapter with recent, private and open sections. Typing in the search box swaps the list
 * to the StorySearchLoader adapter, and clearing it swaps back. Both adapters' click handlers
 * share checkedStories, which survives recreation through the saved-state bundle and drives the
 * banner text and the send button. A successful join posts a CacheEntry on the main bus, and
 * StoryAddedListener answers it by reloading the stories.
 */
package no.bridadex.gobi.gui.sendimage;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.renderscript.RenderScript;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.api.model.ResultWithMessage;
import no.bridadex.gobi.api.model.SearchedStory;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.storage.CacheEntry;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.main.stories.BaseStoryAdapter;
import no.bridadex.gobi.gui.main.stories.StorySearchLoader;
import no.bridadex.gobi.gui.sendtostory.SendImageAdapter;
import no.bridadex.gobi.gui.sendtostory.SendImageItem;
import no.bridadex.gobi.gui.story2.CreateStoryFragment;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;
import no.bridadex.gobi.manager.offline.cache.OfflineStore;
import no.bridadex.gobi.manager.offline.cache.OfflineStoryCache;
import no.bridadex.gobi.sdk.dialog.ProgressDialogCallback;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.view.CustomFontButton;

import retrofit.Callback;

import retrofit2.Response;

import rx.Subscription;
import rx.Observer;
import timber.log.Timber;

/**
 * Implements StoryLoader.StoryFilter so the loader can ask this fragment which stories to hide and
 * how to split the server's stories into lists.
 */
public class SendImageFragment extends FullScreenDialogFragment implements View.OnClickListener, StoryLoader.StoryFilter{

    View sendButtonContainer;
    RecyclerView storiesList;
    SendImageAdapter storiesAdapter;
    /**
     * Set through SendImageInjector; its frequency-ordered stories are handed to the StoryLoader
     * next to the server call.
     */
    FrequencyTracker storyManager;

    private TextView bannerText;

    private View sendButton;
    private CoordinatorLayout contentLayout;
    private RenderScript renderScript;
    /**
     * A background given before the view exists is parked here. The setters clear the other field,
     * so at most one of the two is pending and the latest call wins.
     */
    private Bitmap backgroundBitmap;
    private Drawable backgroundDrawable;
    private StoryLoader presenter;
    private Subscription subscription;
    private View cancelSearchButton;
    private EditText searchBox;
    private TextView titleText;
    private View backButton;
    private AppBarLayout appBarLayout;
    LinearLayout noGroupsLayout;
    Context context;
    /**
     * Its username and token are used for the join and request calls, while the username and token
     * fields below, read from PrefsHelper, are used for the initial fetch.
     */
    Credentials userSession;
    protected String username;
    protected String token;
    OfflineStore offlineManager;
    /**
     * Total of the three lists after recents are trimmed. Only the zero case is used, to show
     * noGroupsLayout instead of the list, both on load and when the search is cleared.
     */
    int storyCount;
    LinearLayout noGroupsSearchLayout;
    StorySearchLoader<SendOrFollowAdapter> searchList;
    /**
     * LinkedHashSet keeps pick order for the banner and ignores duplicates. It is also handed to
     * SendOrFollowAdapter so search rows can reflect the selection.
     */
    final Set<StoryToSendTo> checkedStories = new LinkedHashSet<>();
    /**
     * Cap checked by both click handlers before adding. With 8 stories already picked, a ninth tap
     * only shows a toast.
     */
    protected int maxStories = 8;
    private final StoryAddedListener busListener = new StoryAddedListener();

    /**
     * With the view built, the bitmap is blurred and applied at once; otherwise it waits for
     * onViewCreated. RenderScript is created lazily, and only when a context is available. A null
     * bitmap is ignored.
     */
    public void setBackgroundBitmap(Bitmap backgroundBitmap) {
        if (getContext() != null) {
            if (renderScript == null) {
                renderScript = RenderScript.create(getContext());
            }
        }
        if (backgroundBitmap != null) {
            if (contentLayout != null) {
                Drawable dim = ViewUtils.blurDrawable(backgroundBitmap, renderScript, getResources());
                contentLayout.setBackground(dim);
            } else {
                this.backgroundBitmap = backgroundBitmap;
                this.backgroundDrawable = null;
            }
        }
    }

    /**
     * The dim filter is applied to the drawable before it is shown or parked, so the drawable must
     * not be null.
     */
    public void applyBackground(Drawable drawable) {
        drawable.setColorFilter(ViewUtils.DIM_FILTER);
        if (contentLayout != null) {
            contentLayout.setBackground(drawable);
        } else {
            this.backgroundBitmap = null;
            this.backgroundDrawable = drawable;
        }
    }

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach so the fields the injector sets are ready before
        // any view is built.
        dagger.android.support.AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_image_new, container, false);
        // The application context is kept for the toasts shown from asynchronous callbacks.
        context = getContext().getApplicationContext();
        if (savedInstanceState != null) {
            // Retrieve any relevant information from the saved instance state
            List<StoryToSendTo> checked = savedInstanceState.getParcelableArrayList("checkedStories");
            if (checked != null) {
                this.checkedStories.clear();
                this.checkedStories.addAll(checked);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the story stream so onNext no longer touches views that are gone.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
        }
        presenter.unsubscribe();
        renderScript.destroy();
        // Nulling it lets setBackgroundBitmap or the next onViewCreated create a fresh instance.
        renderScript = null;
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The bundle needs an ArrayList of parcelables; copying from the LinkedHashSet keeps the
        // pick order.
        savedInstanceState.putParcelableArrayList("checkedStories", new ArrayList<>(checkedStories));
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // It may already exist if setBackgroundBitmap ran before the view.
        if (renderScript == null) {
            renderScript = RenderScript.create(getContext());
        }
        contentLayout = (CoordinatorLayout) view.findViewById(R.id.CoordinatorLayout_fragmentSendImageNew_content);
        sendButtonContainer = view.findViewById(R.id.button_send_image);
        sendButton = view.findViewById(R.id.ImageView_fragmentSendImageNew_sendButton);
        bannerText = (TextView) view.findViewById(R.id.TextView_fragmentSendImageNew_bannerText);
        storiesList = (RecyclerView) view.findViewById(R.id.recyclerView_send_image);
        titleText = (TextView) view.findViewById(R.id.textView_fragmentSendImage_title);
        searchBox = (EditText) view.findViewById(R.id.EditText_fragmentSendImage_searchBox);
        cancelSearchButton = view.findViewById(R.id.ImageView_fragmentSendImage_cancelSearch);
        backButton = view.findViewById(R.id.imageView_listItemStoryPickerToolbar_back);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.AppBarLayout_fragmentSendImage_header);
        noGroupsLayout = (LinearLayout) view.findViewById(R.id.LinearLayout_fragmentSendImageNew_noGroups);
        noGroupsSearchLayout = (LinearLayout) view.findViewById(R.id.LinearLayout_fragmentSendImageNew_noGroupsSearch);
        noGroupsSearchLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        cancelSearchButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // Reflects a restored selection: the send container shows only when at least one story is
        // checked, and the banner lists the checked names.
        setSendButtonEnabled(checkedStories.size() > 0);
        updateSelectedText();
        storiesList.setLayoutManager(new LinearLayoutManager(getContext()));
        contentLayout.requestFocus();
        // Applies whichever background was parked before the view existed.
        if (backgroundBitmap != null) {
            Drawable dim = ViewUtils.blurDrawable(backgroundBitmap, renderScript, getResources());
            contentLayout.setBackground(dim);
        } else if (backgroundDrawable != null) {
            contentLayout.setBackground(backgroundDrawable);
        }

        storiesAdapter = new SendImageAdapter(getActivity().getLayoutInflater(), storyCheckListener);
        searchList = new StorySearchLoader<SendOrFollowAdapter>(getContext(), userSession, new SendOrFollowAdapter(checkedStories), false);
        searchList.getAdapter().setListener(new SendOrFollowAdapter.ItemListener() {
            @Override
            void onFollowClick(SearchedStory story, StoryViewHolder viewHolder) {
                // Only a value of exactly 1 counts as password protected; any other value is
                // treated as a free story.
                boolean freeStory = story.getPasswordProtected() != 1;
                // Only stories not yet marked joined react. A free story is marked joined before
                // its request goes out, so repeated taps send no second request; AddStoryCallback
                // removes the mark again on failure.
                if (!searchList.getAdapter().getJoinedStoryNames().contains(story.getName())) {
                    if (freeStory) {
                        searchList.getAdapter().addJoinedStoryName(story.getName());
                        viewHolder.showCheckmark(true);
                        SendImageFragment.AddStoryCallback callback =
                                new SendImageFragment.AddStoryCallback(story.getName(), getContext(), viewHolder, searchList.getAdapter());
                        CallbackAdapter.enqueue(ApiClient.getService().addStory(userSession.username, userSession.token,
                                story.getName()), callback);
                    } else {
                        showPasswordDialog(story.getName(), viewHolder);
                    }
                }

            }

            @Override
            void onSelectClick(SearchedStory story, StoryViewHolder viewHolder) {
                // Mirrors storyCheckListener and also updates storiesAdapter, so the main list
                // shows the same selection when the search is cleared.
                final StoryToSendTo storyTo = viewHolder.target;
                if (checkedStories.contains(storyTo)) {
                    deselectStory(storyTo);
                    viewHolder.checkmark.setActivated(false);
                    storiesAdapter.updateSelection(storyTo, false);
                } else if (checkedStories.size() < maxStories) {
                    selectStory(storyTo);
                    viewHolder.checkmark.setActivated(true);
                    storiesAdapter.updateSelection(storyTo, true);
                } else {
                    Toast.makeText(context, "Maximum limit reached", Toast.LENGTH_SHORT).show();
                }
            }
        });
        storiesList.setAdapter(storiesAdapter);
        final RecyclerView.ItemAnimator itemAnimator = storiesList.getItemAnimator();
        itemAnimator.setChangeDuration(75L);
        Context appContext = getContext();

        username = PrefsHelper.getUsername(appContext);
        token = PrefsHelper.getToken(appContext);
        offlineManager = OfflineStoryCache.create(appContext);
        // The loader is subscribed to here but only started by loadStories at the end of this
        // method.
        presenter = new StoryLoader(offlineManager, this, ApiClient.getService().getStoriesToSendTo(username, token), storyManager.getStoriesByFrequency());
        subscription = presenter.observeStories()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<StoriesResult>() {
                    @Override
                    public void onCompleted() {
                        Timber.i("Completed the story to send to chain");
                    }

                    @Override
                    public void onError(Throwable t) {
                        Timber.e(t, "Failed to get stories to send to!");
                    }

                    @Override
                    public void onNext(StoriesResult result) {
                        List<StoryToSendTo> openStories = result.openStories;
                        List<StoryToSendTo> privateStories = result.privateStories;
                        List<StoryToSendTo> recents = result.recentStories;
                        Timber.d("Got stories of sizes: Recents(%s), Private(%s) and Open(%s)", recents.size(),
                                privateStories.size(), openStories.size());
                        // Recents are shown only when open plus private reach 7, and then at most
                        // 5. Example: 4 open and 2 private make 6, so there are no recents. With
                        // 10 open and 8 recents, the first 5 recents are shown.
                        if (openStories.size() + privateStories.size() < 7) {
                            recents = Collections.emptyList();
                        } else {
                            recents = recents.subList(0, Math.min(recents.size(), 5));
                        }

                        storiesAdapter.setStories(recents, privateStories, openStories, checkedStories);
                        storyCount = openStories.size() + privateStories.size() + recents.size();
                        if (storyCount == 0) {
                            storiesList.setVisibility(View.GONE);
                            noGroupsLayout.setVisibility(View.VISIBLE);
                            // With no stories, storiesAdapter is put back in case the search
                            // adapter had been swapped in.
                            storiesList.setAdapter(storiesAdapter);
                        } else {
                            storiesList.setVisibility(View.VISIBLE);
                            noGroupsLayout.setVisibility(View.GONE);
                        }
                    }
                });


        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stays null for an empty query, meaning no filter; the checks below use that null
                // to return to the main list.
                String searchText = null;
                if (TextUtils.isEmpty(s)) {
                    searchList.onQueryChanged("");
                } else {
                    searchList.onQueryChanged(s.toString());
                    searchText = s.toString();
                    if (storiesList.getVisibility() != View.VISIBLE) {
                        storiesList.setVisibility(View.VISIBLE);
                        noGroupsLayout.setVisibility(View.GONE);
                    }
                    // The adapter is swapped only on the first non-empty keystroke, so later
                    // keystrokes do not reset the list.
                    if (storiesList.getAdapter() != searchList.getAdapter()) {
                        storiesList.setAdapter(searchList.getAdapter());
                    }
                }
                // The main adapter is filtered with the same text, or with null when the box is
                // empty, even while the search adapter is shown.
                storiesAdapter.filter(searchText);
                // When the query is cleared and stories exist, the main list comes back scrolled
                // to the top; with no stories the empty layout is shown instead.
                if (searchText == null && storiesList.getAdapter() != storiesAdapter && storyCount > 0) {
                    storiesList.setAdapter(storiesAdapter);
                    storiesList.scrollToPosition(0);
                }
                if (searchText == null && storyCount == 0) {
                    storiesList.setVisibility(View.GONE);
                    noGroupsLayout.setVisibility(View.VISIBLE);
                }

            }
        });
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each fade starts from the current alpha, so an interrupted fade does not jump.
                // The cancel button hides only when the box is empty and unfocused; losing focus
                // with text in the box leaves it visible.
                float nowOpacity = cancelSearchButton.getAlpha();
                if (TextUtils.isEmpty(searchBox.getText()) && !hasFocus) {
                    Timber.d("Unfocuser tomt felt");
                    cancelSearchButton.setClickable(false);
                    ObjectAnimator.ofFloat(cancelSearchButton, "alpha", new float[]{
                            nowOpacity, 0f
                    }).start();
                } else if (hasFocus) {
                    Timber.d("Focuser tomt eller fullt felt");
                    cancelSearchButton.setClickable(true);
                    ObjectAnimator.ofFloat(cancelSearchButton, "alpha", new float[]{
                            nowOpacity, 1f
                    }).start();
                }
            }
        });
        storiesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any vertical scroll closes the keyboard. Moving focus to the content also lets
                // the focus listener fade the cancel button when the box is empty.
                if (dy != 0) {
                    ViewUtils.hideKeyboardFromView(searchBox);
                    contentLayout.requestFocus();
                }
            }
        });
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The same happens when the app bar moves away from its expanded position.
                if (verticalOffset != 0) {
                    ViewUtils.hideKeyboardFromView(searchBox);
                    contentLayout.requestFocus();
                }
            }
        });

        // Load the stories
        presenter.loadStories();
    }

    /**
     * Offers two paths: joining with a codeword through AddStoryCallback, or a join request
     * answered by toasts. Unlike the free-story path, the codeword path does not mark the story
     * joined beforehand; the callback marks it on success. Both buttons close the dialog by the
     * same tag used in show().
     */
    private void showPasswordDialog(String storyName, StoryViewHolder viewHolder) {
        final SendImageFragment.AddStoryCallback addCallback =
                new SendImageFragment.AddStoryCallback(storyName, getContext(), viewHolder, searchList.getAdapter());
        MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder()
                .setTitleRes(R.string.dialog_password_title);
        builder.setCustomLayout(R.layout.dialog_password, new MessageDialogFragment.ViewCreatedListener() {
            @Override
            public void onViewCreated(View v) {
                final EditText passwordField =
                        (EditText) v.findViewById(R.id.editText_dialog_password);
                CustomFontButton buttonLogin =
                        (CustomFontButton) v.findViewById(R.id.button_password_dialog_join_story);
                CustomFontButton buttonRequest =
                        (CustomFontButton) v.findViewById(R.id.button_password_dialog_request_to_join);
                Callback callback = new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        handleResult((ResultWithMessage) o, response);
                    }

                    public void handleResult(ResultWithMessage result, Response response) {
                        String resultStatus = result.getStatus();
                        // A status of success means the request went out; otherwise the message is
                        // checked for the already-requested case, and anything else counts as a
                        // failure.
                        if ("success".equals(resultStatus)) {
                            Timber.d(resultStatus);
                            Toast.makeText(context, "Request sent", Toast.LENGTH_SHORT).show();
                        } else if ("alleadyRequested".equals(result.getMessage())) {
                            Toast.makeText(context, "Allready requested", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Failed to send", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(Throwable error) {
                        Toast.makeText(context, "Failed to send", Toast.LENGTH_SHORT).show();
                    }
                };
                buttonRequest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CallbackAdapter.enqueue(ApiClient.getService().requestToJoin(userSession.username, userSession.token, storyName), callback);
                        MessageDialogFragment mdf =
                                (MessageDialogFragment) getFragmentManager().findFragmentByTag("dialog_enterPassword");
                        if (mdf != null) {
                            mdf.dismissAllowingStateLoss();
                        }
                    }
                });
                buttonLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = passwordField.getText().toString();
                        CallbackAdapter.enqueue(ApiClient.getService().addStoryWithCodeword(userSession.username, userSession.token, storyName, password), addCallback);
                        // The progress dialog is shown right after the call is queued.
                        addCallback.showProgress();
                        MessageDialogFragment mdf =
                                (MessageDialogFragment) getFragmentManager().findFragmentByTag("dialog_enterPassword");
                        if (mdf != null) {
                            mdf.dismissAllowingStateLoss();
                        }
                    }
                });
            }
        }).build().show(getFragmentManager(), "dialog_enterPassword");
    }

    protected void setTitle(int titleRes) {
        titleText.setText(titleRes);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only when shown as a dialog: the window resizes for the keyboard, and the keyboard
        // starts hidden.
        if (getDialog() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Registrations here are undone in the same pairs in onStop(). busListener reloads the stories
        // after an add succeeds.
        BusProvider.getMainBus().register(busListener);
        // The search loader is registered on the same bus and unregistered alongside busListener
        // in onStop.
        BusProvider.getMainBus().register(searchList);
    }


    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getMainBus().unregister(busListener);
        BusProvider.getMainBus().unregister(searchList);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void setSendButtonEnabled(boolean enabled) {
        Timber.d("Send button enabled: %s", enabled);
        sendButton.setEnabled(enabled);

        // The whole container is removed from the layout, not just disabled, so an empty selection
        // leaves no send button area.
        sendButtonContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            ViewUtils.hideKeyboardFromView(searchBox);
            isTallScreen();
        } else if (v == backButton) {
            dismiss();
        } else if (v == cancelSearchButton) {
            clearSearch();
        } else if ( v== noGroupsSearchLayout){
            // The empty-state layout opens story creation.
            CreateStoryFragment.newInstance(1, "").show(getFragmentManager(), "Create story fragment");
        }
    }

    /**
     * Passes a copy of the checked stories, in pick order, to onStoriesSubmitted.
     */
    public void isTallScreen() {
        final List<StoryToSendTo> checked = new ArrayList<>(checkedStories);
        onStoriesSubmitted(new ArrayList<>(checked));
    }

    private void clearSearch() {
        // Clearing the text fires the TextWatcher, which returns the list to the main adapter.
        searchBox.setText("");
        if (!searchBox.hasFocus()) {
            cancelSearchButton.setClickable(false);
            ObjectAnimator.ofFloat(cancelSearchButton, "alpha", new float[]{
                    cancelSearchButton.getAlpha(), 0f
            }).start();
        }
        ViewUtils.hideKeyboardFromView(searchBox);
        contentLayout.requestFocus();
    }

    /**
     * There is no cap check here; callers compare against maxStories first. The send button turns
     * on only if screenRatio() allows it. Adding a story already in the set changes nothing but
     * still refreshes the banner.
     */
    void selectStory(StoryToSendTo story) {
            checkedStories.add(story);
            if (checkedStories.size() > 0) {
                if (screenRatio()) {
                    setSendButtonEnabled(true);
                }
            }
            updateSelectedText();

    }

    /**
     * The send button is hidden only when the last story is removed.
     */
    void deselectStory(StoryToSendTo story) {
        if (checkedStories.contains(story)) {
            checkedStories.remove(story);
            if (checkedStories.size() == 0) {
                setSendButtonEnabled(false);
            }
        }

        updateSelectedText();
    }

    /**
     * Joins display names with ", " in pick order. Picking A then B gives "A, B"; an empty set
     * gives empty text.
     */
    private void updateSelectedText() {
        StringBuilder builder = new StringBuilder();
        Iterator<StoryToSendTo> iterator = checkedStories.iterator();
        if (iterator.hasNext()) {
            StoryToSendTo story = iterator.next();
            builder.append(story.getStoryDisplayName());
            while (iterator.hasNext()) {
                builder.append(", ").append(iterator.next().getStoryDisplayName());
            }
        }
        bannerText.setText(builder.toString());
    }

    @Override
    public boolean isHidden(StoryToSendTo story) {
        // Hides the two fixed story names, compared case-insensitively, plus whatever the
        // isStoryExcluded hook excludes.
        return "Gobi Trending".equalsIgnoreCase(story.getStory()) || "How to Gobi".equalsIgnoreCase(story.getStory()) || isStoryExcluded(story);
    }

    @Override
    public StoryLists scoreStories(List<StoryToSendTo> storiesFromServer) {
        // Though named scoreStories, it need not require score to create the lists.
        // Here every story from the server goes into the open list.
        List<StoryToSendTo> privateStories = new ArrayList<>();
        List<StoryToSendTo> openStories = new ArrayList<>();

        for (StoryToSendTo story : storiesFromServer) {
            openStories.add(story);
        }
        // Server order is kept in the open list, and the private list is returned empty.
        StoryLists storyListGroup = new StoryLists();
        storyListGroup.privateStories = privateStories;
        storyListGroup.openStories = openStories;
        return storyListGroup;
    }

    /**
     * Hook that receives the submitted selection; it does nothing here.
     */
    protected void onStoriesSubmitted(List<StoryToSendTo> checked) {

    }

    /**
     * Gate that selectStory consults before turning on the send button; it always returns true
     * here.
     */
    public boolean screenRatio() {
        return true;
    }

    /**
     * Hook for extra hidden stories; nothing is excluded here.
     */
    protected boolean isStoryExcluded(StoryToSendTo story) {
        return false;
    }

    /**
     * Emitted by the loader's stream: the filter's two lists plus the recent stories.
     */
    static class StoriesResult extends StoryLists {
        public List<StoryToSendTo> recentStories;
    }
    static class StoryLists {
        public List<StoryToSendTo> privateStories;
        public List<StoryToSendTo> openStories;
    }

    final SendImageAdapter.OnStoryClickListener storyCheckListener = new SendImageAdapter.OnStoryClickListener() {
        @Override
        public void onStoryClick(SendImageAdapter adapter, StoryToSendTo story, SendImageItem holder) {
            // The soft input mode is read only for logging.
            int flag = SendImageFragment.this.getDialog().getWindow().getAttributes().softInputMode;
            Timber.d("Current mode = 0x%s", Integer.toHexString(flag));
            Timber.d("count %s", checkedStories.size());
            // Toggles the tapped story. When the cap is reached a toast is shown and the selection
            // is left unchanged.
            if (checkedStories.contains(story)) {
                deselectStory(story);
                adapter.updateSelection(story, false);
            } else if (checkedStories.size() < maxStories) {
                selectStory(story);
                adapter.updateSelection(story, true);
            } else {
                Toast.makeText(context, "Maximum limit reached", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * A separate bus subscriber, so the fragment itself is not registered. It is registered only
     * between onStart and onStop, so additions posted while the fragment is stopped trigger no
     * reload.
     */
    private final class StoryAddedListener {
        @com.squareup.otto.Subscribe
        public void onStoryAdded(CacheEntry event) {
            // We need to refresh the list
            presenter.loadStories();
        }
    }
    /**
     * Being static, it holds no implicit reference to the fragment; it works only through the row
     * holder and the adapter it is given.
     */
    private static final class AddStoryCallback extends ProgressDialogCallback {

        private final String storyName;
        private final StoryViewHolder holder;
        /**
         * May be null; every use checks for it.
         */
        private BaseStoryAdapter storyList;

        public AddStoryCallback(String storyName, Context context, StoryViewHolder holder, BaseStoryAdapter storyList) {
            super(context);
            this.storyName = storyName;
            this.holder = holder;
            this.storyList = storyList;
        }

        @Override
        public void success(Object o, Response response) {
            handleAddResult((Result) o, response);
        }

        public void handleAddResult(Result result, Response response) {
            // The base class handles the result before this method updates the row.
            super.success(result, response);
            Timber.d("Added story. Result: %s", result.getStatus());
            Context context = getContext();

            if (result.isSuccess()) {
                // Update UI to let user know that we've added the story
                holder.showCheckmark(true);
                if (storyList != null) {
                    storyList.addJoinedStoryName(storyName);
                }
                Timber.d("Added story %s", storyName);
                // The posted event makes StoryAddedListener reload the lists so the new story
                // appears.
                BusProvider.getMainBus().post(new CacheEntry());
            } else {
                // A "followed" status gets no failure toast, and the story stays marked as joined.
                if (!"followed".equals(result.getStatus())) {
                    unmarkJoined();
                    Toast.makeText(context, context.getString(R.string.story_add_fail, storyName), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void failure(Throwable error) {
            super.failure(error);
            Timber.e(error, "Failed to add story %s", storyName);
            // Network failures undo the joined mark and show the same failure toast as a rejected
            // add.
            unmarkJoined();
            Toast.makeText(getContext(), getContext().getString(R.string.story_add_fail, storyName), Toast.LENGTH_SHORT).show();
        }

        /**
         * Undoes the joined mark that a tap on a free story sets before its request goes out, so
         * the follow button shows again for another try.
         */
        private void unmarkJoined() {
            holder.showCheckmark(false);
            if (storyList != null) {
                storyList.getJoinedStoryNames().remove(storyName);
            }
        }
    }
}
