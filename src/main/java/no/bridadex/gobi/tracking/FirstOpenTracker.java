package no.bridadex.gobi.tracking;

import a.a.b_2;

import android.content.Context;

public class FirstOpenTracker
{
    /**
     * Passes each first-open key once, in the fixed order below.
     */
    public static void registerFirstOpen(Context context)
    {
        b_2.a("firstOpenShowCreateOverlay");
        b_2.a("firstOpenShowFriends");
        b_2.a("firstOpenWatchStory");
        b_2.a("firstOpenEditPhotoText");
        b_2.a("firstOpenTakePicture");
        b_2.a("firstOpenLongPressedStory");
        b_2.a("firstOpenMainActivity");
    }
}
