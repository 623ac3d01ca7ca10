package com.ixlatra.common;

import com.renrilin.messaging.Location;
import com.renrilin.utils.LangUtils;

/**
 * Where the authority is, and the account details the settings give for registering with it.
 */
public class AuthorityLocation extends Location {

    private static final long serialVersionUID = -6320447193860532921L;

    /**
     * In a configured username, stands for the name of this computer's user, which the service
     * learns at start or from the desktop.
     */
    public static final String USERNAME_PARAM = "${username}";

    private String secondaryAddress;
    private String username;
    private String machineUsername;
    private String password;
    private String registrationKey;
    private boolean hideAddress = true;

    public AuthorityLocation() {
    }

    /**
     * @return a copy, or a new AuthorityLocation when other is null
     */
    public static AuthorityLocation copy(AuthorityLocation other) {
        final AuthorityLocation a = new AuthorityLocation();
        if (other != null) {
            a.setAddress(other.getAddress());
            a.setPort(other.getPort());
            a.secondaryAddress = other.secondaryAddress;
            a.username = other.username;
            a.machineUsername = other.machineUsername;
            a.password = other.password;
            a.registrationKey = other.registrationKey;
            a.hideAddress = other.hideAddress;
        }
        return a;
    }

    public String getSecondaryAddress() {
        return secondaryAddress;
    }

    public void setSecondaryAddress(String secondaryAddress) {
        this.secondaryAddress = secondaryAddress;
    }

    /**
     * @return the configured username with the machine username in place of USERNAME_PARAM, or
     *         null while that parameter is missing
     */
    public String getUsername() {
        if (isMissingParam()) {
            return null;
        }
        return username != null && machineUsername != null ? username.replace(USERNAME_PARAM, machineUsername) : username;
    }

    public String getConfiguredUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMachineUsername() {
        return machineUsername;
    }

    /**
     * Takes the name of this computer's user when the configured username asks for it.
     * 
     * @return true when the stored machine username changed
     */
    public boolean useMachineUsername(String name) {
        if (username == null || !username.contains(USERNAME_PARAM) || !LangUtils.hasValue(name)
                || name.equals(machineUsername)) {
            return false;
        }
        machineUsername = name;
        return true;
    }

    /**
     * @return true when the configured username waits for the machine username
     */
    public boolean isMissingParam() {
        return username != null && username.contains(USERNAME_PARAM) && machineUsername == null;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return true when the password is the deferred placeholder, to be checked by the directory
     *         at login
     */
    public boolean isPasswordDeferred() {
        return CPConstant.DEFERRED_PASSWORD.equals(password);
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    /**
     * @return true when the settings give all a registration needs: username, password and key
     */
    public boolean isAutoRegister() {
        return LangUtils.hasValue(username) && LangUtils.hasValue(password) && LangUtils.hasValue(registrationKey);
    }

    public boolean isHideAddress() {
        return hideAddress;
    }

    public void setHideAddress(boolean hideAddress) {
        this.hideAddress = hideAddress;
    }

    @Override
    public String toString() {
        return "AuthorityLocation[address=" + getFullAddress() + ", secondaryAddress=" + secondaryAddress + ", username="
                + username + ", machineUsername=" + machineUsername + ", password=" + (password != null ? "****" : null)
                + ", registrationKey=" + registrationKey + ", hideAddress=" + hideAddress + "]";
    }
}
