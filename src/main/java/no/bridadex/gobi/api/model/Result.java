/*
 * Pairs a status with a message, both set once by the constructor.
 */
package no.bridadex.gobi.api.model;

public class Result
{
    private String status;
    private String message;

    public Result(String status, String message)
    {
        this.status = status;
        this.message = message;
    }

    public String getStatus()
    {
        return status;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * The check is case-sensitive and null-safe: "success" gives true, while "SUCCESS" or null
     * gives false.
     */
    public boolean isSuccess()
    {
        return "success".equals(status);
    }
}
