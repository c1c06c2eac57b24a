/*
 * Wraps a view count that is kept as a String rather than as a number.
 */
package no.bridadex.gobi.api.model;

public class GetViewsOnImageResult
{
    private String count;

    public GetViewsOnImageResult(String count){
        this.count = count;
    }

    public String getCount() {
        return count;
    }
}
