package com.renrilin.io;

/**
 * Base of the data files: they can tell whether they are open.
 */
public abstract class ADataFile implements IDataFile {

    protected abstract boolean isOpen();
}
