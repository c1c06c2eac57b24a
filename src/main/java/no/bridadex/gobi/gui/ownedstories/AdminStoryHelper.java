package no.bridadex.gobi.gui.ownedstories;

import no.bridadex.gobi.auth.Credentials;

/**
 * Lives in the same package so it can set the package-private story field from outside the
 * fragment.
 */
public final class AdminStoryHelper
{

    /**
     * Injects the credentials used for the fragment's API calls.
     *
     * @param f The dialog fragment
     * @param story The credentials to inject
     */
    public static void setStory(final ManageAdminsFragment f, final Credentials story)
    {
        f.story = story;
    }

}
