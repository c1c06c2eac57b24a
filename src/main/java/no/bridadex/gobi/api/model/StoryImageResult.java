package no.bridadex.gobi.api.model;

public class StoryImageResult
{
    private String status;
    private String message;
    private StoryImageData data;

    public String getStatus()
    {
        return status;
    }

    public String getMessage()
    {
        return message;
    }

    public StoryImageData getData()
    {
        return data;
    }
}
