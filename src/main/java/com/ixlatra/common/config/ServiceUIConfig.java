package com.ixlatra.common.config;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.utils.LangUtils;

import java.util.Locale;

/**
 * The settings of the service's link to its desktop program: where the service listens for it (on
 * this computer only), the language, and the saved login.
 */
public class ServiceUIConfig implements IConfigComponent {

    /**
     * The address the UI listener binds to; the loopback address, so only this computer reaches it.
     */
    @ConfigId("serviceHost")
    public ConfigItem<String> serviceHost = new ConfigItem<String>("127.0.0.1");

    /**
     * The UI listener's port, the one after the peers' default port 4242.
     */
    @ConfigId("servicePort")
    public ConfigItem<Integer> servicePort = new ConfigItem<Integer>(Integer.valueOf(4243));

    /**
     * A locale such as "en" or "en_US"; none for the computer's own.
     */
    @ConfigId("locale")
    @ConfigIgnoreDefaults
    public ConfigItem<String> locale = new ConfigItem<String>();

    @ConfigId("autoLogin")
    public ConfigItem<Boolean> autoLogin = new ConfigItem<Boolean>(Boolean.FALSE);

    /**
     * The password hash the automatic login uses.
     */
    @ConfigId("autoLoginPasswordHash")
    @ConfigIgnoreDefaults
    public ConfigItem<String> autoLoginPasswordHash = new ConfigItem<String>();

    /**
     * How often the UI connections are checked, in milliseconds; 0 for never.
     */
    @ConfigId("connectCheck")
    public ConfigItem<Long> connectCheck = new ConfigItem<Long>(Long.valueOf(0L));

    public ILocation getServiceLocation() {
        return new Location(this.serviceHost.getValue(), this.servicePort.getValue().intValue());
    }

    /**
     * @return the configured locale, or the JVM's default locale when none is set
     */
    public Locale getLocale() {
        final String l = this.locale.getValue();
        if (!LangUtils.hasValue(l)) {
            return Locale.getDefault();
        }
        return Locale.forLanguageTag(l.trim().replace('_', '-'));
    }

    public interface Events {
        /**
         * Fired when the Locale value is modified in the ConfigItem
         */
        public static class LocaleModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    public String toString() {
        return getClass().getSimpleName() + "[ serviceHost = " + serviceHost + ", servicePort = " + servicePort + ", locale = " + locale
                + ", autoLogin = " + autoLogin + ", connectCheck = " + connectCheck + "]";
    }
}
