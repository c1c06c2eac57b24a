/*
 * Holds a reply's status and a token string, both read-only here.
 */
package no.bridadex.gobi.api.model;

public class TokenChangedResult
{
    private String status;
    private String token;

    public String getStatus()
    {
        return status;
    }

    public String getToken()
    {
        return token;
    }
}
