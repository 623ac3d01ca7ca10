/*
 * Tests FileCounter against block archives of two computers written under a shared temporary
 * folder. Setup resets both guids' rows in the key database, stores a data key only for KEYED's
 * user, then saves encrypted file versions through ManifestManager. FileCounter runs in a child
 * JVM with this one's class path and database settings; count then reads the H2 file it wrote and
 * flattens each file version into a comma-joined row ordered by guid, file and version number.
 * Other tests check exit codes and log messages for bad input, and call the private outputCsv by
 * reflection.
 */
package com.renrilin.backup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FileCounter over two computers' archives: one whose data key is in the PostgreSQL key database
 * (found through the dbUrl / dbUser / dbPassword settings, as .ci/run creates it), one without.
 */
class FileCounterTest {

    /**
     * Computer guid whose user gets a data key row; the archive folder is named after it.
     */
    private static final long KEYED = 100000000000001L;
    /**
     * Computer guid whose user, USER + 1, gets no data key row.
     */
    private static final long KEYLESS = 100000000000002L;
    private static final int USER = 42001;
    /**
     * The data key stored for USER; DataKey turns the same text into the cipher that encrypts
     * KEYED's paths.
     */
    private static final String KEY = "AQIDBAUGBwgJCgsMDQ4PEBESExQVFhcYGRobHB0eHyAhIiMkJSYnKCkqKywtLi8wMTIzNDU2Nzg=";
    private static final long T1 = 1_600_000_000_000L;
    /**
     * One day, 86_400_000 ms, after T1.
     */
    private static final long T2 = T1 + 86_400_000L;
    /**
     * One fixed checksum given to every saved version.
     */
    private static final MD5Value MD5 = new MD5Value(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 });

    /**
     * Static, so JUnit shares one folder across all tests and the archives written in setup stay
     * there for each of them.
     */
    @TempDir
    static File tmp;
    static File archives;
    /**
     * Url, user and password, in that order; passed to the child JVM and reused by the CSV test.
     */
    static String[] db;

    /**
     * A system property wins, then the environment variable, then the default.
     */
    private static String setting(String name, String env, String dflt) {
        return System.getProperty(name, System.getenv().getOrDefault(env, dflt));
    }

    @BeforeAll
    static void writeArchivesAndKeys() throws Exception {
        db = new String[] { setting("dbUrl", "FILECOUNTER_DB_URL", "jdbc:postgresql://127.0.0.1:5432/filecounter"),
            setting("dbUser", "FILECOUNTER_DB_USER", "filecounter"), setting("dbPassword", "FILECOUNTER_DB_PASSWORD", "filecounter") };
        // The deletes run first so a rerun against the same database does not clash with rows left
        // by an earlier run.
        try (Connection c = DriverManager.getConnection(db[0], db[1], db[2])) {
            run(c, "delete from t_computer where guid in (?, ?)", KEYED, KEYLESS);
            run(c, "delete from t_data_encryption_key where user_id in (?, ?)", USER, USER + 1);
            // Both computers belong to a user, but only USER gets a key below, which is why the
            // KEYLESS row expects an empty path.
            run(c, "insert into t_computer (guid, user_id) values (?, ?), (?, ?)", KEYED, USER, KEYLESS, USER + 1);
            run(c, "insert into t_data_encryption_key (user_id, data_key) values (?, ?)", USER, KEY);
        }

        archives = new File(tmp, "archives");
        archives.mkdir();
        // Paths encrypted with this cipher can be read back with the key FileCounter finds in the
        // database.
        Blowfish128 cipher = new Blowfish128(new DataKey(KEY).array());
        Manifest m = open(KEYED);
        MultiBlockArchive a = (MultiBlockArchive) m.getBlockManifest();
        // Blocks of 100, 200, 300 and 10 bytes; their 610-byte total is the expected
        // total_block_data_file_bytes for KEYED.
        long b1 = a.addBlock(new byte[100]), b2 = a.addBlock(new byte[200]), b3 = a.addBlock(new byte[300]), meta = a.addBlock(new byte[10]);
        // Two versions of Report.TXT: 300 bytes in b1 and b2, then 500 bytes in b1 and b3 with
        // meta as metadata block.
        save(m, cipher, "/home/u/Report.TXT", T1, 300, -1, b1, b2);
        save(m, cipher, "/home/u/Report.TXT", T2, 500, meta, b1, b3);
        // notes reuses b2 and b1, which are already counted, so its expected
        // first_new_backup_bytes is 0.
        save(m, cipher, "/home/u/notes", T1, 300, -1, b2, b1);
        close(KEYED, m);

        m = open(KEYLESS);
        long c1 = ((MultiBlockArchive) m.getBlockManifest()).addBlock(new byte[1000]);
        // This cipher is unrelated to any stored key, and USER + 1 has no key row, so FileCounter
        // cannot show this path.
        save(m, new Blowfish128(new byte[56]), "/data/x.bin", T1, 1000, -1, c1);
        close(KEYLESS, m);
    }

    /**
     * JDBC parameters are 1-based, hence i + 1.
     */
    private static void run(Connection c, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /**
     * Each guid gets its own archive folder named after it under archives.
     */
    private static ManifestManager manager(long guid) {
        return ManifestManager.getInstance(new ManifestConfiguration(ManifestManager.class, new File(archives, "" + guid).getPath(),
            guid, 1L, false, false, 1 << 20));
    }

    private static Manifest open(long guid) {
        return manager(guid).openManifest();
    }

    private static void close(long guid, Manifest m) {
        manager(guid).closeManifest(m);
        manager(guid).closeFiles();
    }

    /**
     * The version's last-modified is set one second before its timestamp, as source_last_modified
     * shows in the CSV; the path is stored encrypted as UTF-8 under ROOT_ID, and meta -1 shows as
     * metadata_block_number -1.
     */
    private static void save(Manifest m, Blowfish128 cipher, String path, long ts, long length, long meta, long... blocks)
            throws Exception {
        Version v = new Version(ts, ts - 1000, length, MD5, (byte) 0);
        SecureBackupFile file = new SecureBackupFile(FileId.getFileId(path), FileId.ROOT_ID, (byte) 0, cipher.encrypt(Utf8.getBytes(path)));
        m.getFileManifest().saveSecureBackupFileVersionData(new SecureFileVersion(file, v), new VersionData(v, (short) 1, meta, blocks));
    }

    /** Starts FileCounter in its own JVM, as its README command does (it sets read-only modes and may exit). */
    private static int start(File log, File startingDir, String outputFile, String... settings) throws Exception {
        // Same java binary and class path as this JVM; the database settings go in as system
        // properties.
        List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "-DdbUrl=" + db[0], "-DdbUser=" + db[1], "-DdbPassword=" + db[2],
            "-DanalysisDbUser=sa", "-DanalysisDbPassword=pw"));
        cmd.addAll(Arrays.asList(settings));
        cmd.addAll(List.of(FileCounter.class.getName(), startingDir.getPath(), outputFile, "INFO"));
        // Errors are merged into the log so a failing count can show them; waitFor returns the
        // exit code.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start().waitFor();
    }

    private static List<String> count(File startingDir, String outputFile) throws Exception {
        File log = new File(tmp, "filecounter.log");
        // The log is read only if the exit code is not 0, to serve as the failure message.
        assertEquals(0, start(log, startingDir, outputFile), () -> readString(log));
        List<String> rows = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + outputFile, "sa", "pw");
             ResultSet rs = c.createStatement().executeQuery("select c.guid, c.status, c.total_block_data_file_bytes, f.path, f.suffix,"
                 + " f.source_bytes, f.all_backup_bytes, v.version_num, v.source_bytes, v.new_backup_bytes, v.first_new_backup_bytes"
                 + " from t_computer c join t_file f on f.guid = c.guid join t_file_version v on v.h2_file_id = f.h2_file_id"
                 + " order by c.guid, f.h2_file_id, v.version_num")) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // All 11 selected columns; a SQL null prints as "null", as in the KEYLESS row's
                // suffix.
                for (int i = 1; i <= 11; i++) {
                    row.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Returns the exception's text rather than throwing, so it can be used inside assertion
     * messages.
     */
    private static String readString(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    @Test
    void countsEveryFileAndVersionIntoH2() throws Exception {
        assertEquals(Arrays.asList(
            "100000000000001,complete,610,/home/u/Report.TXT,txt,500,400,1,300,300,300",
            "100000000000001,complete,610,/home/u/Report.TXT,txt,500,400,2,500,310,310",
            "100000000000001,complete,610,/home/u/notes,,300,300,1,300,300,0",
            "100000000000002,complete,1000,,null,1000,1000,1,1000,1000,1000"),
            count(archives, new File(tmp, "counts").getAbsolutePath()));

        // A starting folder with no archives still exits 0 and yields no rows.
        File empty = new File(tmp, "empty");
        empty.mkdir();
        assertEquals(List.of(), count(empty, new File(tmp, "nothing").getAbsolutePath()));
    }

    @Test
    void missingFolderAndBadThrottleRateEndWithTheirOwnMessages() throws Exception {
        File log = new File(tmp, "bad.log");
        // A missing starting folder still exits 0, as count asserts, with no rows; count's own log
        // then holds the message.
        assertEquals(List.of(), count(new File(tmp, "absent"), new File(tmp, "absent").getAbsolutePath()));
        assertTrue(readString(new File(tmp, "filecounter.log")).contains("Starting point dir is not a directory"));
        // throttleRate 0 ends the run with exit code 1.
        assertEquals(1, start(log, archives, new File(tmp, "throttled").getAbsolutePath(), "-DthrottleRate=0"));
        assertTrue(readString(log).contains("Invalid 'throttleRate'"), () -> readString(log));
        assertFalse(readString(log).contains("NullPointerException"), () -> readString(log));
    }

    @Test
    void csvVisitorWritesAVersionRowPerFileVersion() throws Exception {
        // outputCsv runs inside this JVM, so the settings the child got as -D flags are set here
        // as system properties.
        System.setProperty("dbUrl", db[0]);
        System.setProperty("dbUser", db[1]);
        System.setProperty("dbPassword", db[2]);
        File csv = new File(tmp, "counts.csv");
        Method outputCsv = FileCounter.class.getDeclaredMethod("outputCsv", File.class, File.class);
        outputCsv.setAccessible(true);
        outputCsv.invoke(null, archives, csv);

        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("guid,md5,path,suffix,source_bytes,version,num_versions,version_timestamp,source_last_modified,"
            + "metadata_block_number,backup_bytes", lines.get(0));
        List<String> rows = new ArrayList<String>(lines.subList(1, lines.size()));
        // Rows are sorted so the check does not depend on the order in which the file writes them.
        rows.sort(null);
        assertEquals(Arrays.asList(
            "100000000000001,009c61o!#m2NH?C3>iWS,/home/u/Report.TXT,txt,300,1,2,1600000000000,1599999999000,-1,300",
            "100000000000001,009c61o!#m2NH?C3>iWS,/home/u/Report.TXT,txt,500,2,2,1600086400000,1600086399000,3,400",
            "100000000000001,009c61o!#m2NH?C3>iWS,/home/u/notes,,300,1,1,1600000000000,1599999999000,-1,300",
            "100000000000002,009c61o!#m2NH?C3>iWS,,,1000,1,1,1600000000000,1599999999000,-1,1000"), rows);

        // the block archives opened for the visit are closed after it
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            // Every open descriptor of this process is resolved to its target; none may lie under
            // the archives folder.
            assertFalse(fds.map(FileCounterTest::openFile).anyMatch(path -> path.startsWith(archives.getPath())));
        }
    }

    /**
     * A descriptor closed between listing and reading resolves to an empty string, which matches
     * no path.
     */
    private static String openFile(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException closedMeanwhile) {
            return "";
        }
    }
}
