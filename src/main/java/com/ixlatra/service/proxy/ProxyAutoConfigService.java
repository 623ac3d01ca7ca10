/*
 * Keeps a local copy of a proxy auto-config file current by downloading it from a URL taken from
 * the peer config or, when that is empty, from the OS through the native helper. One process-wide
 * instance is created and restarted through the static methods, which all hold the same lock.
 * _start registers for network-interface changes and proxy-setting events, tries an immediate
 * fetch, then schedules a daemon timer that refetches every hour. Every trigger leads into the
 * synchronized instance fetch method. start calls _stop first, so a restart does not leave a
 * second timer or duplicate registrations behind.
 */
package com.ixlatra.service.proxy;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.service.CpsFolders;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.net.WGet;
import com.renrilin.os.CPNative;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * - retrieve remote PAC file (proxy.pac) using URL from the config or the OS and store locally
 * - refresh said file every hour
 */
public class ProxyAutoConfigService implements NetworkInterfaceWatcher.INetworkInterfaceHandler {
    private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfigService.class);

    /**
     * 3,600,000 ms; serves both as the first delay after a successful startup fetch and as the
     * fixed period of the timer job.
     */
    private static final long FETCH_INTERVAL = 1000 * 60 * 60; // 1 hour

    /**
     * Read and replaced only inside blocks synchronized on lock.
     */
    private static ProxyAutoConfigService instance;
    /**
     * Monitor for the static entry points only; the instance fetch method synchronizes on the
     * instance itself.
     */
    private static Character lock = 'a';

    private final ServicePeerConfig peerConfig;
    private final CPNative nativeHelper;
    private File localPacFile;
    private Timer timer;
    /**
     * One listener object is registered on both config values, so _stop can remove the same object
     * from each.
     */
    private final IListener listener = new Listener(this);
    /**
     * Written by whichever thread completes a download and read from other threads, hence
     * volatile; stays null until the first success and keeps the last good URL across later
     * failures.
     */
    private volatile String lastDownloadedUrl = null;

    private ProxyAutoConfigService(final ServiceConfig config, final CPNative nativeHelper) {
        this.peerConfig = config.servicePeer;
        this.nativeHelper = nativeHelper;
    }

    /**
     * When an instance already exists, the config and helper passed here are ignored and the
     * existing instance is restarted with the ones it was built with.
     */
    public static void start(final ServiceConfig config, final CPNative nativeHelper) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ProxyAutoConfigService(config, nativeHelper);
            }
            instance._stop();
            instance._start();
        }
    }

    public static void stop() {
        synchronized (lock) {
            if (instance != null) {
                instance._stop();
                instance = null;
            }
        }
    }

    /**
     * Passes force=true, so the fetch runs even when proxy use is disabled; failures reach the
     * caller, and nothing happens if the service is not started.
     */
    public static void fetchRemotePACFile() throws DebugException {
        synchronized (lock) {
            if (instance != null) {
                instance.fetchRemotePACFile(true);
            }
        }
    }

    /**
     * Returns null both when the service is not running and when no download has succeeded yet.
     */
    public static String getLastDownloadedUrl() {
        synchronized (lock) {
            if (instance != null) {
                return instance.lastDownloadedUrl;
            }
        }
        return null;
    }

    void _start() {
        long delay = 0;
        // The path is resolved again on every start.
        this.localPacFile = new File(CpsFolders.getPACFile());

        // Registration happens before the first fetch, so a change that arrives during startup
        // triggers its own fetch.
        NetworkInterfaceWatcher.getInstance().addHandler(this);
        peerConfig.useProxy.addListener(listener, ServicePeerConfig.Events.ProxyModifiedEvent.class);
        peerConfig.remotePACFileUrl.addListener(listener, ServicePeerConfig.Events.ProxyModifiedEvent.class);

        // fetch now; on success the job waits a full interval, on failure it retries after 1 second
        try {
            // When proxy use is disabled this returns without fetching, which also counts as
            // success and gives a one-hour delay.
            fetchRemotePACFile(false);
            delay = FETCH_INTERVAL;
        } catch (Exception ex) {
            // Only the first run is brought forward; with a failure at startup, runs happen at 1
            // s, then 1 h + 1 s, 2 h + 1 s, and so on.
            delay = 1000;
            log.warn("Failed to fetch remote PAC file, job will reattempt in 1 second", ex);
        }

        // start fetch job
        startFetchJob(delay);
    }

    void _stop() {
        if (timer != null) {
            NetworkInterfaceWatcher.getInstance().removeHandler(this);
            peerConfig.useProxy.removeListener(listener);
            peerConfig.remotePACFileUrl.removeListener(listener);
            timer.cancel();
            timer = null;
            log.info("ProxyAutoConfig: STOPPED proxy PAC service.");
        }
    }

    private void startFetchJob(long delay) {
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // Every throwable is caught, because an exception escaping a TimerTask would end
                // the Timer's thread and stop all later refreshes.
                try {
                    fetchRemotePACFile(false);
                } catch (DebugException e) {
                    log.warn(e);
                } catch (Throwable e) {
                    log.warn("ProxyAutoConfig: Unable to fetch remote PAC file.", e);
                }
            }
        };
        // A daemon thread, so the timer does not keep the JVM alive.
        this.timer = new Timer("ProxyAutoConfigService", true);
        timer.scheduleAtFixedRate(task, delay, FETCH_INTERVAL);
        log.info("ProxyAutoConfig: STARTED proxy PAC service; file={}, refreshInterval={}.", localPacFile, FETCH_INTERVAL);
    }

    /**
     * Updates the local pac file by fetch a remote pac file.
     *
     * Priority is given to the config specified url, then the OS specified url if that is not specified.
     *
     * ---------------------------------------------------
     * Set the location on the windows registry at the following key:
     * HKEY_LOCAL_MACHINE\Software\Microsoft\Windows\CurrentVersion\Internet Settings
     * Setting key: AutoConfigURL
     * Value Format: <LocationOfPACFile>
     * Type: REG_SZ
     *
     * set location on OS X in the 'proxies' section of ~/Library/Preferences/SystemConfiguration/preferences.plist
     * Setting key: ProxyAutoConfigURLString
     * Value type: String
     * Sample file:
    <dict>
        <key>NetworkServices</key>
        <dict>
            <key>F6CBCEA8-2F46-4C8E-AB68-8D1BF418AC12</key>
            <dict>
                <key>IPv4</key>
                <dict>
                    <key>Addresses</key>
                    <array>
                        <string>192.168.100.102</string>
                    </array>
                    <key>ConfigMethod</key>
                    <string>Manual</string>
                    <key>Router</key>
                    <string>192.168.100.1</string>
                </dict>
                <key>Proxies</key>
                <dict>
                    <key>ExceptionsList</key>
                    <array>
                        <string>*.local</string>
                        <string>169.254/16</string>
                    </array>
                    <key>FTPPassive</key>
                    <integer>1</integer>
                    <key>ProxyAutoConfigURLString</key>
                    <string>the-URL-of-the-pac-file-here</string>
                </dict>
            </dict>
        </dict>
    </dict>
     * ---------------------------------------------------
     * @throws DebugException
     */
    protected synchronized void fetchRemotePACFile(boolean force) throws DebugException {
        // A disabled proxy skips the refresh unless the call is forced.
        if (!peerConfig.useProxy.getValue() && !force) {
            log.debug("ProxyAutoConfig: SKIP refresh of proxy PAC file, proxy disabled.");
            return;
        }

        String[] proxyConfigUrls = null;

        // Checked before any download, so the error messages below report whether an earlier copy
        // existed at the start of this call.
        boolean localPacCached = localPacFile != null && localPacFile.exists();

        String urlFromConfig = peerConfig.remotePACFileUrl.getValue();
        // A configured URL fully replaces the OS list, so at most one URL is tried in that case.
        if (LangUtils.hasValue(urlFromConfig)) {
            // Value specified in config.
            proxyConfigUrls = new String[] {urlFromConfig};
            log.debug("ProxyAutoConfig: Using config remote PAC file url: " + urlFromConfig);
        } else {
            // Value specified in OS settings
            proxyConfigUrls = nativeHelper.proxyAutoConfigUrls();
            log.debug("ProxyAutoConfig: Using OS setting: " + Arrays.toString(proxyConfigUrls));
        }

        // Both branches throw; they differ only in the message.
        if (proxyConfigUrls == null || proxyConfigUrls.length == 0) {
            if (localPacCached) {
                throw new DebugException("ProxyAutoConfig: url not found. Continuing to use local cached PAC file");
            } else {
                throw new DebugException("ProxyAutoConfig: url not found." );
            }
        }

        // Try each url in turn until one downloads.
        boolean pacFileFound = false;
        int idx = 0;
        // Stops at the first success; for example, with three URLs where the first fails and the
        // second downloads, the third is never tried and lastDownloadedUrl becomes the second.
        while( !pacFileFound && idx < proxyConfigUrls.length ) {
            try {
                URL pacUrl = new URL( proxyConfigUrls[idx] );
                WGet.download(pacUrl,localPacFile);
                lastDownloadedUrl = proxyConfigUrls[idx];
                pacFileFound = true;
                log.info("ProxyAutoConfig: Updated PAC file from "+ lastDownloadedUrl);
            } catch (IOException ex) {
                log.debug("ProxyAutoConfig: Failed to retrieve remote PAC file from {}, not found.", proxyConfigUrls[idx]);
            } catch (final Throwable t) {
                log.warn("ProxyAutoConfig: Failed to retrieve remote PAC file from {}", proxyConfigUrls[idx], t);
            }
            idx++;
        }

        //Failed to load proxy pac file from any of the collected urls
        if (!pacFileFound) {
            // The list of URLs that were tried is passed as the second argument, alongside the
            // message.
            if (localPacCached) {
                throw new DebugException("ProxyAutoConfig: Unable to fetch remote PAC file; could not retrieve remote file. Continuing to use local cached PAC file.", Arrays.toString(proxyConfigUrls));
            } else {
                throw new DebugException("ProxyAutoConfig: Unable to fetch remote PAC file; Could not retrieve remote file.", Arrays.toString(proxyConfigUrls));
            }
        }
    }

    // 	****  INetworkInterfaceHandler  ****

    @Override
    public void changedAddresses(final Collection<InetAddress> added, final Collection<InetAddress> removed) {
        // Any address change triggers a full refetch on the caller's thread; the fetch still
        // respects the useProxy setting.
        log.info("ProxyAutoConfig: Interface change detected, updating proxy settings");
        try {
            fetchRemotePACFile(false);
        } catch (final DebugException e) {
            log.warn(e);
        } catch (final Throwable t) {
            log.warn("ProxyAutoConfig: Unable to fetch remote PAC file.", t);
        }
    }

    /**
     * Handles a change in the same way as changedAddresses; if the change turned the proxy off,
     * the fetch simply skips and the existing local file is left as it is.
     */
    public void handleEvent(final ServicePeerConfig.Events.ProxyModifiedEvent event) {
        try {
            log.info("ProxyAutoConfig: Proxy settings changed, updating proxy settings");
            fetchRemotePACFile(false);
        } catch (final DebugException e) {
            log.warn(e);
        } catch (final Throwable t) {
            log.warn("ProxyAutoConfig: Unable to fetch remote PAC file.", t);
        }
    }
}
