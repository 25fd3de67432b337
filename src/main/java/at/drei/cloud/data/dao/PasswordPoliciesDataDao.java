/*
 * Reads, stores and deletes PasswordPoliciesData records keyed by a long id.
 */
package at.drei.cloud.data.dao;

import at.drei.cloud.model.PasswordPoliciesData;

public interface PasswordPoliciesDataDao {

    void update(PasswordPoliciesData data);

    void delete(final long id);

    PasswordPoliciesData read(final long id);
}
