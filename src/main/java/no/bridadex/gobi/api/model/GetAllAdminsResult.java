/*
 * Holds a list of user names, read through getUsers.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class GetAllAdminsResult
{
    private List<String> users;

    public List<String> getUsers()
    {
        return users;
    }
}
