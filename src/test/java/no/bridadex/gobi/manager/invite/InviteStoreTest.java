/*
 * Exercises InviteStore, whose static methods keep invites in a static field and in preferences
 * under "inviteJson". One test adds invites, reads them by target number and removes them. The
 * other blanks the static field to force a read of stored text that is the JSON literal null. The
 * @After step clears what a test added, because the static list survives into the next test.
 */
package no.bridadex.gobi.manager.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import no.bridadex.gobi.util.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InviteStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The store keeps its invites in a static list, which outlives the test's application. */
    @After
    public void removeTheInvites() {
        // Reading by this number returns both the open invites and those aimed at it, so it covers
        // every invite these tests add.
        for (InviteStore.Invite invite : InviteStore.getInvites(context, "+4712345678")) {
            InviteStore.removeInvite(context, invite);
        }
    }

    @Test
    public void invitesAreAddedReadByTargetAndRemoved() {
        InviteStore.Invite open = new InviteStore.Invite("kari", "1", 10L, "hikers", "g1", null);
        InviteStore.Invite forOla = new InviteStore.Invite("kari", "2", 20L, "runners", "g2", "+4712345678");
        InviteStore.addInvite(context, open);
        InviteStore.addInvite(context, forOla);
        // This invite repeats the first two values of open; the reads below still return only
        // open, not a second entry.
        InviteStore.addInvite(context, new InviteStore.Invite("kari", "1", 99L, "hikers", "other", null));

        // A null target returns only invites with no target, a number returns open invites plus
        // those for that number, and an unknown number gets only the open ones.
        assertEquals(Arrays.asList(open), InviteStore.getInvites(context, null));
        assertEquals(new HashSet<>(Arrays.asList(open, forOla)),
                new HashSet<>(InviteStore.getInvites(context, "+4712345678")));
        assertEquals(Arrays.asList(open), InviteStore.getInvites(context, "+4700000000"));

        InviteStore.removeInvite(context, open);
        // Once open is removed, no invite without a target remains.
        assertTrue(InviteStore.getInvites(context, null).isEmpty());
        assertEquals(Arrays.asList(forOla), InviteStore.getInvites(context, "+4712345678"));
    }

    @Test
    public void invitesStoredAsNullReadBackAsNoInvites() throws Exception {
        PrefsHelper.putString(context, "inviteJson", "null");
        // The store reads the saved text only while it holds no invites in memory.
        Field held = InviteStore.class.getDeclaredField("invites");
        held.setAccessible(true);
        // Clearing the static field leaves no invites in memory, so the next read must parse the
        // stored "null", which yields an empty list.
        held.set(null, null);

        assertTrue(InviteStore.getInvites(context, null).isEmpty());
    }
}
