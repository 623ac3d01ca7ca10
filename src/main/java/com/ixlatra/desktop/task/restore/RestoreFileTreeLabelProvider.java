package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.renrilin.backup.manifest.Version;
import com.renrilin.swt.component.AppComposite;

import java.text.DateFormat;
import java.util.Date;

/**
 * The restore tree's columns: name, size and date of the version shown; "deleted" marks a file
 * deleted as of that time. The node of a search's hits is named by the panel's text
 * "searchResults".
 */
public class RestoreFileTreeLabelProvider {

    public static final int COLUMNS = 3;

    private final AppComposite panel;

    public RestoreFileTreeLabelProvider(AppComposite panel) {
        this.panel = panel;
    }

    public String getColumnHeader(int column) {
        return panel.getString(column == 0 ? "column.name" : column == 1 ? "column.size" : "column.date");
    }

    public String getColumnText(RestoreFileTreeNode node, int column) {
        if (node.getFileVersion() == null) {
            return column == 0 ? panel.getString("searchResults") : "";
        }
        Version v = node.getFileVersion().getVersion();
        switch (column) {
        case 0:
            return v.isDeleted() ? panel.getString("deleted", node.getName()) : node.getName();
        case 1:
            return node.isDirectory() ? "" : CPFormatter.getFileSizeString(v.getSourceLength());
        default:
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(v.getTimestamp()));
        }
    }
}
