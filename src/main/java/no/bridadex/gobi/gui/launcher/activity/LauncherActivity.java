/*
 * Acts as the entry screen: each time it starts, it opens a Branch session for the intent's link
 * data and then forwards to the main screen when the user is signed in, or to the login screen
 * otherwise, finishing itself without animation. When the Branch callback reports a clicked link
 * that has a groupAdd action, or that names a user or group, it adds an invite stamped with the
 * current time to InviteStore. It then marks the deeplinkAddedToGroup tag with Once and posts a
 * GroupJoinEvent on the main bus for whichever screen is listening.
 */
package no.bridadex.gobi.gui.launcher.activity;

import jonathanfinerty.once.Once;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import timber.log.Timber;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Date;

import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.bus.GroupJoinEvent;
import no.bridadex.gobi.gui.login.activity.LoginActivity;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.manager.invite.InviteStore;
import no.bridadex.gobi.notification.NotificationHelper;
import no.bridadex.gobi.util.PrefsHelper;

import org.json.JSONObject;

public class LauncherActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Timber.d("OnStart");
        // Branch init
        Timber.d("Can handle intent data: %s. Data is: %s", Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    Timber.d("BranchConfig: deep link data: %s", referringParams.toString());
                    // Only payloads from an actual link click are handled; other successful
                    // sessions are just logged.
                    if (referringParams.optBoolean("+clicked_branch_link")) {

                        String username = referringParams.optString("username");
                        String groupName = referringParams.optString("group");
                        String groupDisplayName = referringParams.optString("story_display_name");
                        // A missing id falls back to the string false, which is then mapped to
                        // null, so the invite and event carry a null group id in that case.
                        String groupId = referringParams.optString("id", "false");
                        if ("false".equals(groupId)) {
                            groupId = null;
                        }

                        if ("groupAdd".equals(referringParams.optString("action"))) {

                            InviteStore.Invite invite = new InviteStore.Invite(username, groupId, new Date().getTime(),
                                    groupName, groupDisplayName, null);
                            InviteStore.addInvite(LauncherActivity.this, invite);
                            Once.toDo("deeplinkAddedToGroup");
                            BusProvider.getMainBus().post(new GroupJoinEvent(username, groupName, groupId));

                        } else {
                            // Without a groupAdd action, a link still counts as an invite when it
                            // names a user or a group; optString returns an empty string for
                            // missing keys, so both being empty means there is nothing to store.
                            if (!"".equals(username) || !"".equals(groupName)) {
                                //it's an invite
                                InviteStore.Invite invite = new InviteStore.Invite(username, groupId, new Date().getTime(),
                                        groupName, groupDisplayName, null);
                                InviteStore.addInvite(LauncherActivity.this, invite);
                                Once.toDo("deeplinkAddedToGroup");
                                BusProvider.getMainBus().post(new GroupJoinEvent(username, groupName, groupId));

                            }

                        }

                    }

                } else {
                    Timber.e("Branch init failed. Message: %s. Error code: %s", error.getMessage(), error.getErrorCode());
                }
            }
        }, getIntent().getData(), this), getIntent().getData());

        // Runs straight after initSession returns, without waiting for the callback, so forwarding
        // does not depend on Branch answering.
        launchInitialScreen();
    }

    @Override
    public void onNewIntent(Intent intent) {
        this.setIntent(intent);
        this.setIntent(intent);
    }

    private void launchInitialScreen() {
        // Check if user is signed in and start corresponding activity
        if (PrefsHelper.isSignedIn(this)) {
            NotificationHelper.startTokenRegistrationIfMissing(this);

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            TaskStackBuilder.create(this)
                    .addNextIntent(intent)
                    .startActivities();
            // Zeroing the transition both after starting the next activity and after finish
            // suppresses the opening and closing animations.
            overridePendingTransition(0, 0);

            finish();
            overridePendingTransition(0, 0);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            TaskStackBuilder.create(this)
                    .addNextIntent(intent)
                    .startActivities();
            overridePendingTransition(0, 0);

            finish();
            overridePendingTransition(0, 0);
        }
    }

}
