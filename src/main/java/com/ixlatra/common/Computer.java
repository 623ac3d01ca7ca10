/*
 * Computer describes a peer location: its identity, role flags, connection state and a keyed
 * Properties bag. The CPC, OWN, ME, RSERVER and SSERVER flags, the public address, the
 * disconnected code and the reconnect time live in that bag, not in fields, so setProperties
 * replaces all of them at once. The role setters clear roles that conflict with the one being set,
 * so the order of calls decides the final roles. toProperty flattens a computer into a
 * comma-separated positional string, and fromProperty reads the positions back in the same order.
 */
package com.ixlatra.common;

import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.PeerLocation;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.util.Properties;

public class Computer extends PeerLocation implements Serializable, IComputer, Cloneable {
    private static final long serialVersionUID = 2361822460649677264L;

    public static final String PROPERTY_SEP = ",";
    /**
     * Literal token that readNext turns back into a Java null while parsing a flattened computer.
     */
    private static final String NULL = "null";

    /**
     * A non-null value makes isChild true, and that alone makes isConnected true.
     */
    private Long parentGuid;
    private boolean deleted = false;
    private int userId;
    /**
     * Holds the role flags and other keyed values; clone gives the copy its own map, and
     * setProperties refills this same instance rather than replacing it.
     */
    private Properties properties = new Properties();

    private boolean source;
    private boolean availableTarget;
    private boolean target;
    private String name;
    /**
     * Zero means not connected, since isConnected tests for a value above zero; the setter leaves
     * it unchanged while the computer is self.
     */
    private long connectedTimeInMillis;
    private long offeredBytesOnTarget;
    private String backupCode;
    private MD5Value privateKeyChecksum;

    public Computer() {
    }

    public Computer(long guid) {
        setPeerId(guid);
    }

    /**
     * Order matters because each role setter clears others: self=true, cpc=true, own=false ends
     * with CPC only, since setCpc drops OWN and ME and setOwn(false) drops them again; with
     * own=true, setOwn then removes CPC and leaves only OWN. The one target argument sets both
     * availableTarget and target, so setTarget's assertion holds, and a connected time is ignored
     * if ME is still set.
     */
    public Computer(long guid, String name, int userId, boolean self, boolean cpc, boolean own, boolean source,
            boolean target, boolean connected) {
        setPeerId(guid);
        setName(name);
        setUserId(userId);
        setSelf(self);
        setCpc(cpc);
        setOwn(own);
        setSource(source);
        setAvailableTarget(target);
        setTarget(target);
        setConnectedTimeInMillis(connected ? Time.getNowInMillis() : 0);
    }

    public Computer(long id, ILocation location) {
        super(id, location);
    }

    public long getGuid() {
        return getPeerId();
    }

    public void setGuid(long guid) {
        setPeerId(guid);
    }

    public Long getParentGuid() {
        return parentGuid;
    }

    public void setParentGuid(Long parentGuid) {
        this.parentGuid = parentGuid;
    }

    public boolean isChild() {
        return parentGuid != null;
    }

    @Override
    public boolean isHost() {
        // A computer also counts as a host when isCpc is true, even if the inherited host flag is
        // off.
        return super.isHost() || isCpc();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public void setProperty(String property, String value) {
        properties.setProperty(property, value);
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Compares case-insensitively against "true", so "TRUE" counts while a missing key or any
     * other text gives false.
     */
    public boolean isPropertyTrue(String name) {
        return Boolean.TRUE.toString().equalsIgnoreCase(getProperty(name));
    }

    /**
     * Keys missing from the argument are dropped, role flags included, and callers holding the map
     * from getProperties see the new contents.
     */
    public void setProperties(Properties properties) {
        this.properties.clear();
        this.properties.putAll(properties);
    }

    /**
     * @return the fullAddress
     */
    @Override
    public String getFullAddress() {
        // Joins the address and port with a colon, for example address "hostA" and port 4242 give
        // "hostA:4242".
        return getAddress() + ':' + getPort();
    }

    public PeerLocation getLocation() {
        // Returns a new PeerLocation built from this computer, so callers get a separate object
        // rather than this Computer.
        return new PeerLocation(this);
    }

    /**
     * @return the source
     */
    public boolean isSource() {
        return source;
    }

    /**
     * @param source
     *            the source to set
     */
    public void setSource(boolean source) {
        this.source = source;
    }

    /**
     * @return the availableTarget
     */
    public boolean isAvailableTarget() {
        return availableTarget;
    }

    /**
     * @param availableTarget
     *            the availableTarget to set
     */
    public void setAvailableTarget(boolean availableTarget) {
        this.availableTarget = availableTarget;
    }

    /**
     * @return the target
     */
    public boolean isTarget() {
        return target;
    }

    /**
     * Targets must be available.
     * 
     * @param target
     *            the target to set
     */
    public void setTarget(boolean target) {
        // Only checked when assertions are enabled, so call setAvailableTarget(true) before
        // setTarget(true).
        assert !target || (target && availableTarget);
        this.target = target;
    }

    /**
     * @return the name of the computer
     */
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        // Falls back to the address when the name has no value.
        if (!LangUtils.hasValue(name)) {
            return getAddress();
        }
        return name;
    }

    /**
     * @return true if the computer has a name
     */
    public boolean hasName() {
        return LangUtils.hasValue(name);
    }

    /**
     * Names longer than 30 characters are truncated.
     * 
     * @param name
     *            the name of the computer to set
     */
    public void setName(String name) {
        // A 35-character name keeps only its first 30 characters; null or empty names are stored
        // as given.
        if (LangUtils.hasValue(name) && name.length() > 30) {
            name = name.substring(0, 30);
        }
        this.name = name;
    }

    /**
     * @return the connected
     */
    public boolean isConnected() {
        // Self and child computers always report connected; any other computer needs a positive
        // connected time.
        return isSelf() || isChild() || connectedTimeInMillis > 0;
    }

    /**
     * Ignored for the self computer.
     * 
     * @param connectedTimeInMillis
     */
    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        // Because self computers ignore this setter, calling setSelf(true) first means a later
        // time is never stored.
        if (!isSelf()) {
            this.connectedTimeInMillis = connectedTimeInMillis;
        }
    }

    public long getConnectedTimeInMillis() {
        // A self computer with no stored time reports the current time instead of zero.
        if (connectedTimeInMillis == 0 && isSelf()) {
            return Time.getNowInMillis();
        }
        return connectedTimeInMillis;
    }

    /**
     * @return the amount of storage from this computer being used on the Target.
     */
    public long getOfferedBytesOnTarget() {
        return offeredBytesOnTarget;
    }

    /**
     * @param storageOnTarget
     *            the storage to set
     */
    public void setOfferedBytesOnTarget(long storageOnTarget) {
        this.offeredBytesOnTarget = storageOnTarget;
    }

    /**
     * Sets the publicAddress as a property.
     * 
     * @param publicAddress
     */
    public void setPublicAddress(String publicAddress) {
        // A null value removes the PA key instead, because a Properties map cannot hold null
        // values.
        if (publicAddress != null) {
            setProperty("PA", publicAddress);
        } else {
            clearPublicAddress();
        }
    }

    public String getPublicAddress() {
        String publicAddress = getProperty("PA");
        return publicAddress;
    }

    public void clearPublicAddress() {
        properties.remove("PA");
    }

    /**
     * Gets the public Location.
     * 
     * @return A Location if one was set, otherwise null.
     */
    public ILocation getPublicLocation() {
        ILocation publicLocation = null;
        final String publicAddress = getPublicAddress();
        if (LangUtils.hasValue(publicAddress)) {
            // A value without ':' is paired with this computer's own port; a value containing ':'
            // is passed whole to Location.
            if (publicAddress.indexOf(':') == -1) {
                publicLocation = new Location(publicAddress, getPort());
            } else {
                publicLocation = new Location(publicAddress);
            }
        }
        return publicLocation;
    }

    public boolean isCpc() {
        // Guid 42 counts as CPC whatever the properties say, so setCpc(false) cannot turn it off
        // for that guid.
        return getGuid() == 42 || isPropertyTrue("CPC");
    }

    public boolean isOwn() {
        return isPropertyTrue("OWN");
    }

    public boolean isSelf() {
        return isPropertyTrue("ME");
    }

    /**
     * The host flag follows the argument; true also removes OWN and ME, while false removes only
     * CPC and restores nothing.
     */
    public void setCpc(boolean cpc) {
        setHost(cpc);
        if (cpc) {
            properties.setProperty("CPC", Boolean.toString(cpc));
            properties.remove("OWN");
            properties.remove("ME");
        } else {
            properties.remove("CPC");
        }
    }

    /**
     * Clearing OWN also clears ME, keeping the rule that a self computer is always own, which
     * fromProperty asserts.
     */
    public void setOwn(boolean own) {
        if (own) {
            properties.setProperty("OWN", Boolean.toString(own));
            properties.remove("CPC");
        } else {
            properties.remove("OWN");
            properties.remove("ME");
        }
    }

    /**
     * Marking self also marks own, which in turn removes CPC; clearing self leaves OWN in place.
     */
    public void setSelf(boolean self) {
        if (self) {
            properties.setProperty("ME", Boolean.toString(self));
            setOwn(true);
        } else {
            properties.remove("ME");
        }
    }

    public boolean isRestoreServer() {
        return isPropertyTrue("RSERVER");
    }

    public void setRestoreServer(boolean restoreServer) {
        // The host flag follows the argument, and enabling removes CPC but leaves OWN and ME.
        setHost(restoreServer);
        if (restoreServer) {
            properties.setProperty("RSERVER", Boolean.toString(restoreServer));
            properties.remove("CPC");
        } else {
            properties.remove("RSERVER");
        }
    }

    public boolean isSlaveServer() {
        return isPropertyTrue("SSERVER");
    }

    public void setSlaveServer(boolean slaveServer) {
        // Works like setRestoreServer: the host flag follows the argument and enabling removes
        // CPC.
        setHost(slaveServer);
        if (slaveServer) {
            properties.setProperty("SSERVER", Boolean.toString(slaveServer));
            properties.remove("CPC");
        } else {
            properties.remove("SSERVER");
        }
    }

    public DisconnectedCode getDisconnectedCode() {
        // A missing key gives NONE, while a stored name that is not a constant makes valueOf throw
        // IllegalArgumentException.
        String value = getProperty("DCODE", DisconnectedCode.NONE.name());
        DisconnectedCode code = DisconnectedCode.valueOf(value);
        return code;
    }

    public void setDisconnectedCode(DisconnectedCode code) {
        if (code == null) {
            code = DisconnectedCode.NONE;
        }
        setProperty("DCODE", code.name());
    }

    public long getReconnectTime() {
        String value = getProperty("RTIME", "0");
        // A missing key reads as 0; setReconnectTime stores the value as decimal text.
        return Long.parseLong(value);
    }

    public void setReconnectTime(long time) {
        setProperty("RTIME", "" + time);
    }

    /**
     * @param backupCode
     */
    public void setBackupCode(String backupCode) {
        this.backupCode = backupCode;
    }

    /**
     * @return The backupCode, if one has been set otherwise null.
     */
    public String getBackupCode() {
        return backupCode;
    }

    /**
     * @param privateKeyChecksum
     */
    public void setPrivateKeyChecksum(MD5Value privateKeyChecksum) {
        this.privateKeyChecksum = privateKeyChecksum;
    }

    /**
     * @return The privateKeyChecksum, if one has been set otherwise null.
     */
    public MD5Value getPrivateKeyChecksum() {
        return privateKeyChecksum;
    }

    private String getPrivateKeyChecksumHex() {
        if (privateKeyChecksum != null) {
            return privateKeyChecksum.asHex();
        }
        return null;
    }

    /**
     * Format all the values on this Computer into a String that can be converted back with fromProperty().
     */
    public String toProperty() {
        // Positions are: 0 guid, 1 name, 2 address, 3 port, 4 userId, 5 self, 6 own, 7 cpc, 8
        // target, 9 source, 10 availableTarget, 11 connected time, 12 deleted, 13 offered bytes,
        // 14 backupCode, 15 checksum hex, 16 parentGuid, 17 properties; fromProperty reads exactly
        // this order.
        StringBuffer flat = new StringBuffer();
        flat.append(getGuid());
        writeNext(flat, getName());
        writeNext(flat, getAddress());
        // Port and userId are numbers with no separator in them, so they skip writeNext's
        // escaping.
        flat.append(PROPERTY_SEP).append(getPort());
        flat.append(PROPERTY_SEP).append(getUserId());
        writeNext(flat, String.valueOf(isSelf()));
        writeNext(flat, String.valueOf(isOwn()));
        writeNext(flat, String.valueOf(isCpc()));
        writeNext(flat, String.valueOf(isTarget()));
        writeNext(flat, String.valueOf(isSource()));
        writeNext(flat, String.valueOf(isAvailableTarget()));
        // Writes the raw field rather than the getter, so a self computer's substituted current
        // time is not saved.
        writeNext(flat, String.valueOf(connectedTimeInMillis));
        writeNext(flat, String.valueOf(isDeleted()));
        writeNext(flat, String.valueOf(getOfferedBytesOnTarget()));
        writeNext(flat, getBackupCode());
        writeNext(flat, getPrivateKeyChecksumHex());
        writeNext(flat, (parentGuid != null) ? String.valueOf(parentGuid) : null);
        flat.append(PROPERTY_SEP).append(AppUtil.toString(properties));
        return flat.toString();
    }

    public static Computer fromProperty(String property) {
        if (!LangUtils.hasValue(property)) {
            return null;
        }

        // String.split drops trailing empty strings, so a record whose last fields are empty
        // yields a shorter array; readNext then throws, and the fields left unread keep their
        // defaults.
        int next = 0;
        final String[] values = property.trim().split(PROPERTY_SEP);
        // The guid is required: a bad value throws NumberFormatException out of this method,
        // because only IndexOutOfBoundsException is caught below.
        final long uid = Long.parseLong(values[next++].trim());
        final Computer c = new Computer(uid);
        try {
            String v;

            c.setName(readNext(values, next++)); // 1

            c.setAddress(readNext(values, next++)); // 2

            v = readNext(values, next++); // 3
            if (LangUtils.hasValue(v)) {
                c.setPort(Integer.parseInt(v));
            }

            v = readNext(values, next++); // 4
            if (LangUtils.hasValue(v)) {
                c.setUserId(Integer.parseInt(v));
            }

            v = readNext(values, next++); // 5
            if (LangUtils.hasValue(v)) {
                boolean flag = Boolean.parseBoolean(v);
                // Only true values are applied, and in the self, own, cpc order that toProperty
                // writes, so the role setters' clearing gives the same result as the constructor.
                if (flag) {
                    // only record the "self" property
                    c.setSelf(true);
                }
            }

            v = readNext(values, next++); // 6
            if (LangUtils.hasValue(v)) {
                boolean flag = Boolean.parseBoolean(v);
                if (flag) {
                    c.setOwn(true);
                }
            }

            v = readNext(values, next++); // 7
            if (LangUtils.hasValue(v)) {
                boolean flag = Boolean.parseBoolean(v);
                if (flag) {
                    c.setCpc(true);
                }
            }

            v = readNext(values, next++); // 8
            if (LangUtils.hasValue(v)) {
                // Assigns the field directly, skipping setTarget's assertion, because
                // availableTarget is only read later at position 10.
                c.target = Boolean.parseBoolean(v);
            }
            v = readNext(values, next++); // 9
            if (LangUtils.hasValue(v)) {
                c.setSource(Boolean.parseBoolean(v));
            }
            v = readNext(values, next++); // 10
            if (LangUtils.hasValue(v)) {
                c.availableTarget = Boolean.parseBoolean(v);
            }
            v = readNext(values, next++); // 11
            if (LangUtils.hasValue(v)) {
                // A numeric value is taken as a timestamp; any other text is read as a boolean,
                // where true means the current time and false means 0.
                try {
                    // A time in millis
                    c.setConnectedTimeInMillis(Long.parseLong(v));
                } catch (NumberFormatException e) {
                    // Otherwise a boolean connected flag
                    boolean connected = Boolean.parseBoolean(v);
                    c.setConnectedTimeInMillis(connected ? Time.getNowInMillis() : 0);
                }
            }

            v = readNext(values, next++); // 12
            if (LangUtils.hasValue(v)) {
                c.setDeleted(Boolean.parseBoolean(v));
            }

            v = readNext(values, next++); // 13
            if (LangUtils.hasValue(v)) {
                c.setOfferedBytesOnTarget(Long.parseLong(v));
            }

            v = readNext(values, next++); // 14
            if (LangUtils.hasValue(v)) {
                c.setBackupCode(v);
            }

            v = readNext(values, next++); // 15
            if (LangUtils.hasValue(v)) {
                // Set the checksum.
                byte[] bytes = ByteArray.fromHex(v);
                c.setPrivateKeyChecksum(new MD5Value(bytes));
            }

            v = readNext(values, next++); // 16
            if (LangUtils.hasValue(v)) {
                c.setParentGuid(new Long(v));
            }

            // The stored properties replace the whole map, including the ME, OWN and CPC flags set
            // from positions 5 to 7, so the saved map decides the final roles.
            v = readNext(values, next++); // 17
            if (LangUtils.hasValue(v)) {
                Properties props = AppUtil.fromString(v);
                c.setProperties(props);
            }
        } catch (IndexOutOfBoundsException e) {
            // shorter strings leave the remaining fields at their defaults
        }

        // These role rules are checked only when assertions are enabled; without them an
        // inconsistent record is returned as parsed.
        assert !(c.isCpc() && c.isOwn());
        assert !(c.isSelf() && !c.isOwn());
        assert !(c.isTarget() && !c.isAvailableTarget());
        assert c.isOwn() || !LangUtils.hasValue(c.getBackupCode());

        return c;
    }

    /**
     * Past the end of the array it throws, which stops fromProperty's parsing; otherwise it trims
     * the value, turns each "{!}" back into '|' and maps the "null" token to null.
     */
    private static String readNext(String[] values, int next) throws IndexOutOfBoundsException {
        if (values.length <= next) {
            throw new IndexOutOfBoundsException();
        }
        String v = values[next];
        if (v != null) {
            v = v.trim();
        }
        if (LangUtils.hasValue(v)) {
            v = v.replaceAll("\\{\\!\\}", "\\|");
        }
        return NULL.equals(v) ? null : v;
    }

    /**
     * The separator is always appended, so null or empty values still take up their slot and later
     * positions stay aligned; for example "Lab, PC|2" is written as "Lab PC{!}2" and read back as
     * "Lab PC|2".
     */
    private static void writeNext(StringBuffer flat, String value) {
        flat.append(PROPERTY_SEP);
        if (LangUtils.hasValue(value)) {
            // ", " is replaced before lone commas so "a, b" becomes "a b" rather than "a  b";
            // either way no comma stays to split the field.
            value = value.replaceAll(", ", " ");
            value = value.replaceAll(",", " ");
            value = value.replaceAll("\\|", "\\{\\!\\}");
            flat.append(value);
        }
    }

    @Override
    public Object clone() {
        try {
            // super.clone copies fields shallowly; giving the clone its own Properties keeps role
            // and property changes on either copy from affecting the other.
            Computer clone = (Computer) super.clone();
            clone.properties = new Properties();
            clone.properties.putAll(this.properties);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The host, restoreServer and slaveServer entries appear only when true, and the checksum
        // only when one is set.
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[");

        buffer.append("guid=").append(getGuid());
        if (parentGuid != null) {
            buffer.append(", parentGuid=").append(parentGuid);
        }
        buffer.append(", fullAddress=").append(getFullAddress());
        buffer.append(", publicAddress=").append(getPublicAddress());
        buffer.append(", name=").append(getName());
        buffer.append(", userId=").append(getUserId());
        buffer.append(", self=").append(isSelf());
        buffer.append(", own=").append(isOwn());
        buffer.append(", cpc=").append(isCpc());
        if (isHost())
            buffer.append(", host=").append(true);
        if (isRestoreServer())
            buffer.append(", restoreServer=").append(true);
        if (isSlaveServer())
            buffer.append(", slaveServer=").append(true);
        buffer.append(", source=").append(isSource());
        buffer.append(", target=").append(isTarget());
        buffer.append(", isAvailableTarget=").append(isAvailableTarget());
        buffer.append(", connected=").append(isConnected());
        buffer.append(", deleted=").append(isDeleted());
        if (privateKeyChecksum != null) {
            buffer.append(", privateKeyChecksum=").append(privateKeyChecksum.asHex());
        }

        buffer.append(" ]");
        return buffer.toString();
    }

}
