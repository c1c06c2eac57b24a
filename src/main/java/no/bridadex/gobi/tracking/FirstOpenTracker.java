package no.bridadex.gobi.tracking;

import storage.prefs.PreferenceFlags;

import android.content.Context;

public class FirstOpenTracker
{
    /**
     * Passes each first-open key once, in the fixed order below.
     */
    public static void registerFirstOpen(Context context)
    {
        PreferenceFlags.markToDo("firstOpenShowCreateOverlay");
        PreferenceFlags.markToDo("firstOpenShowFriends");
        PreferenceFlags.markToDo("firstOpenWatchStory");
        PreferenceFlags.markToDo("firstOpenEditPhotoText");
        PreferenceFlags.markToDo("firstOpenTakePicture");
        PreferenceFlags.markToDo("firstOpenLongPressedStory");
        PreferenceFlags.markToDo("firstOpenMainActivity");
    }
}
