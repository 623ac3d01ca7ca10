// Stand-in for the BplusJ library (net.sourceforge.BplusJ), written for this project.
package net.sourceforge.BplusJ.BplusJ;

/** The key asked for is not in the tree. */
public class BplusTreeKeyMissing extends BplusTreeException {

    private static final long serialVersionUID = 1L;

    public BplusTreeKeyMissing(String message) {
        super(message);
    }
}
