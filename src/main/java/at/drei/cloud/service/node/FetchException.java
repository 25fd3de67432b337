/*
 * Checked exception the fetch tasks use to carry the node id and response code of a failed server
 * request; both values are also formatted into the message.
 */
package at.drei.cloud.service.node;

import at.drei.cloud.service.DreiCloudResponseCode;

public class FetchException extends Exception {

    private final long mNodeId;
    private final DreiCloudResponseCode mCode;

    public FetchException(long nodeId, DreiCloudResponseCode code) {
        super(String.format("Node fetch of node '%d' failed with '%d'!", nodeId, code.getNumber()));
        mNodeId = nodeId;
        mCode = code;
    }

    public long getNodeId() {
        return mNodeId;
    }

    public DreiCloudResponseCode getCode() {
        return mCode;
    }
}
