// Stand-in for the BplusJ library (net.sourceforge.BplusJ), written for this project.
package net.sourceforge.BplusJ.BplusJ;

/** The tree's file is shorter than its header says: the stored data is cut off. */
public class BufferFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public BufferFileException(String message) {
        super(message);
    }
}
