/*
 * Holds this node's view of users, computers and computer-usage links, keyed by user id and
 * computer guid, with every public accessor synchronized on the model and returning copies of the
 * lists rather than the live collections. The reset method rebuilds the default set: a user and
 * computer for this node, extra users and computers from config in a dev environment, and a
 * central-authority computer and user. It then pushes them through update with reset true and
 * notifies observers. Config and the dev-license flag are transient, so a deserialized model needs
 * init before reset can be called.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.renrilin.messaging.ILocation;
import com.renrilin.net.Network;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocialNetworkModel extends Model implements Serializable {
    private static final long serialVersionUID = 1120951742065627535L;

    private static final Logger log = Logger.getLogger(SocialNetworkModel.class.getName());

    @Deprecated
    private long myComputerId = -1;
    /**
     * Keyed by guid, so update replaces any earlier computer with the same guid.
     */
    private final Map<Long, Computer> computers = new HashMap<Long, Computer>();
    private final Map<Integer, User> users = new HashMap<Integer, User>();
    private final List<TargetComputerUsage> targetComputerUsages = new ArrayList<TargetComputerUsage>();

    /**
     * Transient, so it is null after deserialization until init supplies it;
     * buildSocialNetworkModel dereferences it unless the dev-license path skips the authority
     * lookup, and it still reads it for the location and the authority computer.
     */
    private transient ServiceConfig config;

    /**
     * Transient, so it reads false after deserialization until set again.
     */
    private transient boolean localDevLicense;

    public SocialNetworkModel(ServiceConfig config) {
        this.config = config;
    }

    /**
     * Keeps a config passed to the constructor and only fills the field when it is null, as after
     * deserialization.
     */
    public void init(ServiceConfig sc) {
        if (config == null) {
            config = sc;
        }
    }

    public synchronized boolean isEmpty() {
        // True when either map is empty, so a model with computers but no users still counts as
        // empty.
        return computers.isEmpty() || users.isEmpty();
    }

    public synchronized void setLocalDevLicense(boolean localDevLicense) {
        this.localDevLicense = localDevLicense;
    }

    public synchronized User getUser(final int userId) {
        return users.get(userId);
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<User>(users.values());
    }

    public synchronized Computer getComputer(final long id) {
        return computers.get(id);
    }

    public synchronized List<Computer> getComputers() {
        return new ArrayList<Computer>(computers.values());
    }

    // check if there is a destination being used by this app instance.
    public synchronized boolean hasDestinationsInUse() {
        for (Computer c : computers.values()) {
            if (c.isTarget()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Computers flagged child or host are skipped; any other computer flagged target or source
     * returns true, and otherwise, when myGuid is positive, any usage whose source guid differs
     * from myGuid also returns true.
     */
    public synchronized boolean hasRemotePeersInUse(long myGuid) {
        for (Computer c : computers.values()) {
            if (c.isChild() || c.isHost()) { // skip computers that should be ignored
                continue;
            }
            boolean inUse = c.isTarget() || c.isSource();
            if (inUse) {
                return true;
            }
        }
        // Also, check to see if we are a target destination for any source peer (i.e. we are serving)
        if (myGuid > 0) {
            for (TargetComputerUsage usage : targetComputerUsages) {
                if (usage.getSourceGuid() != myGuid) {
                    return true;
                }
            }
        }


        return false;
    }

    public synchronized List<Computer> getUserComputers(final int userId) {
        // getComputers returns a fresh list, so removing non-matching entries here leaves the map
        // untouched; the nested synchronized call re-enters the lock this method already holds.
        final List<Computer> computers = getComputers();
        final Iterator<Computer> iter = computers.iterator();
        while (iter.hasNext()) {
            final Computer computer = iter.next();
            if (computer.getUserId() != userId) {
                iter.remove();
            }
        }
        return computers;
    }

    @Deprecated
    public synchronized Computer getMyComputer() {
        // Ids below 1, including the initial -1, mean no self computer has been recorded.
        if (myComputerId < 1) {
            return null;
        }
        final Computer c = computers.get(myComputerId);
        if (c == null) {
            return null;
        }
        // Marks the stored Computer itself, not a copy, so the flag stays on the object in the
        // map.
        c.setSelf(true);
        return c;
    }

    public synchronized Computer getCPC() {
        for (Computer c : computers.values()) {
            if (c.isCpc()) {
                return c;
            }
        }
        // With assertions disabled, a model without a computer flagged as central authority falls
        // through and returns null.
        assert (false) : "There should always be a central authority.";
        return null;
    }

    public synchronized List<TargetComputerUsage> getTargetComputerUsages() {
        return new ArrayList<TargetComputerUsage>(targetComputerUsages);
    }

    /**
     * Users and computers are merged by key, but usages are appended to a list, so calling this
     * twice with reset false and the same usages leaves duplicates.
     */
    public synchronized void update(Collection<User> usersList, Collection<Computer> computersList, Collection<TargetComputerUsage> targetComputerUsagesList, boolean reset) {

        if (reset) {
            computers.clear();
            users.clear();
            targetComputerUsages.clear();
        }

        for (User u : usersList) {
            users.put(u.getUserId(), u);
        }

        // The user id of the first computer flagged self decides ownership; if none is flagged it
        // stays -1, so only computers whose user id is -1 get marked own.
        int myUserId = -1;
        for (Computer c : computersList) {
            if (c.isSelf()) {
                myUserId = c.getUserId();
                break;
            }
        }

        // Runs after the self search because updateComputer needs myUserId to set each computer's
        // own flag.
        for (Computer c : computersList) {
            updateComputer(c, myUserId);
        }

        for (TargetComputerUsage usage : targetComputerUsagesList) {
            targetComputerUsages.add(usage);
        }
    }

    private void updateComputer(Computer c, int myUserId) {
        if (c == null) {
            return;
        }

        // Records the guid that getMyComputer later looks up.
        if (c.isSelf()) {
            myComputerId = c.getGuid();
        }
        c.setOwn(c.getUserId() == myUserId);
        computers.put(c.getGuid(), c);
    }

    /**
     * Clears all three collections and rebuilds them, holding the lock throughout, so readers
     * never see the half-built model; the observer notification at the end also runs inside this
     * lock.
     */
    public synchronized void reset(CPService app) {

        computers.clear();
        users.clear();
        targetComputerUsages.clear();

        buildSocialNetworkModel(app);
    }

    private void buildSocialNetworkModel(CPService app) {
        /* build the default social network model */
        final User myUser = new User();
        final List<User> usersList = new ArrayList<User>();
        // With the dev-license flag set, a fixed local user is built and the authority config and
        // the app's saved identity are not read for it.
        if (localDevLicense) {
            myUser.setUserId(42);
            myUser.setFirstName("Dev");
            myUser.setLastName("User 42");
            myUser.setNickname("Dev User 42");
            String email = SystemProperties.getOptional("c42.system.error.email.recipient");
            if (!LangUtils.hasValue(email)) {
                email = "nobody@devmail.example";
            }
            myUser.setUsername(email);
            myUser.setOrgName("Sample Software Co");
        } else {
            AuthorityLocation auth = config.servicePeer.authority.getValue();
            ComputerUniqueId appGuid = app.getComputerUniqueId();
            // When authenticated, the username saved in the app's unique id wins over the
            // configured authority one; when not, the configured authority username is tried
            // first. A username taken from the authority config is flagged as such.
            if (app.getModel().isAuthenticated()) {
                if (LangUtils.hasValue(appGuid.getUsername())) {
                    myUser.setUsername(appGuid.getUsername());
                } else if (LangUtils.hasValue(auth.getUsername())) {
                    myUser.setUsername(auth.getUsername());
                    myUser.setUsernameFromAuthorityLocationConfig(true);
                }
            } else {
                if (LangUtils.hasValue(auth.getUsername())) {
                    myUser.setUsername(auth.getUsername());
                    myUser.setUsernameFromAuthorityLocationConfig(true);
                } else if (LangUtils.hasValue(appGuid.getUsername())) {
                    // fall back to what we have saved
                    myUser.setUsername(appGuid.getUsername());
                }
            }
            myUser.setOrgName(appGuid.getOrgName());
        }
        usersList.add(myUser);

        // Only in a dev environment are extra users and computers taken from config.
        if (SystemProperties.isDevEnv()) {
            final Collection<User> configUsers = config.socialNetwork.users.values();
            if (LangUtils.hasElements(configUsers)) {
                usersList.addAll(configUsers);
            }
        }

        final List<Computer> computersList = new ArrayList<Computer>();
        final List<TargetComputerUsage> targetComputerUsagesList = new ArrayList<TargetComputerUsage>();

        final ILocation loc = config.getLocation();
        final Long guid = app.getGuid();
        final Computer myComputer = new Computer(guid, loc);
        myComputer.setSelf(true);
        myComputer.setName(Network.getComputerName());
        // Ties this computer to whatever id myUser holds, so that update later derives myUserId
        // from it and marks computers with that user id as own.
        myComputer.setUserId(myUser.getUserId());
        computersList.add(myComputer);

        if (SystemProperties.isDevEnv()) {
            final Collection<Computer> configComputers = config.socialNetwork.computers.values();
            if (LangUtils.hasElements(configComputers)) {
                computersList.addAll(configComputers);
                // A config computer flagged target gets a usage with this computer's guid first,
                // and one flagged source gets a usage with its own guid first; a computer flagged
                // both yields two usages.
                for (final Computer computer : configComputers) {
                    if (computer.isTarget()) {
                        final TargetComputerUsage usage = new TargetComputerUsage(myComputer.getGuid(), computer.getGuid());
                        targetComputerUsagesList.add(usage);
                    }
                    if (computer.isSource()) {
                        final TargetComputerUsage usage = new TargetComputerUsage(computer.getGuid(), myComputer.getGuid());
                        targetComputerUsagesList.add(usage);
                    }
                }
            }
        }

        final AuthorityLocation authority = config.servicePeer.authority.getValue();
        final Computer cpc = new Computer(42L);
        // The address and public address are set only when the configured authority has values for
        // them, and otherwise stay at the Computer defaults.
        if (LangUtils.hasValue(authority.getAddress())) {
            cpc.setAddress(authority.getFullAddress());
        }
        if (LangUtils.hasValue(authority.getSecondaryAddress())) {
            cpc.setPublicAddress(authority.getSecondaryAddress());
        }
        cpc.setCpc(true);
        cpc.setUserId(1);
        computersList.add(cpc);

        final User cpcUser = new User();
        cpcUser.setUserId(cpc.getUserId());
        cpcUser.setNickname(cpc.getName());
        cpcUser.setUsername(CPService.getSupportEmail());
        cpcUser.setOrgName(cpc.getName());
        usersList.add(cpcUser);

        // Passes reset true, so this clears the collections again before adding the freshly built
        // entries.
        update(usersList, computersList, targetComputerUsagesList, true);
        notifyObservers();
    }

    public void log() {
        final Collection<User> copyUsers;
        final Collection<Computer> copyComputers;
        final List<TargetComputerUsage> copyUsages;
        // Copies under the lock and logs outside it, so slow log output does not block other
        // callers of the model.
        synchronized (this) {
            copyUsers = new ArrayList<User>(users.values());
            copyComputers = new ArrayList<Computer>(computers.values());
            copyUsages = new ArrayList<TargetComputerUsage>(targetComputerUsages);
        }
        try {
            log(copyUsers, copyComputers);
            for (final TargetComputerUsage t : copyUsages) {
                log.config("SocialNetworkModel.targetComputerUsage=" + t);
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }

    /**
     * Labels the self computer first and then the central-authority computer, and any exception
     * from formatting an entry is logged as a warning instead of propagating.
     */
    public static void log(Collection<User> users, Collection<Computer> computers) {
        try {
            for (final Computer c : computers) {
                if (c.isSelf()) {
                    log.config("SocialNetworkModel.computer(ME)=" + c);
                } else if (c.isCpc()) {
                    log.config("SocialNetworkModel.computer(CPC)=" + c);
                } else {
                    log.config("SocialNetworkModel.computer=" + c);
                }
            }
            for (final User u : users) {
                log.config("SocialNetworkModel.user=" + u);
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }

}
