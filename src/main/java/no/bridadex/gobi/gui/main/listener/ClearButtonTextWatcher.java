package no.bridadex.gobi.gui.main.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

/**
 * Shows a field's clear button while the field holds text and hides it when the field is empty.
 */
public class ClearButtonTextWatcher implements TextWatcher {
    private final Button clearButton;

    public ClearButtonTextWatcher(Button clearButton) {
        this.clearButton = clearButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
