/*
 * Keeps invites in a static in-memory set that is lazily loaded from a JSON string in shared
 * preferences and rewritten in full after every add or remove. All public methods take the same
 * lock and load the set on first use. The cache is therefore shared process-wide, and later calls
 * ignore preference changes made elsewhere. Lookups filter by invited phone number, and set
 * membership follows Invite's equality, which ignores the group id and timestamp.
 */
package no.bridadex.gobi.manager.invite;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import no.bridadex.gobi.util.PrefsHelper;
import timber.log.Timber;

/**
 * SharedPreferences based storage for invites.
 */
public class InviteStore {
    /**
     * Null until first access; after that, it is the single source that every save serializes.
     */
    private static HashSet<Invite> invites;

    public static void addInvite(Context context, Invite invite) {
        synchronized (GsonHolder.lock) {
            if (invites == null) {
                loadInvites(context);
            }
            // HashSet.add keeps the existing element when an equal one is present, so re-adding an
            // invite that differs only in groupId or timestamp leaves the old one stored, though
            // the save still runs.
            invites.add(invite);
            saveInvites(context);
        }
    }

    public static List<Invite> getInvites(Context context, String forPhoneNumber) {
        synchronized (GsonHolder.lock) {
            if (invites == null) {
                loadInvites(context);
            }
            List<Invite> inv = new ArrayList<>(1);
            // With no number, only open invites (no invited user) match; with a number, open
            // invites plus those addressed exactly to it match. For example, for 555 an invite to
            // 555 and one to nobody are returned, but one to 777 is not.
            if (forPhoneNumber == null) {
                for (Invite i : invites) {
                    if (i.getInvitedUser() == null) {
                        inv.add(i);
                    }
                }
            } else {
                for (Invite i : invites) {
                    String invitedUser = i.getInvitedUser();
                    if (invitedUser == null || forPhoneNumber.equals(invitedUser)) {
                        inv.add(i);
                    }
                }
            }
            // Returns a new list, so callers may modify it without affecting the stored set.
            return inv;
        }
    }

    public static void removeInvite(Context context, Invite invite) {
        synchronized (GsonHolder.lock) {
            if (invites == null) {
                loadInvites(context);
            }
            invites.remove(invite);
            saveInvites(context);
        }
    }

    /**
     * Save invites to SharedPreferences.
     * Called while holding the lock.
     */
    private static void saveInvites(Context context) {
        if (invites != null) {
            String json = GsonHolder.inviteSetAdapter.toJson(invites);
            PrefsHelper.putString(context, "inviteJson", json);
        }
    }

    /**
     * Load invites from SharedPreferences.
     * Called while holding the lock.
     */
    private static void loadInvites(Context context) {
        try {
            SharedPreferences prefs = PrefsHelper.getPrefs(context);
            // A missing key defaults to an empty JSON array, which decodes to an empty set.
            String json = prefs.getString("inviteJson", "[]");
            invites = GsonHolder.inviteSetAdapter.fromJson(json);
        } catch (IOException e) {
            Timber.e(e, "Failed to deserialize invites");
        }
        // Covers a decode failure, which leaves the field null, and a stored JSON null.
        if (invites == null) {
            invites = new HashSet<>();
        }
    }

    public static final class Invite {
        private final String groupName;
        private final String groupId;
        private final String invitedUser;
        private final String invitedByUsername;
        private String inviteId;
        private long invitedOnTimestamp;

        public Invite(String invitedByUsername, String inviteId, long invitedOnTimestamp,
                      String groupName, String groupId, String invitedUser) {
            this.invitedByUsername = invitedByUsername;
            this.inviteId = inviteId;
            this.invitedOnTimestamp = invitedOnTimestamp;
            this.groupName = groupName;
            this.groupId = groupId;
            this.invitedUser = invitedUser;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getGroupId() {
            return groupId;
        }

        /**
         * The group's display name: LauncherActivity stores it in the groupId slot.
         */
        public String getGroupTitle() {
            return groupId;
        }

        public String getInvitedUser() {
            return invitedUser;
        }

        public String getInviteId() {
            return inviteId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Invite invite = (Invite) o;

            // Equality uses groupName, invitedUser, invitedByUsername and inviteId only, matching
            // hashCode, so invites differing only in groupId or invitedOnTimestamp count as the
            // same.
            if (!groupName.equals(invite.groupName)) return false;
            if (invitedUser != null ? !invitedUser.equals(invite.invitedUser) : invite.invitedUser != null)
                return false;
            if (invitedByUsername != null ? !invitedByUsername.equals(invite.invitedByUsername)
                    : invite.invitedByUsername != null) return false;
            return inviteId != null ? inviteId.equals(invite.inviteId) : invite.inviteId == null;

        }

        @Override
        public int hashCode() {
            int result = groupName.hashCode();
            result = 31 * result + (invitedUser != null ? invitedUser.hashCode() : 0);
            result = 31 * result + (invitedByUsername != null ? invitedByUsername.hashCode() : 0);
            result = 31 * result + (inviteId != null ? inviteId.hashCode() : 0);
            return result;
        }

        @Override public String toString() {
            return "GroupInvite{"
                    + "groupName='" + groupName + '\''
                    + ", invitedUser='" + invitedUser + '\''
                    + ", invitedByUsername='" + invitedByUsername + '\''
                    + ", inviteId='" + inviteId + '\''
                    + ", invitedOnTimestamp=" + invitedOnTimestamp + '}';
        }
    }

    /**
     * Holder class whose fields the JVM initializes on first use of any of them, giving one Gson,
     * one set adapter and the lock shared by every InviteStore method.
     */
    private static final class GsonHolder {
        private static final Gson gson = new Gson();
        /**
         * The TypeToken keeps the HashSet<Invite> generic type so Gson can build and read the set
         * with its element type.
         */
        private static final TypeAdapter<HashSet<Invite>> inviteSetAdapter = gson.getAdapter(
                new TypeToken<HashSet<Invite>>() {}
        );
        private static final Object lock = new Object();
    }
}
