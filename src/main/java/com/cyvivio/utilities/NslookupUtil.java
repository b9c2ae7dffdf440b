/*
 * Turns an account name in one of three written forms into an FQDN of user name and domain,
 * choosing the form by which separator is found first.
 */
package com.cyvivio.utilities;

import com.cyvivio.datamodel.FQDN;

import org.apache.commons.lang3.StringUtils;

/**
 * Splits an account name into user and logon domain.
 */
public class NslookupUtil {
    // the logon domain of a local account
    private static final String LOCAL_MACHINE = ".";

    private NslookupUtil() {
    }

    /**
     * DOMAIN\\user gives DOMAIN; user@dns.domain gives the first DNS label, upper-cased, as the
     * NetBIOS domain; a bare user gives "." (this machine). A null or empty name has no
     * domain ("").
     */
    public static FQDN parseUserName(String user) {
        if (StringUtils.isEmpty(user)) {
            return new FQDN(StringUtils.defaultString(user), "");
        }
        int slash = user.indexOf('\\');
        if (slash >= 0) {
            return new FQDN(user.substring(slash + 1), user.substring(0, slash));
        }
        int at = user.indexOf('@');
        if (at >= 0) {
            return new FQDN(user.substring(0, at), StringUtils.substringBefore(user.substring(at + 1), ".").toUpperCase());
        }
        return new FQDN(user, LOCAL_MACHINE);
    }
}
