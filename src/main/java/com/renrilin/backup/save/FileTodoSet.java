package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * DATA STRUCTURE: a stats header (int numTodos, long numBytes) followed by the file todo entries, each made of a fixed
 * portion (see FIXED_PORTION_SIZE) and the encoded path.
 * <p/>
 * The stats are saved after every add and remove.
 */
public final class FileTodoSet extends DataFile
{

  public FileTodoSet(String fileName)
  {
    super(fileName);
    keyIndex = new BplusTreeIndexFile(super.getPath() + KEY_INDEX_EXT, 20);
    fileIdIndex = new BplusTreeIndexFile(super.getPath() + ID_INDEX_EXT, 16);
  }

  public final synchronized FileTodoSet open() throws FileNotFoundException, FileLockException, IOException
  {
    if (!isOpen())
    {
      super.open();
      openCompareKeyIndex();
      openFileIdIndex();
    }
    return this;
  }

  private final void openCompareKeyIndex() throws IOException
  {
    try
    {
      keyIndex.open();
    }
    catch (Exception e)
    {
      // Clearing sets reindex, so the indexes are rebuilt from the data file on the next use.
      log.warning("Exception while opening FTS.Key index! Clearing indexes..." + this + ", " + e);
      clearIndexes();
    }

    // If the FTS is empty but the index has items, this may be a string of
    // exceptions that have prevented indexes from being cleared
    if (super.length() == 0L && keyIndex.firstKey() != null)
    {
      log.info("File is empty but the FTS.Key index has a key! Clearing indexes..." + this);
      clearIndexes();
      // If the FTS has data but the index is empty, this may be a string of
      // exceptions that have prevented the indexes from building
    }
    else if (super.length() > FileTodoSet.StatsHeader.TOTAL_LEN && keyIndex.length() == 0)
    {
      log.finer("File has length but no FTS.Key first key, re-build indexes! " + this);
      reindex = true;
    }
  }

  private final void openFileIdIndex() throws IOException
  {
    try
    {
      fileIdIndex.open();
    }
    catch (Exception e)
    {
      log.warning("Exception while opening FTS.FileId! Clearing indexes..." + this + ", " + e);
      clearIndexes();
    }

    // If the FTS is empty but the index has items, this may be a string of
    // exceptions that have prevented indexes from being cleared
    if (super.length() == 0L && fileIdIndex.firstKey() != null)
    {
      log.info("File is empty but the FTS.FileId has a key! Clearing indexes..." + this);
      clearIndexes();
      // If the FTS has data but the index is empty, this may be a string of
      // exceptions that have prevented the indexes from building
    }
    else if (super.length() > FileTodoSet.StatsHeader.TOTAL_LEN && fileIdIndex.firstKey() == null)
    {
      log.finer("File has length but no FTS.FileId first key, re-build indexes! " + this);
      reindex = true;
    }
  }

  @Override
  public void truncate(long size) throws IOException
  {
    super.truncate(size);
  }

  @Override
  protected void init() throws IOException
  {
    super.init();
    // A new, empty file gets a zeroed stats header so the read below always finds 12 bytes.
    if (super.getDataSize() == 0)
    {
      setStats(0, 0);
    }
    // The stats header is a constant size that we always need for a valid FTS.
    assert super.getDataSize() >= FileTodoSet.StatsHeader.TOTAL_LEN : "Incomplete stats header! " + this;
    loadStats();
  }

  @Override
  protected void cleanup()
  {
    super.cleanup();
    keyIndex.close();
    fileIdIndex.close();
  }

  @Override
  public synchronized void clear() throws IOException
  {
    // A closed set cannot clear in place, so its data and index files are deleted instead.
    if (isOpen())
    {
      super.clear();
      clearIndexes();
    }
    else
    {
      log.fine("FileTodoSet is closed when clearing so delete the files. " + this);
      delete();
      keyIndex.delete();
      fileIdIndex.delete();
    }
  }

  private void clearIndexes() throws IOException
  {
    reindex = true;
    keyIndex.clear();
    fileIdIndex.clear();
  }

  public boolean delete()
  {
    // Each delete runs separately so a failure on one file does not skip the others.
    boolean f = super.delete();
    boolean k = keyIndex.delete();
    boolean i = fileIdIndex.delete();
    return f && k && i;
  }

  public final FileTodoIndex addFileTodoIndex(FileTodoIndex fileTodoIndex) throws IOException
  {
    // Every public access first rebuilds the indexes if they were marked stale.
    buildIndexes();

    FileId fileId = fileTodoIndex.getFileId();
    ByteArray key = fileTodoIndex.getCompareKey();

    FileTodoIndex existing = getFileTodoIndexByFileId(fileId);

    if (existing != null)
    {
      // If they don't match on file data, we need to remove existing and add the new one below.
      if (fileTodoIndex.getSourceLength() != existing.getSourceLength() || ((!fileTodoIndex.isDirectory()) && fileTodoIndex.getSourceLastMod() != existing.getSourceLastMod())
          || (!key.equals(existing.getCompareKey())))
      {
        removeFileTodoIndex(fileId);
        // Otherwise just return.
      }
      else
      {
        // Returns the argument itself, not null, when an identical entry is already stored, so
        // callers can tell "unchanged" from "new" (null) and "replaced" (the old entry).
        return fileTodoIndex;
      }
    }

    writeBuffer.clear();
    try
    {
      fileTodoIndex.toBytes(writeBuffer);
    }
    catch (BufferOverflowException e)
    {
      log.warning("Doubling FTS write buffer - current writeBuffer=" + writeBuffer + ", fileTodoIndex=" + fileTodoIndex);
      // The buffer is doubled once and the entry re-serialized from the start; an overflow on the
      // retry propagates.
      writeBuffer = ByteBuffer.allocate(writeBuffer.capacity() * 2);
      fileTodoIndex.toBytes(writeBuffer);
    }

    writeBuffer.flip();

    // Entries are always appended after the current data; a replaced entry stays in the file with
    // only its first byte set to REMOVED.
    long position = getDataSize();
    assert position >= FileTodoSet.StatsHeader.TOTAL_LEN : "FTS index position not beyond the stats header! " + this;
    super.write(writeBuffer, position);

    // Both indexes get the same commit decision so they stay in step on disk.
    boolean commit = shouldCommit();
    keyIndex.set(key, position, commit);
    fileIdIndex.set(fileId, position, commit);

    // Stats are updated and saved to the header only after the entry and both index keys are
    // written.
    adjustStats(1, fileTodoIndex.getSourceLength());

    return existing;
  }

  private final boolean shouldCommit()
  {
    long now = System.currentTimeMillis();
    // Commits at most every 2000 ms; lastCommitTs starts at 0, so the first call always commits.
    // Uncommitted changes wait for a later commit or commit().
    if (now - lastCommitTs > COMMIT_RATE)
    {
      lastCommitTs = now;
      return true;
    }
    return false;
  }

  public final void commit() throws IOException
  {
    keyIndex.commit();
    fileIdIndex.commit();
  }

  public final FileTodoIndex getNextFileTodo(FileTodoIndex previous) throws IOException
  {
    buildIndexes();

    while (true)
    {
      ByteArray key;
      if (previous != null)
      {
        ByteArray prevKey = previous.getCompareKey();
        key = keyIndex.nextKey(prevKey);
      }
      else
      {
        key = keyIndex.firstKey();
      }
      if (key == null)
      {
        return null;
      }
      long position = keyIndex.getPosition(key);
      // A negative position means the key has no stored entry, which ends the iteration.
      if (position <= -1)
      {
        return null;
      }
      FileTodoIndex todo = getFileTodoIndexAtPosition(position);
      if (todo != null)
      {
        return todo;
      }
      else
      {
        // The entry was marked as removed; drop its compare key and look for the next one.
        keyIndex.removeKey(key);
      }
    }
  }

  public final boolean removeFileTodoIndex(FileId fileId) throws IOException
  {
    buildIndexes();

    boolean removed = false;
    long position = fileIdIndex.getPosition(fileId);
    if (position > -1)
    {
      // One flag is used for both index updates so they are committed together.
      boolean commit = shouldCommit();

      fixedBuf.clear();
      super.get(fixedBuf, position);

      fixedBuf.flip();
      // Read the entire FTS entry and re-create what we need to remove from the indexes
      byte newFileByte = fixedBuf.get();
      // We must handle the case where there is a crash between the write and the index
      // writes (commit below). The crash may cause the remove to be re-tried.
      if (newFileByte != REMOVED)
      {
        fixedBuf.get(); // ignore isNewLink
        long sourceLength = fixedBuf.getLong();
        long sourceLastMod = fixedBuf.getLong();
        // Ignore the file id
        // That was there so don't bother reading it.

        super.write(position, REMOVED);
        // The compare key is rebuilt from the stored length and last-modified time, the same way
        // buildIndexes builds it, so it matches the key indexed for this entry.
        ByteArray key = FileTodoIndex.getCompareKey(sourceLastMod, sourceLength, fileId);
        // Don't commit unless we are past so many milliseconds from last
        keyIndex.removeKey(key, commit);
        // Subtracts the stored length, so the byte total matches what was added for this entry.
        adjustStats(-1, -sourceLength);

        // If the entry was already marked as removed, don't try to make any modifications, just remove the fileId
        // index entry.
      }
      else
      {
        log.warning("Already removed! fileId=" + fileId + ", " + this);
      }
      // Always remove the fileId index entry, even when the entry was already marked as removed.
      fileIdIndex.removeKey(fileId, commit);

      removed = true;
    }

    return removed;
  }

  public final boolean containsFileTodoIndex(FileId fileId) throws IOException
  {
    buildIndexes();

    long position = fileIdIndex.getPosition(fileId);
    return position > -1;
  }

  public final FileTodoIndex getFileTodoIndex(FileId fileId) throws IOException
  {
    buildIndexes();

    return getFileTodoIndexByFileId(fileId);
  }

  private final FileTodoIndex getFileTodoIndexByFileId(FileId fileId) throws IOException
  {
    long position = fileIdIndex.getPosition(fileId);
    if (position > -1)
    {
      return getFileTodoIndexAtPosition(position);
    }

    return null;
  }

  /**
   * Gets the file todo index at a specific position in the FTS file in a safe way. <p/> Returns NULL if the entry
   * stored at this position is marked as removed. Invalid data clears the FTS. <p/>
   * 
   * @param position index offset in the file
   * @throws IOException if the data cannot be read
   */
  private final FileTodoIndex getFileTodoIndexAtPosition(long position) throws IOException
  {
    try
    {
      fixedBuf.clear();
      super.get(fixedBuf, position);

      fixedBuf.flip();
      // Read the fixed portion of the entry
      byte newFileByte = fixedBuf.get();
      // Entries marked as removed are skipped.
      if (newFileByte == REMOVED)
      {
        return null;
      }

      boolean newFile = com.renrilin.io.Byte.toBoolean(newFileByte);

      byte state = fixedBuf.get();
      boolean deleted;
      boolean removed;
      switch (state)
      {
      // State 1 is deleted only, 2 is deleted and removed, and any other value is neither.
      case (byte) 1:
        deleted = true;
        removed = false;
        break;
      case (byte) 2:
        deleted = true;
        removed = true;
        break;
      default:
        deleted = false;
        removed = false;
        break;
      }

      long sourceLength = fixedBuf.getLong();
      long sourceLastMod = fixedBuf.getLong();

      // Each file id takes 16 bytes, read in layout order: file id, then parent file id.
      FileId fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
      FileId parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
      byte type = fixedBuf.get();
      short pathLen = fixedBuf.getShort();

      if (pathLen < 0 || pathLen > MAX_ENC_PATH_LEN)
      {
        throw new DebugException("getFileTodoIndexAtPosition(): pathLen is INVALID pathLen=" + pathLen + ", position=" + position);
      }

      // The path follows the fixed portion of the entry
      byte[] pathBytes = new byte[pathLen];
      // The path bytes start right after the 53-byte fixed portion.
      super.get(pathBytes, position + FIXED_PORTION_SIZE);

      BackupFile backupFile = new BackupFile(fileId, parentFileId, type, Utf8.newString(pathBytes));

      return new FileTodoIndex(backupFile, newFile, deleted, removed, sourceLength, sourceLastMod);
    }
    catch (IOException e)
    {
      // I/O errors propagate without touching the data; only parse failures below clear the set.
      throw e;
    }
    catch (Exception e)
    {
      // Invalid data: clear the file and its indexes.
      clear();

      throw new RuntimeException("Unexpected Exception getting file todo index at position=" + position + ". FTS CLEARED! " + this + ", " + e, e);
    }
  }

  public final class FileIdIterator implements IOIterator<FileId>
  {
    private final IOIterator<ByteArray> keyIter;

    public FileIdIterator(IOIterator<ByteArray> keyIter)
    {
      this.keyIter = keyIter;
    }

    public final boolean hasNext() throws IOException
    {
      return keyIter.hasNext();
    }

    public final FileId next() throws IOException
    {
      ByteArray key = keyIter.next();
      // The raw index key bytes are the file id.
      return new FileId(key.array());
    }

    public final void remove() throws IOException
    {
      keyIter.remove();
    }

  }

  public final void copyFromAnother(FileTodoSet another) throws IOException
  {
    File other = another.getPath();
    if (other.exists())
    {
      // The other set's index files hold only what it committed; its newer entries go in first.
      another.commit();
      // The set must be closed before its files are replaced on disk.
      close();
      File thisOne = getPath();
      thisOne.delete();
      FileUtility.copyFile(other, thisOne);
      keyIndex.copyFromAnother(another.keyIndex);
      fileIdIndex.copyFromAnother(another.fileIdIndex);
      open(); // after successful copies, re-open
      // Stats are written after open because init loads the header from the copied file.
      setStats(another.getNumTodos(), another.getNumSourceBytes());
    }
  }

  //----------------------------------------------------------------
  // STATS - updated with every add and remove
  //----------------------------------------------------------------

  public final int getNumTodos()
  {
    return numTodos;
  }

  public final long getNumSourceBytes()
  {
    return numBytes;
  }

  private final void setStats(int numTodos, long numBytes) throws IOException
  {
    this.numTodos = numTodos;
    this.numBytes = numBytes;
    saveStats();
  }

  private final void adjustStats(int todoAdj, long bytesAdj) throws IOException
  {
    numTodos += todoAdj;
    numBytes += bytesAdj;
    saveStats();
  }

  private final void loadStats() throws IOException
  {
    statsBuffer.clear();
    super.get(statsBuffer, 0L);
    statsBuffer.flip();

    numTodos = statsBuffer.getInt();
    numBytes = statsBuffer.getLong();
  }

  private final void saveStats() throws IOException
  {
    statsBuffer.clear();
    statsBuffer.putInt(numTodos);
    statsBuffer.putLong(numBytes);
    statsBuffer.flip();

    super.write(statsBuffer, 0L);
  }

  //----------------------------------------------------------------
  // INDEXES
  //----------------------------------------------------------------

  public final IOIterator<FileId> fileIdIterator() throws IOException
  {
    buildIndexes();
    return new FileIdIterator(fileIdIndex.keyIterator());
  }

  public final int sizeOfKeyIndex() throws IOException
  {
    buildIndexes();
    return keyIndex.getNumberOfKeys();
  }

  public final int sizeOfFileIdIndex() throws IOException
  {
    buildIndexes();
    return fileIdIndex.getNumberOfKeys();
  }

  private final void buildIndexes() throws IOException
  {
    if (reindex)
    {
      super.checkOpen();
      Stopwatch st = new Stopwatch();

      clearIndexes();

      long dataSize = getDataSize();
      log.fine("Start building FTS Index...dataSize=" + dataSize);

      try
      {
        int numTodos = 0;
        long numBytes = 0;

        ByteBuffer fb = fixedBuf;
        short pathLen;
        // Entries are variable length, so each step adds the fixed 53 bytes plus that entry's path
        // length; an entry at 12 with pathLen 10 puts the next one at 75.
        for (long entryPos = StatsHeader.TOTAL_LEN; entryPos < getDataSize(); entryPos += (FIXED_PORTION_SIZE + pathLen))
        {
          fb.clear();
          super.get(fb, entryPos);
          fb.flip();
          // Read the fixed portion of the entry and re-create the index entries from it
          byte newFile = fb.get();
          fb.get(); // ignore isNewLink
          long sourceLength = fb.getLong();
          long sourceLastMod = fb.getLong();
          FileId fileId = new FileId(MD5Value.getMD5Bytes(fb));
          // skip the parentFileId
          fb.position(fb.position() + 16);
          // the backup file type
          fb.get();
          pathLen = fb.getShort();
          // A negative length would move entryPos backwards and could loop forever over the same
          // bytes.
          if (pathLen < 0)
          {
            throw new DebugException("buildIndex(): pathLen is NEGATIVE pathLen=" + pathLen + ", entryPos=" + entryPos);
          }

          // Entries marked as removed are not indexed.
          if (newFile != REMOVED)
          {
            ByteArray key = FileTodoIndex.getCompareKey(sourceLastMod, sourceLength, fileId);
            boolean commit = shouldCommit();
            keyIndex.set(key, entryPos, commit);
            fileIdIndex.set(fileId, entryPos, commit);
            numTodos++;
            numBytes += sourceLength;
          }
        }

        commit();
        // The header is overwritten with counts from the scan, so counts that drifted from the
        // entries are corrected.
        setStats(numTodos, numBytes);

        // Cleared only after a full scan; clearIndexes above sets it to true again.
        reindex = false;
        log.fine("Done building FTS Index! time(ms)=" + st.stop() + ", " + this);

      }
      catch (IOException e)
      {
        // Only the indexes are cleared here, which leaves reindex true so the next call tries the
        // rebuild again; the data file is kept.
        clearIndexes();
        throw e;
      }
      catch (Exception e)
      {
        // Invalid data: clear the file and its indexes.
        clear();

        throw new RuntimeException("Unexpected Exception building FTS Index!  FTS CLEARED! " + this + ", " + e, e);
      }
    }
  }

  private interface StatsHeader
  {
    int NUM_TODOS_SIZE = 4; // int;
    int NUM_BYTES_SIZE = 8; // long

    int NUM_TODOS_POS = 0;
    int NUM_BYTES_POS = NUM_TODOS_POS + NUM_TODOS_SIZE;
    /**
     * 4-byte int count plus 8-byte long byte total.
     */
    int TOTAL_LEN = 12;
  }

  public static void renameFiles(String oldName, String newName)
  {
    File old = new File(oldName);
    if (old.exists())
    {
      File fts = new File(newName);
      // Renames only when the new name is free, so an existing set is never overwritten; the index
      // files follow by their suffixes.
      if (!fts.exists())
      {
        log.info("Renaming FTS from " + old + " to " + fts);
        old.renameTo(fts);
        File oldIdIndex = new File(old + ID_INDEX_EXT);
        File idIndex = new File(fts + ID_INDEX_EXT);
        oldIdIndex.renameTo(idIndex);
        File oldKeyIndex = new File(old + KEY_INDEX_EXT);
        File keyIndex = new File(fts + KEY_INDEX_EXT);
        oldKeyIndex.renameTo(keyIndex);
      }
    }
  }

  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(super.toString());
    buffer.append(", numTodos = ").append(numTodos);
    buffer.append(", numBytes = ").append(numBytes);
    buffer.append(", lastCommitTs = ").append(lastCommitTs);
    buffer.append("]");

    return buffer.toString();
  }

  //----------------------------------------------------------------
  // DATA
  //----------------------------------------------------------------

  private static final Logger log = Logger.getLogger(FileTodoSet.class.getName());

  private final BplusTreeIndexFile keyIndex;
  private final BplusTreeIndexFile fileIdIndex;

  /**
   * byte newFile, byte isNewLink, long sourceLength, long sourceLastMod, 16 bytes fileId, 16 bytes parentFileId, byte
   * type, short pathlen, byte[] path = FIXED + pathLen
   */
  private static final int FIXED_PORTION_SIZE = 1 + 1 + (8 * 2) + 16 + 16 + 1 + 2;

  /**
   * Stored in an entry's first byte to mark it removed; such entries are skipped on reads and
   * rebuilds.
   */
  private static final byte REMOVED = (byte) 0xFF;

  public static final String KEY_INDEX_EXT = "x";
  public static final String ID_INDEX_EXT = "i";

  /**
   * Time in milliseconds that shouldCommit waits between index commits.
   */
  private static final int COMMIT_RATE = 2000; // only if we need to, commit at most every 2 seconds

  private ByteBuffer writeBuffer = ByteBuffer.allocate(4096);

  private final ByteBuffer statsBuffer = ByteBuffer.allocate(StatsHeader.TOTAL_LEN);

  private final ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);

  private int numTodos;
  private long numBytes;

  private long lastCommitTs;

  /**
   * While true, the indexes are stale and buildIndexes rebuilds them on the next access.
   */
  private boolean reindex;

  // max encoded path name length
  private static final short MAX_ENC_PATH_LEN = Short.MAX_VALUE;
}
