/*
 * Checked exception carrying the path that failed to fetch and the response code, which
 * PathFetchService turns into an error broadcast.
 */
package at.drei.cloud.service.node;

import at.drei.cloud.service.DreiCloudResponseCode;

public class PathFetchException extends Exception
{
    private final String mPath;
    private final DreiCloudResponseCode mCode;

    public PathFetchException(String path, DreiCloudResponseCode code)
    {
        // The message includes the path and the code's number.
        super(String.format("Fetch of path '%s' failed with '%d'!", path, code.getNumber()));

        this.mPath = path;
        this.mCode = code;
    }

    public String getPath()
    {
        return mPath;
    }

    public DreiCloudResponseCode getCode()
    {
        return mCode;
    }
}
