/*
 * Defines numeric error codes as int constants, one nested interface per area, with each area in
 * its own block of thousands. It also defines an Error value that carries one code and optional
 * string parameters. An Error's identity rests on the code alone, since equals, hashCode and
 * compareTo all use id and ignore params. getReauthorizeError works on bare Integer codes and
 * picks the first one inside the range that the Reauthorize values occupy.
 */
package com.ixlatra.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * Formal list of logically based system errors.
 */
public interface CPErrors {

    /**
     * Comparable to Integer rather than to Error, so it orders itself against a raw code;
     * compareTo(null) throws NullPointerException when the argument is unboxed.
     */
    public static class Error implements Serializable, Comparable<Integer> {

        /**
         * Kept fixed so that serialized Errors stay readable after edits to the class; changing it
         * makes earlier serialized forms fail to deserialize.
         */
        private static final long serialVersionUID = -8756073258536031263L;

        final int id;
        final String[] params;

        /**
         * Because of varargs, new Error(1003) stores an empty params array, while an explicit null
         * array is stored as null.
         */
        public Error(final int id, final String... params) {
            this.id = id;
            this.params = params;
        }

        @Override
        public int hashCode() {
            // Agrees with equals, which compares only id, so two Errors with the same code but
            // different params hash alike and collapse to one entry in a HashSet.
            return id;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof Error) {
                return this.id == ((Error) obj).id;
            }

            return false;
        }

        public int getId() {
            return id;
        }

        public String[] getParams() {
            // Returns the array held since construction, not a copy.
            return params;
        }

        /**
         * This is a simple ordering on the id.
         */
        @Override
        public int compareTo(final Integer o) {
            // For example, id 1003 compared with 2005 gives -1, and compared with 1003 gives 0.
            final int thisVal = this.id;
            final int anotherVal = o;
            return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
        }

        /**
         * Returns the first error in the reauthorize range (2000-2999), or null if there is none.
         */
        public static Integer getReauthorizeError(final Collection<Integer> errors) {
            // Walks the collection in its own iteration order, so [1003, 2005, 2001] yields 2005;
            // a null element throws NullPointerException when unboxed in the comparison.
            for (final Integer e : errors) {
                if (e >= 2000 && e <= 2999) {
                    return e;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            final StringBuilder buffer = new StringBuilder();
            buffer.append("CPErrors.Error[");
            buffer.append("id = ").append(this.id);
            // Arrays.toString prints "null" for a null array, and new Error(1003, "x") prints as
            // "CPErrors.Error[id = 1003, params = [x]]".
            buffer.append(", params = ").append(Arrays.toString(this.params));
            buffer.append("]");

            return buffer.toString();
        }
    }

    interface Login {

        /**
         * Some names repeat across groups with different codes, such as PERMISSION_DENIED as 1019
         * here and 2006 in Reauthorize, so refer to a code through its group.
         */
        int BLOCKED_USERNAME = 1001;
        int INVALID_EMAIL = 1002;
        int INVALID_PASSWORD = 1003;
        int DUPLICATE_ACCOUNT = 1004;
        int INVALID_REGISTRATION_KEY = 1005;
        int DUPLICATE_GUID = 1006;
        int INVALID_NAME = 1007;
        int ANONYMOUS_PEER = 1008;
        int COMPUTER_LIMIT_REACHED = 1009;
        int CPC_VERSION_OLD = 1010;
        int CPC_VERSION_NEW = 1011;
        int INCORRECT_LOGIN_USERNAME = 1012;
        int INCORRECT_LOGIN_PASSWORD = 1013;
        int USERNAME_IS_AN_EMAIL = 1014;
        int LDAP_REQUIRED = 1015;
        int LDAP_ERROR = 1016;
        int DEFERRED_PASSWORD_REQUIRES_LDAP = 1017;
        int INACTIVE_COMPUTER = 1018;
        int PERMISSION_DENIED = 1019;
        int BLOCKED_REGISTRATION = 1020;
        int INVALID_LDAP_LOGIN_USERNAME = 1021;
        int REATTEMPT_LOGIN = 1022;
        int CLIENTS_BLOCKED = 1023;
        int SLAVE_CLUSTER = 1024;
    }

    interface Reauthorize {

        /**
         * All values here fall between 2000 and 2999, the range getReauthorizeError tests; a new
         * reauthorize code outside that range would not be returned by it.
         */
        int INVALID_LOGIN_TOKEN = 2000;
        int INVALID_USERNAME = 2001;
        int INACTIVE_USERNAME = 2002;
        int INVALID_COMPUTER = 2003;
        int SECURITY_KEY_MISMATCH = 2005;
        int PERMISSION_DENIED = 2006;
        int USER_BLOCKED = 2007;
        int INACTIVE_COMPUTER = 2008;
        int DEAUTHORIZED = 2009;
    }

    interface Global {
        int LOGIN_REQUIRED = 3000;
        int CPC_UNAVAILABLE = 3001;
        int SYSTEM = 3002;
        int REQUIRED_UPGRADE = 3003;
        int UPGRADING = 3004;
        int INVALID_MANIFEST_PATH = 3005;
        int BLANK_NAME = 3006;
        int DRIVE_PATH_ALREADY_USED = 3007;
        int PEER_UNAVAILABLE = 3008;
    }

    interface ServerDown {

        int UNKNOWN = 4000;
        int DB_FAILED_TO_INITIALIZE = 4001;
    }

    interface ServerUpgrade {

        int UNKNOWN = 5000;
    }

    interface LicenseActivation {

        int INELIGIBLE_LICENSE = 6000;
        int LICENSE_DOES_NOT_EXIST = 6001;
        int LICENSE_UNAVAILABLE = 6002;
    }

    interface ChangePassword {

        int CURRENT_PASSWORD = 7000;
    }

    interface FriendInvite {

        /**
         * From this group on, codes have five digits, so the area blocks are 10000, 11000 and so
         * on.
         */
        int BLANK_EMAIL = 10001;
        int INVALID_EMAIL = 10002;
        int FRIENDSHIP_ALREADY_EXISTS = 10003;
    }

    interface AccountInformation {

        int LICENSE_KEY_INVALID = 11001;
        int SERVER_ADDRESS_MISSING = 11002;
        int SERVER_ADDRESS_INVALID = 11003;
        int SERVER_SECONDARY_ADDRESS_INVALID = 11004;
    }

    interface PreferencesPanel {

        int MACHINE_NAME_BLANK = 12000;
        int INVALID_DAYS = 12001;
        int BACKUP_WARNING_TOO_LARGE = 12002;
        int MAX_VERSIONS_INVALID = 12003;
        int INVALID_MINUTES = 12004;
        int INVALID_SCAN_TIME = 12005;
        int LOCATION_BIND_FAILED = 12006;
        int NETWORK_PORT_INVALID = 12007;
        int DATA_PASSWORD_ACCOUNT = 12008;
        int INVALID_REGULAR_EXPRESSION = 12009;
        int SECURITY_INVALID_CUSTOM_KEY = 12010;
        int TWITTER_SETUP = 12011;
        int TWITTER_BAD_PIN = 12012;
    }

    interface Restore {

        int NO_SPACE = 13000;
        int READ_ONLY = 13001;
        int INCORRECT_GUEST_PASSWORD = 13002;
        int INVALID_KEY = 13003;
        int INCORRECT_KEY = 13004;
    }

    interface Config {

        int CONFLICTING_CONFIG = 14000;
    }

    interface UseDataPassword {

        int INCORRECT_PASSWORD = 15000;
    }

    interface AddFriendDestination {

        int UNKNONWN_OFFER_CODE = 16000;
        int OWN_COMPUTER = 16001;
    }

    interface Import {

        int ARCHIVE_NOT_FOUND = 17000;
        int ARCHIVE_ALREADY_EXISTS = 17001;
        int INVALID_ARCHIVE = 17002;
    }

    interface Cluster {
        
        int INVALID_SLAVE_RELATIONSHIP = 18000;
        int INVALID_COMPUTER = 18001;
        int INVALID_PROVIDER_RELATIONSHIP = 18002;
        int UNREACHABLE_ADDRESS = 18003;
        int INVALID_MASTER_LICENSE_KEY = 18004;
        int INVALID_EXISTING_SERVER = 18005;
    }
}
