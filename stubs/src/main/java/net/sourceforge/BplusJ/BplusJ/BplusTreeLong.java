// Stand-in for the BplusJ library (net.sourceforge.BplusJ), written for this project. It is not the
// library's paged B+ tree: the keys are held in memory in a sorted map and kept on disk as a change log
// in the one file the tree is given, so the whole index must fit in memory.
package net.sourceforge.BplusJ.BplusJ;

import com.renrilin.utils.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * A map of byte keys (at most keyLength bytes, in signed-byte lexicographic order, a prefix before
 * longer keys) to long values. Changes live in memory until commit(), which appends them to the file;
 * abort() drops them. The file: a header (HEADERPREFIX, keyLength, start, end, CRC-32 of the bytes
 * from start to end) and records (op, key length, key, and the value for a set). The header is
 * written last, so a commit cut short leaves the previous state. When the log grows well past the
 * live entries it is rewritten as one record per key.
 */
public class BplusTreeLong {

    public static final byte[] HEADERPREFIX = { 'B', 'p', 'l', 'u', 's', 'J', 's', 'i' };

    private static final int HEADER_SIZE = HEADERPREFIX.length + 4 + 8 + 8 + 4;
    private static final byte SET = 1;
    private static final byte REMOVE = 2;
    /** Below this many log bytes the log is never rewritten. */
    private static final int MIN_COMPACT_BYTES = 4096;

    private final int keyLength;
    private final TreeMap<byte[], Long> map = new TreeMap<>(Arrays::compare);
    /** Keys changed since the last commit, with the value each had then (null: absent). */
    private final TreeMap<byte[], Long> undo = new TreeMap<>(Arrays::compare);
    private RandomAccessFile raf;
    private long start;
    private long end;
    private CRC32 crc = new CRC32();

    private BplusTreeLong(RandomAccessFile raf, int keyLength) {
        this.raf = raf;
        this.keyLength = keyLength;
    }

    /** Makes the file an empty tree. The node size means nothing to this stand-in, which has no nodes. */
    public static BplusTreeLong initializeInStream(RandomAccessFile raf, int keyLength, int nodeSize)
            throws BplusTreeException, IOException {
        if (keyLength <= 0 || keyLength > Short.MAX_VALUE) {
            throw new BplusTreeException("Bad key length " + keyLength);
        }
        BplusTreeLong tree = new BplusTreeLong(raf, keyLength);
        raf.setLength(0);
        tree.start = tree.end = HEADER_SIZE;
        tree.writeHeader();
        return tree;
    }

    /** Reads the tree from the file; a damaged file is closed and reported. */
    public static BplusTreeLong setupFromExistingStream(RandomAccessFile raf)
            throws BplusTreeException, BufferFileException, IOException {
        try {
            return read(raf);
        } catch (BplusTreeException | BufferFileException | IOException | RuntimeException e) {
            raf.close();
            throw e;
        }
    }

    private static BplusTreeLong read(RandomAccessFile raf) throws BplusTreeException, BufferFileException, IOException {
        if (raf.length() < HEADER_SIZE) {
            throw new BufferFileException("File shorter than a header: " + raf.length());
        }
        byte[] header = new byte[HEADER_SIZE];
        raf.seek(0);
        raf.readFully(header);
        ByteBuffer buf = ByteBuffer.wrap(header);
        byte[] prefix = new byte[HEADERPREFIX.length];
        buf.get(prefix);
        if (!Arrays.equals(prefix, HEADERPREFIX)) {
            throw new BplusTreeException("Not a tree file");
        }
        BplusTreeLong tree = new BplusTreeLong(raf, buf.getInt());
        tree.start = buf.getLong();
        tree.end = buf.getLong();
        if (tree.keyLength <= 0 || tree.keyLength > Short.MAX_VALUE || tree.start < HEADER_SIZE || tree.end < tree.start
                || tree.end - tree.start > Integer.MAX_VALUE) {
            throw new BplusTreeException("Bad header");
        }
        if (tree.end > raf.length()) {
            throw new BufferFileException("Data ends at " + tree.end + " past the file end " + raf.length());
        }
        byte[] log = new byte[(int) (tree.end - tree.start)];
        raf.seek(tree.start);
        raf.readFully(log);
        tree.crc.update(log);
        if ((int) tree.crc.getValue() != buf.getInt()) {
            throw new BplusTreeException("Checksum mismatch");
        }
        tree.replay(log);
        return tree;
    }

    private void replay(byte[] log) throws BplusTreeException {
        ByteBuffer buf = ByteBuffer.wrap(log);
        try {
            while (buf.hasRemaining()) {
                byte op = buf.get();
                short len = buf.getShort();
                if (len < 0 || len > keyLength) {
                    throw new BplusTreeException("Bad key length in record: " + len);
                }
                byte[] key = new byte[len];
                buf.get(key);
                if (op == SET) {
                    map.put(key, buf.getLong());
                } else if (op == REMOVE) {
                    map.remove(key);
                } else {
                    throw new BplusTreeException("Bad record type " + op);
                }
            }
        } catch (BufferUnderflowException e) {
            throw new BplusTreeException("Record cut off");
        }
    }

    /** The whole tree is in memory, so there is no node cache to limit. */
    public void setFootPrintLimit(int limit) {
    }

    public boolean isOpen() {
        return raf != null;
    }

    /** Closes the file; changes not committed are lost. */
    public void shutdown() throws IOException {
        RandomAccessFile r = raf;
        raf = null;
        if (r != null) {
            r.close();
        }
    }

    public void set(ByteArray key, long value) throws BplusTreeBadKeyValue {
        byte[] k = checkKey(key).clone();
        Long old = map.put(k, value);
        if (!undo.containsKey(k)) {
            undo.put(k, old);
        }
    }

    public long get(ByteArray key) throws BplusTreeException {
        Long value = map.get(checkKey(key));
        if (value == null) {
            throw new BplusTreeKeyMissing("No such key");
        }
        return value;
    }

    public boolean containsKey(ByteArray key) throws BplusTreeBadKeyValue {
        return map.containsKey(checkKey(key));
    }

    public void removeKey(ByteArray key) throws BplusTreeException {
        byte[] k = checkKey(key);
        if (!map.containsKey(k)) {
            throw new BplusTreeKeyMissing("No such key");
        }
        Long old = map.remove(k);
        if (!undo.containsKey(k)) {
            undo.put(k.clone(), old);
        }
    }

    /** The smallest key, or null when the tree is empty. */
    public ByteArray firstKey() {
        return map.isEmpty() ? null : new ByteArray(map.firstKey().clone());
    }

    /** The smallest key greater than the given one, which need not be in the tree; null at the end. */
    public ByteArray nextKey(ByteArray after) throws BplusTreeBadKeyValue {
        byte[] next = map.higherKey(checkKey(after));
        return next == null ? null : new ByteArray(next.clone());
    }

    private byte[] checkKey(ByteArray key) throws BplusTreeBadKeyValue {
        if (key == null || key.length() > keyLength) {
            throw new BplusTreeBadKeyValue("Key missing or longer than " + keyLength);
        }
        return key.array();
    }

    /** Writes the changes made since the last commit to the file. */
    public void commit() throws IOException {
        checkOpen();
        if (undo.isEmpty()) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Map.Entry<byte[], Long> e : undo.entrySet()) {
            Long now = map.get(e.getKey());
            if (!Objects.equals(now, e.getValue())) {
                writeRecord(out, e.getKey(), now);
            }
        }
        long logSize = end - start + bytes.size();
        if (logSize > MIN_COMPACT_BYTES && logSize > 2L * map.size() * (11 + keyLength)) {
            writeSnapshot(map);
        } else {
            byte[] records = bytes.toByteArray();
            raf.seek(end);
            raf.write(records);
            crc.update(records);
            end += records.length;
            writeHeader();
        }
        undo.clear();
    }

    /** Drops the changes made since the last commit. */
    public void abort() {
        for (Map.Entry<byte[], Long> e : undo.entrySet()) {
            if (e.getValue() == null) {
                map.remove(e.getKey());
            } else {
                map.put(e.getKey(), e.getValue());
            }
        }
        undo.clear();
    }

    /**
     * Checks that the file holds what was last committed. A file that does not is rewritten from memory
     * when correctErrors is set, else reported.
     */
    public void recover(boolean correctErrors) throws BplusTreeException, IOException {
        checkOpen();
        TreeMap<byte[], Long> committed = new TreeMap<>(map);
        for (Map.Entry<byte[], Long> e : undo.entrySet()) {
            if (e.getValue() == null) {
                committed.remove(e.getKey());
            } else {
                committed.put(e.getKey(), e.getValue());
            }
        }
        boolean same;
        try {
            same = read(raf).map.equals(committed);
        } catch (BplusTreeException | BufferFileException e) {
            same = false;
        }
        if (!same) {
            if (!correctErrors) {
                throw new BplusTreeException("File does not hold the committed tree");
            }
            writeSnapshot(committed);
        }
    }

    /** Writes every entry as one log, before the current one when it fits there, else after it. */
    private void writeSnapshot(TreeMap<byte[], Long> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Map.Entry<byte[], Long> e : entries.entrySet()) {
            writeRecord(out, e.getKey(), e.getValue());
        }
        byte[] records = bytes.toByteArray();
        long at = records.length <= start - HEADER_SIZE ? HEADER_SIZE : end;
        raf.seek(at);
        raf.write(records);
        crc = new CRC32();
        crc.update(records);
        start = at;
        end = at + records.length;
        writeHeader();
        raf.setLength(end);
    }

    private static void writeRecord(DataOutputStream out, byte[] key, Long value) throws IOException {
        out.writeByte(value == null ? REMOVE : SET);
        out.writeShort(key.length);
        out.write(key);
        if (value != null) {
            out.writeLong(value);
        }
    }

    private void writeHeader() throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE);
        buf.put(HEADERPREFIX).putInt(keyLength).putLong(start).putLong(end).putInt((int) crc.getValue());
        raf.seek(0);
        raf.write(buf.array());
    }

    private void checkOpen() throws IOException {
        if (raf == null) {
            throw new IOException("Tree is shut down");
        }
    }
}
