package com.renrilin.backup.manifest;

import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.ProgressControl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The block archive of one source computer, kept in its archive folder. The block manifest (cpbmf)
 * holds one fixed record per block, blocks numbered from 0; the block data files (cpbdf0, cpbdf1,
 * ...) hold the blocks' bytes. A block goes at the end of the newest data file, unless it would
 * take that file past the maximum data file size; then it starts the next data file.
 * <p/>
 * Manifest: header sourceGuid[8], then per block removed[1] dataFileNumber[4] position[8]
 * backupLength[4], big-endian. Opening the archive of another source fails.
 */
public class MultiBlockArchive extends DataFile implements IBlockArchive, IBlockManifest {

    private static final Logger log = Logger.getLogger(MultiBlockArchive.class.getName());

    private static final int HEADER_SIZE = 8;

    private static final int RECORD_SIZE = 1 + 4 + 8 + 4;

    private static final Pattern DATA_FILE_NAME = Pattern.compile(IArchiveFileNames.BLOCK_DATA_FILE + "\\d+");

    private final File dir;

    private final long sourceGuid;

    private long maxBlockDataFileSize = Long.MAX_VALUE;

    /** the data files opened so far, by number */
    private final Map<Integer, DataFile> dataFiles = new HashMap<>();

    /** number of the newest data file */
    private int dataFileNumber;

    private IBlockManifestHandler handler;

    public MultiBlockArchive(String dir, long sourceGuid) {
        super(dir + "/" + IArchiveFileNames.BLOCK_MANIFEST, HEADER_SIZE);
        this.dir = new File(dir);
        this.sourceGuid = sourceGuid;
    }

    public void setMaxBlockDataFileSize(long maxBlockDataFileSize) {
        this.maxBlockDataFileSize = maxBlockDataFileSize;
    }

    @Override
    public void setModifiedHandler(IBlockManifestHandler handler) {
        this.handler = handler;
    }

    @Override
    protected byte[] getInitHeaderBytes() {
        return ByteBuffer.allocate(HEADER_SIZE).putLong(sourceGuid).array();
    }

    @Override
    protected void init() throws IOException {
        super.init();
        readHeader();
        long guid = headerBuffer.remaining() == HEADER_SIZE ? headerBuffer.getLong() : -1;
        if (guid != sourceGuid) {
            close();
            throw new IOException("Block archive of another source! guid=" + guid + ", " + this);
        }
        resetBlockNumber();
    }

    private synchronized long getNumBlocks() {
        return getContentsSize() / RECORD_SIZE;
    }

    /**
     * Stores the bytes as the next block.
     *
     * @return the new block's number
     */
    public synchronized long addBlock(byte[] backupBytes) throws IOException {
        DataFile dataFile = getDataFile(dataFileNumber);
        long position = dataFile.getDataSize();
        if (position > 0 && position + backupBytes.length > maxBlockDataFileSize) {
            dataFileNumber++;
            dataFile = getDataFile(dataFileNumber);
            position = dataFile.getDataSize();
        }
        dataFile.write(ByteBuffer.wrap(backupBytes), position);

        long blockNumber = getNumBlocks();
        ByteBuffer record = ByteBuffer.allocate(RECORD_SIZE);
        record.put((byte) 0).putInt(dataFileNumber).putLong(position).putInt(backupBytes.length).flip();
        write(record, recordPosition(blockNumber));
        return blockNumber;
    }

    @Override
    public synchronized BackupBlock getBackupBlock(long blockNumber) throws IOException {
        if (blockNumber < 0 || blockNumber >= getNumBlocks()) {
            return null;
        }
        ByteBuffer record = ByteBuffer.wrap(getBytes(RECORD_SIZE, recordPosition(blockNumber)));
        boolean removed = record.get() != 0;
        record.getInt(); // data file number
        record.getLong(); // position
        return new BackupBlock(blockNumber, record.getInt(), removed);
    }

    /**
     * Marks the block removed and tells the handler. The block's bytes stay in the data file.
     */
    public synchronized void removeBlock(long blockNumber) throws IOException {
        BackupBlock block = getBackupBlock(blockNumber);
        if (block != null && !block.isRemoved()) {
            write(recordPosition(blockNumber), (byte) 1);
            if (handler != null) {
                handler.blockRemoved(blockNumber);
            }
        }
    }

    /** @return the bytes of the block as stored, null if the archive has no such block or it was removed */
    public synchronized byte[] getBlockBytes(long blockNumber) throws IOException {
        if (blockNumber < 0 || blockNumber >= getNumBlocks()) {
            return null;
        }
        ByteBuffer record = ByteBuffer.wrap(getBytes(RECORD_SIZE, recordPosition(blockNumber)));
        if (record.get() != 0) {
            return null;
        }
        int number = record.getInt();
        long position = record.getLong();
        byte[] bytes = new byte[record.getInt()];
        getDataFile(number).get(bytes, position);
        return bytes;
    }

    @Override
    public synchronized long getLastBlockNum() {
        return getNumBlocks() - 1;
    }

    /** The next block goes to the newest data file found on disk again. */
    @Override
    public synchronized void resetBlockNumber() {
        dataFileNumber = 0;
        for (File f : getDataFilePaths()) {
            dataFileNumber = Math.max(dataFileNumber, getDataFileNumber(f));
        }
    }

    /**
     * Checks that every live block's bytes lie within its data file; deep also reads them. A block
     * whose bytes are missing is removed.
     *
     * @return the number of blocks removed
     */
    @Override
    public synchronized long verify(boolean deep, ProgressControl control) throws IOException {
        checkOpen();
        long numRemoved = 0;
        long numBlocks = getNumBlocks();
        for (long blockNumber = 0; blockNumber < numBlocks; blockNumber++) {
            try {
                control.check();
                control.increment();
            } catch (ControlException e) {
                log.info("Verify of block archive stopped at block " + blockNumber + "; " + this);
                break;
            }
            ByteBuffer record = ByteBuffer.wrap(getBytes(RECORD_SIZE, recordPosition(blockNumber)));
            if (record.get() != 0) {
                continue;
            }
            int number = record.getInt();
            long position = record.getLong();
            int length = record.getInt();
            if (isDamaged(number, position, length, deep)) {
                log.warning("Damaged block removed: block=" + blockNumber + ", dataFile=" + number + ", position="
                    + position + ", length=" + length + "; " + this);
                removeBlock(blockNumber);
                numRemoved++;
            }
        }
        log.info("Verified block archive: numBlocks=" + numBlocks + ", numRemoved=" + numRemoved + ", deep=" + deep
            + "; " + this);
        return numRemoved;
    }

    /**
     * Reports the blocks without changing them: how many are live, removed and damaged (bytes outside their data
     * file, or unreadable with readData); with csv every block record goes to cpbmf.&lt;timestamp&gt;.csv.
     */
    public synchronized void diagnose(boolean readData, boolean csv, Control control) throws IOException {
        checkOpen();
        long numBlocks = getNumBlocks();
        long numRemoved = 0;
        long numDamaged = 0;
        long numBytes = 0;
        OutputStream out = null;
        try {
            if (csv) {
                out = new BufferedOutputStream(new FileOutputStream(getPath() + "." + System.currentTimeMillis() + ".csv"));
                out.write("blockNumber,removed,dataFileNumber,position,backupLength,damaged\n".getBytes(StandardCharsets.UTF_8));
            }
            for (long blockNumber = 0; blockNumber < numBlocks; blockNumber++) {
                try {
                    control.check();
                } catch (ControlException e) {
                    log.info("Diagnose of block archive stopped at block " + blockNumber + "; " + this);
                    break;
                }
                ByteBuffer record = ByteBuffer.wrap(getBytes(RECORD_SIZE, recordPosition(blockNumber)));
                boolean removed = record.get() != 0;
                int number = record.getInt();
                long position = record.getLong();
                int length = record.getInt();
                boolean damaged = false;
                if (removed) {
                    numRemoved++;
                } else {
                    damaged = isDamaged(number, position, length, readData);
                    if (damaged) {
                        numDamaged++;
                    } else {
                        numBytes += length;
                    }
                }
                if (out != null) {
                    out.write((blockNumber + "," + removed + "," + number + "," + position + "," + length + "," + damaged
                        + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
        log.info("Diagnosed block archive: numBlocks=" + numBlocks + ", numRemoved=" + numRemoved + ", numDamaged="
            + numDamaged + ", numBytes=" + numBytes + ", readData=" + readData + "; " + this);
    }

    /**
     * @return true if the block's bytes are not within their data file, or with readData cannot be read
     */
    private boolean isDamaged(int dataFileNumber, long position, int length, boolean readData) {
        File dataFilePath = new File(dir, IArchiveFileNames.BLOCK_DATA_FILE + dataFileNumber);
        if (position < 0 || length < 0 || !dataFilePath.exists() || position + length > dataFilePath.length()) {
            return true;
        }
        if (readData) {
            try {
                getDataFile(dataFileNumber).getBytes(length, position);
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getBlockDataFileLength() {
        long total = 0;
        for (File f : getDataFilePaths()) {
            total += f.length();
        }
        return total;
    }

    @Override
    public synchronized void clear() throws IOException {
        super.clear();
        closeDataFiles();
        for (File f : getDataFilePaths()) {
            if (!f.delete()) {
                throw new IOException("Unable to delete block data file " + f);
            }
        }
        dataFileNumber = 0;
    }

    @Override
    public boolean delete() {
        boolean deleted = super.delete();
        for (File f : getDataFilePaths()) {
            deleted &= f.delete();
        }
        return deleted;
    }

    @Override
    protected void cleanup() {
        closeDataFiles();
    }

    public synchronized void logPointers() {
        log.config("MultiBlockArchive pointers: numBlocks=" + getNumBlocks() + ", dataFileNumber=" + dataFileNumber
            + ", dataFileLength=" + new File(dir, IArchiveFileNames.BLOCK_DATA_FILE + dataFileNumber).length()
            + ", maxBlockDataFileSize=" + maxBlockDataFileSize + ", sourceGuid=" + sourceGuid);
    }

    private long recordPosition(long blockNumber) {
        return HEADER_SIZE + blockNumber * RECORD_SIZE;
    }

    private DataFile getDataFile(int number) throws IOException {
        checkOpen();
        DataFile dataFile = dataFiles.get(number);
        if (dataFile == null) {
            dataFile = new DataFile(new File(dir, IArchiveFileNames.BLOCK_DATA_FILE + number).getPath());
            dataFile.open();
            dataFiles.put(number, dataFile);
        }
        return dataFile;
    }

    private void closeDataFiles() {
        for (DataFile dataFile : dataFiles.values()) {
            dataFile.close();
        }
        dataFiles.clear();
    }

    private File[] getDataFilePaths() {
        File[] files = dir.listFiles((d, name) -> DATA_FILE_NAME.matcher(name).matches());
        return files != null ? files : new File[0];
    }

    private static int getDataFileNumber(File dataFile) {
        return Integer.parseInt(dataFile.getName().substring(IArchiveFileNames.BLOCK_DATA_FILE.length()));
    }
}
