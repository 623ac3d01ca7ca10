/*
 * Writes three encrypted source paths to a SecureBackupFilePaths file, reopens it and searches by
 * regular expression, decrypting with the same cipher. With true the pattern matches the name
 * alone, so report\..* finds report.txt and report.png. With false it matches the whole path, so
 * /home/u/docs/.* finds both docs files. Results come back in write order.
 */
package com.renrilin.backup.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilin.backup.manifest.SecureBackupFilePaths.BackupFilePathData;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureBackupFilePathsTest {

    @Test
    void findsFileIdsBySourcePath(@TempDir File dir) throws Exception {
        byte[] key = new byte[56];
        // i * 37 + 11 gives the 56 key bytes varied values, and the cast keeps the low 8 bits of
        // each.
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (i * 37 + 11);
        }
        Blowfish128 cipher = new Blowfish128(key); // the cipher the archive's paths are encrypted with
        String[] paths = { "/home/u/docs/report.txt", "/home/u/docs/notes.md", "/home/u/pics/report.png" };
        SecureBackupFilePaths file = new SecureBackupFilePaths(new File(dir, "cpsbfp.1").getPath()).open();
        for (String path : paths) {
            file.writePathData(new BackupFilePathData(FileId.getFileId(path), cipher.encrypt(Utf8.getBytes(path))));
        }
        file.close();
        file.open();

        List<FileId> byName = file.getFileIdsBySourcePath("report\\..*", true, cipher);
        assertEquals(List.of(FileId.getFileId(paths[0]), FileId.getFileId(paths[2])), byName);
        List<FileId> byPath = file.getFileIdsBySourcePath("/home/u/docs/.*", false, cipher);
        assertEquals(List.of(FileId.getFileId(paths[0]), FileId.getFileId(paths[1])), byPath);
        file.close();
    }
}
