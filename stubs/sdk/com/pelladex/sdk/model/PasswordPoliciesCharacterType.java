// Stand-in for com.pelladex.sdk.model.PasswordPoliciesCharacterType of the file-storage SDK.
package com.pelladex.sdk.model;

/** Kinds of characters a password must contain. */
public enum PasswordPoliciesCharacterType {
    ALPHA,
    LOWERCASE,
    UPPERCASE,
    NUMERIC,
    SPECIAL
}
