/*
 * A full-screen dialog where the signed-in user changes their password or email address.
 * onViewCreated reads the username and token from PrefsHelper, binds the views and attaches text
 * watchers. onClick then either toggles a section's fields or checks the input before enqueuing an
 * API call through CallbackAdapter. The result goes to changePasswordCallback or
 * changeEmailCallback. A successful password change stores the token returned by the server under
 * the "token" preference key.
 */
package no.bridadex.gobi.gui.settings.account;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.api.model.TokenChangedResult;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.util.sticker.FontManager;
import no.bridadex.gobi.view.CustomFontButton;

import retrofit.Callback;

import retrofit2.Response;
import timber.log.Timber;

public class AccountSettingsFragment extends FullScreenDialogFragment implements View.OnClickListener {

	/**
	 * Read once in onViewCreated and passed unchanged to both API calls.
	 */
	private String username;
	private String token;

	/**
	 * onClick tells these buttons apart by comparing references with the clicked view, so each one
	 * must be the instance found in onViewCreated.
	 */
	private CustomFontButton changePasswordButton;
	private LinearLayout changeEmailContent;
	private CustomFontButton changeEmailButton;
	private View exitButton;
	private EditText passwordField;
	private EditText confirmPasswordField;
	private CustomFontButton changePasswordSubmitButton;
	private EditText emailField;
	private CustomFontButton changeEmailSubmitButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_account_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Credentials are read on each view creation, not in onClick, so a submit uses whatever
		// was stored when the dialog was built.
		username = PrefsHelper.getUsername(getActivity());
		token = PrefsHelper.getToken(getActivity());

		changePasswordButton = view.findViewById(R.id.button_account_settings_change_password);
		changePasswordButton.setOnClickListener(this);

		changeEmailButton = view.findViewById(R.id.button_account_settings_change_email);
		changeEmailButton.setOnClickListener(this);

		changeEmailContent = view.findViewById(R.id.linearLayout_changeEmail_content);

		exitButton = view.findViewById(R.id.button_account_settings_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		passwordField = view.findViewById(R.id.editText_changePassword);
		confirmPasswordField = view.findViewById(R.id.editText_changePassword_confirm);
		changePasswordSubmitButton = view.findViewById(R.id.button_changePassword_change);
		changePasswordSubmitButton.setOnClickListener(this);

		emailField = view.findViewById(R.id.editText_changeEmail);
		changeEmailSubmitButton = view.findViewById(R.id.button_changeEmail_change);
		changeEmailSubmitButton.setOnClickListener(this);

		// The same thin typeface goes on all three input fields.
		Typeface typeface = FontManager.INSTANCE.getTypeface(getContext(), "proximanova-thin.otf");
		passwordField.setTypeface(typeface);
		confirmPasswordField.setTypeface(typeface);
		emailField.setTypeface(typeface);

		passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Both errors are cleared before every edit, so an error from the last submit
				// disappears as soon as the user types in the password field.
				passwordField.setError(null);
				confirmPasswordField.setError(null);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The threshold of 6 matches the minimum checked in onClick: "abcde" keeps the
				// confirm field hidden and "abcdef" shows it. Deleting back below 6 hides it again
				// but keeps its text.
				if (s != null && s.length() >= 6) {
					confirmPasswordField.setVisibility(View.VISIBLE);
				} else {
					confirmPasswordField.setVisibility(View.GONE);
				}
			}
		});

		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// This watcher only clears the error; validation waits for the submit button.
				emailField.setError(null);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// One screen view event is posted to the background bus on every resume, not only the
		// first.
		BusProvider.getBackgroundBus().post(new ScreenViewEvent("Account Settings"));
	}

	@Override
	public void onClick(View v) {
		if (v == changePasswordButton) {
			// Hiding the section also hides the confirm field and closes the keyboard. Showing it
			// reveals only the password field and the submit button, and the watcher above decides
			// when the confirm field appears.
			if (passwordField.getVisibility() == View.VISIBLE) {
				passwordField.setVisibility(View.GONE);
				changePasswordSubmitButton.setVisibility(View.GONE);
				confirmPasswordField.setVisibility(View.GONE);
				ViewUtils.hideKeyboardFromToken(getActivity(), passwordField.getWindowToken());
			} else {
				changePasswordSubmitButton.setVisibility(View.VISIBLE);
				passwordField.setVisibility(View.VISIBLE);
			}
		} else if (v == changePasswordSubmitButton) {
			String password = passwordField.getText().toString();
			// The length check alone also covers the empty case, so any input under 6 characters
			// gets the error and no request is sent.
			if (TextUtils.isEmpty(password) || password.length() < 6) {
				passwordField.setError(getActivity().getString(R.string.settings_changePassword_invalidPassword));
			} else {
				String confirmPassword = confirmPasswordField.getText().toString();
				// The comparison is exact and case-sensitive; the request is sent only when both
				// fields hold identical text.
				if (password.equals(confirmPassword)) {
					CallbackAdapter.enqueue(
							ApiClient.getService().changePassword(username, token, password),
							changePasswordCallback
					);
				} else {
					confirmPasswordField.setError(getActivity().getString(R.string.settings_changePasswod_notEqualConfirm));
				}
			}
		} else if (v == changeEmailButton) {
			// Same toggle pattern as the password section, but with no confirm field.
			if (emailField.getVisibility() == View.VISIBLE) {
				emailField.setVisibility(View.GONE);
				changeEmailSubmitButton.setVisibility(View.GONE);
				ViewUtils.hideKeyboardFromToken(getActivity(), emailField.getWindowToken());
			} else {
				emailField.setVisibility(View.VISIBLE);
				changeEmailSubmitButton.setVisibility(View.VISIBLE);
			}
		} else if (v == changeEmailSubmitButton) {
			String email = emailField.getText().toString();
			// An invalid address gets an inline error and no request is sent.
			if (isValidEmail(email)) {
				CallbackAdapter.enqueue(
						ApiClient.getService().changeEmail(username, token, email),
						changeEmailCallback
				);
			} else {
				emailField.setError(getActivity().getString(R.string.settings_changeEmail_invalidEmail));
			}
		}
	}

	boolean isValidEmail(CharSequence email) {
		// matches() requires the whole input to fit the pattern, so text with no "@" fails.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private Callback<TokenChangedResult> changePasswordCallback = new Callback<TokenChangedResult>() {
		@Override
		public void success(TokenChangedResult tokenChangedResult, Response response) {
			Timber.d("success: Changed password. Status: %s", tokenChangedResult.getStatus());
			// Only the exact status "success" counts. Any other status, null included, shows the
			// failure toast.
			if ("success".equals(tokenChangedResult.getStatus())) {
				String newToken = tokenChangedResult.getToken();
				// A null or empty token stores nothing and shows neither the dialog nor a toast.
				if (newToken != null && newToken.length() > 0) {
					// getContext() is tried first for both storing and the dialog. The getActivity() fallback only
					// stores the token and shows no dialog. If both are null, the new token is
					// only logged.
					if (getContext() != null) {
						PrefsHelper.putString(getContext(), "token", newToken);
						new MessageDialogFragment.Builder()
								.setMessageRes(R.string.account_settings_changePassword_success_message)
								.setTitleRes(R.string.account_settings_changePassword_success_title)
								.setPositiveButton(R.string.gobicore_gobi_dialog_ok, MessageDialogFragment.NoOpClickListener.INSTANCE)
								.build()
								.show(getFragmentManager(), "dialog_passwordChanged");
					} else if (getActivity() != null) {
						PrefsHelper.putString(getActivity(), "token", newToken);
					} else {
						Timber.e("success: failed to get a context. New token was not saved.");
					}
				}
			} else {
				// The server answered but reported a status other than "success".
				showToast(R.string.toast_passwordChange_failed);
			}
		}

		@Override
		public void failure(Throwable t) {
			// A transport or parsing failure is logged with its throwable before the user sees the
			// same toast as a refused change.
			Timber.e(t, "failure: %s", t.getMessage());
			showToast(R.string.toast_passwordChange_failed);
		}
	};

	private Callback<Result> changeEmailCallback = new Callback<Result>() {
		@Override
		public void success(Result result, Response response) {
			// Success only shows a dialog; nothing about the email is stored locally.
			if (result.isSuccess()) {
				new MessageDialogFragment.Builder()
						.setMessageRes(R.string.account_settings_changeEmail_success_message)
						.setTitleRes(R.string.account_settings_changeEmail_success_title)
						.setPositiveButton(R.string.gobicore_gobi_dialog_ok, MessageDialogFragment.NoOpClickListener.INSTANCE)
						.build()
						.show(getFragmentManager(), "dialog_emailChanged");
			} else {
				showToast(R.string.toast_emailChange_failed);
			}
		}

		@Override
		public void failure(Throwable t) {
			// Unlike the password callback, this failure path shows the toast without logging the
			// throwable.
			showToast(R.string.toast_emailChange_failed);
		}
	};

	/**
	 * When getContext() is null, the toast is skipped silently.
	 */
	private void showToast(int msgId) {
		if (getContext() == null) {
			return;
		}

		Toast.makeText(getContext(), msgId, Toast.LENGTH_SHORT).show();
	}
}
