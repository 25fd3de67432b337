package at.drei.cloud.service.node;

import at.drei.cloud.service.DreiCloudResponseCode;

public class NodeSyncException extends Exception
{

    /**
     * Error information
     */
    private final long mNodeId;
    private final DreiCloudResponseCode mCode;


    /**
     * Constructor
     *
     * @param nodeId error node id
     * @param code error code
     */
    public NodeSyncException(long nodeId, DreiCloudResponseCode code) {
        // code must be non-null because its number goes into the message. For example, node 42
        // with code 5 gives "Sync of node '42' failed with '5'!".
        super(String.format("Sync of node '%d' failed with '%d'!", nodeId, code.getNumber()));

        // set error information
        mNodeId = nodeId;
        mCode   = code;
    }


    /**
     * Getters
     */
    public long getNodeId() {
        return mNodeId;
    }
    public DreiCloudResponseCode getCode() {
        return mCode;
    }

}
