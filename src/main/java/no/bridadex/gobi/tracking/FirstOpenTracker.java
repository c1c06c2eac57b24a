package no.bridadex.gobi.tracking;

import jonathanfinerty.once.Once;

import android.content.Context;

public class FirstOpenTracker
{
    /**
     * Passes each first-open key once, in the fixed order below.
     */
    public static void registerFirstOpen(Context context)
    {
        Once.toDo("firstOpenShowCreateOverlay");
        Once.toDo("firstOpenShowFriends");
        Once.toDo("firstOpenWatchStory");
        Once.toDo("firstOpenEditPhotoText");
        Once.toDo("firstOpenTakePicture");
        Once.toDo("firstOpenLongPressedStory");
        Once.toDo("firstOpenMainActivity");
    }
}
