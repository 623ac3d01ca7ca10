// Stand-in for the BplusJ library (net.sourceforge.BplusJ), written for this project.
package net.sourceforge.BplusJ.BplusJ;

/** The tree's file is damaged or a call breaks the tree's rules. */
public class BplusTreeException extends Exception {

    private static final long serialVersionUID = 1L;

    public BplusTreeException(String message) {
        super(message);
    }
}
