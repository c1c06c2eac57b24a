/*
 * Shows a full-screen legal menu whose buttons open the privacy policy and terms of use pages
 * through ViewUtils.openUrl, start LicenseActivity, or close the dialog. Views are found and their
 * click listeners set in onViewCreated. onResume reports a screen view on the background bus each
 * time the dialog returns to the foreground.
 */
package no.bridadex.gobi.gui.settings.legal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.bridadex.gobi.R;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.gui.settings.activity.LicenseActivity;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.view.CustomFontButton;

public class LegalFragment  extends FullScreenDialogFragment {
    private CustomFontButton privacyPolicyButton;
    private CustomFontButton termsButton;
    private CustomFontButton licenseButton;
    private View exitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_legal, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        privacyPolicyButton = (CustomFontButton) view.findViewById(R.id.button_fragment_legal_privacy_policy);
        termsButton = (CustomFontButton) view.findViewById(R.id.button_fragment_legal_terms_of_use);
        licenseButton = (CustomFontButton) view.findViewById(R.id.button_fragment_legal_license);
        // The exit control is held as a plain View, since only its click listener is used.
        exitButton = view.findViewById(R.id.button_legal_exit);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses dismiss rather than dismissAllowingStateLoss, so it relies on the click
                // arriving before the host's state is saved.
                dismiss();
            }
        });
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.openUrl(getActivity(), "https://appmaker.example/privacy-policy/");
            }
        });
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.openUrl(getActivity(), "https://appmaker.example/terms/");
            }
        });
        licenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the licenses screen as a separate activity launched from this fragment,
                // leaving the dialog in place beneath it.
                startActivity(new Intent(getActivity(), LicenseActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted in onResume rather than onCreate, so each return to this dialog counts as a new
        // view of the "Legal" screen.
        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Legal"));
    }
}
