package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * What the restore tree shows: the model's top nodes (none while the destination cannot be
 * browsed), and each folder's children once loaded (null before: the viewer then asks for them).
 */
public class RestoreFileTreeContentProvider {

    public List<RestoreFileTreeNode> getElements(Object input) {
        RestoreFileTreeModel model = (RestoreFileTreeModel) input;
        return model.isAvailable() ? model.getRoots() : new ArrayList<RestoreFileTreeNode>();
    }

    public List<RestoreFileTreeNode> getChildren(RestoreFileTreeNode node) {
        return node.getChildren();
    }

    public boolean hasChildren(RestoreFileTreeNode node) {
        return node.isDirectory();
    }
}
