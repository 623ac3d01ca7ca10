/*
 * Builds a PathSet of two nested folders and one file, adds an exclude pattern, and checks what
 * PathSelectionRules selects. A path counts if it lies below a selected folder or equals a
 * selected file, unless the pattern matches its compare form, in which a folder ends with a slash.
 */
package com.renrilin.io.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.utils.PatternList;

import java.util.List;

import org.junit.jupiter.api.Test;

class PathSelectionRulesTest {

    @Test
    void selectsBelowSelectedFoldersUnlessAnExcludeMatches() {
        PathSet set = new PathSet();
        set.addPath(new Path("/home/ann/", true));
        set.addPath(new Path("/home/ann/docs", true));
        set.addPath(new Path("/etc/hosts", false));
        PathSelectionRules rules = new PathSelectionRules(set, new PatternList(List.of(".+/cache/")), null);

        assertTrue(rules.isSelected("/home/ann/a.txt", false));
        assertTrue(rules.isSelected("/etc/hosts", false));
        // A selected file matches only itself, not a longer name that starts with it.
        assertFalse(rules.isSelected("/etc/hostsX", false));
        // Folder matching goes by whole path segments: a sibling whose name starts with the
        // folder's name is not below it.
        assertFalse(rules.isSelected("/home/annie/a.txt", false));
        // a folder's compare path ends with a slash: the pattern leaves out the folder, not a file so named
        assertFalse(rules.isSelected("/home/ann/cache", true));
        assertTrue(rules.isSelected("/home/ann/cache", false));
        assertTrue(rules.isExcluded(new Path("/home/ann/cache/", true)));

        // The nested docs folder folds into its parent, and the top-level folder comes back
        // without its trailing slash, listed after /etc/hosts.
        assertEquals(List.of(new Path("/etc/hosts", false), new Path("/home/ann", true)), List.copyOf(rules.getTopLevelPaths()));
        // getAllSelectedPaths still holds all three added paths, the nested one included.
        assertEquals(3, rules.getAllSelectedPaths().size());
        // /home/ holds selected paths below it; for the docs folder, which is itself in the set,
        // the answer follows the boolean argument.
        assertTrue(set.isParentOfPathSet("/home/", false));
        assertFalse(set.isParentOfPathSet("/home/ann/docs/", false));
        assertTrue(set.isParentOfPathSet("/home/ann/docs/", true));
    }
}
