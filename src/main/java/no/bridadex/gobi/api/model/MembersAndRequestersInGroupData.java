/*
 * Groups a group's current members and its pending requesters as GroupMember lists, plus an int
 * admin value. All three are stored as passed to the constructor and returned by reference.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class MembersAndRequestersInGroupData {
    private List<GroupMember> users;
    private int admin;
    private List<GroupMember> requesters;

    public MembersAndRequestersInGroupData(List<GroupMember> users, int admin, List<GroupMember> requesters) {
        this.users = users;
        this.admin = admin;
        this.requesters = requesters;
    }

    public List<GroupMember> getUsers() {
        return users;
    }
    public int getAdmin() {
        return admin;
    }

    public List<GroupMember> getRequesters() {
        return requesters;
    }
}
