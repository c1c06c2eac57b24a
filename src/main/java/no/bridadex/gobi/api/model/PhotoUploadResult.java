/*
 * Reports an upload outcome as a status plus the stored image name. The name is read from either
 * "image" or "name" and written as "image".
 */
package no.bridadex.gobi.api.model;

import com.google.gson.annotations.SerializedName;

public class PhotoUploadResult
{
    private String status;

    @SerializedName(value = "image", alternate = "name")
    private String image;

    /**
     * The status-only form leaves image null, so getImage returns null for such results.
     */
    public PhotoUploadResult(String status)
    {
        this.status = status;
    }
    public PhotoUploadResult(String status, String image)
    {
        this.status = status;
        this.image = image;
    }

    public String getStatus()
    {
        return status;
    }

    private void setStatus(String status)
    {
        this.status = status;
    }

    public String getImage()
    {
        return image;
    }

    private void setImage(String image)
    {
        this.image = image;
    }
}
