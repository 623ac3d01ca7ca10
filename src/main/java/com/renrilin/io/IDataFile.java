package com.renrilin.io;

import java.io.IOException;

/**
 * A file of records that is opened before use and closed after.
 */
public interface IDataFile {

    /** Opens the file if it is not open yet; returns the opened file. */
    IDataFile open() throws IOException;

    /** Closes the file; a closed file stays closed. */
    void close();

    /** Closes and deletes the file; returns false when it could not be deleted. */
    boolean delete();
}
