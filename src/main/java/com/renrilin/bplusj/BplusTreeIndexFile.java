/*
 * Wraps an on-disk B+ tree that maps byte keys to long positions: it opens or creates the file,
 * commits writes and walks keys in order. Every tree call goes through getIndex(), which fails
 * once the tree is closed, and any Throwable is routed to handleException. handleException drops
 * missing-key errors and logs bad-key errors, but for tree, buffer-file or stack-overflow failures
 * it deletes and recreates the file and then throws BplusTreeCleared. open() must run before reads
 * or writes, and close() or delete() leave the object closed until open() or clear() runs init()
 * again. The iterators and bulk getters are built only on firstKey, nextKey and getPosition.
 */
package com.renrilin.bplusj;

import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.BplusJ.BplusJ.BplusTreeBadKeyValue;
import net.sourceforge.BplusJ.BplusJ.BplusTreeException;
import net.sourceforge.BplusJ.BplusJ.BplusTreeKeyMissing;
import net.sourceforge.BplusJ.BplusJ.BplusTreeLong;
import net.sourceforge.BplusJ.BplusJ.BufferFileException;

public final class BplusTreeIndexFile
{
    private static final Logger log = Logger.getLogger ( BplusTreeIndexFile.class.getName() );

    /**
     * Node size used when a new index is initialized.
     */
    private static final int NODE_SIZE = 32;

    // number of nodes kept in the tree's cache
    private static final int NUM_NODES_IN_FIFO_CACHE = 1000;

    /** Whether index files are opened read-only (and never reset). */
    private static volatile boolean readOnlyMode;

    /**
     * Live tree, or null before the first open and after close(); close() clears it first, so
     * later calls fail in getIndex().
     */
    private BplusTreeLong index;
    private String indexPath;
    private int keyLength;
    /**
     * When true, open() runs recover(true) once right after init() and then clears it.
     */
    private boolean recover;
    /**
     * Set while handleException runs; a nested call during that time only logs a warning and
     * neither resets nor throws.
     */
    private boolean handlingException;

    /**
     * Only stores the path and key length; no file is touched until open().
     */
    public BplusTreeIndexFile ( String path, int keyLength )
    {
        this.indexPath = path;
        this.keyLength = keyLength;
    }

    /** From now on every index file opens read-only, for tools that only read archives. */
    public static void setReadOnlyMode()
    {
        // One-way switch shared by all instances, with no way to turn it off; handleException also
        // checks it to skip resets.
        readOnlyMode = true;
    }

    public String getPath()
    {
        return indexPath;
    }

    /**
     * Any failure from init() or recovery, checked or not, goes to handleException, so a damaged
     * file may be reset here and surface as BplusTreeCleared.
     */
    public void open() throws IOException
    {
        try
        {
            init();
            if ( recover )
            {
                recover( true );
                recover = false;
            }
        }
        catch ( Throwable e )
        {
            handleException( "Exception opening", e );
        }
    }

    protected void init() throws Exception
    {
        // Opening twice is harmless: an already open tree is kept and only a trace line is logged.
        if ( !isOpen() )
        {
            if ( log.isLoggable( Level.FINEST ) )
                log.finest( "BplusTreeIndexFile: init() " + this );

            File file = new File( indexPath );
            // Mode "rw" creates a missing file with length zero, while mode "r" on a missing file
            // throws FileNotFoundException, so a read-only open of an absent index fails here.
            RandomAccessFile raf = new RandomAccessFile( file, readOnlyMode ? "r" : "rw" );
            boolean ok = false;
            try
            {
                // A file no longer than the header prefix is treated as empty, such as the
                // zero-length file just created or one truncated by delete(). In that case a fresh
                // tree is written with keyLength and a node size of 32; anything longer is parsed
                // as an existing tree.
                if ( file.exists() && file.length() > BplusTreeLong.HEADERPREFIX.length )
                {
                    index = BplusTreeLong.setupFromExistingStream( raf );
                }
                else
                {
                    index = BplusTreeLong.initializeInStream( raf, keyLength, NODE_SIZE );
                }
                ok = true;
            }
            finally
            {
                // On success the tree keeps the RandomAccessFile and releases it in shutdown();
                // only a failed setup closes it here, so the handle does not stay open.
                if ( !ok )
                    raf.close();
            }

            // enables caching for this bplustree
            index.setFootPrintLimit( NUM_NODES_IN_FIFO_CACHE );
        }
        else if ( log.isLoggable( Level.FINEST ) )
        {
            log.finest( "BplusTreeIndexFile already open. " + this );
        }
    }

    public boolean isOpen()
    {
        // False both before the first open and after close(), since close() nulls the field.
        return ( index != null ) ? index.isOpen() : false;
    }

    public void close()
    {
        // The field is cleared before committing, so the object counts as closed even if commit or
        // shutdown fails, and later calls get DataFileClosedException.
        BplusTreeLong indexRef = index;
        if ( indexRef != null )
        {
            index = null;
            if ( indexRef.isOpen() )
            {
                if ( log.isLoggable( Level.FINEST ) )
                    log.finest( "BplusTreeIndexFile: close() " + this );

                // Commit failures are only logged, and shutdown is still attempted afterwards so
                // the file is released either way.
                try
                {
                    // commit changes
                    indexRef.commit();
                }
                catch ( StackOverflowError e )
                {
                    log.warning( "StackOverflowError calling Commit() while closing! " + this + ", " + e );
                }
                catch ( Throwable e )
                {
                    DebugException d = new DebugException( "Exception calling Commit() while closing " + this + ", " + e, e );
                    log.log( Level.WARNING, d.getMessage(), d );
                }

                try
                {
                    indexRef.shutdown();
                }
                catch ( Throwable e )
                {
                    DebugException d = new DebugException( "Exception calling Shutdown() while closing " + this + ", " + e, e );
                    log.log( Level.WARNING, d.getMessage(), d );
                }
            }
        }
    }

    /**
     * Returns the live tree or throws DataFileClosedException; handleException turns that into
     * DataFileIOException while the file still exists.
     */
    private BplusTreeLong getIndex() throws DataFileClosedException
    {
        if ( index != null )
            return index;

        throw new DataFileClosedException( "BplusTreeIndexFile is closed! " + this );
    }

    public long length()
    {
        // Reads the size from disk, so it works whether or not the tree is open, and gives 0 when
        // the file is absent.
        return new File( indexPath ).length();
    }

    public void clear() throws IOException
    {
        try
        {
            // Deletes the file and initializes an empty tree; failures go to handleException like
            // any other operation.
            reset();
        }
        catch ( Throwable e )
        {
            handleException( "Exception clearing", e );
        }
    }

    /**
     * The order matters: delete() closes the tree before removing the file, and init() then finds
     * no file or an empty one and writes a new tree.
     */
    private void reset() throws Exception
    {
        // delete files
        delete();

        // recreate and init
        init();
    }

    public boolean delete()
    {
        boolean ok = false;

        File idx = new File( indexPath );

        // should already be closed, but just in case
        close();

        try
        {
            // A file that is already missing counts as deleted.
            ok = idx.exists() ? idx.delete() : true;
        }
        catch ( Throwable e )
        {
            log.log( Level.WARNING, "Exception deleting files! " + this + ", " + e, e );
            ok = false;
        }

        // When deletion fails the file is truncated to zero bytes, which init() later treats as
        // empty and overwrites with a new tree; the method still returns false in that case.
        if ( !ok )
        {
            log.warning( "Failed to delete files.  Writing empty content." );

            // delete apparently failed, so instead zero out the files
            if ( idx.exists() )
                writeEmpty( indexPath );
        }

        return ok;
    }

    private void writeEmpty( String path )
    {
        try
        {
            // Errors here are only logged, so delete() never throws from this step.
            FileUtility.writeBytes( path, new byte[0] );
        }
        catch ( Throwable e ) // swallow
        {
            log.log( Level.WARNING, "Exception writing empty content - path=" + path + ", " + e, e );
        }
    }

    public void removeKey( ByteArray key ) throws IOException
    {
        removeKey( key, true ); // always want this under normal conditions
    }

    /**
     * With commit false the removal stays uncommitted until commit() or a later committing write.
     */
    public void removeKey( ByteArray key, boolean commit ) throws IOException
    {
        try
        {
            getIndex().removeKey( key );
            if ( commit )
                getIndex().commit();
        }
        catch ( Throwable e )
        {
            handleException( "Exception removing key", e );
        }
    }

    public ByteArray firstKey() throws IOException
    {
        // Returns null when the tree is empty, and also when handleException swallows the failure
        // (missing key, bad key, or index file no longer on disk).
        ByteArray first = null;
        try
        {
            first = getIndex().firstKey();
        }
        catch ( Throwable e )
        {
            handleException( "Exception getting first", e );
        }

        return first;
    }

    public ByteArray nextKey( ByteArray afterThisKey ) throws IOException
    {
        ByteArray next = null;
        try
        {
            // Returns the next key in tree order after afterThisKey; null marks the end, which
            // stops the loops in getNumberOfKeys, getKeys and getValues.
            next = getIndex().nextKey( afterThisKey );
        }
        catch ( Throwable e )
        {
            handleException( "Exception getting next", e );
        }

        return next;
    }

    public boolean containsKey( ByteArray key ) throws IOException
    {
        boolean found = false;
        try
        {
            found = getIndex().containsKey( key );
        }
        catch ( Throwable e )
        {
            handleException( "Exception in containsKey", e );
        }

        return found;
    }

    public void recover( boolean correctErrors ) throws IOException
    {
        try
        {
            getIndex().recover( correctErrors );
        }
        catch ( Throwable e )
        {
            handleException( "Exception recovering", e );
        }
    }

    public IOIterator<ByteArray> keyIterator()
    {
        // Each call returns an independent cursor that starts before the first key.
        return new KeyIterator();
    }

    public IOIterator<Long> valueIterator()
    {
        return new ValueIterator( new KeyIterator() );
    }
    
    /**
     * Walks every key with one nextKey lookup each, so the cost grows with the tree size; nothing
     * is cached.
     */
    public int getNumberOfKeys() throws IOException
    {
        int numKeys = 0;
        for ( ByteArray key = firstKey(); key != null; key = nextKey( key ) )
        {
            numKeys++;
        }
        return numKeys;
    }

    public Collection<ByteArray> getKeys() throws IOException
    {
        List<ByteArray> keys = new ArrayList<ByteArray>();
        for ( ByteArray key = firstKey(); key != null; key = nextKey( key ) )
            keys.add( key );
        
        return keys;
    }

    /**
     * Values are Long positions boxed as Object; a key that vanishes between nextKey and
     * getPosition shows up as -1.
     */
    public Collection<Object> getValues() throws IOException
    {
        List<Object> values = new ArrayList<Object>();
        for ( ByteArray key = firstKey(); key != null; key = nextKey( key ) )
        {
            Object value = getPosition( key );
            values.add( value );
        }
        return values;
    }

    /**
     * May reset bplus tree in some cases.
     */
    protected void handleException( String msg, Throwable e ) throws IOException
    {
        // avoid recursive errors
        if ( !handlingException )
        {
            // The flag is cleared in finally, so after any return or throw below the next error is
            // handled normally.
            try
            {
                handlingException = true;
                msg += " " + this + ", " + e;

                boolean reset = false;

                // do not recover from this error or reset because it is normal
                if ( e instanceof BplusTreeKeyMissing )
                {
                    // A missing key is an expected outcome, so the error is dropped silently and
                    // the caller keeps its default result, such as -1 from getPosition.
                    return;
                }
                else if ( e instanceof BplusTreeBadKeyValue )
                {
                    log.log( Level.WARNING, msg, e );
                    // Logged, but neither rethrown nor followed by a reset.
                    return;
                }
                else if ( e instanceof BufferFileException )
                {
                    // index is damaged, so reset index
                    reset = true;
                }
                else if ( e instanceof BplusTreeException )
                {
                    // index is damaged, so reset index
                    reset = true;
                }
                else if ( e instanceof StackOverflowError )
                {
                    reset = true;
                }

                // The types are tested in order and the first match decides. For example, a
                // BufferFileException in normal mode deletes and recreates the file and then
                // throws BplusTreeCleared with the original error as cause, while in read-only
                // mode it falls through to the DataFileIOException below.
                if ( reset && !readOnlyMode )
                {
                    log.warning( "RESETTING BPlus file! " + msg );

                    // oops, index is damaged, so delete and recreate
                    try
                    {
                        // A failure while recreating is only logged; BplusTreeCleared is still
                        // thrown.
                        reset();
                    }
                    catch ( Exception e1 )
                    {
                        log.log( Level.WARNING, "Exception resetting BPlus file! " + this + ", " + e1, e1 );
                    }

                    // special exception just for cases that signal index was reset due to errors
                    throw new com.renrilin.bplusj.BplusTreeCleared( getPath() + "", e );
                }

                // Any other error, or a damaged file in read-only mode, is rethrown as
                // DataFileIOException only while the index file exists; if the file is gone, the
                // error is dropped and the caller returns its default value.
                if ( new File( indexPath ).exists() )
                {
                    throw new DataFileIOException( msg, e );
                }
            }
            finally
            {
                handlingException = false;
            }
        }
        else
        {
            // Reached when an operation fails while another failure is being handled; nothing is
            // thrown.
            log.warning( "Already handling exception in BPlusTree!" );
        }
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // Produces text of the form ShortName@hash[ path = ..., keyLength = 16].
        buffer.append( LangUtils.getClassShortName( getClass() ) ).append( "@" ).append( hashCode() ).append( "[ " );
        buffer.append( "path = " ).append( indexPath );
        buffer.append( ", keyLength = " ).append( keyLength );
        buffer.append( "]" );

        return buffer.toString();
    }

    /**
     * Lazy cursor over keys in tree order: key is the last key returned (null before the first),
     * pending holds the looked-up successor and ready marks it current, so repeated hasNext()
     * calls cost one lookup.
     */
    public class KeyIterator implements IOIterator<ByteArray>
    {
        private ByteArray key;
        private ByteArray pending;
        private boolean ready;
        
        public boolean hasNext() throws IOException
        {
            if ( !ready )
            {
                // Before the first next() key is null, so the cursor starts at firstKey();
                // afterwards it asks for the successor of the last returned key.
                pending = ( key == null ) ? firstKey() : nextKey( key );
                ready = true;
            }

            return ( pending != null );
        }

        public ByteArray next() throws IOException
        {
            if ( hasNext() )
            {
                key = pending;
                ready = false;
                return key;
            }

            throw new NoSuchElementException( "next(): No key " + this );
        }

        /**
         * Deletes and commits the last key returned by next(); before any next() there is no such
         * key and IllegalStateException is thrown.
         */
        public void remove() throws IOException
        {
            if ( key != null )
            {
                removeKey( key );
            }
            else
            {
                throw new IllegalStateException( "remove(): No key " + this );
            }
        }
    }

    /**
     * Wraps a KeyIterator and maps each key to its stored position, so it walks in key order and
     * remove() deletes the current key.
     */
    public class ValueIterator implements IOIterator<Long>
    {
        private final KeyIterator keyIterator;
        
        public ValueIterator( KeyIterator keyIterator)
        {
            this.keyIterator = keyIterator;
        }
        
        public boolean hasNext() throws IOException
        {
            return keyIterator.hasNext();
        }

        public Long next() throws IOException
        {
            ByteArray key = keyIterator.next();
            // Gives -1 if the key was removed after the key iterator found it.
            return BplusTreeIndexFile.this.getPosition( key );
        }

        public void remove() throws IOException
        {
            keyIterator.remove();
        }
    }

    /**
     * Does nothing when the other file is absent. Otherwise this index is closed and deleted, and
     * the other file's bytes are copied to this path. The object stays closed afterwards, so
     * open() must run before it is used.
     */
    public void copyFromAnother( BplusTreeIndexFile another ) throws IOException
    {
        File otherIndex = new File( another.getPath() );
        if ( otherIndex.exists() )
        {
            this.delete();
            File index = new File( this.getPath() );
            FileUtility.copyFile( otherIndex, index );
        }
    }

    public long getPosition( ByteArray key ) throws IOException
    {
        // -1 is the not-found result, returned for a missing key and also when handleException
        // swallows another error.
        long pos = -1;
        try
        {
            pos = getIndex().get( key );
        }
        catch ( BplusTreeKeyMissing e )
        {
            // not an error. Swallow and return default invalid position.
        }
        catch ( Throwable e )
        {
            handleException( "Exception getting", e );
        }
        return pos;
    }

    public void set( ByteArray key, long position ) throws IOException
    {
        set( key, position, true ); // always want this under normal conditions
    }
    
    /**
     * Commits at once unless commit is false, so a batch of writes can pass false and call
     * commit() once at the end.
     */
    public void set( ByteArray key, long position, boolean commit ) throws IOException
    {
        try
        {
            getIndex().set( key, position );
            if ( commit )
                getIndex().commit();
        }
        catch ( Throwable e )
        {
            handleException( "Exception setting", e );
        }
    }

    public void commit() throws IOException
    {
        try
        {
            // Unlike the other operations, a closed index is skipped silently here instead of
            // raising DataFileClosedException.
            if ( isOpen() )
            {
                getIndex().commit();
            }
        }
        catch ( Throwable e )
        {
            handleException( "Exception committing", e );
        }
    }

    public void abort() throws IOException
    {
        try
        {
            // When the index is closed, DataFileClosedException reaches handleException and comes
            // back as DataFileIOException while the file exists.
            getIndex().abort();
        }
        catch ( Throwable e )
        {
            handleException( "Exception aborting", e );
        }
    }

}
