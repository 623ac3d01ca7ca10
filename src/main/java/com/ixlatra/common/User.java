package com.ixlatra.common;

import com.renrilin.utils.LangUtils;

import java.io.Serializable;

/**
 * A user of the social network: this computer's user, the authority's user, or a friend. The
 * authority sends the users in its social network messages; the friendship flags tell where an
 * invitation between this user and that one stands.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private int userId;
    private String username;
    private String firstName;
    private String lastName;
    private String nickname;
    private String email;
    private String orgName;
    private int orgId;
    private int parentOrgId;

    /** Bytes this user offers to friends' computers. */
    private long offeredBytes;

    /** The username came from the authority settings of the config, not from the authority. */
    private boolean usernameFromAuthorityLocationConfig;

    // friendship, as the authority sees it
    private boolean invited;
    private boolean friendshipInitiator;
    private boolean accepted;
    private boolean offered;
    private boolean requestForSpace;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * @return the nickname, else the first and last name, else the username
     */
    public String getDisplayName() {
        if (LangUtils.hasValue(nickname)) {
            return nickname;
        }
        final String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        if (name.length() > 0) {
            return name;
        }
        return username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getOrgId() {
        return orgId;
    }

    public int getParentOrgId() {
        return parentOrgId;
    }

    public long getOfferedBytes() {
        return offeredBytes;
    }

    public void setUsernameFromAuthorityLocationConfig(boolean usernameFromAuthorityLocationConfig) {
        this.usernameFromAuthorityLocationConfig = usernameFromAuthorityLocationConfig;
    }

    /**
     * @return true if this user and the user of this computer are invited to be friends, and the
     *         invitation is not yet accepted
     */
    public boolean isInvited() {
        return invited;
    }

    /**
     * @return true if this user sent the invitation
     */
    public boolean isFriendshipInitiator() {
        return friendshipInitiator;
    }

    /**
     * @return true if the friendship was accepted
     */
    public boolean isAccepted() {
        return accepted;
    }

    /**
     * @return true if the user of this computer offered this user space to back up to
     */
    public boolean isOffered() {
        return offered;
    }

    public void setOffered(boolean offered) {
        this.offered = offered;
    }

    /**
     * @return true if this user asks for space to back up to on this user's computers
     */
    public boolean isRequestForSpace() {
        return requestForSpace;
    }

    @Override
    public String toString() {
        return "User[userId=" + userId + ", username=" + username + ", email=" + email + ", displayName=" + getDisplayName() + ", orgName=" + orgName
                + ", orgId=" + orgId + ", parentOrgId=" + parentOrgId + ", offeredBytes=" + offeredBytes
                + ", usernameFromAuthorityLocationConfig=" + usernameFromAuthorityLocationConfig + ", invited=" + invited
                + ", friendshipInitiator=" + friendshipInitiator + ", accepted=" + accepted + ", offered=" + offered
                + ", requestForSpace=" + requestForSpace + "]";
    }
}
