/*
 * Shows the sign-in form, pre-fills the username from preferences, and offers two routes. The
 * sign-in button calls the login API itself through LoginCallback, while the button held in
 * newUserButton only passes the typed text to the host's LoginListener. The forgot-password button
 * opens a dialog whose send button posts a reset request with this fragment as the callback, so
 * the reply arrives in success or failure below. The listener is taken from the activity in
 * onAttach and cleared in onDetach, and LoginCallback keeps its own copy of it. The password field
 * is emptied on every resume.
 */
package no.bridadex.gobi.gui.login.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.LoginResult;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.main.listener.ClearButtonTextWatcher;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.util.sticker.FontManager;
import no.bridadex.gobi.view.CustomFontButton;

import timber.log.Timber;

import retrofit.Callback;

import retrofit2.Response;

/**
 * Fragment showing username and password input for signing in to the Gobi servers.
 */
public class LoginFragment extends FullScreenDialogFragment implements View.OnClickListener, Callback<Result> {
	/**
	 * Host activity cast in onAttach; it stays null if the activity does not implement
	 * LoginListener and is reset to null in onDetach, and in those cases notifyLoginRequested does
	 * nothing.
	 */
	private LoginListener listener;
	private EditText usernameField;
	private EditText passwordField;
	private CustomFontButton signInButton;
	private Button newUserButton;
	private CustomFontButton forgotPasswordButton;
	private Button clearUsernameButton;
	private Button clearPasswordButton;
	private Button backButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login, container, false);

		usernameField = rootView.findViewById(R.id.text_username_signin);
		passwordField = rootView.findViewById(R.id.text_password_signin);
		signInButton = rootView.findViewById(R.id.button_sign_in);
		newUserButton = rootView.findViewById(R.id.button_new_user);
		forgotPasswordButton = rootView.findViewById(R.id.button_forgot_password);

		clearUsernameButton = rootView.findViewById(R.id.cross_login_username);
		clearPasswordButton = rootView.findViewById(R.id.cross_login_password);
		backButton = rootView.findViewById(R.id.button_login_back);

		// The saved username is only a pre-fill; when none is stored the field keeps its layout
		// text.
		String username = PrefsHelper.getUsername(getActivity());
		if (username != null) {
			usernameField.setText(username);
		}
		usernameField.requestFocus();

		clearPasswordButton.setOnClickListener(this);
		clearUsernameButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		usernameField.addTextChangedListener(new ClearButtonTextWatcher(clearUsernameButton));
		passwordField.addTextChangedListener(new ClearButtonTextWatcher(clearPasswordButton));

		// The pre-filled text was set before the watchers were added, so they never saw it and the
		// username clear button has to be shown here by hand.
		if (usernameField.getText().length() != 0) {
			clearUsernameButton.setVisibility(View.VISIBLE);
		}

		signInButton.setOnClickListener(new PerformLoginClickListener());
		newUserButton.setOnClickListener(new LoginClickListener());
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showResetPasswordDialog();
			}
		});

		clearPasswordButton.setOnClickListener(this);

		usernameField.setTypeface(FontManager.INSTANCE.getTypeface(getContext(), "proximanova-thin.otf"));
		passwordField.setTypeface(FontManager.INSTANCE.getTypeface(getContext(), "proximanova-thin.otf"));
		signInButton.setTypeface(FontManager.INSTANCE.getTypeface(getContext(), "proximanovasoft-regular.otf"));

		// Touching the background hides the keyboard; returning false leaves the touch unconsumed
		// so normal handling still runs.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				ViewUtils.hideKeyboardFromView(getView());
				return false;
			}
		});

		return rootView;
	}

	/**
	 * Create and display a dialog where user can enter their username and email, and reset password.
	 */
	private void showResetPasswordDialog() {
		// The current username text is captured now and copied into the dialog's username box once
		// the dialog's view is created, so the user starts from what they already typed.
		final String username = usernameField.getText().toString();
        MessageDialogFragment.Builder resetPasswordDialog = new MessageDialogFragment.Builder()
				.setTitleRes(R.string.resetPasswordDialog_title)
				.setCustomLayout(R.layout.reset_password_dialog, new MessageDialogFragment.ViewCreatedListener() {
					@Override
					public void onViewCreated(View view) {
						((EditText) view.findViewById(R.id.resetPassword_username)).setText(username);
					}
				})
				.setNegativeButton(R.string.resetPasswordDialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
				.setPositiveButton(R.string.resetPasswordDialog_send, new MessageDialogFragment.ClickListener() {
					@Override
					public void onClick(MessageDialogFragment dialog, int which) {
						// If the dialog has no view, nothing is sent and nothing is logged.
						View content = dialog.getView();
						if (content != null) {
							TextView usernameView = content.findViewById(R.id.resetPassword_username);
							TextView emailView = content.findViewById(R.id.resetPassword_email);
							if (usernameView != null && emailView != null) {
                                // Passing this fragment as the callback routes the reply to
                                // success, which calls handleResetResponse, or to failure, which
                                // calls showResetFailedDialog.
                                CallbackAdapter.enqueue(ApiClient.getService().forgotPassword(usernameView.getText().toString(), emailView.getText().toString()), LoginFragment.this);
							} else {
								Timber.e(new NullPointerException(),
										"Failed to get username or email text: username %s, email %s", usernameView, emailView);
							}
						}
					}
				})
				.setViewCreatedListener(new MessageDialogFragment.ViewCreatedListener() {
					@Override
					public void onViewCreated(View view) {
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ViewUtils.hideKeyboardFromView(view);
							}
						});
					}
				});

        MessageDialogFragment dialog = resetPasswordDialog.build();
		// handleResetResponse looks up this tag to close the dialog after a successful reset.
		dialog.show(getFragmentManager(), "dialog_resetPassword");
	}

	/**
	 * In this class only the reset-password request uses this Result callback; login replies go to
	 * LoginCallback instead.
	 */
	@Override
	public void success(Result result, Response response) {
        handleResetResponse(result, response);
	}

	/**
	 * Closes the 'Reset Password' dialog on success and informs the user of the result.
	 *
	 * @param result Results from username and mail reset request.
	 * @param response Response from password reset request.
	 */
	public void handleResetResponse(Result result, Response response){
		FragmentManager fragmentManager = getFragmentManager();
		// On success the input dialog is found by its tag and dismissed while allowing state loss,
		// because the reply can arrive after the fragment state is saved, and then a confirmation
		// dialog is shown. Any other result shows the failure dialog.
		if(result.isSuccess()){
			Fragment fragment = fragmentManager.findFragmentByTag("dialog_resetPassword");
			if(fragment != null && fragment instanceof MessageDialogFragment){
				MessageDialogFragment dialogToClose = (MessageDialogFragment) fragment;
				dialogToClose.dismissAllowingStateLoss();
			}

			MessageDialogFragment responseDialog = new MessageDialogFragment.Builder()
                    .setTitleRes(R.string.resetPasswordDialog_title)
                    .setMessageRes(R.string.resetPasswordDialog_response_success)
                    .setNegativeButton(R.string.gobicore_gobi_dialog_ok, MessageDialogFragment.NoOpClickListener.INSTANCE)
                    .build();
			responseDialog.show(fragmentManager, "dialog_emailSent");
		}else{
            showResetFailedDialog();
		}
	}

	/**
	 * Show error that reset email was not sent.
	 */
	protected void showResetFailedDialog() {
		MessageDialogFragment responseDialog = new MessageDialogFragment.Builder()
				.setTitleRes(R.string.resetPasswordDialog_title)
				.setMessageRes(R.string.resetPasswordDialog_response_failed)
				.setNegativeButton(R.string.gobicore_gobi_dialog_ok, MessageDialogFragment.NoOpClickListener.INSTANCE)
				.build();
		responseDialog.show(getFragmentManager(), "dialog_emailFailed");
	}

	/**
	 * Transport errors show the same failure dialog as an unsuccessful result.
	 */
	@Override
	public void failure(Throwable t) {
        showResetFailedDialog();
	}

	/**
	 * Clicks are told apart by comparing the view with the stored buttons. The back button casts
	 * the parent to FullScreenDialogFragment, which matches LoginSignUpFragment when this fragment
	 * is one of its pager pages.
	 */
	@Override
	public void onClick(View view) {
        if (view == clearPasswordButton) {
            clearPassword();
        } else if (view == clearUsernameButton) {
            if(usernameField != null) {
                usernameField.setText("");
            }
        } else if (view == backButton) {
            ((FullScreenDialogFragment) getParentFragment()).dismissAllowingStateLoss();
        }
	}

	/**
	 * Clear password field.
	 */
	public void clearPassword() {
        if(passwordField != null) {
            passwordField.setText("");
        }
	}

	/**
	 * Hands the raw field text to the host without checking it or calling the API. When no
	 * listener is attached, the click does nothing.
	 */
	public void notifyLoginRequested() {
		if (listener != null) {
			String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();
			listener.onLoginRequested(username, password);
		}
	}

	/**
	 * Perform login.
	 */
	public void performLogin() {
		// No checks are made, so empty fields are sent to the server as empty strings.
		ViewUtils.hideKeyboardFromView(getView());
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		login(username, password);
	}

	/**
	 * Login with username and password.
	 *
	 * @param username Username to use for logging in to the system.
	 * @param password Corresponding password.
	 */
	private void login(final String username, final String password) {
		// The callback keeps the application context rather than the activity, so its toasts and
		// preference writes still have a context if the response arrives after this fragment is
		// gone. The listener is copied now, so clearing the field in onDetach() later does not reach an
		// already enqueued callback.
		LoginCallback callback = new LoginCallback(username, getContext().getApplicationContext(), listener);
		CallbackAdapter.enqueue(ApiClient.getService().loginBasic(username, "android", password), callback);
	}

	/**
	 * A failed cast is only logged. The listener then stays null, so a successful login is saved
	 * but no onLoginSucceeded is sent.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (LoginListener) activity;
		} catch (ClassCastException e) {
			Timber.e("Activity '%s' does not implement '%s'.", activity.getTitle(), LoginListener.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * Runs on every resume, so a typed password does not survive leaving and returning to this
	 * screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		passwordField.setText("");
	}

	/**
	 * Callback intended for handling log in response received from backend API.
	 */
	private static class LoginCallback implements Callback<LoginResult> {
		private final String username;
		private final Context context;
		private final LoginListener listener;

		/**
		 * Creates a callback which requires the attempted username for error handling.
		 *
		 * @param username The attempted username used in the request.
		 * @param context Context of the parent.
		 * @param listener Listener for the parent.
		 */
		public LoginCallback(String username, Context context, LoginListener listener) {
			this.username = username;
			this.context = context;
			this.listener = listener;
		}

		@Override
		public void success(LoginResult result, Response response) {
			// A null body is treated as a failed attempt: a retry toast is shown and the user is
			// marked as signed out.
			if (result == null) {
				Timber.e("Result was null in login! This shouldn't happen");
				Toast.makeText(context, R.string.toast_login_failed_try_again, Toast.LENGTH_SHORT).show();
				markSignedOut();
				return;
			}

			final String status = result.getStatus();

			// With status "success" and a non-empty token, the server's username is saved when
			// present; otherwise the typed one is used. For example, a blank server username with
			// the typed "ola" saves "ola" with the token. An empty or null token is logged and
			// marks the user signed out, without a toast.
			if ("success".equals(status)) {
				String token = result.getToken();
				if (token != null && token.length() > 0) {
					if (!TextUtils.isEmpty(result.getUsername())) {
						PrefsHelper.saveSignIn(context, result.getUsername(), token);
					} else {
						Timber.w("Username missing in LoginCallback#success. Status: %s, response code: %d",
								status, response.code());
						PrefsHelper.saveSignIn(context, username, token);
					}
					if (listener != null) {
						listener.onLoginSucceeded();
					}
				} else {
					Timber.e("Invalid token received from server! Status: %s, response code: %d",
							status, response.code());
					markSignedOut();
				}
			} else {
				// "not found" and "invalid response" only show a toast and leave the signedIn flag
				// alone. Any other status is logged and marks the user signed out without telling
				// them.
				if ("not found".equals(status)) {
					Toast.makeText(context, R.string.user_not_found, Toast.LENGTH_SHORT).show();
				} else if ("invalid response".equals(status)) {
					Toast.makeText(context, R.string.error_wrong_password, Toast.LENGTH_SHORT).show();
				} else {
					Timber.d("Failed to log in. Status: %s", status);
					markSignedOut();
				}
			}
		}

		/**
		 * Marks the user as signed out.
		 */
		private void markSignedOut() {
            PrefsHelper.putBoolean(context, "signedIn", false);
        }

		/**
		 * Network or parsing errors show a generic toast and mark the user signed out.
		 */
		@Override
		public void failure(Throwable t) {
			Timber.e(t, "Error logging in.");
			Toast.makeText(context, R.string.toast_network_error, Toast.LENGTH_SHORT).show();
			markSignedOut();
		}
	}

	/**
	 * Implemented by the host activity. onLoginRequested receives the username field's text in its
	 * first parameter, despite that parameter's name.
	 */
	public interface LoginListener {
		void onLoginRequested(String email, String password);
		void onLoginSucceeded();
	}

	/**
	 * Attached to newUserButton; it defers to the host instead of logging in directly.
	 */
	private class LoginClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			notifyLoginRequested();
		}
	}

	private class PerformLoginClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			performLogin();
		}
	}
}
