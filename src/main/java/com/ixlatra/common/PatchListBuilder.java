/*
 * Scans the upgrade folder under each OS folder of a base directory for patch files named by
 * version number. It builds one in-memory cache per OS code holding version, download URL, MD5 and
 * size, and answers version range queries from those caches. init() fills osMap once for the five
 * OS codes through initPatchDirectory and addPatches, and a second init() without clear() throws
 * because the codes are already present. getPatchFiles reads the caches and, for 64-bit Windows
 * clients, lays the win64 cache over the win one. init() and getPatchFiles share osMap under the
 * instance lock.
 */
package com.ixlatra.common;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds per-OS lists of upgrade patch files found under a base directory and serves them by version range.
 */
public class PatchListBuilder {

    private static final Logger log = Logger.getLogger(PatchListBuilder.class.getName());
    /**
     * Name of the subfolder under each OS folder that holds patches; it is also a path segment in
     * every patch URL.
     */
    private static final String UPGRADE_FOLDER = "upgrade";

    public interface PatchOsCode {
        /**
         * These codes double as folder names under baseDir and as path segments in patch URLs.
         */
        public static final String WINDOWS = "win";
        public static final String WINDOWS_64 = "win64"; // not an architecture; overrides win patches for 64-bit clients
        public static final String MAC = "mac";
        public static final String LINUX = "linux";
        public static final String SOLARIS = "solaris";

        /** Returned for missing or unknown OS names. */
        public static final String UNSUPPORTED = "unsupported";
    }

    /**
     * getPatchFiles tests whether the lower-cased client architecture contains this token, so both
     * amd64 and x86_64 select the win64 overrides.
     */
    public interface PatchOsArch {
        public static final String WINDOWS_64 = "64"; // matched against the lower-cased architecture
    }

    /**
     * Stays null when the constructor rejects the directory; init() then only logs one warning per
     * OS code and osMap stays empty.
     */
    private File baseDir;
    /**
     * Prefix for every patch URL; the rest mirrors the folder layout, e.g.
     * baseUrl/mac/upgrade/123.jar.
     */
    private String baseUrl;
    /**
     * Keyed by OS code; filled by addPatches and emptied only by clear().
     */
    private final Map<String, PatchCache> osMap = new HashMap<String, PatchCache>();
    /** the newest version listed: the running one, unless set before init() */
    private long latestVersion = CPVersion.getVersion();

    /**
     * Accepts the directory only if it exists and is a directory; otherwise it logs a warning with
     * the canonical path (or the raw value if that lookup fails) and leaves both fields null
     * instead of throwing.
     */
    public PatchListBuilder(File baseDir, String baseUrl) {
        log.info("PatchListBuilder(): baseDir=" + baseDir + ", baseUrl=" + baseUrl);
        if (baseDir != null && baseDir.exists() && baseDir.isDirectory()) {
            this.baseDir = baseDir;
            this.baseUrl = baseUrl;
        } else {
            String baseDirStr = "" + baseDir;
            if (baseDir != null) {
                try {
                    baseDirStr = baseDir.getCanonicalPath();
                } catch (IOException e) {
                    log.log(Level.WARNING, "Unable to get basedir canonical path. " + e.getMessage(), e);
                }
            }
            DebugException e = new DebugException("Base dir does not exist or is not a directory! - " +
                    "baseDir=" + baseDirStr);
            log.log(Level.WARNING, "" + e.getMessage(), e);
        }
    }

    /**
     * Only scans run after this call use the new bound, so set it before init(), or call clear()
     * and init() again.
     */
    public void setLatestVersion(long latestVersion) {
        this.latestVersion = latestVersion;
    }

    /**
     * Needed before a second init(), which otherwise throws on the first OS code already present.
     */
    public void clear() {
        osMap.clear();
    }

    /**
     * Picks the code by name prefix, e.g. Windows 10 gives win and SunOS 5.11 gives solaris; null,
     * empty or unmatched names give unsupported, and win64 is never returned here because it is
     * chosen later from the architecture.
     */
    public static String getOS(String osName) {
        if (!LangUtils.hasValue(osName)) {
            return PatchOsCode.UNSUPPORTED;
        } else if (osName.startsWith("Mac OS")) {
            return PatchOsCode.MAC;
        } else if (osName.startsWith("Windows")) {
            return PatchOsCode.WINDOWS;
        } else if (osName.startsWith("Linux")) {
            return PatchOsCode.LINUX;
        } else if (osName.startsWith("SunOS")) {
            return PatchOsCode.SOLARIS;
        } else {
            return PatchOsCode.UNSUPPORTED;
        }
    }

    /**
     * If a folder cannot be created, addPatches throws partway through this sequence and the
     * entries for earlier OS codes remain in osMap.
     */
    public synchronized void init() {
        // all supported OS folders are required
        initPatchDirectory(PatchOsCode.WINDOWS, true);
        initPatchDirectory(PatchOsCode.WINDOWS_64, true);
        initPatchDirectory(PatchOsCode.MAC, true);
        initPatchDirectory(PatchOsCode.LINUX, true);
        initPatchDirectory(PatchOsCode.SOLARIS, true);
    }

    /**
     * The base directory check runs only when required is true, which init() always passes; a
     * duplicate OS code throws, and that is what stops a double init().
     */
    private void initPatchDirectory(final String osCode, boolean required) {
        if (required
            && (baseDir == null || !baseDir.exists() || !baseDir.canRead() || !baseDir.isDirectory())) {
            DebugException e = new DebugException("Unable to find a valid upgrade directory. dir=" + baseDir,
                new Object[] { "Is the config/property set?", "Does it exist?",
                              "Is it a directory?", "Do we have read permissions?" });
            log.log(Level.WARNING, "" + e.getMessage(), e);
            return;
        }

        if (osMap.containsKey(osCode)) {
            throw new RuntimeException("OS patch entry already exists! osCode=" + osCode);
        }
        addPatches(osCode, UPGRADE_FOLDER);
        log.info("PatchListBuilder: DONE - osMap=" + osMap);
    }

    private void addPatches(String osCode, String folderName) {
        String osFolderName = osCode + "/" + folderName;
        // Example: baseDir /srv/p and code mac give the folder /srv/p/mac/upgrade.
        String patchFolderName = (baseDir.getAbsolutePath() + "/" + osFolderName);
        File patchFolder = new File(patchFolderName);
        if (!patchFolder.exists()) {
            boolean result = FileUtility.mkdirs(patchFolder);
            if (!result) {
                throw new RuntimeException("Unable to create the upgrade folder! " + "osCode="
                        + osCode + ", folder=" + patchFolder);
            }
        }

        if (!patchFolder.exists() || !patchFolder.isDirectory()) {
            throw new RuntimeException("Unable to find a valid upgrade folder! osCode=" + osCode
                    + ", folder=" + patchFolder);
        }

        // The cache goes into osMap before any file is listed, so an empty folder still yields an
        // entry and getPatchFiles then returns an empty list without a warning.
        PatchCache patchCache = osMap.get(osCode);
        if (patchCache == null) {
            patchCache = new PatchCache();
            osMap.put(osCode, patchCache);
        }

        // listFiles returns null on an I/O error, which is treated like an empty folder.
        File[] files = patchFolder.listFiles();
        if (files == null || files.length < 1) {
            return;
        }

        // Only files whose numeric name is positive and no newer than latestVersion are served.
        // Anything else is skipped without a log line.
        for (File file : files) {
            // A failure on one file, such as a checksum read error, is logged and the loop
            // continues with the next file.
            try {
                long version = getVersionNumber(file.getName());
                // Example with latestVersion 100: 50.jar and 100.jar are added, 150.jar is above
                // the bound and readme.txt parses to 0.
                if (version > 0 && version <= latestVersion) {
                    MD5Value md5 = FileUtility.generateFileChecksum(file);
                    String url = baseUrl + "/" + osFolderName + "/" + file.getName();
                    PatchFile patchFile = new PatchFile(version,
                                                        url,
                                                        md5.array(),
                                                        file.length());
                    // Two files with the same version, e.g. 7.jar and 7.zip, leave whichever came
                    // later in listing order.
                    patchCache.addPatchFile(patchFile);
                    log.info("UPGRADE ADDED from " + osFolderName + ";  version="
                            + CPVersion.asString(version) + ", md5=" + md5);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Exception loading patch file - file=" + file + ", " + e, e);
            }
        }
    }

    /**
     * Parses the text before the first dot: 123.jar and 123 give 123, v2.jar or a number too large
     * for a long give 0, and -5.jar gives -5, which addPatches rejects with its version > 0 test.
     */
    public static long getVersionNumber(String filename) {
        String versionString = filename;
        int dotIndex = filename.indexOf(".");
        if (dotIndex >= 0) {
            versionString = filename.substring(0, dotIndex);
        }

        try {
            return Long.parseLong(versionString);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Creates an empty <version>.bogus file in the OS upgrade folder if absent and returns an
     * entry with MD5Value.NULL and size 0; a creation failure is only logged. Because
     * getVersionNumber reads 42.bogus as 42, a later scan lists that file like any other patch
     * when 42 is within latestVersion.
     */
    public PatchFile getBogusPatchFile(String osCode, long version) {
        String osFolderName = osCode + "/" + UPGRADE_FOLDER;
        String patchFileName = osFolderName + "/" + version + ".bogus";
        String url = baseUrl + "/" + patchFileName;
        File file = new File(baseDir.getAbsolutePath() + "/" + patchFileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                DebugException d = new DebugException("Exception creating bogus patch file: " + file + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }
        PatchFile patchFile = new PatchFile(version, url, MD5Value.NULL, 0);
        return patchFile;
    }

    /**
     * Returns patches with olderVersion < version <= newerVersion, oldest first; an unknown OS
     * code logs a warning and gets an empty list.
     */
    public synchronized List<PatchFile> getPatchFiles(String osCode, String osArch, long olderVersion,
            long newerVersion) {
        PatchCache cache = osMap.get(osCode);
        if (cache != null) {
            List<PatchFile> patchFiles = cache.getPatchFiles(olderVersion, newerVersion);
            // Only win clients whose lower-cased architecture contains 64 get the override, e.g.
            // AMD64.
            if (PatchOsCode.WINDOWS.equals(osCode) && LangUtils.hasValue(osArch)
                    && osArch.toLowerCase().contains(PatchOsArch.WINDOWS_64)) {

                PatchCache override64Cache = osMap.get(PatchOsCode.WINDOWS_64);
                if (override64Cache != null && override64Cache.size() > 0) {
                    List<PatchFile> override64Files = override64Cache.getPatchFiles(olderVersion, newerVersion);
                    if (override64Files.size() > 0) {
                        // Keys keep the win list order; a win64 entry with the same version
                        // replaces the value in place, while versions found only in win64 are
                        // appended at the end, e.g. win 7, 9 and win64 8, 9 give 7, 9 from win64,
                        // then 8.
                        LinkedHashMap<Long, PatchFile> keyedFiles = new LinkedHashMap<Long, PatchFile>(patchFiles.size());
                        for (PatchFile file : patchFiles) {
                            keyedFiles.put(file.getVersion(), file);
                        }
                        for (PatchFile override : override64Files) {
                            // Will overwrite previous ones if they are in both win32 and win64 patchCaches
                            keyedFiles.put(override.getVersion(), override);
                        }
                        patchFiles = new ArrayList<PatchFile>(keyedFiles.values());
                    }
                }
            }
            return patchFiles;
        }
        String msg = "NO patch cache for osCode=" + osCode + ", osMap=" + osMap;
        log.log(Level.WARNING, msg, new DebugException(msg));
        return new ArrayList<CPCVersionResponseMessage2.PatchFile>(0);
    }

    /** Orders versions from newest to oldest. */
    private static class PatchComparator implements Comparator<Long> {

        @Override
        public int compare(Long o1, Long o2) {
            // Swapping the operands reverses natural order, so the TreeMap iterates newest first.
            return o2.compareTo(o1);
        }

    }

    private class PatchCache {

        /**
         * Descending order means the newer bound is passed to subMap first.
         */
        private final TreeMap<Long, PatchFile> patches = new TreeMap<Long, PatchFile>(new PatchComparator());

        public void addPatchFile(PatchFile patchFile) {
            Long key = new Long(patchFile.getVersion());
            patches.put(key, patchFile);
        }

        public int size() {
            return patches.size();
        }

        /*
         * Returns all PatchFiles between olderVersion and newerVersion, excluding the olderversion and
         * including the newerVersion
         */
        public List<PatchFile> getPatchFiles(long olderVersion, long newerVersion) {
            // Under the reversed order this holds keys from newerVersion inclusive down to
            // olderVersion exclusive, and the reverse below makes the list ascending. Example:
            // versions 12, 9, 7, 5 with old 5 and new 9 give 9, 7 and then 7, 9. Equal bounds give
            // an empty list, and newerVersion below olderVersion makes TreeMap.subMap throw
            // IllegalArgumentException.
            Map<Long, PatchFile> subMap = patches.subMap(new Long(newerVersion), new Long(olderVersion));
            List<PatchFile> patchFiles = new ArrayList<PatchFile>(subMap.values());
            Collections.reverse(patchFiles);
            if (log.isLoggable(Level.FINE)) {
                log.fine("getPatchFiles: old=" + olderVersion + ", new=" + newerVersion + ", patchFiles="
                        + patchFiles);
            }
            return patchFiles;
        }

        @Override
        public String toString() {
            // Lists entries newest first, one per line, with the MD5 as hex.
            StringBuilder b = new StringBuilder("\nPatchCache:\n");
            for (PatchFile patchFile : patches.values()) {
                b.append(CPVersion.asString(patchFile.getVersion())).append(", ");
                b.append(patchFile.getUrl()).append(", ");
                b.append(patchFile.getSize()).append(", ");
                b.append(ByteArray.asHex(patchFile.getMd5Bytes())).append("\n");
            }
            return b.toString();
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("baseDir = ").append(baseDir);
        buffer.append(", baseUrl = ").append(baseUrl);
        buffer.append(", osMap = ").append(osMap);
        buffer.append(" ]");
        return buffer.toString();
    }
}
