package no.bridadex.gobi.gui.login.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.LoginResult;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.gui.main.listener.ClearButtonTextWatcher;
import no.bridadex.gobi.sdk.dialog.ProgressDialogCallback;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.util.sticker.FontManager;
import no.bridadex.gobi.view.CustomFontButton;

import timber.log.Timber;

import retrofit2.Response;

/**
 * Fragment showing required fields for signing up account.
 */
public class SignUpFragment extends FullScreenDialogFragment implements View.OnClickListener {
	private SignUpListener listener;
	private EditText usernameField;
	private EditText passwordField;
	private EditText emailField;
	private CustomFontButton signUpButton;
	private Button clearUsernameButton;
	private Button clearPasswordButton;
	private Button clearEmailButton;
	private Button backButton;
	private CheckBox termsCheckBox;
	private CheckBox ageCheckBox;
	private String savedUsername = "";
	private String savedPassword = "";
	/**
	 * All bounds are inclusive: usernames 2 to 20 characters, passwords 6 to 50, e-mail addresses
	 * up to 60.
	 */
	private static int minPasswordLength = 6;
	private static int minUsernameLength = 2;
	private static int maxUsernameLength = 20;
	private static int maxPasswordLength = 50;
	private static int maxEmailLength = 60;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
		usernameField = rootView.findViewById(R.id.text_username);
		passwordField = rootView.findViewById(R.id.text_password);
		emailField = rootView.findViewById(R.id.text_email);
		usernameField.requestFocus();
		signUpButton = rootView.findViewById(R.id.button_sign_up);
		clearEmailButton = rootView.findViewById(R.id.cross_signup_mail);
		clearPasswordButton = rootView.findViewById(R.id.cross_signup_password);
		clearUsernameButton = rootView.findViewById(R.id.cross_signup_username);
		backButton = rootView.findViewById(R.id.button_sign_up_back);
		termsCheckBox = rootView.findViewById(R.id.checkBox_fragmentSignUp_terms);
		ageCheckBox = rootView.findViewById(R.id.checkBox_fragmentSignUp_ageSixteenPlus);

		signUpButton.setOnClickListener(this);
		clearEmailButton.setOnClickListener(this);
		clearPasswordButton.setOnClickListener(this);
		clearUsernameButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		ageCheckBox.setVisibility(View.GONE);

		// The button starts disabled. With the age box hidden, only the terms checkbox can enable
		// it.
		signUpButton.setEnabled(false);
		termsCheckBox.setOnCheckedChangeListener((button, isChecked) -> setSignUpEnabled(button, isChecked));

		usernameField.addTextChangedListener(new ClearButtonTextWatcher(clearUsernameButton));
		passwordField.addTextChangedListener(new ClearButtonTextWatcher(clearPasswordButton));
		emailField.addTextChangedListener(new ClearButtonTextWatcher(clearEmailButton));

		usernameField.setTypeface(FontManager.INSTANCE.getTypeface(getContext(), "proximanova-thin.otf"));
		passwordField.setTypeface(FontManager.INSTANCE.getTypeface(getContext(), "proximanova-thin.otf"));
		emailField.setTypeface(FontManager.INSTANCE.getTypeface(getContext(), "proximanova-thin.otf"));

		if (usernameField.getText().length() != 0) {
			clearUsernameButton.setVisibility(View.VISIBLE);
		}
		if (passwordField.getText().length() != 0) {
			clearPasswordButton.setVisibility(View.VISIBLE);
		}

		TextView termsView = rootView.findViewById(R.id.textView_sign_up_legal);
		termsView.setMovementMethod(LinkMovementMethod.getInstance());

		rootView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent){
				ViewUtils.hideKeyboardFromView(getView());
				return false;
			}
		});

		return rootView;
	}

	/**
	 * Enables sign up button if checkbox is selected.
	 *
	 * @param buttonView checkbox for enabling/disabling sign up button.
	 * @param isChecked whether check box is checked or not.
	 */
	private void setSignUpEnabled(CompoundButton buttonView, boolean isChecked) {
		signUpButton.setEnabled(isChecked);
	}

	@Override
	public void onResume() {
        super.onResume();
    }

	@Override
	public void onClick(View view) {
        // The keyboard is hidden for every click handled here, including the clear buttons.
        ViewUtils.hideKeyboard(getActivity());
        // Hide keyboard before continuing with other operations

        if (view == backButton) {
            ((FullScreenDialogFragment) getParentFragment()).dismissAllowingStateLoss();
        }
        if (view == clearEmailButton) {
            emailField.setText("");
        }
        if (view == clearPasswordButton) {
            passwordField.setText("");
        }
        if (view == clearUsernameButton) {
            usernameField.setText("");
        }
        // Fields are checked in the order username, password, e-mail, and only the first failing
        // field gets an error. The request is sent only when all checks pass.
        if (view == signUpButton) {
            final String username = usernameField.getText().toString();
            if (!isUsernameLengthValid(username)) {
                // The error shows the current and the minimum length, e.g. "a" gives 1 and 2.
                usernameField.setError(getString(R.string.invalid_username_length, username.length(), minUsernameLength));
            } else if (!isUsernameWithinLimit(username)) {
                // The argument is how far over the limit the text is, e.g. a 23-character username
                // gives 23 - 20 = 3.
                usernameField.setError(getString(R.string.invalid_field_too_long, username.length() - maxUsernameLength));
            } else {
                final String password = passwordField.getText().toString();
                if (!isPasswordLengthValid(password)) {
                    passwordField.setError(getString(R.string.invalid_password_length, password.length(), minPasswordLength));
                } else if (!isPasswordWithinLimit(password)) {
                    passwordField.setError(getString(R.string.invalid_field_too_long, password.length() - maxPasswordLength));
                } else {
                    String email = emailField.getText().toString();
                    if (!isValidEmail(email)) {
                        emailField.setError(getString(R.string.invalid_email_format));
                    } else if (email.length() > SignUpFragment.maxEmailLength) {
                        emailField.setError(getString(R.string.invalid_field_too_long, email.length() - maxEmailLength));
                    } else {
                        // The progress dialog is shown before the request goes out. The button
                        // stays disabled until the callback re-enables it, so a second tap cannot
                        // send a duplicate request.
                        CreateUserCallback createAccountCallback = new CreateUserCallback(username, getContext(), listener);
                        createAccountCallback.showProgress();
                        CallbackAdapter.enqueue(ApiClient.getService().signUp(username, password, email, "android"), createAccountCallback);
                        signUpButton.setEnabled(false);
                        ViewUtils.hideKeyboardFromView(signUpButton);
                    }
                }
            }
        }
    }

	/**
	 * Checks if username is at least the minimum length accepted by api.
	 *
	 * @param username username entered in text field.
	 * @return whether or not entered username is long enough.
	 */
	private static boolean isUsernameLengthValid(String username) {
		return username != null && username.length() >= minUsernameLength;
	}

	/**
	 * Checks if username is within length accepted by api, parameters accepted by api
	 *
	 * @param username username entered in text field.
	 * @return whether or not entered username is within limit.
	 */
	private static boolean isUsernameWithinLimit(String username) {
		return username != null && username.length() <= maxUsernameLength;
	}

	/**
	 * Checks whether password entered is within accepted length.
	 *
	 * @param password password entered by user.
	 * @return true if password is at least / more than the length accepted by api, parameters accepted by api.
	 */
	private static boolean isPasswordLengthValid(String password) {
		return password != null && password.length() >= minPasswordLength;
	}

	/**
	 * Checks whether entered password is within length the application accepts, parameters accepted by api.
	 *
	 * @param password password entered in text field.
	 * @return true if the password is within the limit the application accepts.
	 */
	private static boolean isPasswordWithinLimit(String password) {
		return password != null && password.length() <= maxPasswordLength;
	}

	/**
	 * Check whether the email is a valid e-mail address.
	 *
	 * @param email e-mail typed into the email field.
	 * @return true if email has exactly one '@' symbol not at the start, no spaces, and a domain
	 * after the '@' containing a dot that is neither its first nor its last character.
	 */
	private static boolean isValidEmail(String email) {
		int atIndex;
		int dotIntex;
		int dotIndex2;
		boolean domainValid = false;
		boolean atValid = email.contains("@");
		int countAt = 0;

		for (char ch : email.toCharArray()) {
		    if (ch == '@') {
		        countAt++;
		        if (countAt > 1) {
		            return false;
		        }
            }else if (ch == ' ') {
		        return false;
            }
        }

		// Rejects text with no '@' at all. More than one '@' or any space was already rejected
		// inside the loop.
		if (countAt != 1) {
		    return false;
        }

		atIndex = email.indexOf('@');
		if (atIndex > 0) { // something before the @
			String afterAt = email.substring(atIndex + 1);
			dotIntex = afterAt.indexOf('.');
			dotIndex2 = afterAt.lastIndexOf('.');
			Timber.d("validateEmail: After at: %s, dotIntex: %d, dotIndex2: %d",
					afterAt, dotIntex, dotIndex2);
			domainValid = afterAt.length() >= 3 && afterAt.contains(".") && dotIntex > 0 &&
					dotIndex2 < afterAt.length() - 1;
		}

		return atValid && domainValid;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// If the host does not implement SignUpListener, listener stays null and account
			// creation is not reported.
			listener = (SignUpListener) context;
		} catch (ClassCastException e) {
			Timber.e(e, "Context '%s' does not implement '%s'.",
					context.getClass().getName(),
					SignUpListener.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	public interface SignUpListener {
		/**
		 * Called when account is successfully created.
		 */
		void onAccountCreated();
	}

	/**
	 * Callback used to get results from server after attempting to create username.
	 */
	private class CreateUserCallback extends ProgressDialogCallback<LoginResult> {
		private final String username;
        private final Context context2;
		private final SignUpFragment.SignUpListener listener;

		/**
		 * Callback for creating a new username on Gobi servers.
		 *
		 * @param username The attempted entered username.
		 * @param context Context for creating progress dialog.
		 * @param listener Listener to be notified with event callbacks.
		 */
		public CreateUserCallback(String username, Context context, SignUpFragment.SignUpListener listener) {
			super(context);
			this.username = username;
            this.context2 = context;
			this.listener = listener;
			// The dialog texts are set here so they are in place before showProgress is called.
			ProgressDialog progressDialog = getProgressDialog();
			progressDialog.setTitle(R.string.dialog_title_creating_user);
			progressDialog.setMessage(SignUpFragment.this.getString(R.string.dialog_text_create_user));
		}

		@Override
		public void success(LoginResult result, Response response) {
			super.success(result, response);
			Timber.d("User creation returned: %s", result.getStatus());
			if (!SignUpFragment.this.isDetached()) {
				signUpButton.setEnabled(true);
			}

			if ("success".equals(result.getStatus())) {
				// The typed username is stored, and the token is saved without the emptiness check
				// the login path makes.
				PrefsHelper.saveSignIn(context2, username, result.getToken());
				if (listener != null) {
					listener.onAccountCreated();
				}
			} else {
				if (context2 == null) {
					return;
				}
				// This literal must match the status string sent by the server exactly, spelling
				// included.
				if ("allready exist".equals(result.getStatus())) {
					Toast.makeText(context2, R.string.username_taken, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context2, R.string.user_creation_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void failure(Throwable t) {
			super.failure(t);
			Timber.e(t, "Failed to create username. %s", t.getMessage());
			Toast.makeText(context2, R.string.user_creation_failed, Toast.LENGTH_SHORT).show();
			if (!SignUpFragment.this.isDetached()) {
				signUpButton.setEnabled(true);
			}
		}
	}
}
