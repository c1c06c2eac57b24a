/*
 * Holds one member's name, read from either the "user" or the "username" JSON key and written back
 * as "user".
 */
package no.bridadex.gobi.api.model;

import com.google.gson.annotations.SerializedName;

public class GroupMember
{
    @SerializedName(value = "user", alternate = "username")
    String user;

    public GroupMember(String user)
    {
        this.user = user;
    }

    public String getUsername()
    {
        return user;
    }
}
