/*
 * Holds the settings a service peer reads from configuration: its authority, upgrade tracking,
 * worker and buffer sizes, identity, backup listening, connection attempts, port mapping and proxy
 * use. Each setting is a public ConfigItem tagged with a ConfigId. Items built with a value start
 * with that value as their default, and items built empty start with none. The nested Events
 * classes are the change events for the authority, backup-listening and proxy settings, and
 * toString prints the items in field order.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.xml.annotation.XmlTransformer;

public class ServicePeerConfig implements IConfigComponent {

    /**
     * The authority location is converted to and from XML by AuthorityLocationXmlTransformer
     * rather than by a default mapping; it is built empty, so it has no value until one is
     * configured.
     */
    @ConfigId("authority")
    @ConfigIgnoreDefaults
    @XmlTransformer(AuthorityLocationXmlTransformer.class)
    public ConfigItem<AuthorityLocation> authority = new ConfigItem<AuthorityLocation>();

    /**
     * Deprecated computer entry, converted by ComputerXmlTransformer; toString still prints it.
     */
    @Deprecated
    @ConfigId("central")
    @ConfigIgnoreDefaults
    @XmlTransformer(ComputerXmlTransformer.class)
    public ConfigItem<Computer> central = new ConfigItem<Computer>();

    /**
     * Built empty, so no version is known until one is stored.
     */
    @ConfigId("lastKnownVersion")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> lastKnownVersion = new ConfigItem<Long>();

    @ConfigId("upgradeVersion")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> upgradeVersion = new ConfigItem<Long>();

    /**
     * Defaults to the string "upgrade".
     */
    @ConfigId("upgradePath")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> upgradePath = new ConfigItem<String>("upgrade");

    /**
     * Defaults to 15000.
     */
    @ConfigId("upgradeDelay")
    public ConfigItem<Long> upgradeDelay = new ConfigItem<Long>(Long.valueOf(15000L));

    /**
     * Defaults to 4 inbound workers.
     */
    @ConfigId("inboundWorkers")
    public ConfigItem<Integer> inboundWorkers = new ConfigItem<Integer>(Integer.valueOf(4));

    /**
     * 64 * 1024 = 65536; the receive buffer below has the same default.
     */
    @ConfigId("socketSendBufferSize")
    public ConfigItem<Integer> socketSendBufferSize = new ConfigItem<Integer>(Integer.valueOf(64 * 1024));

    @ConfigId("socketReceiveBufferSize")
    public ConfigItem<Integer> socketReceiveBufferSize = new ConfigItem<Integer>(Integer.valueOf(64 * 1024));

    /**
     * By default inbound is 2 * 1024 * 1024 = 2097152, against 1280 * 1024 = 1310720 for outbound.
     */
    @ConfigId("inboundMessageBufferSize")
    public ConfigItem<Integer> inboundMessageBufferSize = new ConfigItem<Integer>(Integer.valueOf(2 * 1024 * 1024));

    @ConfigId("outboundMessageBufferSize")
    public ConfigItem<Integer> outboundMessageBufferSize = new ConfigItem<Integer>(Integer.valueOf(1280 * 1024));

    /**
     * The site-local inbound default of 2097152 matches the general inbound default.
     */
    @ConfigId("siteLocalInboundMessageBufferSize")
    public ConfigItem<Integer> siteLocalInboundMessageBufferSize = new ConfigItem<Integer>(Integer.valueOf(2 * 1024 * 1024));

    /**
     * 2560 * 1024 = 2621440, exactly twice the general outbound default of 1310720.
     */
    @ConfigId("siteLocalOutboundMessageBufferSize")
    public ConfigItem<Integer> siteLocalOutboundMessageBufferSize = new ConfigItem<Integer>(Integer.valueOf(2560 * 1024));

    /**
     * identity and identityFile both start empty.
     */
    @ConfigId("identity")
    @ConfigIgnoreDefaults
    @ConfigDev
    public ConfigItem<String> identity = new ConfigItem<String>();

    @ConfigId("identityFile")
    @ConfigIgnoreDefaults
    @ConfigDev
    public ConfigItem<String> identityFile = new ConfigItem<String>();

    /**
     * Defaults to true; changes to it have their own ListenForBackupModifiedEvent.
     */
    @ConfigId("listenForBackup")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> listenForBackup = new ConfigItem<Boolean>(Boolean.valueOf(true));

    /**
     * Defaults to 2 connect attempts.
     */
    @ConfigId("maxConnectAttempts")
    public ConfigItem<Integer> maxConnectAttempts = new ConfigItem<Integer>(Integer.valueOf(2));

    /**
     * Enabled by default.
     */
    @ConfigId("portMappingEnabled")
    public ConfigItem<Boolean> portMappingEnabled = new ConfigItem<Boolean>(Boolean.valueOf(true));

    /**
     * Connections go through the proxies a PAC file names (ProxyAutoConfigService).
     */
    @ConfigId("useProxy")
    public ConfigItem<Boolean> useProxy = new ConfigItem<Boolean>(Boolean.valueOf(false));

    /**
     * Where the PAC file is fetched from; none for the address the OS names.
     */
    @ConfigId("remotePACFileUrl")
    @ConfigIgnoreDefaults
    public ConfigItem<String> remotePACFileUrl = new ConfigItem<String>();

    /**
     * A nested configuration component rather than a ConfigItem; it is created with the object, so
     * it is non-null after construction.
     */
    @ConfigId("centralConfig")
    public CentralConfig centralConfig = new CentralConfig();

    /**
     * Marker event types with no members of their own; everything they do comes from
     * AConfigItemModifiedEvent.
     */
    public interface Events {
        /**
         * Fired when the Authority value is modified in the ConfigItem
         */
        public static class AuthorityModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the ListenForBackup value is modified in the ConfigItem
         */
        public static class ListenForBackupModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the UseProxy or RemotePACFileUrl value is modified in the ConfigItem
         */
        public static class ProxyModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    /**
     * Prints the class's simple name and hash code, then each listed item through its own
     * toString, joined by commas inside brackets.
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("authority = ").append(authority);
        buffer.append(", central = ").append(central);
        buffer.append(", lastKnownVersion = ").append(lastKnownVersion);
        buffer.append(", upgradeVersion = ").append(upgradeVersion);
        buffer.append(", upgradePath = ").append(upgradePath);
        buffer.append(", upgradeDelay = ").append(upgradeDelay);
        buffer.append(", inboundWorkers = ").append(inboundWorkers);
        buffer.append(", inboundMessageBufferSize = ").append(inboundMessageBufferSize);
        buffer.append(", outboundMessageBufferSize = ").append(outboundMessageBufferSize);
        buffer.append(", siteLocalInboundMessageBufferSize = ").append(siteLocalInboundMessageBufferSize);
        buffer.append(", siteLocalOutboundMessageBufferSize = ").append(siteLocalOutboundMessageBufferSize);
        buffer.append(", identity = ").append(identity);
        buffer.append(", listenForBackup = ").append(listenForBackup);
        buffer.append(", maxConnectAttempts = ").append(maxConnectAttempts);
        buffer.append(", portMappingEnabled = ").append(portMappingEnabled);
        buffer.append(", useProxy = ").append(useProxy);
        buffer.append(", remotePACFileUrl = ").append(remotePACFileUrl);
        buffer.append(", centralConfig = ").append(centralConfig);
        buffer.append("]");
        return buffer.toString();
    }

}
