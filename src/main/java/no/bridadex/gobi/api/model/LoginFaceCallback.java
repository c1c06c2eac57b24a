/*
 * Carries the result of a face login. Every instance has a status; the full constructor also
 * records whether the user exists, plus the username and a token.
 */
package no.bridadex.gobi.api.model;

import logging.log.Logger;

public class LoginFaceCallback
{
    private String status;
    private boolean userExsists;
    private String username;
    private String token;

    public LoginFaceCallback(String status, boolean userExsists, String username, String token)
    {
        Logger.log("Correct constructor");
        this.status = status;
        this.userExsists = userExsists;
        this.username = username;
        this.token = token;
    }

    /**
     * Leaves userExsists false and username and token null, so getUserExists reports false for
     * status-only results.
     */
    public LoginFaceCallback(String status)
    {
        this.status = status;
    }

    public boolean getUserExists()
    {
        return userExsists;
    }

    public String getStatus()
    {
        return status;
    }

    public String getToken()
    {
        return token;
    }

    public String getUsername()
    {
        return username;
    }
}
