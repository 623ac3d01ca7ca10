/*
 * Stand-in for the authority server (the code's "CPC", guid 42): the sign-in and account server
 * that the service signs in to, which commands other machines and is not part of this project. A
 * plain loopback server on the project's own MessageProvider, Peer (with its IdentifierAgent) and
 * CPC messages, listening on 127.0.0.1. It keeps its users in memory: it registers a new user,
 * signs in a registered one whose password hash matches (it hands out the salt of the stored hash,
 * as the auth rules ask the client to hash the password), refuses a wrong password or user with the
 * CPErrors codes the client maps, and reauthorizes a computer with the login key it handed out. It
 * keeps each computer's config XML, answers versions with no patches, acknowledges alerts and
 * sends the social network of the user's signed-in computers and itself. It hands out only the
 * free licence (CPLicense.createFree): nothing paid, no trial, no hosted permission. Other requests
 * are logged and left unanswered.
 *
 * Start: AuthorityStandIn <port> <dataDir>; the data folder gets its log, authority.log.
 */
package com.ixlatra.stub.authority;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCAlertMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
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
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
        final String passwordHash;
        final String firstName;
        final String lastName;
        final PrivateKey privateKey;
        final PublicKey publicKey;
        final Map<Long, SignedIn> computers = new LinkedHashMap<Long, SignedIn>();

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
        Date configDate;
        String configXml;

        SignedIn(long guid) {
            computer = new Computer(guid);
        }
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();

    private int nextUserId = AUTHORITY_USER_ID + 1;

    private final MessageProvider provider;

    private final Peer peer;

    private final MessageReceiverProxy proxy = new MessageReceiverProxy(this);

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

    public void receiveMessage(CPCVersionMessage2 msg) {
        log.info("Version " + msg.getVersion() + " " + msg.getProperties() + ", no patches");
        reply(msg, new CPCVersionResponseMessage2());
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
        return new CPCLoginResponseMessage(account.userId, CPLicense.createFree(APP_BASE_NAME), signedIn.loginKey, account.privateKey,
                account.publicKey, account.passwordHash, getSocialNetwork(account, msg.getGuid()), signedIn.configDate, REAUTHORIZE_INTERVAL);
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
        users.add(user);
        final User authorityUser = new User();
        authorityUser.setUserId(AUTHORITY_USER_ID);
        authorityUser.setUsername("authority");
        authorityUser.setNickname("Authority");
        users.add(authorityUser);

        final List<Computer> computers = new ArrayList<Computer>();
        for (SignedIn signedIn : account.computers.values()) {
            final Computer c = (Computer) signedIn.computer.clone();
            c.setSelf(c.getGuid() == guid);
            computers.add(c);
        }
        final Computer authority = new Computer(GUID, peer.getLocation());
        authority.setName("Authority");
        authority.setCpc(true);
        authority.setUserId(AUTHORITY_USER_ID);
        computers.add(authority);

        return new CPCSocialNetworkChangedMessage(true, users, computers, Collections.<TargetComputerUsage> emptyList());
    }

    public synchronized void receiveMessage(CPCStoreConfigMessage msg) {
        final SignedIn signedIn = (SignedIn) msg.getSession().get(SIGNED_IN);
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

    public synchronized void receiveMessage(CPCGetConfigMessage msg) {
        final SignedIn signedIn = (SignedIn) msg.getSession().get(SIGNED_IN);
        final CPCConfigResponseMessage response;
        if (signedIn == null) {
            response = new CPCConfigResponseMessage();
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else {
            response = new CPCConfigResponseMessage(signedIn.configXml);
        }
        reply(msg, response);
    }

    public void receiveMessage(CPCAlertMessage msg) {
        log.info("Alert " + msg.getAlert());
        reply(msg, new CPCResponseMessage());
    }

    public void receiveMessage(CPCRequestMessage msg) {
        log.info("Not served by the authority stand-in: " + msg);
    }

    private static void reply(Message request, IMessage response) {
        try {
            request.reply(response);
        } catch (MessageException e) {
            log.log(Level.WARNING, "Unable to answer " + request, e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: AuthorityStandIn <port> <dataDir>");
            System.exit(1);
        }
        final int port = Integer.parseInt(args[0]);
        final File dataDir = new File(args[1]);
        FileUtility.mkdirs(dataDir);
        final FileHandler handler = new FileHandler(new File(dataDir, "authority.log").getPath(), true);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);

        final AuthorityStandIn authority = new AuthorityStandIn(port);
        authority.start();
        Runtime.getRuntime().addShutdownHook(new Thread(authority::stop));
        System.out.println("Authority stand-in (guid " + GUID + ") listening on 127.0.0.1:" + port + ", log in " + dataDir);
        Thread.currentThread().join();
    }
}
