/*
 * Carries a request for authentication rules: a login flag, a username and a registration key,
 * plus an LDAP lookup result kept only on the local side. The three message fields are set by the
 * argument constructor or copied from another instance by fromObject. The LDAP result is set only
 * through its setter, and because it is transient it is dropped when the message is serialized.
 */
package com.ixlatra.common.cpc.message;

public class CPCAuthRulesRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 6158439604904433134L;

    private String username; // the computer/agent username
    private boolean login;
    private String registrationKey;

    /**
     * Not serialized or transmitted
     */
    private transient Object ldapLookupResult;

    /**
     * Leaves every field at null or false until fromObject or deserialization fills it.
     */
    public CPCAuthRulesRequestMessage() {}

    public CPCAuthRulesRequestMessage(boolean login, String uname, String regKey) {
        this.login = login;
        this.username = uname;
        this.registrationKey = regKey;
    }

    public boolean isLogin() {
        return login;
    }

    public String getUsername() {
        return username;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public Object getLdapLookupResult() {
        return ldapLookupResult;
    }

    public void setLdapLookupResult(Object result) {
        ldapLookupResult = result;
    }

    /**
     * Casts o, so an object of another type throws ClassCastException and null throws
     * NullPointerException; ldapLookupResult is not copied.
     */
    public void fromObject(Object o) {
        CPCAuthRulesRequestMessage msg = (CPCAuthRulesRequestMessage) o;
        this.login = msg.login;
        this.username = msg.username;
        this.registrationKey = msg.registrationKey;
    }

    /**
     * Returns the same constant as serialVersionUID.
     */
    public long getRemoteId() {
        return 6158439604904433134L;
    }

    /**
     * Leaves out the LDAP lookup result.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append(  "login=").append(login)
            .append(", username=").append(username)
            .append(", registrationKey=").append(registrationKey);
            buffer.append(" ]");
        return buffer.toString();
    }

}
