/*
 * Binds the Advapi32 LSA functions through JNA and uses them to add one user right to an account.
 * The account name becomes a SID, and a local policy handle is opened with create-account and
 * lookup-names access. The right is then added as a counted UTF-16 string, and the handle is
 * closed whatever the outcome. Status values are converted to Win32 error codes only for logging.
 */
package com.cyvivio.security;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grants an account the "Log on as a service" right through the LSA policy API of Advapi32.
 */
public class SeServiceLogonRight {

    private static final Logger logger = LoggerFactory.getLogger(SeServiceLogonRight.class);
    private static final String RIGHT = "SeServiceLogonRight";
    private static final int POLICY_CREATE_ACCOUNT = 0x10;
    private static final int POLICY_LOOKUP_NAMES = 0x800;

    /**
     * JNA lays out the native fields in this listed order, so the order must match the native
     * structure.
     */
    @Structure.FieldOrder({"Length", "MaximumLength", "Buffer"})
    public static class LSA_UNICODE_STRING extends Structure {
        public short Length;
        public short MaximumLength;
        public WString Buffer;
    }

    @Structure.FieldOrder({"Length", "RootDirectory", "ObjectName", "Attributes", "SecurityDescriptor", "SecurityQualityOfService"})
    public static class LSA_OBJECT_ATTRIBUTES extends Structure {
        public int Length;
        public Pointer RootDirectory;
        public Pointer ObjectName;
        public int Attributes;
        public Pointer SecurityDescriptor;
        public Pointer SecurityQualityOfService;
    }

    interface Lsa extends StdCallLibrary {
        /**
         * If the library fails to load, the failure surfaces as a LinkageError when Lsa is first
         * used, and setSeServiceLogonRight catches it.
         */
        Lsa INSTANCE = Native.load("Advapi32", Lsa.class, W32APIOptions.DEFAULT_OPTIONS);

        int LsaOpenPolicy(LSA_UNICODE_STRING systemName, LSA_OBJECT_ATTRIBUTES objectAttributes, int desiredAccess, PointerByReference policyHandle);

        int LsaAddAccountRights(Pointer policyHandle, WinNT.PSID accountSid, LSA_UNICODE_STRING userRights, int countOfRights);

        int LsaClose(Pointer policyHandle);

        int LsaNtStatusToWinError(int status);
    }

    /**
     * Returns true when the right was granted (or was already held). Failures, including a
     * missing native library, are logged and give false.
     */
    public boolean setSeServiceLogonRight(String user) {
        try {
            // Throws when the name cannot be resolved; the outer catch turns that into false.
            WinNT.PSID sid = new WinNT.PSID(Advapi32Util.getAccountByName(user).sid);
            LSA_OBJECT_ATTRIBUTES attributes = new LSA_OBJECT_ATTRIBUTES();
            // The structure's own size must be in Length before the call.
            attributes.Length = attributes.size();
            PointerByReference policy = new PointerByReference();
            // A null system name opens the policy of the local machine.
            int status = Lsa.INSTANCE.LsaOpenPolicy(null, attributes, POLICY_CREATE_ACCOUNT | POLICY_LOOKUP_NAMES, policy);
            if (status != 0) {
                logger.error("LsaOpenPolicy failed, error {}", Lsa.INSTANCE.LsaNtStatusToWinError(status));
                return false;
            }
            try {
                LSA_UNICODE_STRING right = new LSA_UNICODE_STRING();
                right.Buffer = new WString(RIGHT);
                // Length counts bytes without a terminator, at two bytes per UTF-16 char: the
                // 19-char name gives 38, and MaximumLength 40.
                right.Length = (short) (RIGHT.length() * 2);
                right.MaximumLength = (short) (right.Length + 2);
                status = Lsa.INSTANCE.LsaAddAccountRights(policy.getValue(), sid, right, 1);
            } finally {
                Lsa.INSTANCE.LsaClose(policy.getValue());
            }
            // status now holds the LsaAddAccountRights result, which is checked only after the
            // handle has been closed.
            if (status != 0) {
                logger.error("LsaAddAccountRights {} for {} failed, error {}", RIGHT, user, Lsa.INSTANCE.LsaNtStatusToWinError(status));
                return false;
            }
            logger.info("{} granted to {}", RIGHT, user);
            return true;
        } catch (Exception | LinkageError e) {
            logger.error("Cannot grant {} to {}", RIGHT, user, e);
            return false;
        }
    }
}
