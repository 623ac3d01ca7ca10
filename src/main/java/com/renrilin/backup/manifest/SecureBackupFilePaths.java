/*
 * Stores file ids with their encrypted source paths as back-to-back variable-length records in a
 * DataFile, and finds ids whose decrypted path matches a regex. Each record is a 16-byte file id,
 * a 2-byte signed path length, then that many encrypted path bytes. writePathData appends one
 * record, and getFileIdsBySourcePath walks the records from offset 0, decrypting each path with
 * the caller's cipher. A created timestamp, set by the caller and zeroed by clear, marks the
 * contents as current for one hour. Every method that reads or changes the file or the timestamp
 * is synchronized on the instance.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SecureBackupFilePaths extends DataFile {

    private static final Logger log = Logger.getLogger(SecureBackupFilePaths.class.getName());
    private static final int FILE_ID_SIZE = 16;
    private static final int PATH_LEN_SIZE = 2;
    /**
     * 16 + 2 = 18 bytes per record before the path; a record with a 40-byte encrypted path spans
     * 58 bytes.
     */
    public static final int FIXED_PORTION_SIZE = FILE_ID_SIZE + PATH_LEN_SIZE;
    @SuppressWarnings({"PointlessArithmeticExpression"})
    private static final int FILE_ID_POS = 0;
    private static final int PATH_LEN_POS = FILE_ID_POS + FILE_ID_SIZE;
    public static final int PATH_POS = PATH_LEN_POS + PATH_LEN_SIZE;
    private long createdTimestamp;


    public SecureBackupFilePaths(String fileName) throws FileNotFoundException, IOException {
        super(fileName);
    }


    @Override
    public synchronized SecureBackupFilePaths open() throws FileNotFoundException, FileLockException, IOException {
        // Opens the file only when it is not already open, so repeated calls reuse the open file
        // and return the same instance.
        if(!isOpen()) {
            super.open();
        }
        return this;
    }


    /**
     * Sets the created timestamp.
     *
     * @param createdTimestamp
     *         created timestamp
     */
    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }


    /**
     * Checks if is current.
     *
     * @return true, if is current
     */
    public synchronized boolean isCurrent() {
        // The window is 3,600,000 ms. With a zero timestamp, either never set or reset by clear,
        // this is false for any present-day clock.
        return (System.currentTimeMillis() - this.createdTimestamp) < (60 * 60 * 1000);
    }


    @Override
    public synchronized void clear() throws IOException {
        super.clear();
        this.createdTimestamp = 0;
    }


    /**
     * Gets the file ids by source path.
     *
     * @param regex
     *         the regex
     * @param fileNameOnly
     *         file name only
     * @param cipher
     *         the cipher used to decrypt the file paths not loaded in memory
     *
     * @return the file ids by source path
     *
     * @throws IOException
     *         Signals that an I/O exception has occurred.
     */
    public synchronized List<FileId> getFileIdsBySourcePath(String regex, boolean fileNameOnly, Blowfish128 cipher)
        throws IOException {
        List<FileId> matches = new ArrayList<FileId>();
        Pattern pattern = Pattern.compile(regex);
        super.checkOpen();
        Stopwatch st = new Stopwatch();
        // The size is read once, so the scan covers only the records present at this point.
        long dataSize = getDataSize();
        log.fine("Start related source regex search..." + "dataSize=" + dataSize + ", " + this);
        try {
            long entryPos = 0;
            ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);
            while(entryPos < dataSize) {
                fixedBuf.clear();
                super.get(fixedBuf, entryPos);
                fixedBuf.flip();
                FileId fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
                // next is the length of the encrypted path
                int pathLen = fixedBuf.getShort();
                // The length was written as a cast to short, so a stored length above 32767 reads
                // back negative and ends the scan here.
                if(pathLen < 0) {
                    throw new DebugException(
                            "getFileIdsBySourcePath(): pathLen is NEGATIVE pathLen=" + pathLen + ", entryPos=" +
                                    entryPos);
                }
                // A record with a null id is not decrypted or matched, but its path bytes are
                // still stepped over below.
                if(!MD5Value.isNull(fileId)) {
                    byte[] encPathBytes = new byte[pathLen];
                    super.get(encPathBytes, entryPos + PATH_POS);
                    String sourcePath = Utf8.newString(cipher.decrypt(encPathBytes));
                    // With fileNameOnly, only the last path element is tested, and matches()
                    // requires the whole input to match.
                    String input = fileNameOnly ? new File(sourcePath).getName() : sourcePath;
                    if(pattern.matcher(input).matches()) {
                        matches.add(fileId);
                    }
                }
                // Moves to the next record; for example, a 40-byte path takes entryPos from 0 to
                // 58.
                entryPos += FIXED_PORTION_SIZE + pathLen;
            }
            log.fine("Done w/ related source regex search. time(ms)=" + st.stop() + ", " + this);
            return matches;
        } catch(IOException e) {
            // I/O errors pass through unchanged. Any other failure, such as a negative length or a
            // decrypt error, clears the file and its timestamp before rethrowing.
            throw e;
        } catch(Exception e) {
            clear();
            throw new RuntimeException(
                    "Unexpected Exception w/ related source regex search! CLEARED! " + this + ", " + e, e);
        }

    }

    /**
     * Write the provided path data to the SecureBackupFilePaths file.
     *
     * @param data
     *         the backup path data
     *
     * @throws IOException
     *         if any IO errors occur
     */
    public synchronized void writePathData(BackupFilePathData data) throws IOException {
        super.write(ByteBuffer.wrap(data.getFileId().array()));
        byte[] encPathBytes = data.getEncPathBytes();
        // The length is written at the data size taken after the id write, so it lands right after
        // the id, ahead of the path bytes.
        super.writeShort(super.getDataSize(), (short) encPathBytes.length);
        super.write(ByteBuffer.wrap(encPathBytes));
    }

    /**
     * Serializable pair of a file id and its already-encrypted path, which writePathData consumes.
     * It keeps the array reference it is given.
     */
    public static class BackupFilePathData implements Serializable {
        private static final long serialVersionUID = -8907235597750979326L;
        private FileId fileId;
        private byte[] encPathBytes;

        public BackupFilePathData(final FileId fileId, final byte[] encPathBytes) {
            this.fileId = fileId;
            this.encPathBytes = encPathBytes;
        }

        public FileId getFileId() {
            return fileId;
        }

        public byte[] getEncPathBytes() {
            return encPathBytes;
        }
    }
}
