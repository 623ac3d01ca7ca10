/*
 * Carries the username and password for a login. When register is true it also carries the first
 * name, last name and registration key for a new account, along with the server address. All
 * fields are set once through the constructor, except the registration key.
 */
package com.ixlatra.service.ui.message;

/**
 * Logs this computer in to the authority, or registers a new account with it; the server address,
 * if given, names the authority.
 */
public class LoginRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 1678461761733848188L;

    private boolean register;

    private String username;

    private String password;

    private String firstName;

    private String lastName;

    private String registrationKey;

    private String serverAddress;

    public LoginRequestMessage() {
    }

    public LoginRequestMessage(boolean register, String username, String password, String firstName, String lastName, String registrationKey,
                               String serverAddress) {
        this.register = register;
        this.username = username;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.registrationKey = registrationKey;
        this.serverAddress = serverAddress;
    }

    public boolean isRegister() {
        return register;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    /**
     * This is the only setter, so the registration key can be filled in or replaced after
     * construction while every other field keeps its constructor value.
     */
    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Builds the log text from every field except the password, so the password never appears in
     * it; the registration key and server address do appear.
     */
    @Override
    public String toString() {
        return super.toString() + "[register=" + register + ", username=" + username + ", firstName=" + firstName + ", lastName=" + lastName
            + ", registrationKey=" + registrationKey + ", serverAddress=" + serverAddress + "]";
    }
}
