/*
 * Checked exception holding the id of the node whose fetch failed and the response code, which
 * NodeFetchService forwards in its error broadcast.
 */
package at.drei.cloud.service.node;

import at.drei.cloud.service.DreiCloudResponseCode;

public class NodeFetchException extends Exception {

    // Error data
    private final long mNodeId;
    private final DreiCloudResponseCode mCode;

    public NodeFetchException(long nodeId, DreiCloudResponseCode code){
        super(String.format("Fetch of node '%d' failed with '%d'!", nodeId, code.getNumber()));
        mNodeId = nodeId;
        mCode = code;
    }

    public long getNodeId() {
        return mNodeId;
    }

    public DreiCloudResponseCode getCode(){
        return mCode;
    }
}
