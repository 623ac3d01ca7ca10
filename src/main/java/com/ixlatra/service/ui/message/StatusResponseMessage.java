/*
 * Carries the service's answer to a desktop client's first query: the user, the authority
 * location, the channel-partner and upgrading flags, an optional password hash, the licence
 * standing as an UpdateLicenseMessage, the locale and the website host. Every field is set only
 * through the eight-argument constructor and read through getters. There are no setters, so the
 * message is fixed once built.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.User;

/**
 * The answer to a desktop client's StatusQueryMessage: the user, the authority, the licence and
 * the settings the client starts with.
 */
public class StatusResponseMessage extends ServiceMessage {

    private static final long serialVersionUID = -9102038140871128188L;

    private User user;

    private AuthorityLocation authority;

    private boolean channelPartner;

    private boolean upgrading;

    /** the password hash for auto login, or null */
    private String password;

    /**
     * Nests a whole UpdateLicenseMessage, so its toString text appears inside this message's.
     */
    private UpdateLicenseMessage license;

    private String locale;

    private String websiteHost;

    public StatusResponseMessage() {
    }

    public StatusResponseMessage(User user, AuthorityLocation authority, boolean channelPartner, boolean upgrading, String password,
                                 UpdateLicenseMessage license, String locale, String websiteHost) {
        this.user = user;
        this.authority = authority;
        this.channelPartner = channelPartner;
        this.upgrading = upgrading;
        this.password = password;
        this.license = license;
        this.locale = locale;
        this.websiteHost = websiteHost;
    }

    public User getUser() {
        return user;
    }

    public AuthorityLocation getAuthority() {
        return authority;
    }

    public boolean isChannelPartner() {
        return channelPartner;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public String getPassword() {
        return password;
    }

    public UpdateLicenseMessage getLicense() {
        return license;
    }

    public String getLocale() {
        return locale;
    }

    public String getWebsiteHost() {
        return websiteHost;
    }

    @Override
    public String toString() {
        // Leaves the password out of the text, so logging the message does not print the hash; the
        // nested license's toString likewise omits its own password.
        return super.toString() + "[user=" + user + ", authority=" + authority + ", channelPartner=" + channelPartner + ", upgrading=" + upgrading
            + ", license=" + license + ", locale=" + locale + ", websiteHost=" + websiteHost + "]";
    }
}
