package com.ixlatra.service.upgrade;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Downloads the patches the authority names, over HTTP, into the upgrade folder as
 * &lt;version&gt;.jar, one after the other on its own thread, and tells its handler when all are
 * there or one failed. A patch URL without a host ("/upgrade/...") is fetched from the handler's
 * download host. A downloaded file must have the size and MD5 the authority gave (when it gave
 * them), else the download fails. A connection that fails is tried again after a pause, through
 * the handler (restartDownload: a new connection to the authority brings the patch list again).
 */
public class DownloadManager {

    private static final Logger log = Logger.getLogger(DownloadManager.class.getName());

    public static final String PATCH_EXTENSION = ".jar";

    private static final int CONNECT_TIMEOUT = 30000;

    private static final int READ_TIMEOUT = 60000;

    /**
     * Five minutes between a failed connection and the next try.
     */
    static long retryDelay = 5 * 60 * 1000L;

    /**
     * What the download needs from, and tells, the service.
     */
    public interface IDownloadHandler {

        /**
         * @return the host to fetch patches with no host of their own from, null if none
         */
        String getDownloadHost();

        void filesDownloaded();

        void downloadFailed();

        void restartDownload();
    }

    private final IDownloadHandler handler;

    private final File upgradeDir;

    private Thread thread;

    private volatile boolean stopped;

    public DownloadManager(IDownloadHandler handler, File upgradeDir) {
        this.handler = handler;
        this.upgradeDir = upgradeDir;
    }

    public File getUpgradeDir() {
        return upgradeDir;
    }

    /**
     * @return the file a patch of that version is kept in
     */
    public File getPatchFile(long version) {
        return new File(upgradeDir, version + PATCH_EXTENSION);
    }

    /**
     * @return the versions of the patch files in the upgrade folder, oldest first
     */
    public static List<Long> getPatchVersions(File upgradeDir) {
        final List<Long> versions = new ArrayList<Long>();
        final File[] files = upgradeDir.listFiles();
        if (files != null) {
            for (File f : files) {
                final String name = f.getName();
                if (f.isFile() && name.endsWith(PATCH_EXTENSION)) {
                    try {
                        versions.add(Long.valueOf(name.substring(0, name.length() - PATCH_EXTENSION.length())));
                    } catch (NumberFormatException e) {
                        log.fine("Not a patch: " + f);
                    }
                }
            }
        }
        versions.sort(Comparator.naturalOrder());
        return versions;
    }

    /**
     * Downloads the patches, in the order of their versions, unless a download is under way.
     */
    public synchronized void start(Collection<PatchFile> patchFiles) {
        if (thread != null) {
            log.info("Download already in progress, ignoring " + patchFiles);
            return;
        }
        stopped = false;
        final List<PatchFile> patches = new ArrayList<PatchFile>(patchFiles);
        patches.sort(Comparator.comparingLong(PatchFile::getVersion));
        thread = new Thread(() -> download(patches), "DownloadManager");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Deletes the patches newer than the version running: they did not take.
     */
    public void removeUpgrades(long currentVersion) {
        for (Long version : getPatchVersions(upgradeDir)) {
            if (version.longValue() > currentVersion) {
                final File f = getPatchFile(version.longValue());
                log.info("Removing upgrade " + f + (FileUtility.deleteAll(f) ? "" : " FAILED"));
            }
        }
    }

    private void download(List<PatchFile> patches) {
        try {
            FileUtility.mkdirs(upgradeDir);
            for (PatchFile patch : patches) {
                if (isStopped()) {
                    return;
                }
                final File file = getPatchFile(patch.getVersion());
                if (file.exists() && isValid(patch, file)) {
                    log.info("Patch already downloaded, " + file);
                    continue;
                }
                final URL url = getUrl(patch);
                log.info("Downloading " + patch + " from " + url + " to " + file);
                final File part = new File(upgradeDir, patch.getVersion() + ".part");
                try {
                    fetch(url, part);
                } catch (IOException e) {
                    FileUtility.deleteAll(part);
                    if (isStopped()) {
                        return;
                    }
                    log.log(Level.WARNING, "Unable to download " + url + ", " + e);
                    finished();
                    handler.downloadFailed();
                    Thread.sleep(retryDelay);
                    synchronized (this) {
                        if (stopped || thread != null) {
                            return;
                        }
                    }
                    handler.restartDownload();
                    return;
                }
                if (!isValid(patch, part)) {
                    log.warning("Downloaded patch does not match its size or checksum, " + patch);
                    FileUtility.deleteAll(part);
                    finished();
                    handler.downloadFailed();
                    return;
                }
                FileUtility.deleteAll(file);
                if (!part.renameTo(file)) {
                    log.warning("Unable to rename " + part + " to " + file);
                    finished();
                    handler.downloadFailed();
                    return;
                }
            }
            log.info("Patches downloaded: " + patches);
            finished();
            handler.filesDownloaded();
        } catch (InterruptedException e) {
            log.info("Download stopped");
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Download failed, " + e, e);
            finished();
            handler.downloadFailed();
        } finally {
            finished();
        }
    }

    /**
     * This thread's download is over: a new one may start.
     */
    private synchronized void finished() {
        if (thread == Thread.currentThread()) {
            thread = null;
        }
    }

    /**
     * @return whether this thread's download was stopped or replaced by a newer one
     */
    private synchronized boolean isStopped() {
        return stopped || thread != Thread.currentThread();
    }

    URL getUrl(PatchFile patch) {
        String url = patch.getUrl();
        if (url.startsWith("/")) {
            url = "http://" + handler.getDownloadHost() + url;
        }
        try {
            return new URL(url);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid patch url " + url, e);
        }
    }

    private void fetch(URL url, File to) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        try {
            final int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + c.getResponseMessage());
            }
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                final byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (isStopped()) {
                        throw new IOException("stopped");
                    }
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * A size of 0 and an MD5 that is missing or not 16 bytes long are not checked.
     */
    private static boolean isValid(PatchFile patch, File file) {
        if (patch.getSize() > 0 && file.length() != patch.getSize()) {
            return false;
        }
        final byte[] md5 = patch.getMd5Bytes();
        if (md5 == null || md5.length != 16 || MD5Value.isNull(new MD5Value(md5))) {
            return true;
        }
        try {
            return Arrays.equals(md5, FileUtility.generateFileChecksum(file).array());
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to checksum " + file, e);
            return false;
        }
    }
}
