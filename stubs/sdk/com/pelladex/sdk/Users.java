// Stand-in for the file-storage SDK's users API (reached through PelladexClient.users()): avatars.
package com.pelladex.sdk;

import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.internal.Rest;

import java.util.UUID;

public class Users {

    private final Rest mRest;

    Users(PelladexClient client) {
        mRest = client.rest();
    }

    /** The avatar image (PNG) of the user. */
    public byte[] getUserAvatar(long userId, UUID avatarUuid) throws PelladexException {
        return mRest.getBytes(mRest.url("api/v4/users/" + userId + "/avatar/" + avatarUuid).build());
    }
}
