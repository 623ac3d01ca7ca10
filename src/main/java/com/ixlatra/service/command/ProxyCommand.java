/*
 * Shows and changes the service peer's proxy settings. Its options enable or disable the proxy,
 * set or clear the remote PAC file URL, refetch the PAC file, test which proxies the local PAC
 * file returns for a URL, or turn on debug logging for proxy messaging. Option output goes in
 * front of a status summary that every successful call returns. Changing the enabled flag or the
 * URL makes the peer reconnect all connections.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.proxy.ProxyAutoConfigService;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Interact with the Proxy Component.
 */
public class ProxyCommand extends AServiceCommand {

    public ProxyCommand() {
    }

    public interface Option {
        String INFO = "info";
        String ENABLE = "enable";
        String DISABLE = "disable";
        String REFRESH = "refresh";
        String TEST = "test";
        String URL = "url";
        String DEBUG = "debug";
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Collects any message from the chosen option; it is placed before the status summary.
        String str = "";
        boolean reconnectAll = false;

        final ServicePeerConfig c = app.getConfig().servicePeer;

        // default to info option
        final String param = args.length > 0 ? args[0] : Option.INFO;

        if (!param.equalsIgnoreCase(Option.INFO)) {
            if (param.equalsIgnoreCase(Option.ENABLE)) {
                c.useProxy.setValue(true);
                reconnectAll = true;
            } else if (param.equalsIgnoreCase(Option.DISABLE)) {
                c.useProxy.setValue(false);
                reconnectAll = true;
            } else if (param.equalsIgnoreCase(Option.REFRESH)) {
                try {
                    ProxyAutoConfigService.fetchRemotePACFile();
                } catch (final DebugException e) {
                    str = e.getMessage() + "\n\n";
                }
            } else if (param.equalsIgnoreCase(Option.URL)) {
                // Setting a URL also enables the proxy. With no second argument the URL is
                // cleared, and the summary then shows "automatic".
                c.useProxy.setValue(true);
                if (args.length > 1) {
                    c.remotePACFileUrl.setValue(args[1]);
                } else {
                    c.remotePACFileUrl.setValue(null);
                }
                reconnectAll = true;
            } else if (param.equalsIgnoreCase(Option.TEST) && args.length > 1 && LangUtils.hasValue(args[1])) {
                final String url = args[1];
                // fetch the current PAC
                final String localFilename = CpsFolders.getPACFile();
                if (LangUtils.hasValue(localFilename)) {
                    final File file = new File(localFilename);
                    if (file.exists()) {
                        // The proxies are resolved from the PAC file already on disk, without
                        // fetching it first.
                        final ProxyAutoConfig pac = new ProxyAutoConfig(file);
                        final Location loc = new Location(url);
                        final List<String> proxies = pac.getProxies(loc);
                        if (proxies.isEmpty()) {
                            str = "No proxies returned.\n\n";
                        } else {
                            str = LangUtils.toString(proxies) + "\n\n";
                        }
                    } else {
                        str = "Local PAC file doesn't exist, file=" + file + "\n\n";
                    }
                } else {
                    str = "No local filename defined for PAC file.\n\n";
                }
            } else if (param.equalsIgnoreCase(Option.DEBUG)) {
                // Raises the log4j level of the proxy messaging logger in memory. No config value
                // is changed.
                final Logger logger = Logger.getLogger("com.renrilin.messaging.proxy");
                logger.setLevel(Level.DEBUG);
                str = "Proxy DEBUG logging enabled.\n\n";
            } else {
                // unknown option
                throw new CommandUsageException();
            }
        }

        // Runs once after any option that changed the enabled flag or the PAC URL.
        if (reconnectAll) {
            app.getPeer().reconnectAll();
        }

        String pacUrl = c.remotePACFileUrl.getValue();
        pacUrl = LangUtils.hasValue(pacUrl) ? pacUrl : "automatic";
        String downloadUrl = ProxyAutoConfigService.getLastDownloadedUrl();
        downloadUrl = LangUtils.hasValue(downloadUrl) ? downloadUrl : "none";
        String localFile = CpsFolders.getPACFile();
        // Shows "none" when the local PAC file does not exist.
        localFile = new File(localFile).exists() ? localFile : "none";
        // For example, with no option output and no URL, a proxy that is off and nothing
        // downloaded, the result is "Enabled: false", then "PAC URL: automatic", "Last downloaded
        // PAC URL: none" and the local file line, one per line.
        str = MessageFormat.format(
                "{0}Enabled: {1}\nPAC URL: {2}\nLast downloaded PAC URL: {3}\nLocal file: {4}", str,
                c.useProxy.getValue(), pacUrl, downloadUrl, localFile);

        result.setResult(str);
    }

}
