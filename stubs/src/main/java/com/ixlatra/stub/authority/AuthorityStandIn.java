/*
 * Stand-in for the authority server (the code's "CPC", guid 42): the sign-in and account server
 * that the service signs in to, which commands other machines and is not part of this project. A
 * plain loopback server on the project's own MessageProvider, Peer (with its IdentifierAgent) and
 * CPC messages, listening on 127.0.0.1. It keeps its users in memory: it registers a new user,
 * signs in a registered one whose password hash matches (it hands out the salt of the stored hash,
 * as the auth rules ask the client to hash the password), refuses a wrong password or user with the
 * CPErrors codes the client maps, and reauthorizes a computer with the login key it handed out. It
 * keeps each computer's config XML, answers versions with the patches of its patch folder (none by
 * default; see setPatchFolder), acknowledges and keeps alerts and log copies, changes a password
 * (when the current one matches) and the public key of the data key (no longer handing out the
 * data key itself once the user took a key type of their own), keeps friends (registered
 * users) and the destinations a computer backs up to, and sends the social network of the user's
 * signed-in computers (the others its own destinations) and itself, again to each of them when it
 * changes. It hands out web login keys and backup codes, offers the computer of another user
 * whose backup code a user gives as a destination to that user (the users friends from then on),
 * keeps a user's Twitter account and names and email address. It hands out only the
 * free licence (CPLicense.createFree, see license()): nothing paid, no trial, no hosted permission,
 * and refuses every licence key. Other requests are logged and left unanswered.
 *
 * Start: AuthorityStandIn <port> <dataDir> [patchFolder]; the data folder gets its log, authority.log.
 */
package com.ixlatra.stub.authority;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.cpc.message.CPCAccountMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationRequestMessage;
import com.ixlatra.common.cpc.message.CPCAlertMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendMessage;
import com.ixlatra.common.cpc.message.CPCResetBackupCodeRequestMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSetupTwitterRequestMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyRequestMessage;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.crypto.StringHasher;
import com.renrilin.io.FileUtility;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.UniqueId;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class AuthorityStandIn implements IPeerAgent {

    private static final Logger log = Logger.getLogger(AuthorityStandIn.class.getName());

    public static final long GUID = 42;

    private static final int AUTHORITY_USER_ID = 1;

    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * One day, in milliseconds.
     */
    private static final long REAUTHORIZE_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * The session key of the signed-in computer.
     */
    private static final String SIGNED_IN = "authority.signedIn";

    private static final String APP_BASE_NAME = "Backup";

    /**
     * A registered user.
     */
    private static final class Account {
        final int userId;
        final String username;
        String passwordHash;
        String firstName;
        String lastName;
        String email;
        PrivateKey privateKey;
        PublicKey publicKey;
        final Map<Long, SignedIn> computers = new LinkedHashMap<Long, SignedIn>();
        /** the own computers each computer backs up to, by its guid */
        final Map<Long, Set<Long>> targets = new HashMap<Long, Set<Long>>();
        /** the users this user made friends with */
        final Set<Integer> friends = new TreeSet<Integer>();
        /** the other users' computers offered to this user as destinations */
        final Set<Long> friendTargets = new TreeSet<Long>();
        /** the key that signs the user in to the web site, the Twitter account linked; null if none */
        String webLoginKey;
        CPCSetupTwitterRequestMessage twitter;

        Account(int userId, CPCLoginMessage msg) {
            this.userId = userId;
            this.username = msg.getUsername();
            this.passwordHash = msg.getPasswordHash();
            this.firstName = msg.getFirstName();
            this.lastName = msg.getLastName();
            this.privateKey = msg.getPrivateKey();
            this.publicKey = msg.getPublicKey();
        }
    }

    /**
     * A computer of an account that signed in, with its login key and the config it stored.
     */
    private static final class SignedIn {
        final Computer computer;
        PrivateKey loginKey;
        /** its folder and drive archives, by guid */
        final Map<Long, Computer> children = new LinkedHashMap<Long, Computer>();
        Date configDate;
        String configXml;
        /** where it signed in last, for the changes of its social network */
        Session session;

        SignedIn(long guid) {
            computer = new Computer(guid);
        }
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();

    private final Map<String, byte[]> logCopies = new HashMap<String, byte[]>();

    private final List<IAlert> alerts = new ArrayList<IAlert>();

    private int nextUserId = AUTHORITY_USER_ID + 1;

    private final MessageProvider provider;

    private final Peer peer;

    private final MessageReceiverProxy proxy = new MessageReceiverProxy(this);

    /**
     * The patches of the patch folder and the HTTP server on 127.0.0.1 they are downloaded from;
     * null while no folder is set.
     */
    private PatchListBuilder patches;

    private HttpServer patchServer;

    /**
     * The version this authority runs: this build's, or the newest of its patch folder.
     */
    private long version = CPVersion.getVersion();

    public AuthorityStandIn(int port) throws PeerException {
        final MessageProviderOptions options = new MessageProviderOptions();
        options.name = "Authority";
        provider = new MessageProvider(options);
        peer = PeerFactory.getInstance().createPeer(provider, new PeerLocation(GUID, new Location("127.0.0.1", port)));
        peer.addAgent(this);
    }

    public void start() throws PeerException {
        peer.listen();
        log.info("Authority stand-in (guid " + GUID + ") listening on " + peer.getLocation().getFullAddress());
    }

    public void stop() {
        if (patchServer != null) {
            patchServer.stop(0);
        }
        peer.cancelListen();
        provider.stop();
    }

    public void startUp(Session session) {
        session.setMessageReceiver(proxy, CPCRequestMessage.class);
        session.setMessageReceiver(proxy, KeepAliveMessage.class);
    }

    public void tearDown(Session session) {
    }

    public void receiveMessage(KeepAliveMessage msg) {
        log.finest("Keep alive from " + msg.getRemotePeer());
    }

    /**
     * Serves the patches in the folder, laid out as PatchListBuilder reads it
     * (&lt;os&gt;/upgrade/&lt;version&gt;.jar), over HTTP on 127.0.0.1 at a free port; this authority
     * runs the newest version in it.
     */
    public synchronized void setPatchFolder(File folder) throws IOException {
        final File root = folder.getAbsoluteFile();
        patchServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        patchServer.createContext("/", exchange -> {
            final File file = new File(root, exchange.getRequestURI().getPath());
            log.info("Patch download " + exchange.getRequestURI());
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        patchServer.start();
        final File[] osFolders = root.listFiles();
        for (File os : osFolders != null ? osFolders : new File[0]) {
            final String[] names = new File(os, "upgrade").list();
            for (String name : names != null ? names : new String[0]) {
                version = Math.max(version, PatchListBuilder.getVersionNumber(name));
            }
        }
        patches = new PatchListBuilder(root, "http://127.0.0.1:" + patchServer.getAddress().getPort());
        patches.setLatestVersion(version);
        patches.init();
    }

    /**
     * The patches from the computer's version up to this authority's, for its os.
     */
    public synchronized void receiveMessage(CPCVersionMessage2 msg) {
        final CPCVersionResponseMessage2 response = new CPCVersionResponseMessage2();
        if (patches != null && msg.getVersion() < version) {
            final String os = PatchListBuilder.getOS(msg.getProperties().getProperty("os.name"));
            response.getPatchFiles().addAll(patches.getPatchFiles(os, msg.getProperties().getProperty("os.arch"), msg.getVersion(), version));
        }
        log.info("Version " + msg.getVersion() + " " + msg.getProperties() + ", patches " + response.getPatchFiles());
        reply(msg, response);
    }

    /**
     * The password is hashed; a user signing in gets the salt of the stored hash, so that the
     * client's hash matches it; a new user hashes with a salt of its own.
     */
    public synchronized void receiveMessage(CPCAuthRulesRequestMessage msg) {
        final Account account = msg.isLogin() ? accounts.get(msg.getUsername()) : null;
        final byte[] salt = (account != null) ? StringHasher.C42.getSalt(account.passwordHash) : null;
        reply(msg, new CPCAuthRulesResponseMessage(new AuthorizeRules(false, false, true, salt, MIN_PASSWORD_LENGTH)));
    }

    public synchronized void receiveMessage(CPCLoginMessage msg) {
        log.info("Login " + msg);
        final CPCLoginResponseMessage response = login(msg);
        log.info("Login answer " + response);
        reply(msg, response);
    }

    private CPCLoginResponseMessage login(CPCLoginMessage msg) {
        Account account = accounts.get(msg.getUsername());
        if (msg.getLoginKey() != null) {
            if (account == null) {
                return new CPCLoginResponseMessage(CPErrors.Reauthorize.INVALID_USERNAME);
            }
            final SignedIn known = account.computers.get(msg.getGuid());
            if (known == null || !msg.getLoginKey().equals(known.loginKey)) {
                return new CPCLoginResponseMessage(CPErrors.Reauthorize.INVALID_LOGIN_TOKEN);
            }
        } else if (msg.isRegister()) {
            if (account != null) {
                return new CPCLoginResponseMessage(CPErrors.Login.DUPLICATE_ACCOUNT);
            }
            account = new Account(nextUserId++, msg);
            accounts.put(account.username, account);
        } else {
            if (account == null) {
                return new CPCLoginResponseMessage(CPErrors.Login.INCORRECT_LOGIN_USERNAME);
            }
            if (!account.passwordHash.equals(msg.getPasswordHash())) {
                return new CPCLoginResponseMessage(CPErrors.Login.INCORRECT_LOGIN_PASSWORD);
            }
        }

        final SignedIn signedIn = signIn(account, msg);
        msg.getSession().put(SIGNED_IN, signedIn);
        signedIn.session = msg.getSession();
        pushSocialNetwork(account, signedIn.computer.getGuid());
        return new CPCLoginResponseMessage(account.userId, license(), signedIn.loginKey, account.privateKey,
                account.publicKey, account.passwordHash, getSocialNetwork(account, msg.getGuid()), signedIn.configDate, REAUTHORIZE_INTERVAL);
    }

    /** The licence a signed-in computer gets: the free one. */
    protected CPLicense license() {
        return CPLicense.createFree(APP_BASE_NAME);
    }

    /**
     * The computer belongs to this account from now on, at the address it gave (else the one it
     * came from). A password login gets a new login key; a reauthorization keeps its key.
     */
    private SignedIn signIn(Account account, CPCLoginMessage msg) {
        final long guid = msg.getGuid();
        for (Account other : accounts.values()) {
            if (other != account) {
                other.computers.remove(guid);
            }
        }
        SignedIn signedIn = account.computers.get(guid);
        if (signedIn == null) {
            signedIn = new SignedIn(guid);
            account.computers.put(guid, signedIn);
        }
        final Computer c = signedIn.computer;
        c.setUserId(account.userId);
        c.setName(msg.getComputerName());
        c.setAddress(msg.getAddress() != null ? msg.getAddress() : msg.getSession().getRemoteLocation().getAddress());
        c.setPort(msg.getPort());
        if (msg.getLoginKey() == null) {
            signedIn.loginKey = new PrivateKey();
        }
        return signedIn;
    }

    /**
     * The user and the authority's user; the user's signed-in computers, the receiving one as self;
     * and this authority computer.
     */
    private CPCSocialNetworkChangedMessage getSocialNetwork(Account account, long guid) {
        final List<User> users = new ArrayList<User>();
        final User user = new User();
        user.setUserId(account.userId);
        user.setUsername(account.username);
        user.setFirstName(account.firstName);
        user.setLastName(account.lastName);
        user.setEmail(account.email);
        // the user's own computers may back up to one another
        user.setOffered(true);
        users.add(user);
        final User authorityUser = new User();
        authorityUser.setUserId(AUTHORITY_USER_ID);
        authorityUser.setUsername("authority");
        authorityUser.setNickname("Authority");
        users.add(authorityUser);

        for (Integer friend : account.friends) {
            for (Account other : accounts.values()) {
                if (other.userId == friend.intValue()) {
                    final User u = new User();
                    u.setUserId(other.userId);
                    u.setUsername(other.username);
                    u.setFirstName(other.firstName);
                    u.setLastName(other.lastName);
                    users.add(u);
                }
            }
        }

        final List<Computer> computers = new ArrayList<Computer>();
        final List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();
        // the user's other computers are its own destinations to pick from; a chosen one is a
        // target of the computer that backs up to it, which is its source
        for (SignedIn signedIn : account.computers.values()) {
            final Computer c = (Computer) signedIn.computer.clone();
            c.setSelf(c.getGuid() == guid);
            c.setOwn(true);
            if (!c.isSelf()) {
                c.setAvailableTarget(true);
                c.setTarget(targets(account, guid).contains(c.getGuid()));
                c.setSource(targets(account, c.getGuid()).contains(guid));
            }
            computers.add(c);
            for (Computer child : signedIn.children.values()) {
                final Computer archive = (Computer) child.clone();
                if (signedIn.computer.getGuid() != guid) { // another computer's folder archive is no destination of this one
                    archive.setAvailableTarget(false);
                    archive.setTarget(false);
                    archive.setSource(false);
                }
                computers.add(archive);
                usages.add(new TargetComputerUsage(c.getGuid(), child.getGuid()));
            }
        }
        // while they are friends, a friend's computer offered to this user is a destination to pick;
        // the user's computers, to the friend (a computer goes with its user, or the network is invalid)
        for (Account other : accounts.values()) {
            for (SignedIn signedIn : other.computers.values()) {
                final boolean offered = account.friendTargets.contains(signedIn.computer.getGuid());
                if (other != account && account.friends.contains(Integer.valueOf(other.userId))
                    && (offered || other.friendTargets.contains(guid))) {
                    final Computer c = (Computer) signedIn.computer.clone();
                    c.setBackupCode(null);
                    c.setAvailableTarget(offered);
                    computers.add(c);
                }
            }
        }
        final Computer authority = new Computer(GUID, peer.getLocation());
        authority.setName("Authority");
        authority.setCpc(true);
        authority.setUserId(AUTHORITY_USER_ID);
        computers.add(authority);

        return new CPCSocialNetworkChangedMessage(true, users, computers, usages);
    }

    /**
     * A folder or drive archive of the signed-in computer becomes a child computer of it: the
     * account's, a destination available to its parent and used by it (target), holding its
     * parent's backup (source). The parent gets the new social network.
     */
    public synchronized void receiveMessage(CPCSaveChildComputerMessage msg) {
        final SignedIn signedIn = signedIn(msg);
        final CPCResponseMessage response = new CPCResponseMessage();
        if (signedIn == null) {
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
            reply(msg, response);
            return;
        }
        final Computer child = new Computer(msg.getChildGuid());
        child.setName(msg.getName());
        child.setUserId(signedIn.computer.getUserId());
        child.setParentGuid(signedIn.computer.getGuid());
        child.setAvailableTarget(true);
        child.setTarget(true);
        child.setSource(true);
        signedIn.children.put(child.getGuid(), child);
        log.info("Child computer " + child + " of " + signedIn.computer.getGuid());
        reply(msg, response);
        for (Account account : accounts.values()) {
            if (account.userId == signedIn.computer.getUserId()) {
                send(msg.getSession(), getSocialNetwork(account, signedIn.computer.getGuid()));
            }
        }
    }

    public synchronized void receiveMessage(CPCStoreConfigMessage msg) {
        final SignedIn signedIn = signedIn(msg);
        final CPCConfigResponseMessage response;
        if (signedIn == null) {
            response = new CPCConfigResponseMessage();
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else {
            signedIn.configDate = msg.getConfigDate();
            signedIn.configXml = msg.getConfigXml();
            response = new CPCConfigResponseMessage(signedIn.configXml);
        }
        reply(msg, response);
    }

    private static Set<Long> targets(Account account, long source) {
        Set<Long> set = account.targets.get(source);
        if (set == null) {
            set = new TreeSet<Long>();
            account.targets.put(source, set);
        }
        return set;
    }

    /**
     * Sends the user's signed-in computers (but the one that changed it) their social network,
     * now that it changed.
     */
    private void pushSocialNetwork(Account account, long changedBy) {
        for (SignedIn signedIn : account.computers.values()) {
            final long guid = signedIn.computer.getGuid();
            if (guid != changedBy && signedIn.session != null && !signedIn.session.isClosed()) {
                send(signedIn.session, getSocialNetwork(account, guid));
            }
        }
    }

    /**
     * A destination of the signed-in computer: its name, and whether the computer starts or stops
     * backing up to it (only to the user's own computers here). Every computer of the user gets
     * the new social network.
     */
    public synchronized void receiveMessage(CPCSaveComputerMessage msg) {
        final Account account = getAccount(msg);
        final Computer destination = msg.getComputer();
        final SignedIn target = account != null && destination != null ? account.computers.get(destination.getGuid()) : null;
        final CPCResponseMessage response = new CPCResponseMessage();
        if (account == null) {
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else if (target == null) {
            response.addError(CPErrors.Global.PEER_UNAVAILABLE);
        } else {
            final long source = signedIn(msg).computer.getGuid();
            if (destination.hasName()) {
                target.computer.setName(destination.getName());
            }
            if (Boolean.TRUE.equals(msg.getUsing())) {
                targets(account, source).add(destination.getGuid());
            } else if (Boolean.FALSE.equals(msg.getUsing())) {
                targets(account, source).remove(destination.getGuid());
            }
            log.info("Destination " + destination.getGuid() + " of " + source + " saved, using=" + msg.getUsing());
        }
        reply(msg, response);
        if (response.isSuccess()) {
            pushSocialNetwork(account, 0);
        }
    }

    /**
     * A friend: another registered user (or the authority's); its user joins the social network,
     * which the user's computers get.
     */
    public synchronized void receiveMessage(CPCSaveFriendMessage msg) {
        final Account account = getAccount(msg);
        final User friend = msg.getUser();
        final CPCResponseMessage response = new CPCResponseMessage();
        if (account == null) {
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else if (friend == null || !isUser(friend.getUserId())) {
            response.addError(CPErrors.FriendInvite.INVALID_EMAIL);
        } else {
            account.friends.add(Integer.valueOf(friend.getUserId()));
        }
        reply(msg, response);
        if (response.isSuccess()) {
            pushSocialNetwork(account, 0);
        }
    }

    public synchronized void receiveMessage(CPCRemoveFriendMessage msg) {
        final Account account = getAccount(msg);
        final CPCResponseMessage response = new CPCResponseMessage();
        if (account == null) {
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else if (!account.friends.remove(Integer.valueOf(msg.getUserId()))) {
            response.addError(CPErrors.Global.SYSTEM);
        }
        reply(msg, response);
        if (response.isSuccess()) {
            pushSocialNetwork(account, 0);
        }
    }

    /**
     * A new key that signs the signed-in user in to the web site.
     */
    public synchronized void receiveMessage(CPCWebLoginKeyRequestMessage msg) {
        final Account account = getAccount(msg);
        final CPCResponseMessage response = new CPCResponseMessage();
        if (account == null) {
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else {
            account.webLoginKey = new PrivateKey().encode();
            response.getProperties().setProperty("cpc.webLoginKey", account.webLoginKey);
        }
        reply(msg, response);
    }

    /**
     * A new backup code of the signed-in computer, which another user gives to have it as a
     * destination; the user's computers get it with the social network.
     */
    public synchronized void receiveMessage(CPCResetBackupCodeRequestMessage msg) {
        final Account account = getAccount(msg);
        final CPCResponseMessage response = new CPCResponseMessage();
        if (account == null) {
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else {
            signedIn(msg).computer.setBackupCode(String.valueOf(UniqueId.generateId()));
        }
        reply(msg, response);
        if (response.isSuccess()) {
            pushSocialNetwork(account, 0);
        }
    }

    /**
     * The computer of another user holding that backup code is offered to the signed-in user as a
     * destination; the two users become friends and get the new social network.
     */
    public synchronized void receiveMessage(CPCAddFriendDestinationRequestMessage msg) {
        final Account account = getAccount(msg);
        final CPCResponseMessage response = new CPCResponseMessage();
        Account friend = null;
        if (account == null) {
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else {
            for (Account other : accounts.values()) {
                for (SignedIn signedIn : other.computers.values()) {
                    final String code = signedIn.computer.getBackupCode();
                    if (other != account && code != null && code.equals(msg.getFriendOfferCode())) {
                        account.friendTargets.add(signedIn.computer.getGuid());
                        account.friends.add(Integer.valueOf(other.userId));
                        other.friends.add(Integer.valueOf(account.userId));
                        friend = other;
                    }
                }
            }
            if (friend == null) {
                response.addError(CPErrors.AddFriendDestination.UNKNONWN_OFFER_CODE);
            }
        }
        reply(msg, response);
        if (friend != null) {
            pushSocialNetwork(account, 0);
            pushSocialNetwork(friend, 0);
        }
    }

    /**
     * The signed-in user's Twitter account (screen name and tokens), kept; one without them is
     * refused.
     */
    public synchronized void receiveMessage(CPCSetupTwitterRequestMessage msg) {
        final Account account = getAccount(msg);
        final CPCResponseMessage response = new CPCResponseMessage();
        if (account == null) {
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else if (!LangUtils.hasValue(msg.getScreenName()) || !LangUtils.hasValue(msg.getAccessToken())) {
            response.addError(CPErrors.PreferencesPanel.TWITTER_SETUP);
        } else {
            account.twitter = msg;
        }
        reply(msg, response);
    }

    /**
     * The signed-in user's names and email address; a licence key is refused, as this authority
     * grants no licence but the free one.
     */
    public synchronized void receiveMessage(CPCAccountMessage msg) {
        final Account account = getAccount(msg);
        final User user = msg.getUser();
        final CPCResponseMessage response = new CPCResponseMessage();
        if (account == null) {
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else if (LangUtils.hasValue(msg.getLicenseKey())) {
            response.addError(CPErrors.AccountInformation.LICENSE_KEY_INVALID);
        } else if (user != null) {
            account.firstName = user.getFirstName();
            account.lastName = user.getLastName();
            account.email = user.getEmail();
        }
        reply(msg, response);
        if (response.isSuccess()) {
            pushSocialNetwork(account, 0);
        }
    }

    private boolean isUser(int userId) {
        if (userId == AUTHORITY_USER_ID) {
            return true;
        }
        for (Account a : accounts.values()) {
            if (a.userId == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the config XML the computer stored last, null if none
     */
    public synchronized String getConfigXml(long guid) {
        for (Account account : accounts.values()) {
            final SignedIn signedIn = account.computers.get(guid);
            if (signedIn != null) {
                return signedIn.configXml;
            }
        }
        return null;
    }

    public synchronized void receiveMessage(CPCGetConfigMessage msg) {
        final SignedIn signedIn = signedIn(msg);
        final CPCConfigResponseMessage response;
        if (signedIn == null) {
            response = new CPCConfigResponseMessage();
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else {
            response = new CPCConfigResponseMessage(signedIn.configXml);
        }
        reply(msg, response);
    }

    public synchronized void receiveMessage(CPCAlertMessage msg) {
        log.info("Alert " + msg.getAlert());
        alerts.add(msg.getAlert());
        reply(msg, new CPCResponseMessage());
    }

    /**
     * @return the alerts computers sent, oldest first
     */
    public synchronized List<IAlert> getAlerts() {
        return new ArrayList<IAlert>(alerts);
    }

    public synchronized void receiveMessage(CPCLogCopyMessage msg) {
        log.info("Log copy " + msg.getFileName() + ", " + (msg.getContents() != null ? msg.getContents().length : 0) + " bytes");
        logCopies.put(msg.getFileName(), msg.getContents());
        reply(msg, new CPCResponseMessage());
    }

    /**
     * @return the last copy of the log of that name a computer sent, null if none
     */
    public synchronized byte[] getLogCopy(String fileName) {
        return logCopies.get(fileName);
    }

    /**
     * The signed-in user's new password, if the current one matches, with the public key that
     * wraps the data key under it.
     */
    public synchronized void receiveMessage(CPCChangePasswordMessage msg) {
        final Account account = getAccount(msg);
        final CPCResponseMessage response = new CPCResponseMessage();
        if (account == null) {
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else if (!account.passwordHash.equals(msg.getCurrentPasswordHash())) {
            response.addError(CPErrors.ChangePassword.CURRENT_PASSWORD);
        } else {
            account.passwordHash = msg.getNewPasswordHash();
            if (msg.getPublicKey() != null) {
                account.publicKey = msg.getPublicKey();
            }
            log.info("Password of " + account.username + " changed");
        }
        reply(msg, response);
    }

    /**
     * The signed-in user's data key now wrapped by a data password of its own (a public key) or by
     * nothing the authority keeps.
     */
    public synchronized void receiveMessage(CPCSecurityKeyTypeRequestMessage msg) {
        final Account account = getAccount(msg);
        final CPCResponseMessage response = new CPCResponseMessage();
        if (account == null) {
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else {
            account.publicKey = msg.getPublicKey();
            account.privateKey = null; // the data key is the user's own from now on
            log.info("Security key of " + account.username + " changed, public key " + (msg.getPublicKey() != null));
        }
        reply(msg, response);
    }

    /**
     * @return the account the computer of the message's session signed in to, null if none
     */
    private Account getAccount(Message msg) {
        final SignedIn signedIn = signedIn(msg);
        if (signedIn != null) {
            for (Account account : accounts.values()) {
                if (account.computers.get(signedIn.computer.getGuid()) == signedIn) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * @return the computer signed in on the message's session; on a new session, the one of the
     *         remote peer's guid that signed in before (it is signed in on this session from now
     *         on); null if none
     */
    private SignedIn signedIn(Message msg) {
        final RemotePeer remote = (RemotePeer) msg.getSession().get(Peer.REMOTE_PEER);
        if (msg.getSession().get(SIGNED_IN) == null && remote != null) {
            for (Account account : accounts.values()) {
                final SignedIn known = account.computers.get(remote.getGuid());
                if (known != null) {
                    msg.getSession().put(SIGNED_IN, known);
                    known.session = msg.getSession();
                }
            }
        }
        return (SignedIn) msg.getSession().get(SIGNED_IN);
    }

    public void receiveMessage(CPCRequestMessage msg) {
        log.info("Not served by the authority stand-in: " + msg);
    }

    private static void send(Session session, IMessage message) {
        try {
            session.sendMessage(message);
        } catch (MessageException e) {
            log.log(Level.WARNING, "Unable to send " + message, e);
        }
    }

    private static void reply(Message request, IMessage response) {
        try {
            request.reply(response);
        } catch (MessageException e) {
            log.log(Level.WARNING, "Unable to answer " + request, e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 3) {
            System.err.println("Usage: AuthorityStandIn <port> <dataDir> [patchFolder]");
            System.exit(1);
        }
        final int port = Integer.parseInt(args[0]);
        final File dataDir = new File(args[1]);
        FileUtility.mkdirs(dataDir);
        final FileHandler handler = new FileHandler(new File(dataDir, "authority.log").getPath(), true);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);

        final AuthorityStandIn authority = new AuthorityStandIn(port);
        if (args.length == 3) {
            authority.setPatchFolder(new File(args[2]));
        }
        authority.start();
        Runtime.getRuntime().addShutdownHook(new Thread(authority::stop));
        System.out.println("Authority stand-in (guid " + GUID + ") listening on 127.0.0.1:" + port + ", log in " + dataDir);
        Thread.currentThread().join();
    }
}
