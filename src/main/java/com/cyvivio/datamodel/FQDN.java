/*
 * Immutable holder for an account's user name and domain; the user name is stored as given and may
 * be null.
 */
package com.cyvivio.datamodel;

/**
 * A user account split into user name and domain. The domain is never null.
 */
public class FQDN {
    private final String userName;
    private final String domainName;

    public FQDN(String userName, String domainName) {
        this.userName = userName;
        this.domainName = domainName == null ? "" : domainName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomainName() {
        return domainName;
    }
}
