package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.WritableByteChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataFile extends ADataFile {

	private static final Logger log = Logger.getLogger(DataFile.class.getName());

    /** Individual buffers for re-use in gets/puts. */
    private final ByteBuffer byteBuf = ByteBuffer.allocate(1);
    /**
     * These scalar buffers are shared by every get and put on this instance. Sharing works only
     * because each method that uses them is synchronized. ByteBuffer defaults to big-endian, so
     * multi-byte values are stored big-endian.
     */
    private final ByteBuffer shortBuf = ByteBuffer.allocate(2);
    private final ByteBuffer intBuf = ByteBuffer.allocate(4);
    private final ByteBuffer longBuf = ByteBuffer.allocate(8);
    private final ByteBuffer doubleBuf = ByteBuffer.allocate(8);

    /** A read/write buffer used for header data. It can be filled and written, it can also be loaded from the file. */
    protected final ByteBuffer headerBuffer;

    /** The path of the file, doesn't change. */
	private final File path;
	/** The random access file reference. */
	private RandomAccessFile raf;
    /** The lock reference - may be null. */
    private FileLock fileLock;
	/** Whether or not to force the channel prior to closing the raf. */
	private final boolean forceWhenClosing;
    /** Whether or not to force the channel after writing data. */
	private boolean alwaysForce;
	/** Size of data in the file. */
	private long dataSize;
	/** Whether or not the file is closed. */
	private boolean closed = true;
	/** The byte size of the header. */
	protected final int headerSize;
	/** Whether every data file is opened read-only and refuses writes. */
	private static volatile boolean readOnlyMode;

	/** Constructs the data file with the given path and no header. */
	public DataFile(String path) {
		this(path, 0);
	}

	/**
	 * Constructs the data file with the given path and header size.
	 * @param path The path of the file.
	 * @param headerSize The size, in bytes, of the header. May be zero.
	 */
	public DataFile(String path, int headerSize) {
		this.path = new File(path);
		this.headerSize = headerSize;
		// A negative headerSize makes allocate() throw IllegalArgumentException.
		this.headerBuffer = ByteBuffer.allocate(this.headerSize);
		// The system property is read once here and defaults to false.
		this.forceWhenClosing = SystemProperties.getOptionalBoolean(
			"com.renrilin.io.forceFileChannelDuringClose", false
		);
	}

	/** From now on every data file opens read-only, for tools that only read archives; writes are refused. */
	public static void setReadOnlyMode() {
		readOnlyMode = true;
	}

	/** Returns the header size. */
	public final int getHeaderSize() { return headerSize; }

	/** Returns the File path. */
	public final File getPath() { return path; }

	/** Returns the parent directory path of the file. */
	public String getParentPath() {
		return getPath().getParent();
	}

	/** Returns true if the file exists, false otherwise. */
	public boolean exists() {
		return getPath().exists();
	}

	/** Returns the byte length of the file. */
	public long length() {
		return getPath().length();
	}

	/** Returns true if the file is writeable. */
	public boolean canWrite() {
		return getPath().canWrite();
	}

	/**
	 * Sets whether to always force the channel when writing data.
	 */
	public final void setAlwaysForce(boolean alwaysForce) {
		this.alwaysForce = alwaysForce;
	}

	/**
	 * Opens the data file for read/write.
     * @return Returns this instance.
     * @throws IOException When an IO exception occurs.
	 */
	public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
		if (!isOpen()) {
			// A leftover lock or file handle is released before reopening, since isOpen() is also
			// false when only the flag is set.
			closeFile();

			raf = new RandomAccessFile(path, readOnlyMode ? "r" : "rw");
			try {
				dataSize = raf.getChannel().size();
			} catch (IOException e) {
				throw new DataFileIOException("open(): " + this, e);
			}

			// Try to lock the file for this process.
            try {
    			// tryLock() returns null when another process holds the lock and throws when this
    			// JVM already holds it. Either way the file opens unlocked, with only a warning.
    			fileLock = raf.getChannel().tryLock(0L, Long.MAX_VALUE, readOnlyMode);
            } catch (Throwable e) {
                log.warning("DataFile.tryLock() exception=" + e);
            }
			if (fileLock == null) {
                log.warning("Failed to get a lock on the file! - path=" + path);
			}

			if (log.isLoggable(Level.FINER)) {
                log.finer("OPENED::: " + this);
			}

			// The flag must be cleared before init(). A failed header write calls checkOpen(),
			// which treats a set flag as a closed file. If init() throws, the file stays open with
			// its lock held.
			closed = false;
			init();
		} else {
			if (log.isLoggable(Level.FINEST)) {
				log.finest("DataFile already open. " + this);
			}
		}

        return this;
	}

	/** Returns true if the file is currently (probably) locked. */
	public final boolean isLocked() {
        return (fileLock != null && fileLock.isValid());
	}

	/** Closes the data file. */
	public final void close() {
		try {
			// cleanup() runs while the file is still open, so subclasses can still write. Its
			// failure is logged and the file is closed anyway.
			cleanup();
		} catch (Throwable e) {
			log.log(Level.WARNING, "Exception in cleanup() while closing file - " + this + ", e=" + e, e);
		}
		closeFile();

		if (log.isLoggable(Level.FINER)) {
			log.finer("CLOSED::: " + this);
		}
	}

	/** Subclasses can override to clean up stuff when being closed. */
	protected void cleanup() {}

	/** Closes the actual internal file. */
	private synchronized void closeFile() {
		// The flag is set first, so isOpen() reports closed even if a later step throws.
		closed = true;

        FileLock fileLockRef = fileLock;
		if (fileLockRef != null) {
            // The field is cleared before release(), so a failing release cannot leave a stale
            // lock behind. The lock is released before the file is closed.
            fileLock = null;
			try {
                fileLockRef.release();
            } catch (Throwable e) {
                log.log(Level.FINER, "Exception releasing file lock during close - " + this + ", e=" + e, e);
            }
		}

		RandomAccessFile rafRef = raf;
		if (rafRef != null) {
			raf = null;
			if (forceWhenClosing) {
				try {
					// Force written data to disk before closing the raf.
					FileChannel channel = rafRef.getChannel();
					if (channel.isOpen()) {
						// Passing false flushes file content but not metadata.
						channel.force(false);
					}
				} catch (Throwable e) {
                    log.log(Level.FINER, "Exception forcing write during close - " + this + ", e=" + e, e);
				}
			}

			try {
                rafRef.close();
			} catch (Throwable e) {
                log.log(Level.FINER, "Exception closing file - " + this + ", e=" + e, e);
			}
		}
	}

    private RandomAccessFile getRaf() throws DataFileClosedException {
        // Only the reference is checked, not the closed flag.
        if (raf != null) {
            return raf;
        } else {
            throw new DataFileClosedException("Data file is closed! " + this);
        }
    }

    @Override
    protected boolean isOpen() {
        return !closed && raf != null;
    }

	/** Throws an IOException if the file isn't open. Useful for classes that extend this to correctly wrap this. */
	public final void checkOpen() throws DataFileClosedException {
		if (!isOpen()) {
			throw new DataFileClosedException("Data file is closed! " + this);
		}

		RandomAccessFile rafRef = raf;
		FileDescriptor fd;
		try {
			fd = rafRef.getFD();
		} catch (IOException e) {
			throw new DataFileClosedException("Exception getting FD in checkOpen() " + e + ", " + this);
		}

		boolean valid = fd.valid() && rafRef.getChannel().isOpen() && path.exists();
		if (!valid) {
			throw new DataFileClosedException("Data file is closed - invalid!" +
				" fd.valid()=" + fd.valid() +
				", channel.isOpen()=" + rafRef.getChannel().isOpen() +
				", path.exists()=" + path.exists() +
				"; " + this);
		}
	}

	/** Truncates the file to zero size. */
	public synchronized void clear() throws IOException {
		// With a header, the file ends up headerSize bytes long, not zero.
		truncate(0);
	}

	/** Deletes the file. */
	public boolean delete() {
		close();
		// If deletion fails, dataSize keeps its old value and false is returned.
		boolean deleted = path.delete();
		if (deleted) {
			dataSize = 0;
		}
		return deleted;
	}

	/** Initializes the data file. Currently, this just creates the header if needed. */
	protected void init() throws IOException {
		if (headerSize > 0) {
			// The only way the filesize should be less than the header size is if we're a new file.
			// If we're new, then write the header!
			if (getDataSize() < headerSize) {
				byte[] headerBytes = getInitHeaderBytes();
				writeHeader(headerBytes);
			}
		}
	}

    /** Allows subclasses to create an initial header. The returned size MUST match the headerSize! Defaults to empty bytes. */
	protected byte[] getInitHeaderBytes() {
		return new byte[headerSize];
	}

    /** Writes a header using the given bytes. This automatically updates the header buffer with the given bytes. The
     * given size MUST match the headerSize! */
	protected final synchronized void writeHeader(byte[] headerBytes) throws IOException {
        // The length must equal headerSize exactly. Otherwise an unchecked exception is thrown and
        // nothing is written.
        if (headerBytes.length == headerSize) {
            headerBuffer.clear();
            headerBuffer.put(headerBytes);
            headerBuffer.flip();

            // write to the file.
            writeHeader();
        } else {
            throw new DebugRuntimeException("Header bytes length DOES NOT MATCH header size! headerBytes.length=" +
                headerBytes.length + ", headerSize=" + headerSize);
        }

	}

	/** Writes the header using the header buffer. */
	protected final synchronized void saveHeader() throws IOException {
        // The flip limits the write to what fillHeader() put. If it puts fewer than headerSize
        // bytes, only those are written, starting at offset 0.
        headerBuffer.clear();
        fillHeader();
        headerBuffer.flip();
		// Write it to file.
		writeHeader();
	}

	/** Subclasses can override to fill the header buffer before it's saved. */
	protected synchronized void fillHeader() {
    }

    /** Writes the header buffer's content to the file. This doesn't fill the buffer, it only writes the current content. */
    protected final synchronized void writeHeader() throws IOException {
		// This consumes the buffer from position to limit. A second call without rewinding writes
		// nothing.
		writeToFile(headerBuffer, 0);
	}

	/** Reads from the file at location 0 into the header buffer. */
	protected final synchronized void readHeader() throws IOException {
        headerBuffer.clear();
        get(headerBuffer, 0);
        // The limit after the flip equals the bytes actually read. It is below headerSize when the
        // file is shorter than the header.
        headerBuffer.flip();
    }

    /** Returns the header bytes read directly from the file (slow). */
	protected final synchronized byte[] getHeader() throws IOException {
		byte[] bytes = new byte[headerSize];
		get(bytes, 0);
		return bytes;
	}

	/** Truncates the data file to the given size in bytes. If the resulting size is less than the headerSize, then the
     * header is rewritten. */
	public synchronized void truncate(long size) throws IOException {
		checkWritable();
		try {
			FileChannel channel = getRaf().getChannel();
			channel.truncate(size);
			dataSize = channel.size();
			// Init in case we were truncated to less than the header size.
			init();
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("truncate(): " + this, e);
		}
	}

	/**
     * Returns the file size in bytes, which includes the header and contents. Since headers aren't always needed, this
	 * may be zero bytes.
	 */
	public final synchronized long getDataSize() {
		return dataSize;
    }

	/**
     * Returns the file contents size in bytes. This excludes all space taken up by the header. If the contents size is
     * less than the header size, then zero is returned, otherwise the true contents size is returned, the file size
     * excluding the header.
	 */
    public final synchronized long getContentsSize() {
        // With dataSize 100 and headerSize 16 this gives 84. With dataSize 10 it gives 0.
        return (dataSize > headerSize) ? (dataSize - headerSize) : 0;
    }

	/** Writes the given buffer to the file at the given offset. */
	public synchronized void write(ByteBuffer src, long position) throws IOException {
		writeToFile(src, position);
	}

	/**
     * Writes the given buffer to the file at the given offset. This will always write all of the buffer data and will
     * continually loop as write() operations could write less than requested.
	 */
	protected final synchronized void writeToFile(ByteBuffer src, long position) throws IOException {
		checkWritable();
		try {
			int originalRem = src.remaining();
			FileChannel channel = getRaf().getChannel();

			int bytesWritten;
			int totalBytesWritten = 0;
			// The loop ends when the buffer is drained or a write returns 0. The zero case keeps
			// it from spinning, and the mismatch check below then throws.
			do {
                bytesWritten = channel.write(src, position + totalBytesWritten);
                totalBytesWritten += bytesWritten;
            } while (src.hasRemaining() && bytesWritten > 0);

			// dataSize only grows here. With dataSize 100, an 8-byte write at 96 gives 104, while
			// a write at 10 leaves it at 100. It is updated before the length check below, so a
			// short write still counts.
			long endOfWrite = position + totalBytesWritten;
			if (endOfWrite > dataSize) {
				dataSize = endOfWrite;
			}

			if (totalBytesWritten != originalRem) {
				throw new DebugRuntimeException("Bytes written DOES NOT MATCH num in buffer - " +
						"originalRem=" + originalRem +
						", totalBytesWritten=" + totalBytesWritten +
						", " + this);
			}

			if (alwaysForce) {
				channel.force(false);
			}
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			// checkOpen() runs first, so a failure caused by a closed channel or a vanished file
			// is reported as closed rather than as a generic I/O error.
			checkOpen();
			// Check for disk space indication if needed.
			String msg = e.getMessage();
			// Disk-full is recognised only by these message texts. Any other failure becomes
			// DataFileIOException.
			if (msg != null && (msg.indexOf("not enough space") > -1 || msg.indexOf("File too large") > -1)) {
				throw new DataFileTooLargeException("write(): " + this, e);
			} else {
				throw new DataFileIOException("write(): " + this, e);
			}
		}
	}

	private void checkWritable() throws DataFileIOException {
		if (readOnlyMode) {
			throw new DataFileIOException("Read-only mode, no writes: " + this, null);
		}
	}

    /** Writes the given buffer to the end of the file. */
	public synchronized void write(ByteBuffer src) throws IOException {
		// This appends at the tracked dataSize, not the on-disk length. It goes through the
		// overridable write(ByteBuffer, long).
		write(src, dataSize);
	}

	/**
	 * Reads the given number of bytes at the given location.
	 * @return Returns a new array holding the bytes read.
	 */
	public synchronized byte[] getBytes(int size, long position) throws IOException {
		byte[] buf = new byte[size];
		get(buf, position);
        return buf;
	}

	/**
	 * Reads the bytes at the given location to the given buffer.
	 * @return Returns the number of bytes read into the buffer.
	 */
	public synchronized int get(byte[] dst, long position) throws IOException {
		try {
	        // Read the byte array through the RAF.
			RandomAccessFile r = getRaf();
			r.seek(position);
			// This may read fewer bytes than dst.length, or return -1 at end of file. Unread array
			// slots keep their prior contents.
			return r.read(dst);
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("get(): " + this, e);
		}
	}

	/**
	 * Reads the bytes at the given location to the given buffer.
	 * @return Returns the number of bytes read into the buffer.
	 */
	public synchronized int get(ByteBuffer dst, long position) throws IOException {
		try {
			return getRaf().getChannel().read(dst, position);
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("get(): " + this, e);
		}
	}

    /** Reads up to a single byte at a given position. */
    public synchronized byte get(long position) throws IOException {
        // One channel read is made. At or past end of file nothing is read, the flip leaves the
        // limit at zero, and get() throws BufferUnderflowException.
        byteBuf.clear();
        try {
            getRaf().getChannel().read(byteBuf, position);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("get(): " + this, e);
        }
        byteBuf.flip();
        return byteBuf.get();
    }

    /** Reads up to a single short (2 bytes) value. */
    public synchronized short getShort(long position) throws IOException {
        shortBuf.clear();
        try {
            getRaf().getChannel().read(shortBuf, position);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("getShort(): " + this, e);
        }
        shortBuf.flip();
        return shortBuf.getShort();
    }

    /** Reads up to a single integer (4 bytes) value. */
    public synchronized int getInt(long position) throws IOException {
        // With only 2 bytes left before end of file, the flip sets the limit to 2 and getInt()
        // throws BufferUnderflowException. The short, long and double readers behave the same way.
        intBuf.clear();
        try {
            getRaf().getChannel().read(intBuf, position);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("getInt(): " + this, e);
        }
        intBuf.flip();
        return intBuf.getInt();
    }

    /** Reads up to a single long (8 bytes) value. */
    public synchronized long getLong(long position) throws IOException {
        longBuf.clear();
        try {
            getRaf().getChannel().read(longBuf, position);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("getLong(): " + this, e);
        }
        longBuf.flip();
        return longBuf.getLong();
    }

    /** Reads up to a single double (8 bytes) value. */
    public synchronized double getDouble(long position) throws IOException {
        doubleBuf.clear();
        try {
            getRaf().getChannel().read(doubleBuf, position);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("getDouble(): " + this, e);
        }
        doubleBuf.flip();
        return doubleBuf.getDouble();
    }

    /** Writes a single byte at the given location. */
    public synchronized void write(long position, byte value) throws IOException {
        byteBuf.clear();
        byteBuf.put(value).flip();
        // Routing through write(ByteBuffer, long) lets subclass overrides apply.
        write(byteBuf, position);
    }

    /** Writes a single short value (2 bytes) at the given location. */
    public synchronized void writeShort(long position, short value) throws IOException {
        shortBuf.clear();
        shortBuf.putShort(value).flip();
        write(shortBuf, position);
    }

    /** Writes a single int value (4 bytes) at the given location. */
    public synchronized void writeInt(long position, int value) throws IOException {
        intBuf.clear();
        intBuf.putInt(value).flip();
        write(intBuf, position);
    }

    /** Writes a single long value (8 bytes) at the given location. */
    public synchronized void writeLong(long position, long value) throws IOException {
        longBuf.clear();
        longBuf.putLong(value).flip();
        write(longBuf, position);
    }

    /** Writes a single double value (8 bytes) at the given location. */
    public synchronized void writeDouble(long position, double value) throws IOException {
        doubleBuf.clear();
        doubleBuf.putDouble(value).flip();
        write(doubleBuf, position);
    }

	/**
	 * Transfers this file to another channel.
	 * @param target The target channel
	 * @throws IOException When an IO exception occurs.
	 */
	public synchronized void transferTo(WritableByteChannel target) throws IOException {
		try {
			// The length comes from the file on disk, not dataSize, and includes the header.
			FileChannel channel = getRaf().getChannel();
			long size = length();
			long transferred = 0;
			while (transferred < size) {
				long count = channel.transferTo(transferred, size - transferred, target);
				if (count <= 0) {
					break;
				}
				transferred += count;
			}
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("transferTo(): " + this, e);
		}
	}

	/**
     * If the data file is non-null, it's opened.
     * @throws IOException When an IO exception occurs.
	 */
	public static void open(IDataFile dataFile) throws IOException {
		if (dataFile != null) {
			dataFile.open();
		}
	}

	/** If the data file is non-null, it's closed. */
	public static void close(IDataFile dataFile) {
		if (dataFile != null) {
			dataFile.close();
		}
	}

	/** Deletes the data file if it's non-null, otherwise, returns false. */
	public static boolean delete(IDataFile dataFile) {
		if (dataFile != null) {
			return dataFile.delete();
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		sb.append("path = ").append(path);
		sb.append(", closed = ").append(closed);
        sb.append(", hasLock = ").append(fileLock != null);
		sb.append(", dataSize = ").append(dataSize);
		sb.append(", headerSize = ").append(headerSize);
		sb.append("]");
		return sb.toString();
	}
}
