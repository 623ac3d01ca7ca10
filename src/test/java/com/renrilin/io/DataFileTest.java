/*
 * Writes fixed-position values and appended blocks to a DataFile, reopens it and reads them back.
 * It then checks that read-only mode, a static switch, refuses every write path and will not
 * create a missing file. The sizes show that the data size includes the constructor's second
 * argument and the contents size leaves it out.
 */
package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFileTest {

    @TempDir
    File dir;

    @Test
    void recordsWrittenAreReadBackAfterReopening() throws Exception {
        String path = new File(dir, "records").getPath();
        DataFile file = new DataFile(path, 8);
        file.open();
        // The long fills positions 0 to 7, so the first appended block starts at 8, as getBytes(5,
        // 8) confirms.
        file.writeLong(0, 42L);
        file.write(ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
        file.write(ByteBuffer.wrap(new byte[] { 4, 5 }));
        // Writing at getDataSize() extends the file: 8 + 3 + 2 = 13, and the 4-byte int takes it
        // to 17.
        file.writeInt(file.getDataSize(), -7);
        file.close();

        DataFile again = new DataFile(path, 8);
        again.open();
        assertEquals(17, again.getDataSize());
        // The contents size is the data size less the constructor's 8: 17 - 8 = 9.
        assertEquals(9, again.getContentsSize());
        assertEquals(42L, again.getLong(0));
        // The count comes first and the position second: 5 bytes starting at 8.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, again.getBytes(5, 8));
        assertEquals(-7, again.getInt(13));
        again.close();
        // Once closed, a read throws DataFileClosedException.
        assertThrows(DataFileClosedException.class, () -> again.getLong(0));
    }

    @Test
    void readOnlyModeRefusesWrites() throws Exception {
        String path = new File(dir, "records").getPath();
        DataFile file = new DataFile(path, 4);
        file.open();
        file.writeInt(4, 99);
        file.close();

        // The mode is static, so it holds for every DataFile in the JVM until the finally block
        // resets it.
        DataFile.setReadOnlyMode();
        try {
            DataFile ro = new DataFile(path, 4);
            ro.open();
            assertEquals(99, ro.getInt(4));
            assertThrows(DataFileIOException.class, () -> ro.writeInt(4, 1));
            assertThrows(DataFileIOException.class, () -> ro.write(ByteBuffer.wrap(new byte[] { 1 })));
            assertThrows(DataFileIOException.class, ro::clear);
            ro.close();
            ro.open();
            // The refused writes left the size unchanged: the int at 4 plus its 4 bytes gives 8.
            assertEquals(8, ro.getDataSize());
            assertEquals(99, ro.getInt(4));
            ro.close();

            File missing = new File(dir, "missing");
            assertThrows(FileNotFoundException.class, () -> new DataFile(missing.getPath(), 4).open());
            // In read-only mode open() fails on a missing file and creates nothing.
            assertFalse(missing.exists());
        } finally {
            // The static field is reset through reflection so that later tests do not run
            // read-only.
            Field mode = DataFile.class.getDeclaredField("readOnlyMode");
            mode.setAccessible(true);
            mode.set(null, false);
        }
    }
}
