/*
 * Holds a status and an ArrayList of story strings. getData returns the same mutable list that was
 * passed to the constructor.
 */
package no.bridadex.gobi.api.model;

import java.util.ArrayList;

public class GetStartingStoriesResult
{
    private ArrayList<String> data; // list of stories
    private String status;

    public GetStartingStoriesResult(ArrayList<String> data, String status){
        this.data = data;
        this.status = status;
    }

    public ArrayList<String> getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }
}
