/*
 * Mirrors the providers' nodes into SWT TreeItems. refresh starts at the roots and reuses a row
 * only while it still holds the same node object. fill recurses only into folders that are both
 * loaded and in the expanded set. Expanded and checked state live in two sets of node keys rather
 * than in the items, so rebuilt rows get that state back. The input, content provider and label
 * provider must be set before refresh can add rows. Listeners are kept per event class and called
 * directly from the SWT event handlers.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.events.LoadTreeChildrenEvent;
import com.ixlatra.desktop.events.TreeModifiedEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.desktop.utils.FileTreeSorter;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Shows a RestoreFileTreeModel in a tree with a check box per row (what to restore). Expanding a
 * folder whose children are not loaded sends a LoadTreeChildrenEvent; checking or unchecking
 * sends a TreeModifiedEvent (changed while anything is checked). Rows newer than the timestamp
 * filter are not shown. Refreshed when the model changes; expanded and checked rows stay so.
 */
public class RestoreFileTreeViewer implements IModelObserver {

    private final Tree tree;

    private RestoreFileTreeContentProvider contentProvider;

    private RestoreFileTreeLabelProvider labelProvider;

    private FileTreeSorter sorter;

    /**
     * Handed unchanged to contentProvider.getElements; while it is null, refresh does nothing.
     */
    private Object input;

    /**
     * Long.MAX_VALUE lets every version through. sorted drops nodes whose version is later than
     * this value: with 1000, a node stamped 1000 stays and one stamped 1001 goes.
     */
    private long timestampFilter = Long.MAX_VALUE;

    /**
     * fire looks listeners up by the event's exact runtime class, so a listener registered under a
     * superclass receives nothing.
     */
    private final Map<Class<?>, List<IListener>> listeners = new HashMap<Class<?>, List<IListener>>();

    /** expanded and checked rows, by node key (path), kept across refreshes */
    private final Set<String> expanded = new HashSet<String>();

    private final Set<String> checked = new HashSet<String>();

    public RestoreFileTreeViewer(Composite parent) {
        // CHECK gives each row a check box, and MULTI allows several rows to be selected at once.
        tree = new Tree(parent, SWT.BORDER | SWT.CHECK | SWT.MULTI);
        tree.addListener(SWT.Expand, this::expand);
        // Only this folder's key is removed; folders inside it keep theirs and open again when it
        // is expanded.
        tree.addListener(SWT.Collapse, e -> expanded.remove(key((RestoreFileTreeNode) e.item.getData())));
        tree.addListener(SWT.Selection, e -> {
            // detail CHECK separates a toggled box from a plain row selection.
            if (e.detail == SWT.CHECK) {
                // getChecked already holds the new state; check copies it to every row below.
                check((TreeItem) e.item, ((TreeItem) e.item).getChecked());
                // The flag is true while at least one key is still in checked.
                fire(new TreeModifiedEvent(!checked.isEmpty()));
            }
        });
    }

    public Tree getTree() {
        return tree;
    }

    public void setContentProvider(RestoreFileTreeContentProvider contentProvider) {
        this.contentProvider = contentProvider;
    }

    public void setLabelProvider(RestoreFileTreeLabelProvider labelProvider) {
        this.labelProvider = labelProvider;
        // Each call adds COLUMNS new columns: the first is 300 pixels wide and left-aligned, the
        // others are 120 pixels and right-aligned.
        for (int i = 0; i < RestoreFileTreeLabelProvider.COLUMNS; i++) {
            TreeColumn column = new TreeColumn(tree, i == 0 ? SWT.LEFT : SWT.RIGHT);
            column.setText(labelProvider.getColumnHeader(i));
            column.setWidth(i == 0 ? 300 : 120);
        }
    }

    public void setSorter(FileTreeSorter sorter) {
        this.sorter = sorter;
    }

    public void setInput(Object input) {
        this.input = input;
        refresh();
    }

    public void setTimestampFilter(long timestamp) {
        this.timestampFilter = timestamp;
        refresh();
    }

    public void addListener(IListener listener, Class<?> eventClass) {
        listeners.computeIfAbsent(eventClass, c -> new ArrayList<IListener>()).add(listener);
    }

    private void fire(IEvent event) {
        // An event class with no listeners gets a fresh empty list, so firing it does nothing.
        for (IListener l : listeners.getOrDefault(event.getClass(), new ArrayList<IListener>())) {
            l.handleEvent(event);
        }
    }

    public void handleModelUpdate(RestoreFileTreeModel model) {
        refresh();
    }

    /**
     * Removing every row makes refresh recreate them, and with expanded cleared the folders come
     * back closed; checked is kept, so check marks survive.
     */
    public void collapseAll() {
        expanded.clear();
        tree.removeAll();
        refresh();
    }

    /**
     * Brings the rows up to date with the model, keeping the rows of the nodes already shown.
     */
    public void refresh() {
        // Returns without changes before the input or content provider is set, or after the tree
        // is disposed.
        if (tree.isDisposed() || input == null || contentProvider == null) {
            return;
        }
        // Redraw is off while rows change, so the tree repaints once at the end rather than on
        // each row change.
        tree.setRedraw(false);
        List<RestoreFileTreeNode> nodes = sorted(contentProvider.getElements(input));
        TreeItem[] rows = rows(tree.getItems(), nodes, i -> new TreeItem(tree, SWT.NONE, i));
        for (int i = 0; i < rows.length; i++) {
            fill(rows[i], nodes.get(i));
        }
        tree.setRedraw(true);
    }

    /**
     * One row a node: the row already showing it, else a new one in its place; rows left over go.
     */
    private static TreeItem[] rows(TreeItem[] items, List<RestoreFileTreeNode> nodes, IntFunction<TreeItem> add) {
        // Rows are matched by position and identity. For items [A,B] and nodes [B,C], A is
        // disposed and a new row goes in at 0. Then B, now compared with C, is disposed and a new
        // row goes in at 1. Placeholder rows hold null data, so they never match and are always
        // replaced.
        TreeItem[] rows = new TreeItem[nodes.size()];
        for (int i = 0; i < rows.length; i++) {
            if (i < items.length && items[i].getData() == nodes.get(i)) {
                rows[i] = items[i];
                continue;
            }
            if (i < items.length) {
                items[i].dispose();
            }
            rows[i] = add.apply(i);
        }
        // Rows beyond the node count are disposed.
        for (int i = rows.length; i < items.length; i++) {
            items[i].dispose();
        }
        return rows;
    }

    private void fill(TreeItem item, RestoreFileTreeNode node) {
        item.setData(node);
        for (int i = 0; i < RestoreFileTreeLabelProvider.COLUMNS; i++) {
            item.setText(i, labelProvider.getColumnText(node, i));
        }
        // The box is taken from the key set, not from the row's earlier state.
        item.setChecked(checked.contains(key(node)));
        if (!contentProvider.hasChildren(node)) {
            return;
        }
        List<RestoreFileTreeNode> children = contentProvider.getChildren(node);
        // A folder that is not loaded, or not expanded, keeps at least one child row. Child rows
        // it already has are left as they are.
        if (children == null || !expanded.contains(key(node))) {
            if (item.getItemCount() == 0) {
                // a placeholder row gives the folder its expander
                new TreeItem(item, SWT.NONE);
            }
            return;
        }
        // Each level is filtered by timestamp and sorted separately.
        List<RestoreFileTreeNode> list = sorted(children);
        TreeItem[] rows = rows(item.getItems(), list, i -> new TreeItem(item, SWT.NONE, i));
        // GTK opens a row only under an open one: the folder opens before the folders it holds
        item.setExpanded(true);
        for (int i = 0; i < rows.length; i++) {
            fill(rows[i], list.get(i));
        }
    }

    private List<RestoreFileTreeNode> sorted(List<RestoreFileTreeNode> nodes) {
        List<RestoreFileTreeNode> list = new ArrayList<RestoreFileTreeNode>();
        for (RestoreFileTreeNode n : nodes) {
            // Nodes without a file version always pass the filter.
            if (n.getFileVersion() == null || n.getFileVersion().getVersion().getTimestamp() <= timestampFilter) {
                list.add(n);
            }
        }
        if (sorter != null) {
            // Without a sorter, the order from the content provider is kept.
            list.sort(sorter);
        }
        return list;
    }

    private void expand(Event e) {
        RestoreFileTreeNode node = (RestoreFileTreeNode) e.item.getData();
        expanded.add(key(node));
        // A null list means the children are not loaded. The event asks for them, and the model
        // update that follows fills them in, because the key is already in expanded.
        if (contentProvider.getChildren(node) == null) {
            fire(new LoadTreeChildrenEvent(node));
        } else {
            TreeItem item = (TreeItem) e.item;
            List<RestoreFileTreeNode> list = sorted(contentProvider.getChildren(node));
            TreeItem[] rows = rows(item.getItems(), list, i -> new TreeItem(item, SWT.NONE, i));
            for (int i = 0; i < rows.length; i++) {
                fill(rows[i], list.get(i));
            }
            // the folders it holds that were open open again once it is open
            tree.getDisplay().asyncExec(this::refresh);
        }
    }

    private void check(TreeItem item, boolean state) {
        RestoreFileTreeNode node = (RestoreFileTreeNode) item.getData();
        if (node != null) {
            if (state) {
                // The state is recorded by key so that refresh can restore it.
                checked.add(key(node));
            } else {
                checked.remove(key(node));
            }
        }
        // Placeholder rows (null data) are reached too; only their box is set.
        item.setChecked(state);
        for (TreeItem child : item.getItems()) {
            check(child, state);
        }
    }

    /**
     * Shows the node's row, expanding its folders above.
     */
    public void reveal(RestoreFileTreeNode node) {
        // Only rows that exist are searched, so a node under a folder that was never filled is not
        // found and nothing happens.
        TreeItem item = find(tree.getItems(), node);
        if (item != null) {
            tree.showItem(item);
        }
    }

    public void setExpandedState(RestoreFileTreeNode node, boolean state) {
        // Walks up through getParent. With true, every ancestor is added, so the whole path opens.
        // With false, only the node itself is removed, so its ancestors stay open.
        for (RestoreFileTreeNode n = node; n != null; n = n.getParent()) {
            if (state) {
                expanded.add(key(n));
            } else if (n == node) {
                expanded.remove(key(n));
            }
        }
        refresh();
        // Runs after refresh, so the folder's row exists when its children are requested.
        if (state && contentProvider.getChildren(node) == null) {
            fire(new LoadTreeChildrenEvent(node));
        }
    }

    /**
     * The checked rows whose folder is not checked (a checked folder stands for all it holds).
     */
    public List<RestoreFileTreeNode> getCheckedNodes() {
        List<RestoreFileTreeNode> nodes = new ArrayList<RestoreFileTreeNode>();
        collectChecked(tree.getItems(), nodes);
        return nodes;
    }

    private void collectChecked(TreeItem[] items, List<RestoreFileTreeNode> nodes) {
        for (TreeItem item : items) {
            RestoreFileTreeNode node = (RestoreFileTreeNode) item.getData();
            if (node == null) {
                continue;
            }
            // A checked node with a version is taken and its subtree is skipped. A node without a
            // version, such as the search-results node, is never taken but is searched below.
            if (item.getChecked() && node.getFileVersion() != null) {
                nodes.add(node);
            } else {
                collectChecked(item.getItems(), nodes);
            }
        }
    }

    private TreeItem find(TreeItem[] items, RestoreFileTreeNode node) {
        for (TreeItem item : items) {
            // Matches by identity, depth first, and returns the first match.
            if (item.getData() == node) {
                return item;
            }
            TreeItem found = find(item.getItems(), node);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String key(RestoreFileTreeNode node) {
        // The key is the file id's string, so nodes without a file version all share the key "".
        return node.getFileVersion() == null ? "" : node.getFileVersion().getFileId().toString();
    }
}
