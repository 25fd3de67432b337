/*
 * Declares saving, removing and reading a single TokenData record.
 */
package at.drei.cloud.data.dao;

import at.drei.cloud.model.TokenData;

public interface TokenDataDao {

    void update(TokenData tokenData);

    void delete();

    TokenData read();
}
