// Stand-in for com.pelladex.sdk.model.Node of the file-storage SDK: a room, folder or file.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONObject;

import java.util.Date;

public class Node {

    private final long mId;
    private final NodeType mType;
    private final String mName;
    private final long mSize;
    private final long mBranchVersion;
    private final Integer mCntChildren;
    private final Long mParentId;
    private final String mParentPath;
    private final String mHash;
    private final Date mCreatedAt;
    private final UserInfo mCreatedBy;
    private final Date mUpdatedAt;
    private final UserInfo mUpdatedBy;
    private final Classification mClassification;
    private final String mNotes;
    private final Integer mCntUploadShares;
    private final Integer mCntDownloadShares;
    private final boolean mEncrypted;
    private final boolean mFavorite;
    private final NodePermissions mPermissions;
    private final String mMediaToken;

    /** Built by the SDK from the server's JSON. */
    public Node(JSONObject json) {
        mId = json.optLong("id");
        mType = NodeType.getByValue(json.optString("type"));
        mName = Json.string(json, "name");
        mSize = json.optLong("size");
        mBranchVersion = json.optLong("branchVersion");
        mCntChildren = Json.intValue(json, "cntChildren");
        mParentId = Json.longValue(json, "parentId");
        mParentPath = Json.string(json, "parentPath");
        mHash = Json.string(json, "hash");
        mCreatedAt = Json.date(json, "createdAt");
        mCreatedBy = new UserInfo(json.optJSONObject("createdBy"));
        mUpdatedAt = Json.date(json, "updatedAt");
        mUpdatedBy = new UserInfo(json.optJSONObject("updatedBy"));
        mClassification = Classification.getByValue(Json.intValue(json, "classification"));
        mNotes = Json.string(json, "notes");
        mCntUploadShares = Json.intValue(json, "cntUploadShares");
        mCntDownloadShares = Json.intValue(json, "cntDownloadShares");
        mEncrypted = json.optBoolean("isEncrypted");
        mFavorite = json.optBoolean("isFavorite");
        mPermissions = new NodePermissions(json.optJSONObject("permissions"));
        mMediaToken = Json.string(json, "mediaToken");
    }

    public long getId() { return mId; }
    public NodeType getType() { return mType; }
    public String getName() { return mName; }
    public long getSize() { return mSize; }
    public long getBranchVersion() { return mBranchVersion; }
    public Integer getCntChildren() { return mCntChildren; }
    /** Null for a room at the top level. */
    public Long getParentId() { return mParentId; }
    /** The names of the ancestors, e.g. "/room/folder/". */
    public String getParentPath() { return mParentPath; }
    public String getHash() { return mHash; }
    public Date getCreatedAt() { return mCreatedAt; }
    public UserInfo getCreatedBy() { return mCreatedBy; }
    public Date getUpdatedAt() { return mUpdatedAt; }
    public UserInfo getUpdatedBy() { return mUpdatedBy; }
    public Classification getClassification() { return mClassification; }
    public String getNotes() { return mNotes; }
    public Integer getCntUploadShares() { return mCntUploadShares; }
    public Integer getCntDownloadShares() { return mCntDownloadShares; }
    public boolean isEncrypted() { return mEncrypted; }
    public boolean isFavorite() { return mFavorite; }
    public NodePermissions getPermissions() { return mPermissions; }
    /** Null when the server makes no scaled images of the node. */
    public String getMediaToken() { return mMediaToken; }
}
