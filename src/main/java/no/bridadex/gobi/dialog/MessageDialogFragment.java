package no.bridadex.gobi.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import timber.log.Timber;
import no.bridadex.gobi.R;

/**
 * A message dialog created through {@link Builder}.
 * A button given {@link NoOpClickListener#INSTANCE} dismisses the dialog when pressed.
 */
public class MessageDialogFragment extends DialogFragment {
    private LinearLayout contentLayout;
    private TextView messageView;
    private TextView titleView;
    private Button positiveButton;
    private Button negativeButton;

    private boolean positiveClicked = false;
    private boolean negativeClicked = false;

    private Builder builderParams;
    private ResultListener resultListener;


    public interface ClickListener {
        void onClick(MessageDialogFragment dialog, int which);
    }

    /**
     * A listener that will be notified after dialog has been dismissed
     */
    public interface ResultListener {
        void onResult(MessageDialogFragment dialog, boolean positivePressed, boolean negativePressed);
    }

    public interface ViewCreatedListener {
        void onViewCreated(View view);
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            // The exception is logged and swallowed. A missing builder or title logs an empty
            // title.
            Timber.e(e, "Failed to show dialog with title %s", builderParams == null || builderParams.title == null ? "" : builderParams.title);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title is set empty here because the title text is shown by the title view of the
        // inflated layout.
        Dialog dialog = new android.support.v7.app.AppCompatDialog(getContext(), R.style.GobiDialogStyle);
        dialog.setTitle("");

        return dialog;
    }

    /**
     * Final, so subclasses cannot swap the layout whose view ids are looked up below.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gobicore_gobi_dialog_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        contentLayout = (LinearLayout) view.findViewById(R.id.dialog_content);
        messageView = (TextView) view.findViewById(R.id.dialog_text);
        titleView = (TextView) view.findViewById(R.id.dialog_title);
        positiveButton = (Button) view.findViewById(R.id.dialog_button_ok);
        negativeButton = (Button) view.findViewById(R.id.dialog_button_cancel);

        // builderParams is null when the fragment was not made by Builder.build(), or when this
        // method has already run once. A later view creation then keeps the layout defaults and no
        // result listener is set.
        if(builderParams != null) {
            // initialize views from previously specified builder params

            if(builderParams.titleRes != 0) {
                titleView.setText(builderParams.titleRes);
            } else if (builderParams.title != null) {
                titleView.setText(builderParams.title);
            } else {
                titleView.setVisibility(View.GONE);
            }

            // button type 1 is positive, -1 is negative
            if(builderParams.positiveListener != null) {
                // INSTANCE is swapped for a dismissing listener. Any other listener replaces that
                // behaviour entirely.
                ClickListener listener = builderParams.positiveListener == NoOpClickListener.INSTANCE ? new DismissClickListener() : builderParams.positiveListener;
                positiveButton.setOnClickListener(new ButtonClickListener(listener, this, 1));
                // A text resource of 0 keeps the button text from the layout.
                if(builderParams.positiveTextRes != 0) {
                    positiveButton.setText(builderParams.positiveTextRes);
                }
            } else {
                positiveButton.setVisibility(View.GONE);
            }

            if(builderParams.negativeListener != null) {
                ClickListener listener = builderParams.negativeListener == NoOpClickListener.INSTANCE ? new DismissClickListener() : builderParams.negativeListener;
                negativeButton.setOnClickListener(new ButtonClickListener(listener, this, -1));
                if(builderParams.negativeTextRes != 0) {
                    negativeButton.setText(builderParams.negativeTextRes);
                }
            } else {
                negativeButton.setVisibility(View.GONE);
            }

            // A custom layout is inflated into the content, otherwise a custom view is added.
            if (builderParams.customLayoutRes != 0) {
                // With attach set to true, inflate returns the parent contentLayout, not the root
                // of the custom layout, so the listener receives contentLayout.
                View custom = LayoutInflater.from(view.getContext()).inflate(builderParams.customLayoutRes, contentLayout, true);
                if (builderParams.customViewCreatedListener != null) {
                    builderParams.customViewCreatedListener.onViewCreated(custom);
                }

            } else if (builderParams.customView != null) {
                // customView is ignored whenever customLayoutRes is set.
                contentLayout.addView(builderParams.customView);
            }


            // Message from resource, else from text, else the message view is hidden
            if (builderParams.messageRes != 0) {
                messageView.setText(builderParams.messageRes);

            } else if (builderParams.message != null) {
                messageView.setText(builderParams.message);

            } else {
                messageView.setVisibility(View.GONE);
            }

            // Only replaced when given, so a listener set earlier is kept otherwise.
            if (builderParams.resultListener != null) {
                this.resultListener = builderParams.resultListener;
            }

            // Called last, after all builder values have been applied to the views.
            if (builderParams.viewCreatedListener != null)
                builderParams.viewCreatedListener.onViewCreated(view);

        }

        // we dont need these anymore
        builderParams = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Both flags are false when the dialog closes without a button press. Flags are never
        // reset, so both can be true.
        if (resultListener != null)
            resultListener.onResult(this, positiveClicked, negativeClicked);
    }

    /**
     * The content layout holding the custom layout or view; null before the view is created.
     */
    public View getCustomView() {
        return contentLayout;
    }

    /**
     * which is 1 for positive and -1 for negative. Any other value is only logged.
     */
    protected void recordButtonClick(int which) {
        if (which == 1)
            positiveClicked = true;
        else if (which == -1)
            negativeClicked = true;
        else
            Timber.e("Unknown button type: %s", which);
    }

    /**
     * build() stores this builder itself, not a copy. Setter calls made before the view is created
     * still take effect, and one builder used for two dialogs is shared by both.
     */
    public static final class Builder {

        protected int titleRes;
        protected String title;

        protected int messageRes;
        protected String message;

        protected int customLayoutRes;
        protected View customView;
        protected ViewCreatedListener customViewCreatedListener;

        protected ViewCreatedListener viewCreatedListener;

        protected int negativeTextRes;
        protected ClickListener negativeListener;

        protected int positiveTextRes;
        protected ClickListener positiveListener;

        protected ResultListener resultListener;

        public Builder setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleRes) {
            return setTitleRes(titleRes);
        }

        public Builder setTitleText(String title) {
            return setTitle(title);
        }

        /**
         * Specify a custom layout to be inflated and inserted into the body.
         *
         * @param layoutRes Layout resource.
         * @param listener  Callback that will be notified when this custom view is inflated.
         */
        public Builder setCustomLayout(int layoutRes, ViewCreatedListener listener) {
            this.customLayoutRes = layoutRes;
            this.customViewCreatedListener = listener;
            return this;
        }

        public Builder setViewCreatedListener(ViewCreatedListener listener) {
            this.viewCreatedListener = listener;
            return this;
        }

        /**
         * Set message text from resources
         */
        public Builder setMessageRes(int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        /**
         * Set custom message text
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Links a button from the dialog (OK but in reality described by the textRes) with a listener to be invoked after button click.
         * The button is hidden if no listener is provided.
         */
        public Builder setPositiveButton(int textRes, ClickListener listener) {
            this.positiveTextRes = textRes;
            this.positiveListener = listener;

            return this;
        }

        /**
         * Links a button from the dialog (CANCEL but in reality described by the textRes) with a listener to be invoked after button click.
         * The button is hidden if no listener is provided.
         */
        public Builder setNegativeButton(int textRes, ClickListener listener) {
            this.negativeTextRes = textRes;
            this.negativeListener = listener;

            return this;
        }

        /**
         * A listener that will be notified when the dialog is dismissed, and also specify which button that was pressed.
         */
        public Builder setResultListener(ResultListener resultListener) {
            this.resultListener = resultListener;

            return this;
        }

        /**
         * Creates the dialog fragment. Its views are created once the fragment is shown.
         * @return The created dialog.
         */
        public MessageDialogFragment build() {
            MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.builderParams = this;

            return dialog;
        }
    }

    static final class DismissClickListener implements ClickListener {
        @Override
        public void onClick(MessageDialogFragment dialog, int which) {
            dialog.dismissAllowingStateLoss();
        }
    }

    private static final class ButtonClickListener implements View.OnClickListener {
        private final ClickListener listener;
        private final MessageDialogFragment dialog;
        private final int which;

        public ButtonClickListener(ClickListener listener, MessageDialogFragment dialog, int which) {
            this.listener = listener;
            this.dialog = dialog;
            this.which = which;
        }

        @Override
        public void onClick(View v) {
            // Recorded before the listener runs, so a dismissal the listener triggers already sees
            // the flag in onDismiss.
            dialog.recordButtonClick(which);
            listener.onClick(dialog, 0);

        }
    }

    /**
     * A single enum constant, so the identity check against INSTANCE is reliable.
     */
    public enum NoOpClickListener implements ClickListener {
        INSTANCE;

        @Override
        public void onClick(MessageDialogFragment dialog, int which) {
            // no-op
        }
    }


}
