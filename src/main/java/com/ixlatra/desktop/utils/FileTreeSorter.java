package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.model.RestoreFileTreeNode;

import java.util.Comparator;

/**
 * The order of a file tree's rows: folders before files, then by the column (the name, without
 * regard to case, or the version's date), ascending or descending.
 */
public class FileTreeSorter implements Comparator<RestoreFileTreeNode> {

    public static final int COLUMN_FILE_NAME = 0;

    public static final int COLUMN_DATE = 2;

    public static final int DIRECTION_ASCEND = 1;

    public static final int DIRECTION_DESCEND = -1;

    private final int column;

    private final int direction;

    public FileTreeSorter(int column, int direction) {
        this.column = column;
        this.direction = direction;
    }

    public int compare(RestoreFileTreeNode a, RestoreFileTreeNode b) {
        if (a.isDirectory() != b.isDirectory()) {
            return a.isDirectory() ? -1 : 1;
        }
        int c;
        if (column == COLUMN_DATE && a.getFileVersion() != null && b.getFileVersion() != null) {
            c = Long.compare(a.getFileVersion().getVersion().getTimestamp(), b.getFileVersion().getVersion().getTimestamp());
        } else {
            c = String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
        }
        return direction * c;
    }
}
