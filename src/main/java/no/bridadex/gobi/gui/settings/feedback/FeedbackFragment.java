/*
 * Shows a full-screen feedback form with a message field and an email field, and posts the pair to
 * the server together with the stored username and token. onCreateView keeps the application
 * context and the activity. onViewCreated then finds the views, sets their font, and wires the
 * exit button, the send button and the shared submit callback. Touches on the background hide the
 * soft keyboard, and onResume reports a screen view on the background bus.
 */
package no.bridadex.gobi.gui.settings.feedback;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

public class FeedbackFragment extends FullScreenDialogFragment implements View.OnTouchListener {

    private CustomFontButton sendButton;

    EditText feedbackField;
    EditText emailField;

    /**
     * Application context captured in onCreateView. The submit callback shows its toasts with it,
     * so those toasts do not need the activity to still be attached.
     */
    Context context;
    /**
     * Set in onCreateView and cleared in onDestroyView. The keyboard helpers and onTouch read it,
     * so they expect to run between those two calls.
     */
    FragmentActivity activity;

    private Button exitButton;

    private Callback<Result> submitCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext().getApplicationContext();
        activity = getActivity();
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard before the activity reference is dropped on the next line, because
        // this call needs that reference.
        ViewUtils.hideKeyboard(activity);
        activity = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        exitButton = (Button) view.findViewById(R.id.button_feedback_exit);
        sendButton = (CustomFontButton) view.findViewById(R.id.button_send);
        feedbackField = (EditText) view.findViewById(R.id.text_feedback);
        emailField = (EditText) view.findViewById(R.id.text_mail);

        Typeface typeface = FontManager.INSTANCE.getTypeface(getContext(), "proximanova-thin.otf");

        feedbackField.setTypeface(typeface);
        emailField.setTypeface(typeface);

        view.setOnTouchListener(this);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(activity);
                dismissAllowingStateLoss();
            }
        });

        // Built once per view and reused for every send. On success it clears both fields, so a
        // repeated tap on send hits the empty check instead of sending the same text again.
        submitCallback = new Callback<Result>() {
            @Override
            public void success(Result result, Response response) {
                Toast.makeText(context, R.string.feedback_submitted, Toast.LENGTH_SHORT).show();
                feedbackField.setText("");
                emailField.setText("");
            }

            @Override
            public void failure(Throwable error) {
                Timber.d("Failed to send feedback %s", error.getMessage());
                Toast.makeText(context, "Failed to send Feedback", Toast.LENGTH_SHORT).show();
            }
        };

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = PrefsHelper.getUsername(context);
                final String token = PrefsHelper.getToken(context);

                // Hides the keyboard only while the fragment is still attached to its activity.
                if (!isDetached()) {
                    ViewUtils.hideKeyboard(activity);
                }

                String feedback = feedbackField.getText().toString();
                String mail = emailField.getText().toString();

                // Both fields are required: if either is empty, only a toast is shown and no
                // request is made. Whitespace-only text counts as filled, because
                // TextUtils.isEmpty checks only null or zero length.
                if(TextUtils.isEmpty(feedback) || TextUtils.isEmpty(mail)) {
                    Toast.makeText(context, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
                } else {
                    CallbackAdapter.enqueue(
                            ApiClient.getService().giveFeedback(name, token, mail, feedback),
                            submitCallback);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Feedback"));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final InputMethodManager imm = (InputMethodManager)activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Returns false so the touch is not consumed and the view's other handling still runs.
        return false;
    }
}
