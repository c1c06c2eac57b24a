/*
 * Reuses the send-image story list as a single-choice picker and hands the chosen story to callers
 * through clearSearch. A submit puts the first story into an AsyncSubject and dismisses the
 * dialog. The dismiss then completes the subject, and that is what releases the value, because an
 * AsyncSubject emits only on completion.
 */
package no.bridadex.gobi.sticker.picker.ui.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.gui.sendimage.SendImageFragment;

import rx.Single;

import timber.log.Timber;

public class StoryPickerDialog extends SendImageFragment {

	rx.subjects.AsyncSubject<StoryToSendTo> selectedStorySubject = rx.subjects.AsyncSubject.create();

	public StoryPickerDialog() {
		super();
		maxStories = 1;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(R.string.singlePublicStoryPicker_title_choose_group);
	}

	@Override protected boolean isStoryExcluded(StoryToSendTo story) {
		return story.getPrivateType() == 1;
	}

	/**
	 * An empty submission only logs and leaves the dialog open.
	 */
	@Override protected void onStoriesSubmitted(List<StoryToSendTo> stories) {
		if (stories.size() > 0) {
			selectedStorySubject.onNext(stories.get(0));
			dismiss();
		} else {
			Timber.e("No story selected");
		}
	}

	@Override public void onDetach() {
		super.onDetach();
	}

	@Override public boolean screenRatio() {
		isTallScreen();
		return false;
	}

	@Override public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		selectedStorySubject.onCompleted();
	}

	/**
	 * Puts the picker's blurred photo behind the list. A blur that has not finished yet (null)
	 * leaves the background as it is.
	 */
	public void setBlurredBackground(Drawable blurred) {
		if (blurred != null) {
			applyBackground(blurred);
		}
	}

	/**
	 * The Single emits the chosen story once the dialog is dismissed. Dismissing without a choice
	 * completes the subject empty, which toSingle turns into a NoSuchElementException error.
	 */
	public Single<StoryToSendTo> clearSearch() {
		return selectedStorySubject.toSingle();
	}
}
