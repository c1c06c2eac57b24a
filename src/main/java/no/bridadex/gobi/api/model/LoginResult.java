/*
 * Holds a sign-in reply: its status, token and username. The test driver takes the token from a
 * sign-up reply through getToken.
 */
package no.bridadex.gobi.api.model;

public class LoginResult
{
    private String status;
    private String token;
    private String username;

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
