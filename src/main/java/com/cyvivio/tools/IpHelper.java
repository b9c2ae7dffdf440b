/*
 * Static utility that decides whether a name or address refers to this host by resolving it and
 * checking each resolved address.
 */
package com.cyvivio.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpHelper {
    private static final Logger logger = LoggerFactory.getLogger(IpHelper.class);

    private IpHelper() {
    }

    /**
     * True when the host name or address resolves to a loopback or wildcard address, or to an
     * address bound to one of this host's network interfaces. A name that does not resolve is not
     * local.
     */
    public static boolean isLocalAddress(String hostOrIp) {
        try {
            // Every resolved address is tried, so a name with one local address among several
            // counts as local.
            for (InetAddress address : InetAddress.getAllByName(hostOrIp)) {
                if (address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null) {
                    return true;
                }
            }
        } catch (IOException e) {
            logger.warn("Cannot resolve {}: {}", hostOrIp, e.toString());
        }
        return false;
    }
}
