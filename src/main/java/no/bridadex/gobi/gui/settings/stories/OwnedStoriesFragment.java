/*
 * Lists the stories the user owns, loaded with a username and token read from PrefsHelper. Tapping
 * a protected row opens a dialog to change its codeword, and a long press opens a dialog to delete
 * the story. Each confirmed action sends a request whose answer goes to a PasswordChangeCallback.
 * On success it reloads the owned list into this fragment's own success(), and the delete callback
 * also posts a CacheEntry on the main bus. A deletion is reported through DeleteListener as soon
 * as it is sent.
 */
package no.bridadex.gobi.gui.settings.stories;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import timber.log.Timber;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.OwnedStoriesResult;
import no.bridadex.gobi.api.model.OwnedStory;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.storage.CacheEntry;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.adapter.BaseListAdapter;
import no.bridadex.gobi.util.callback.LoggingCallback;

import retrofit.Callback;

import retrofit2.Response;

public class OwnedStoriesFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Callback<OwnedStoriesResult> {

	ListView listView;

	/**
	 * Both callbacks reload the list on success; they differ only in that this one also posts a
	 * CacheEntry.
	 */
	PasswordChangeCallback deleteCallback;

	PasswordChangeCallback passwordCallback;

	String userId;

	String sessionKey;

	private OwnedStoriesAdapter adapter;
	
	/**
	 * Set by ManageStoriesFragment and checked for null before use.
	 */
	DeleteListener listener;
	
	public void setListener(DeleteListener listener) {
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		adapter = new OwnedStoriesAdapter(inflater);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		this.listView = listView;
		userId = PrefsHelper.getUsername(getActivity());
		sessionKey = PrefsHelper.getToken(getActivity());
		// Built after the credentials are read, since each callback keeps its own copies for the
		// reload request.
		deleteCallback = new PasswordChangeCallback(userId, sessionKey, this, true);
		passwordCallback = new PasswordChangeCallback(userId, sessionKey, this, false);
		// The answer arrives in this fragment's success() or failure().
		CallbackAdapter.enqueue(ApiClient.getService().getOwnedStories(userId, sessionKey), this);
		return listView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final OwnedStory item = adapter.getItem(position);
		// Read before the dialog opens so the edit field can be prefilled with the current
		// codeword.
		final String codeword = item.getCodeword();
		// Only a value of 1 opens the dialog. getView shows the codeword for every value except 0
		// and 3, so a row with 2 shows one, but a tap does nothing.
		if (item.getPasswordProtected() == 1) {
			new MessageDialogFragment.Builder()
					.setTitleRes(R.string.dialog_codeword_title)
					.setCustomLayout(R.layout.dialog_change_codeword, new MessageDialogFragment.ViewCreatedListener() {
						@Override
						public void onViewCreated(View view) {
							EditText editText = (EditText)view.findViewById(R.id.editText_dialog_codeword);
							editText.setText(codeword);
						}
					})
					.setPositiveButton(R.string.gobicore_gobi_dialog_ok, new MessageDialogFragment.ClickListener() {
						@Override
						public void onClick(MessageDialogFragment dialog, int which) {
							View view = dialog.getView();
							// If the dialog has no view, nothing is sent but dialog.dismiss() still
							// runs.
							if (view != null) {
								EditText editText = (EditText) view.findViewById(R.id.editText_dialog_codeword);
								String password = editText.getText().toString();
								// An empty codeword sets an error and returns before dialog.dismiss(),
								// so the dialog stays open for another try.
								if (password.isEmpty()) {
									editText.setError("Invalid password");
									return;
								} else {
									Timber.d("onItemClick: onPasswordEntered: Changing codeword");
									// Sends the "changeStoryPass" action with the new codeword and
									// the story name. A successful answer makes passwordCallback
									// reload the list.
									CallbackAdapter.enqueue(ApiClient.getService().gobiMain(userId, sessionKey, "changeStoryPass", password, item.getName()), passwordCallback);
								}
							}
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
					.build()
					.show(getFragmentManager(), "dialog_changePassword");
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Final so the dialog's click listener can capture it.
		final OwnedStory story = adapter.getItem(position);

		new MessageDialogFragment.Builder()
		        .setTitleRes(R.string.dialog_title_delete_story)
		        .setMessageRes(R.string.dialog_text_promptDeleteGroup)
                .setPositiveButton(R.string.dialog_action_delete, new MessageDialogFragment.ClickListener() {
					@Override
					public void onClick(MessageDialogFragment dialog, int which) {
						CallbackAdapter.enqueue(ApiClient.getService().deleteStory(userId, sessionKey, story.getName()), deleteCallback);
						// The listener runs as soon as the request is queued, not when its answer
						// arrives.
						if (listener != null) {
							listener.onStoryDeleted();
						}
						dialog.dismiss();
					}
				})
                .setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
		        .build()
		        .show(getFragmentManager(), "dialog_deleteStory");

		// Returning true consumes the long press, so onItemClick does not also run for it.
		return true;
	}

	@Override
	public void success(OwnedStoriesResult result, Response unused) {
		Timber.d("Success. Status: %s", result.getStatus());
		// Any other status keeps the current items, the same rule the followed list uses.
		if ("success".equals(result.getStatus())) {
			adapter.setItems(result.getStories());
		}
	}

	@Override
	public void failure(Throwable error) {
		Timber.d("Loading owned stories failed: %s", error);
		// The fragment may already be detached when the answer arrives, and then no Toast is
		// shown.
		if (getActivity() != null) {
			Toast.makeText(getActivity(), "Could not load stories", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Static, since binding a row needs only the inflater and the item.
	 */
	private static final class OwnedStoriesAdapter extends BaseListAdapter<OwnedStory> {
		
		public OwnedStoriesAdapter(LayoutInflater inflater) {
			super(inflater);
		}

		@Override
		public View getView(int position, View inView, ViewGroup parent) {
			View view;
			TextView nameView;
			TextView codewordView;
			ImageButton menuButton;
			TextView followersView;
			TextView codewordTextView;
			if (inView == null) {
				LayoutInflater inflater = getInflater();
				view = inflater.inflate(R.layout.list_item_owned_stories, parent, false);
				nameView = (TextView) view.findViewById(R.id.textView_list_item_owned_stories_story_name);
				codewordView = (TextView) view.findViewById(R.id.textView_list_item_owned_stories_codeword);
				menuButton = (ImageButton) view.findViewById(R.id.imageButton_menu);
				followersView = (TextView) view.findViewById(R.id.textView_list_item_owned_stories_followers);
				codewordTextView = (TextView) view.findViewById(R.id.textView_list_item_owned_stories_codewordText);
				view.setTag(new OwnedStoryViewHolder(nameView, codewordView, followersView, menuButton, codewordTextView));
			} else {
				view = inView;
				OwnedStoryViewHolder holder = (OwnedStoryViewHolder) view.getTag();
				nameView = holder.nameView;
				codewordView = holder.codewordView;
				menuButton = holder.menuButton;
				followersView = holder.followersView;
				codewordTextView = holder.codewordTextView;
			}
			OwnedStory story = getItem(position);
			nameView.setText(story.getName());
			// The %s format turns the follower count into text whatever its type.
			followersView.setText(String.format("%s", story.getFollowers()));
			// The menu button is hidden on every row.
			menuButton.setVisibility(View.GONE);
			// Protection values 0 and 3 hide the codeword and its label. INVISIBLE keeps their
			// space. Any other value, for example 1, shows the codeword.
			if (story.getPasswordProtected() == 0 || story.getPasswordProtected() == 3) {
				codewordView.setVisibility(View.INVISIBLE);
				codewordTextView.setVisibility(View.INVISIBLE);
			} else {
				codewordView.setText(story.getCodeword());
				codewordView.setVisibility(View.VISIBLE);
				codewordTextView.setVisibility(View.VISIBLE);
			}
			return view;
		}

		private static final class OwnedStoryViewHolder {
			
			public final TextView nameView;
			
			public final TextView codewordView;
			
			public final TextView followersView;
			
			public final ImageButton menuButton;

			public final TextView codewordTextView;
			
			public OwnedStoryViewHolder(TextView nameView, TextView codewordView, TextView followersView, ImageButton menuButton, TextView codewordTextView) {
				this.nameView = nameView;
				this.codewordView = codewordView;
				this.followersView = followersView;
				this.menuButton = menuButton;
				this.codewordTextView = codewordTextView;
			}

		}

	}
	
	/**
	 * Receives the Result of a codeword change or a deletion. On success it re-requests the owned
	 * list with the stored credentials and sends it to the given callback.
	 */
	private static final class PasswordChangeCallback extends LoggingCallback<Result> {
		
		private String userId, sessionKey;

		/**
		 * Receives the reloaded list; the fragment passes itself, so a reload refreshes its
		 * adapter.
		 */
		private Callback<OwnedStoriesResult> callback;

		/**
		 * True only for the delete callback, which also tells the main bus that cached data
		 * changed.
		 */
		private final boolean notifyOnSuccess;

		@Override
		public void success(Result result, Response unused) {
			handleResult(result, unused);
		}
		
		public PasswordChangeCallback(String userId, String sessionKey, Callback<OwnedStoriesResult> callback, boolean notifyOnSuccess) {
			this.userId = userId;
			this.sessionKey = sessionKey;
			this.callback = callback;
			this.notifyOnSuccess = notifyOnSuccess;
		}

		public void handleResult(Result result, Response response) {
			Timber.d("Password changed. Status: %s", result.getStatus());
			if (result.isSuccess()) {
				// Enqueued only when the result reports success. Otherwise the shown list stays as
				// it was.
				CallbackAdapter.enqueue(ApiClient.getService().getOwnedStories(userId, sessionKey), callback);
				if (notifyOnSuccess) {
					BusProvider.getMainBus().post(new CacheEntry());
				}
			}
		}
		
	}

	/**
	 * ManageStoriesFragment implements it to mark the followed list for a reload.
	 */
	public static interface DeleteListener {
		public void onStoryDeleted();
	}
}
