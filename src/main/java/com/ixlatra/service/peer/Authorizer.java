/*
 * Drives the client's login, registration and key-based reauthorization against the CPC server on
 * a background worker. The static entry points check their inputs and connect to the CPC on the
 * caller's thread. Once a peer is connected they start an Authorizer whose doWork fetches auth
 * rules for password logins, sends a login request, acts on the returned error codes, reconciles
 * configuration by date, and then hands the license, keys and social network to the service.
 * Errors from every step gather in one LoginResponseMessage, which finish logs and, for
 * UI-initiated requests, sends back to the UI. All instances share a static service reference and
 * a static lock, so only one authorization runs its work at a time.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.common.peer.PeerAppController;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.model.AppState;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.validation.rules.EmailRule;

import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance runs one authorization attempt; its fields are fixed at construction and select
 * registration, password login, or reauthorization with the stored login key.
 */
public class Authorizer extends AWorker {

    private static final Logger log = Logger.getLogger(Authorizer.class.getName());

    /**
     * 300000 ms (5 × 60 × 1000); used as the connect and request wait when the model says to
     * reauthorize, in place of the 60000 ms default.
     */
    private static final long REAUTH_WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN = 5 * 60 * 1000;
    /**
     * 900000 ms, i.e. 15 minutes; written into AppState as the reauthorize interval whenever a CPC
     * request times out or the CPC blocks clients.
     */
    private static final long REAUTH_RETRY_INTERVAL = 15 * 60 * 1000;

    /**
     * Static and shared by all instances and static methods; setApp and both constructors
     * overwrite it, so it must be set before any static entry point is called.
     */
    private static CPService app;

    /**
     * Started at construction, so the duration logged in finish includes the wait for the lock,
     * not only the exchange with the CPC.
     */
    private final Stopwatch sw;

    /**
     * True when no password was given; the worker then skips the auth-rules request and logs in
     * with the stored login key.
     */
    private final boolean autoAuthorize;
    private final boolean register;
    /**
     * True only for a registration with no UI request and a non-blank password, username and
     * registration key; it lets a deferred LDAP registration skip input validation and counts as
     * manual in app.authorize.
     */
    private final boolean autoRegister;
    private final String username;
    private final String password;
    private final String firstName;
    private final String lastName;
    private final String regKey;

    /**
     * Null for reauthorization, auto registration and forced authorization; when set, finish sends
     * uiResponse back to the UI for it.
     */
    private final LoginRequestMessage uiRequest;
    /**
     * Collects the errors from every step of the worker; its success state decides whether later
     * steps run and what finish reports.
     */
    private final LoginResponseMessage uiResponse = new LoginResponseMessage();

    private final RemotePeer cpcPeer;

    // used by forceAuthorize to pass in this message instead of going through
    // the standard username/password rules
    private final CPCLoginResponseMessage cpcLoginResponse;

    /**
     * Milliseconds each blocking CPC request waits before giving up and returning null.
     */
    private final long waitTime;

    private Authorizer(boolean register, String username, String password, String regKey, String firstName, String lastName,
                       LoginRequestMessage requestMessage, RemotePeer cpcPeer, CPService a, long wait) {
        super("Authorizer");
        sw = new Stopwatch();
        // A blank password selects key-based reauthorization; registration also needs the
        // password, so register is forced to false without one.
        autoAuthorize = !LangUtils.hasValue(password);
        this.username = username;
        this.password = password;
        this.uiRequest = requestMessage;
        this.register = register && LangUtils.hasValue(password);
        this.firstName = firstName;
        this.lastName = lastName;
        this.regKey = regKey;
        this.cpcPeer = cpcPeer;
        app = a;
        cpcLoginResponse = null;
        waitTime = wait;
        // Example: an Authorizer built from autoRegister() has a null request message, register
        // true and all three credentials set, so this is true; any UI-initiated registration gives
        // false.
        autoRegister = (uiRequest == null && this.register && LangUtils.hasValue(this.password) && LangUtils.hasValue(this.username) && LangUtils
            .hasValue(this.regKey));
    }

    /**
     * Used by forceAuthorize: the login response is already in hand, so the username comes from
     * that response's social network entry for its user id, and no login request is sent. The
     * 60000 ms wait applies to the config requests.
     */
    private Authorizer(CPCLoginResponseMessage msg, CPService a) {
        super("Authorizer");
        sw = new Stopwatch();
        autoAuthorize = true;
        this.username = msg.getSocial().getUser(msg.getUserId()).getUsername();
        this.password = null;
        this.uiRequest = null;
        this.register = false;
        this.firstName = null;
        this.lastName = null;
        this.regKey = null;
        this.cpcPeer = msg.getRemotePeer();
        app = a;
        cpcLoginResponse = msg;
        waitTime = 1000 * 60;
        autoRegister = false;
    }

    /**
     * Sets the shared service reference that the static entry points read.
     */
    public static void setApp(CPService a) {
        app = a;
    }

    /**
     * Returns only the outcome of the synchronous checks and the CPC connection; a null result
     * means the worker was started, not that registration succeeded.
     */
    public static CPErrors.Error register(String firstName, String lastName, String username, String password, String registrationKey,
                                          LoginRequestMessage requestMessage) {
        log.info("AUTH: REGISTER");
        return authorize(username, password, requestMessage, true, firstName, lastName, registrationKey);
    }

    /**
     * The hash is passed on as the password, so the worker treats it like any other password: a
     * blank value turns the login into key-based reauthorization.
     */
    public static CPErrors.Error login(String username, String passwordHash, LoginRequestMessage requestMessage) {
        log.info("AUTH: LOGIN");
        return authorize(username, passwordHash, requestMessage, false, null, null, null);
    }

    /**
     * Runs only when the model says to reauthorize. The username comes from the current user,
     * falling back to the computer identity, and the null password makes the worker log in with
     * the stored login key.
     */
    public static void reauthorize() {
        // check that we have a 'previous' configuration before automatically reauthorizing
        if (!app.getModel().isReauthorize()) {
            log.info("AUTH: REAUTH - SKIP reauthorize");
            return;
        }

        final User user = app.getMyUser();
        String username = (user != null) ? user.getUsername() : null;
        if (!LangUtils.hasValue(username)) {
            log.info("AUTH: REAUTH - username NOT FOUND from model, trying identity");
            username = app.getComputerUniqueId().getUsername();
        }
        log.info("AUTH: REAUTH - username=" + username);
        // When neither source gives a username, the client is deauthorized instead of being left
        // to retry.
        if (!LangUtils.hasValue(username)) {
            log.log(Level.WARNING, "AUTH: REAUTH - Unable to reauth user, missing username. Deauthorizing!");
            app.deauthorize("Attempt to authorize without an username.");
            return;
        }

        final Computer cpc = app.getCPC();
        // A blank CPC address also deauthorizes, before any connection attempt.
        if (!LangUtils.hasValue(cpc.getAddress())) {
            log.log(Level.WARNING, "AUTH: REAUTH - Unable to reauth user, missing cpc address. Deauthorizing!");
            app.deauthorize("Attempt to authorize without a cpc address.");
            return;
        }

        authorize(username, null, null, false, null, null, null);
    }

    /**
     * Bypasses the checks and connection in authorize; the worker starts directly from an existing
     * login response and its remote peer.
     */
    public static void forceAuthorize(CPCLoginResponseMessage msg) {
        log.info("AUTH: FORCE AUTH");
        final Authorizer loginWorker = new Authorizer(msg, app);
        loginWorker.start();
    }

    /**
     * Returns true if auto register is configured for a channel partner and this computer
     * is neither authenticated nor has ever been authorized.
     * 
     * @return boolean
     */
    public static boolean isAutoRegister() {
        // Example: an unauthenticated client without a local license, configured as a channel
        // partner, whose authority allows auto registration and whose last authorized time is 0,
        // returns true; a nonzero last time returns false.
        final boolean isAuthenticated = app.getModel().isAuthenticated();
        final boolean isLocalLicense = app.getModel().isLocalLicense();
        if (!isAuthenticated && !isLocalLicense) {
            final boolean serviceProvider = app.getConfig().channelPartner.getValue();
            final AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
            final boolean authValid = auth.isAutoRegister();
            final long lastAuthTime = app.getModel().getAppState().getLastAuthorizedTime();
            return (serviceProvider && authValid && lastAuthTime == 0);
        }
        return false;
    }

    /**
     * Throttles autoRegister across calls; stays null until the first attempt passes all checks.
     */
    private static Stopwatch lastAutoRegister = null;

    public static void autoRegister() {
        log.info("AUTH: AUTO REGISTER");

        // A call within 30000 ms of the last started attempt is ignored. The stopwatch is reset
        // only further down, so skipped calls do not extend the window.
        if (lastAutoRegister != null && lastAutoRegister.getElapsed() < 30000) { // 30 seconds
            log.info("  SKIP AutoRegister, already attempting to auto register.");
            return;
        }

        // Make sure we still have valid parameters
        if (!isAutoRegister()) {
            // Values are read again only to log why auto registration was skipped; the logged
            // authenticated flag combines authentication and local license.
            final boolean isAuthenticated = app.getModel().isAuthenticated();
            final boolean isLocalLicense = app.getModel().isLocalLicense();
            final long lastAuthTime = app.getModel().getAppState().getLastAuthorizedTime();
            final boolean serviceProvider = app.getConfig().channelPartner.getValue();
            final AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
            log.log(Level.INFO, "  SKIP AutoRegister, not necessary or available  (proClient={0}, authenticated={1}, auth={2}, lastAuthTime={3}).",
                    new Object[] { serviceProvider, isAuthenticated || isLocalLicense, auth.toString(), lastAuthTime > 0 });
            return;
        }

        final AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
        // A config that is still missing a parameter is skipped before the throttle is reset, so a
        // later call can proceed as soon as the parameter arrives.
        if (auth.isMissingParam()) {
            log.info("  SKIP AutoRegister, must wait for a param (likely username from CPD). auth=" + auth);
            return;
        }

        if (lastAutoRegister == null) {
            lastAutoRegister = new Stopwatch();
        }
        lastAutoRegister.reset();

        final String username = auth.getUsername();
        final String password = auth.getPassword();
        final String regKey = auth.getRegistrationKey();
        // A deferred password needs loginDeferred set before register runs, because authorize
        // rejects the deferred placeholder password unless the model is already in deferred login.
        if (auth.isPasswordDeferred() && !app.getModel().isLoginDeferred()) {
            app.getModel().setLoginDeferred(true);
            app.getModel().save();
            log.config("ServiceModel.loginDeferred=true  (auto register)");
        }

        log.info("  AutoRegister based on authority config (username=" + username + ", password=****, regKey=" + regKey + ").");
        // No UI request is passed, which is what makes the worker treat this as an auto
        // registration.
        register(null, null, username, password, regKey, null);
    }

    /**
     * Shared by all instances; doWork waits up to 30 seconds for it, so only one authorization
     * worker proceeds at a time.
     */
    private static final ReentrantLock inprogress = new ReentrantLock();

    /**
     * Runs the checks that need no CPC and the CPC connection on the caller's thread, and returns
     * an error for the first one that fails. Only after a successful connect does it start the
     * worker and return null.
     */
    private static CPErrors.Error authorize(String username, String password, LoginRequestMessage requestMessage, boolean register, String firstName,
                                            String lastName, String registrationKey) {
        // Example: isReauthorize false gives 60000 ms and true gives 300000 ms. The same value
        // bounds the connect and every later CPC request of this attempt.
        final long waitTime;
        if (!app.getModel().isReauthorize()) {
            waitTime = 1000 * 60; // 1 minute (default wait period)
        } else {
            waitTime = REAUTH_WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN;
            // wait a longer period for a reauthorization
        }
        log.info("AUTH: waitTime=" + waitTime);

        // A non-blank password is masked as **** before logging; a null or blank one is logged as
        // it is.
        final Object[] params = { "username=" + username, "password=" + (LangUtils.hasValue(password) ? "****" : password), "requestMessage=" + requestMessage,
                "register=" + register, "firstName=" + firstName, "lastName=" + lastName, "registrationKey=" + registrationKey, "waitTime=" + waitTime };
        log.entering("Authorizer", "authorize", params);

        CPErrors.Error error = null;
        try {
            // A missing username deauthorizes, as in reauthorize, and returns SYSTEM.
            if (!LangUtils.hasValue(username)) {
                final DebugException e = new DebugException("Unable to auth user, missing username. Deauthorizing! ", params);
                log.log(Level.WARNING, e.getMessage(), e);
                app.deauthorize("Attempt to authorize without an username.");
                error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                return error;
            }

            if (register && !LangUtils.hasValue(password)) {
                final DebugException e = new DebugException("Unable to register, missing password. ", params);
                log.log(Level.WARNING, "" + e.getMessage(), e);
                error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                return error;
            }

            // The literal ${deferred} placeholder is accepted as a registration password only
            // while the model is in deferred login, which autoRegister arranges.
            if (register && LangUtils.equals("${deferred}", password) && !app.getModel().isLoginDeferred()) {
                final DebugException e = new DebugException("Unable to register, password may not be ${deferred}.", params);
                log.log(Level.WARNING, "" + e.getMessage(), e);
                error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                return error;
            }

            // Channel-partner clients must supply a registration key to register.
            if (register && app.getConfig().channelPartner.getValue() && !LangUtils.hasValue(registrationKey)) {
                final DebugException e = new DebugException("Unable to register, missing registration key. ", params);
                log.log(Level.WARNING, "" + e.getMessage(), e);
                error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                return error;
            }

            // Blocks for up to waitTime while connecting to the CPC.
            final RemotePeer cpcPeer = app.getPeer().connectCPC(true, waitTime);
            if (cpcPeer == null) {
                // A known disconnect reason for the CPC takes precedence over the generic
                // CPC_UNAVAILABLE error.
                error = app.getPeer().getDisconnectedError(app.getCPC().getGuid(), app.getCPC().getFullAddress());
                if (error != null) {
                    log.fine("Unable to login/register, disconnect error.");
                    return error;
                }
                log.fine("Unable to login/register, failed to connect to CPC.");
                error = new CPErrors.Error(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                return error;
            }

            // NB: CPC connection succeed. Create the Authorizer and continue.

            // setup for the rest of the auth process to happen
            final Authorizer loginWorker = new Authorizer(register, username, password, registrationKey, firstName, lastName, requestMessage, cpcPeer, app, waitTime);
            // From here the work runs on the worker; its errors go to uiResponse, not to this
            // method's return value.
            loginWorker.start();
        } finally {
            if (error != null) {
                log.info("AUTH: " + error);
            }
        }
        return error;
    }

    /**
     * Runs the whole exchange as one pass while holding the shared lock. Each step returns early
     * once uiResponse fails or the CPC reports a terminal error, and the finally always releases
     * the lock and stops the worker.
     */
    @Override
    protected void doWork() throws Throwable {

        // lock 'inprogress' lock
        final boolean locked = inprogress.tryLock(30, TimeUnit.SECONDS);
        // tryLock waits up to 30 seconds for a concurrent authorization; on timeout this attempt
        // fails with SYSTEM and returns before the try, so the finally's unlock is not reached.
        if (!locked) {
            log.log(Level.WARNING, "AUTH: Another auth is already in progress.");
            uiResponse.addError(CPErrors.Global.SYSTEM);
            return;
        }
        try {
            log.info("AUTH: *** START *** with " + this);

            // Password logins and registrations first fetch the CPC's auth rules; key-based
            // reauthorization and forced authorization skip this and leave rules null.
            AuthorizeRules rules = null;
            if (!autoAuthorize) {
                // create and send getAuthorizeRules
                final CPCAuthRulesRequestMessage cpcRequest = new CPCAuthRulesRequestMessage(!register, username, regKey);
                log.info("AUTH: Getting auth rules. " + cpcRequest);
                final BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage> requester = new BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage>(
                        app.getPeer(), cpcPeer, cpcRequest).setWaitTime(waitTime);
                final CPCAuthRulesResponseMessage resp = requester.sendAndBlock();
                // A null response counts as a timeout: handleResponse records CPC_UNAVAILABLE and
                // the reauthorize interval backs off to 15 minutes, and the success check then
                // ends the work before resp is read.
                handleResponse(resp);
                if (resp == null) {
                    setReauthorizeInterval("Auth rules request timed out.");
                }
                if (!uiResponse.isSuccess()) {
                    return;
                }

                rules = resp.getRules();
                log.info("AUTH: " + rules);

                // Make sure AppState flag matches what is from the server
                if (!rules.isLdap() && app.getModel().isLoginDeferred()) {
                    // Clears a stale deferred-login flag when the server does not use LDAP.
                    log.config("ServiceModel.loginDeferred=false  (not ldap)");
                    app.getModel().setLoginDeferred(false);
                    app.getModel().save();
                }

                // validate the registration input against the rules
                if (register) {
                    if (!LangUtils.hasValue(password)) {
                        uiResponse.addError(CPErrors.Global.SYSTEM);
                        return;
                    }
                    // Only the exact text ${deferred} matches; the regex escapes make $, { and }
                    // literal.
                    final boolean deferred = password.matches("\\$\\{deferred\\}");
                    if (!rules.isLdap() || !autoRegister || !deferred) { // only a deferred LDAP auto registration skips validation
                        // validate username as email
                        if (rules.isUsernameIsAnEmail() && !EmailRule.isValidEmail(username)) {
                            final boolean serviceProvider = app.getConfig().channelPartner.getValue();
                            // The code depends only on whether this is a channel-partner client:
                            // 1014 if so, otherwise 1002.
                            final int error = (serviceProvider) ? 1014 : 1002;
                            uiResponse.addError(error);
                            return;
                        }

                        // validate password
                        final boolean validPass = CPValidation.isValidPassword(password, rules);
                        if (!validPass) {
                            uiResponse.addError(CPErrors.Login.INVALID_PASSWORD);
                            return;
                        }
                    }
                }
            }

            // create and send login
            CPCLoginResponseMessage msg = cpcLoginResponse;
            // A forced authorization already holds the login response, so the request below is
            // built and sent only when msg is null.
            if (msg == null) {
                final long myGuid = app.getGuid();
                final Computer c = app.getModel().getSocial().getComputer(myGuid);
                // Checked only when assertions are enabled; otherwise a missing computer entry
                // surfaces at c.getName() below.
                assert c != null;
                final int port = app.getPeer().getPeer().getLocation().getPort();
                final String address = getLocalAddress();
                final boolean proClient = app.getConfig().channelPartner.getValue();

                final CPCLoginMessage request;
                // Password path: sends a fresh private key, a public key derived with the
                // password, and the password hashed or not according to the rules. Key path: sends
                // the stored login key, with a checksum only when the identity holds a private
                // key.
                if (!autoAuthorize) {
                    final PrivateKey privateKey = new PrivateKey();
                    final PublicKey publicKey = PublicKey.create(privateKey, password);
                    final MD5Value checksum = privateKey.getChecksum();
                    final String passwordHash = getAuthorizePassword(password, rules);
                    request = new CPCLoginMessage(username, passwordHash, myGuid, app.getAppCode(), register, firstName, lastName, regKey, c.getName(),
                            address, port, proClient, privateKey, publicKey, checksum);
                } else {
                    final ComputerUniqueId guid = app.getComputerUniqueId();
                    final PrivateKey loginKey = app.getModel().getLoginKey();
                    final MD5Value checksum = (guid.isPrivateKey()) ? guid.getPrivateKey().getChecksum() : null;
                    request = new CPCLoginMessage(username, loginKey, myGuid, app.getAppCode(), c.getName(), address, port, proClient, checksum);
                }
                final Properties props = new Properties();
                // The service fills these properties, and they are sent with either kind of
                // request.
                app.addComputerProperties(props);
                request.setProperties(props);

                log.info("AUTH: " + request);

                final BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage> requester = new BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage>(
                        app.getPeer(), cpcPeer, request).setWaitTime(waitTime);
                msg = requester.sendAndBlock();
                handleResponse(msg);

                // A timed-out login backs off reauthorization; handleResponse has already recorded
                // CPC_UNAVAILABLE.
                if (msg == null) {
                    setReauthorizeInterval("Login request timed out.");
                    return;
                }

                log.info("AUTH: " + msg);
            }

            // msg may be the forced response here, which handleResponse never saw; its errors are
            // acted on below but are not copied into uiResponse.
            final Set<Integer> errors = msg.errorSet();
            // Asserts that a successful response carries a license; this runs only when assertions
            // are enabled.
            assert !msg.isSuccess() || msg.getLicense() != null;

            // The checks below run in this order and each returns on a match, so a response with
            // several of these codes is handled by the first one.
            if (errors.contains(CPErrors.Login.BLOCKED_REGISTRATION)) {
                log.warning("Unable to register, cpc blocked registration.");
                return;
            }

            // A blocked username deauthorizes the client outright.
            if (errors.contains(CPErrors.Login.BLOCKED_USERNAME)) {
                app.deauthorize("Blocked by authority.");
                log.warning("Unable to authorize, blocked username. DEAUTHORIZED!");
                return;
            }

            // A deferred password without LDAP is logged as a configuration error, and nothing
            // else changes.
            if (errors.contains(CPErrors.Login.DEFERRED_PASSWORD_REQUIRES_LDAP)) {
                final DebugException e = new DebugException(
                        "*** CONFIGURATION ERROR ***  Using a deferred password requires LDAP! config.servicePeerConfig.authority.password=${deferred}");
                log.log(Level.SEVERE, "*** CONFIGURATION ERROR ***  Using a deferred password requires LDAP!", e);
                return;
            }

            // The CPC blocked clients, so reauthorization backs off to the 15-minute interval.
            if (errors.contains(CPErrors.Login.CLIENTS_BLOCKED)) {
                setReauthorizeInterval("Unable to reauthorize, cpc blocked auto reauthorization until DB reload.");
                return;
            }

            // setup invalid reauth case
            final Integer reauthError = CPErrors.Error.getReauthorizeError(errors);
            // Any error that getReauthorizeError picks out deauthorizes the client and puts that
            // error in the reason.
            if (reauthError != null) {
                app.deauthorize("Failed to authorize, " + reauthError.toString());
                log.warning("Unable to reauthorize, invalid reauthorization. Might be hitting wrong server. DEAUTHORIZED!");
                return;
            }

            if (errors.contains(CPErrors.Login.DUPLICATE_GUID)) {
                // Duplicate GUID: set up a new identity so the login can be retried.
                final long oldGuid = app.getGuid();
                // setupNewIdentity replaces the GUID. The earlier errors are then swapped for
                // REATTEMPT_LOGIN, so the response asks for the login to be retried under the new
                // GUID.
                app.setupNewIdentity(null, true);
                final long newGuid = app.getGuid();
                uiResponse.clearErrors();
                uiResponse.addError(CPErrors.Login.REATTEMPT_LOGIN);
                log.info("Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid=" + oldGuid + ", newGuid=" + newGuid);
                return;
            }

            if (errors.contains(CPErrors.Login.SLAVE_CLUSTER)) {
                // The redirect applies only when the CPC names its master; without
                // cpc.masterHostPort the response falls through to the remaining checks.
                final String masterPrimaryAddress = msg.getProperty("cpc.masterHostPort");
                if (LangUtils.hasValue(masterPrimaryAddress)) {
                    uiResponse.clearErrors();
                    uiResponse.addError(new CPErrors.Error(CPErrors.Login.SLAVE_CLUSTER));
                    uiResponse.getProperties().setProperty("cpc.masterHostPort", masterPrimaryAddress);
                    log.info("Connected to Slave cluster. Reattempt CPC login to masterPrimaryAddress=" + masterPrimaryAddress);
                    return;
                }
            }

            // validate social network updates
            if (msg.isSuccess() && !PeerController.validateSocialNetwork(msg.getSocial())) {
                // A successful response whose social network fails validation is rejected with
                // SYSTEM before anything from it is applied.
                uiResponse.addError(CPErrors.Global.SYSTEM);
                return;
            }

            // With LDAP enabled, report the create error as its LDAP variant
            if (rules != null && rules.isLdap() && errors.contains(CPErrors.Login.INCORRECT_LOGIN_USERNAME)) {
                // Only possible when rules were fetched, that is on a password login or
                // registration.
                uiResponse.clearErrors();
                uiResponse.addError(CPErrors.Login.INVALID_LDAP_LOGIN_USERNAME);
            }

            // Failed responses end here; for password logins their codes are already in uiResponse
            // from handleResponse.
            if (!msg.isSuccess()) {
                return;
            }

            // exchange configs with server
            final Date ourConfigDate = app.getConfig().configDate.getValue();
            final Date cpcConfigDate = msg.getConfigDate();

            // Example: if ours is dated 10:00 and the CPC's 09:00, ours is stored at the CPC; if
            // the CPC's is 11:00, the CPC's is fetched; equal times do nothing.
            if (ourConfigDate != null && cpcConfigDate != null) {
                if (cpcConfigDate.getTime() < ourConfigDate.getTime()) {
                    log.fine("Config: CPC config is OLDER; store at CPC - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
                    sendStoreConfig();
                } else if (cpcConfigDate.getTime() > ourConfigDate.getTime()) {
                    log.fine("Config: CPC config is NEW; get CPC config - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
                    sendGetConfig();
                } else {
                    log.info("AUTH: Configs match.");
                    // configs are identical
                }
            } else {
                // With a date missing: if the CPC has none, its default XML, if any, is applied
                // locally and then ours is stored; otherwise only our date is missing and the
                // CPC's config is fetched.
                if (cpcConfigDate == null) {
                    log.fine("Config: No CPC config; store ours at CPC - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
                    final String defaultConfigXml = msg.getDefaultConfigXml();
                    if (defaultConfigXml != null) {
                        app.getConfig().applyConfig(defaultConfigXml, true);
                    }
                    sendStoreConfig();
                } else {
                    log.fine("Config: CPC config exists; get CPC config - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
                    sendGetConfig();
                }
            }

            // Either config exchange may have added errors, which stop the remaining steps.
            if (!uiResponse.isSuccess()) {
                return;
            }

            // give the model all of the auth parameters

            // update AppState
            final AppState appState = app.getModel().getAppState();
            // Replaces any 15-minute back-off set earlier in this attempt with the interval the
            // CPC returned.
            final long reauthorizeInterval = msg.getReauthorizeInterval();
            log.info("AUTH:  AppState.reauthorizeInterval=" + reauthorizeInterval);
            appState.setReauthorizeInterval(reauthorizeInterval);

            app.getModel().setAdFeedUrl(msg.getProperty("cpc.adFeedUrl"));
            app.getModel().setTwitterConsumer(msg.getProperty("cpc.twitterConsumerKey"), msg.getProperty("cpc.twitterConsumerSecret"));
            app.getModel().setSenderEmail(msg.getProperty("cpc.senderEmail"));
            app.getModel().save();

            // Save Properties
            boolean configChanged = false;
            // Each setting changed below marks the config, so it is saved at most once.
            final Properties cpcProps = msg.getProperties();
            final String websiteHost = cpcProps.getProperty("cpc.websiteHost");
            if (websiteHost != null) {
                app.getConfig().servicePeer.centralConfig.websiteHost.setValue(websiteHost);
                configChanged = true;
            }

            // store the password hash for auto login
            if (app.getConfig().serviceUI.autoLogin.getValue()) {
                // Copies the model's current password value into the auto-login setting when auto
                // login is on.
                app.getConfig().serviceUI.autoLoginPasswordHash.setValue(app.getModel().getPassword());
                configChanged = true;
            }

            if (configChanged) {
                app.getConfig().save();
            }

            // update SocialNetwork
            final CPCSocialNetworkChangedMessage socialMsg = msg.getSocial();
            // Applied under the user id from the response; the reset flag comes from the CPC's
            // social network message.
            app.updateSocialNetwork(msg.getUserId(), socialMsg.getUsers(), socialMsg.getComputers(), socialMsg.getTargetComputerUsages(), socialMsg.isReset(), false);

            // store auth rules
            if (rules != null) {
                // Stored only when fetched in this attempt, so a reauthorization leaves the stored
                // rules untouched.
                app.getModel().setAuthRules(rules);
            }

            // save private and public keys
            // mark cpc session as logged in
            // wake connector
            // start connection discovery
            boolean manual = (uiRequest != null);
            // A UI login or an auto registration counts as manual for app.authorize;
            // reauthorization and forced authorization do not.
            app.authorize(msg.getUserId(), msg.getLicense(), msg.getLoginKey(), msg.getPrivateKey(), msg.getPublicKey(), msg.getPassword(), manual || autoRegister);

            // The CPC session, when present, is marked logged in under the shared session key.
            final Session s = cpcPeer.getSession();
            if (s != null) {
                log.info("AUTH: CPC session is LOGGED_IN");
                s.put(PeerAppController.SessionKeys.LOGGED_IN, Boolean.TRUE);
            }

            app.getBackupController().wakeupConnector();
            app.getPeer().startConnectionDiscovery();
        } finally {
            // unlock 'inprogress' lock
            inprogress.unlock();
            // Reached only after the lock was acquired; stop ends the worker after this single
            // pass, whether it succeeded or failed.
            stop();
        }
    }

    /**
     * Writes the 900000 ms retry interval into AppState; the caller's message names the step that
     * failed.
     */
    private void setReauthorizeInterval(String msg) {
        // back off reauthorization after a failed request
        app.getModel().getAppState().setReauthorizeInterval(REAUTH_RETRY_INTERVAL);
        log.warning("AUTH:  " + msg + "; Reauthorization interval set to 15 minutes.");
    }

    /**
     * Records SYSTEM so that finish reports failure for an exception thrown from the work.
     */
    @Override
    protected boolean handleException(Throwable e) {
        log.log(Level.WARNING, e.getMessage(), e);
        uiResponse.addError(CPErrors.Global.SYSTEM);
        return false; // do not repeat
    }

    /**
     * Logs every collected error. For UI requests it ends a deferred login on success and sends
     * the response, and the END line with the elapsed time is logged even if sending fails.
     */
    @Override
    protected void finish() throws Exception {
        try {
            for (final CPErrors.Error e : uiResponse.getErrors()) {
                log.log(Level.INFO, "AUTH: " + e);
            }
            if (uiRequest != null) {
                // a successful user login ends the deferred login
                if (uiResponse.isSuccess() && app.getModel().isLoginDeferred()) {
                    log.config("ServiceModel.loginDeferred=false  (user login success)");
                    app.getModel().setLoginDeferred(false);
                    app.getModel().save();
                }
                app.getUI().sendMessage(uiRequest, uiResponse);
            }
        } finally {
            final String result = uiResponse.isSuccess() ? "Success" : "Failed";
            log.info("AUTH: *** END *** " + result + " after " + Formatter.getDurationString(sw.getElapsed()));
        }
    }

    /**
     * 1. CPC connected 2. exchange auth messages with cpc 3. send store config, block for response
     */
    private void sendStoreConfig() throws Exception {
        log.info("AUTH: Sending client config to server.");
        final ServiceConfig config = app.getConfig();
        // Sends our config XML with its date; the XML in the CPC's reply is then applied locally.
        final String configXml = config.toXmlString();
        final CPCStoreConfigMessage request = new CPCStoreConfigMessage(config.configDate.getValue(), configXml);
        final BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage> requester = new BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage>(
                app.getPeer(), cpcPeer, request).setWaitTime(waitTime);
        final CPCConfigResponseMessage response = requester.sendAndBlock();
        handleResponse(response);
        // On a timeout handleResponse has recorded CPC_UNAVAILABLE; the success check below is
        // what keeps the null response from being read.
        if (response == null) {
            setReauthorizeInterval("Store config timed out.");
        }
        if (!uiResponse.isSuccess()) {
            return;
        }
        final String xml = response.getConfigXml();
        app.getConfig().applyConfig(xml, false);
    }

    /**
     * 1. CPC connected 2. exchange auth messages with cpc 3. send get config, block for response
     */
    private void sendGetConfig() {
        log.info("AUTH: Get client config from server.");
        final CPCGetConfigMessage request = new CPCGetConfigMessage();
        final BlockingRequester<CPCGetConfigMessage, CPCConfigResponseMessage> requester = new BlockingRequester<CPCGetConfigMessage, CPCConfigResponseMessage>(
                app.getPeer(), cpcPeer, request).setWaitTime(waitTime);
        // Handled as in sendStoreConfig: a null reply backs off and stops, otherwise the returned
        // XML is applied.
        final CPCConfigResponseMessage response = requester.sendAndBlock();
        handleResponse(response);
        if (response == null) {
            setReauthorizeInterval("Get config timed out.");
        }
        if (!uiResponse.isSuccess()) {
            return;
        }
        final String xml = response.getConfigXml();
        app.getConfig().applyConfig(xml, false);
    }

    /**
     * Copies each error code of a failed response into uiResponse. A success adds nothing, and a
     * null response, meaning no reply within the wait, adds CPC_UNAVAILABLE with the CPC address.
     */
    private void handleResponse(CPCResponseMessage msg) {
        if (msg != null) {
            if (!msg.isSuccess()) {
                for (final Object o : msg.errorSet()) {
                    final Integer e = (Integer) o;
                    uiResponse.addError(e.intValue());
                }
            }
        } else {
            uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
        }
    }

    /**
     * rules is non-null because this runs only on the password path. Example: non-LDAP rules with
     * hashing and a salt hash the password with that salt, without a salt it is hashed alone, and
     * LDAP rules or rules without hashing send it unchanged.
     */
    private String getAuthorizePassword(String password, AuthorizeRules rules) {
        if (!rules.isLdap() && rules.isHashPassword()) {
            if (rules.getSalt() != null) {
                final String hash = StringHasher.C42.hash(password, rules.getSalt());
                return hash;
            }
            final String hash = StringHasher.C42.hash(password);
            return hash;
        }
        return password;
    }

    private String getLocalAddress() {
        if (app.getPeer().getPeer() != null) {
            final String address = app.getPeer().getPeer().getLocation().getAddress();
            if (LangUtils.hasValue(address) && !"0.0.0.0".equals(address)) {
                return address;
            }

            if (cpcPeer != null) {
                final Session session = cpcPeer.getSession();
                if (session != null) {
                    final Location localLocation = session.getLocalLocation();
                    if (localLocation != null) {
                        return localLocation.getAddress();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Names the mode (REGISTER, LOGIN or REAUTH) and shows only whether a password is set, never
     * its value.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");

        if (register) {
            builder.append("REGISTER");
            builder.append(", username=").append(username);
            builder.append(", password=").append(LangUtils.hasValue(password)); // don't print password
            builder.append(", regKey=").append(regKey);
            builder.append(", autoRegister=").append(autoRegister);
            builder.append(", firstName=").append(firstName);
            builder.append(", lastName=").append(lastName);
        } else {
            if (!autoAuthorize) {
                builder.append("LOGIN");
                builder.append(", username=").append(username);
                builder.append(", password=").append(LangUtils.hasValue(password)); // don't print password
            } else {
                builder.append("REAUTH");
                builder.append(", username=").append(username);
            }
        }

        builder.append("]");

        return builder.toString();
    }
}
