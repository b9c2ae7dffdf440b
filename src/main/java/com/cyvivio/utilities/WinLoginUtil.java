/*
 * Holds one Windows logon and its impersonation for the calling thread. impersonateUser logs on
 * with the FQDN's user and domain and then impersonates. close undoes both in reverse order.
 * Impersonation applies per thread, so the same thread should call close, ideally through
 * try-with-resources.
 */
package com.cyvivio.utilities;

import com.cyvivio.datamodel.FQDN;
import com.sun.jna.platform.win32.WinBase;

import java.io.IOException;

import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsImpersonationContext;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

/**
 * Logs a user on with waffle and impersonates it on the current thread until close(). Where the
 * Windows libraries are missing, the link error becomes an IOException so callers that catch
 * Exception see it as a failed logon.
 */
public class WinLoginUtil implements AutoCloseable {

    private IWindowsIdentity identity;
    private IWindowsImpersonationContext context;

    /**
     * Returns this so the call can open a try-with-resources block. Logon failures other than link
     * errors propagate from waffle unchanged.
     */
    public WinLoginUtil impersonateUser(FQDN user, String password) throws IOException {
        try {
            // logon type 8 (network cleartext), default logon provider
            identity = new WindowsAuthProviderImpl().logonDomainUserEx(user.getUserName(), user.getDomainName(), password, WinBase.LOGON32_LOGON_NETWORK_CLEARTEXT, WinBase.LOGON32_PROVIDER_DEFAULT);
            // If impersonate throws, identity is already set, so close still disposes of the
            // token.
            context = identity.impersonate();
        } catch (LinkageError e) {
            throw new IOException("Windows logon is not available: " + e, e);
        }
        return this;
    }

    /**
     * Reverts to the agent's own identity and frees the logon token. A second call does nothing.
     */
    @Override
    public void close() {
        // The revert comes before dispose, so the thread leaves the user's token before that token
        // is freed.
        if (context != null) {
            context.revertToSelf();
            context = null;
        }
        if (identity != null) {
            identity.dispose();
            identity = null;
        }
    }
}
