/*
 * Reads a story name, display name, rewind flag and exit animation from the launching intent, then
 * shows a ViewStoryFragment dialog over a transparent theme. The fragment reports its dismissal
 * through onDismissed, which closes the activity with the stored exit animation. A missing intent
 * or story name is logged and the activity is finished.
 */
package no.bridadex.gobi.sdk.internal.viewstory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.gui.story3.ViewStoryFragment;
import no.bridadex.gobi.sdk.R;
import timber.log.Timber;

/**
 * Activity for hosting a {@link ViewStoryFragment} with a transparent theme.
 */
public class ViewStoryActivity extends AppCompatActivity implements FullScreenDialogFragment.OnDismissListener {

    /**
     * Intent extra keys; onCreate reads each of them.
     */
    private static final String EXTRA_STORY_NAME =
            "no.bridadex.gobi.ViewStoryActivity.storyName";

    private static final String EXTRA_STORY_DISPLAY_NAME =
            "no.bridadex.gobi.ViewStoryActivity.storyDisplayName";

    private static final String EXTRA_USE_REWIND =
            "no.bridadex.gobi.ViewStoryActivity.useRewind";

    private static final String EXTRA_ANIM_FINISH =
            "no.bridadex.gobi.ViewStoryActivity.exitAnim";

    /**
     * Animation resource passed as the exit animation when the dialog is dismissed; 0 when the
     * extra is absent.
     */
    private int exitAnimation;
    private String storyName;
    private String storyDisplayName;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.GobisdkTransparentActivityTheme);

        final Intent intent = getIntent();
        final boolean useRewind;
        if (intent != null) {
            final String name = intent.getStringExtra(EXTRA_STORY_NAME);
            final String displayName = intent.getStringExtra(EXTRA_STORY_DISPLAY_NAME);

            if (name == null) {
                // Shouldn't happen
                Timber.d(new IllegalArgumentException("No story name in intent!"));
                finish();
            } else {
                storyName = name;
                storyDisplayName = displayName;
            }

            // Defaults to false when the extra is absent.
            useRewind = intent.getBooleanExtra(EXTRA_USE_REWIND, false);

            exitAnimation = intent.getIntExtra(EXTRA_ANIM_FINISH, 0);
        } else {
            // This is a bug, abort
            Timber.d(new IllegalStateException("No intent (null)! Activity must be started with an intent"));
            finish();
            useRewind = false;
        }

        ViewStoryFragment storyFragment = ViewStoryFragment.newInstance(storyName, storyDisplayName, 0, useRewind, 3, null);

        // A fragment is built on every create but shown only on a fresh start; after recreation
        // the fragment manager restores the one already showing.
        if (savedInstanceState == null) storyFragment.show(getSupportFragmentManager(), "viewStoryFragment");
    }

    @Override
    public void onDismissed(final FullScreenDialogFragment storyFragment) {
        // Calling overridePendingTransition right after finish replaces the default exit
        // transition; with exitAnimation 0 no exit animation plays.
        finish();
        overridePendingTransition(0, exitAnimation);
    }
}
