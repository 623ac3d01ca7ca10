// Stand-in for the BplusJ library (net.sourceforge.BplusJ), written for this project.
package net.sourceforge.BplusJ.BplusJ;

/** A key that the tree cannot hold (null, or longer than the tree's key length). */
public class BplusTreeBadKeyValue extends BplusTreeException {

    private static final long serialVersionUID = 1L;

    public BplusTreeBadKeyValue(String message) {
        super(message);
    }
}
