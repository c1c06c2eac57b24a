/*
 * Shows a full-screen form for applying for view-only access, with email, usernames and reason
 * fields. It submits the email and reason, together with the stored username and token, through
 * requestViewOnlyStory. onViewCreated finds the views, sets the font, and wires the exit button,
 * the apply button and a submit callback that reports the outcome in a toast. The activity and
 * context are fetched with getActivity and getContext each time, and the callback checks them for
 * null before touching the UI. Touches on the background hide the soft keyboard.
 */
package no.bridadex.gobi.gui.settings.viewonly;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import timber.log.Timber;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.util.sticker.FontManager;
import no.bridadex.gobi.view.CustomFontButton;

import retrofit.Callback;

import retrofit2.Response;

public class ViewOnlyFragment extends FullScreenDialogFragment implements View.OnTouchListener {

    private CustomFontButton applyButton;
    private Button exitButton;

    private EditText emailField;
    private EditText usernamesField;
    private EditText reasonField;

    private Callback<Result> submitCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_only, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard as the form's views are torn down, so it does not stay open over
        // whatever is shown next.
        ViewUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Touches on the root view go to onTouch, which hides the keyboard.
        view.setOnTouchListener(this);

        exitButton = (Button) view.findViewById(R.id.button_view_only_exit);
        applyButton = (CustomFontButton) view.findViewById(R.id.button_apply);
        emailField = (EditText) view.findViewById(R.id.text_mail);
        usernamesField = (EditText) view.findViewById(R.id.text_usernames);
        reasonField = (EditText) view.findViewById(R.id.text_reason);

        Typeface typeface = FontManager.INSTANCE.getTypeface(getContext(), "proximanova-thin.otf");

        emailField.setTypeface(typeface);
        usernamesField.setTypeface(typeface);
        reasonField.setTypeface(typeface);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(getActivity());
                dismiss();
            }
        });

        submitCallback = new Callback<Result>() {
            @Override
            public void success(Result result, Response response) {
                // The reply can arrive after the fragment has left its activity. In that case
                // nothing is shown and the fields are left alone.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.apply_view_only_submit, Toast.LENGTH_SHORT).show();
                emailField.setText("");
                reasonField.setText("");
                usernamesField.setText("");
            }

            @Override
            public void failure(Throwable error) {
                Timber.d("error %s", error.getMessage());
                // Logs first, then shows the toast only while a context is still available.
                if (getContext() == null) {
                    return;
                }
                Toast.makeText(getContext(), "Failed to send", Toast.LENGTH_SHORT).show();
            }
        };

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(getActivity());
                // read but not sent with the request
                final String usernames = usernamesField.getText().toString();
                final String email = emailField.getText().toString();
                final String reason = reasonField.getText().toString();


                // Email and reason are required, while the usernames field may be empty. If either
                // required field is empty, only a toast is shown and no request is made.
                if(TextUtils.isEmpty(email) || TextUtils.isEmpty(reason)) {
                    Toast.makeText(getActivity(), R.string.apply_view_only_invalid, Toast.LENGTH_SHORT).show();
                } else {
                    // The account username and token are read only when a request is actually
                    // sent.
                    final String user = PrefsHelper.getUsername(getContext());
                    final String token = PrefsHelper.getToken(getContext());

                    CallbackAdapter.enqueue(
                            ApiClient.getService().requestViewOnlyStory(user, token, email, reason),
                            submitCallback);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported as the "Apply for Approved" screen each time the dialog resumes.
        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Apply for Approved"));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Returns false so the touch still goes on to the view's other handling.
        return false;
    }
}
