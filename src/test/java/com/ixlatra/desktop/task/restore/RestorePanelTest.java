package com.ixlatra.desktop.task.restore;

import static com.ixlatra.desktop.DesktopFixture.dispatchUntil;

import com.ixlatra.desktop.DesktopFixture;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestorePanelTest {

    @TempDir
    File tmp;

    private static Object field(RestorePanel p, String name) throws Exception {
        Field f = RestorePanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(p);
    }

    static void dump(TreeItem[] items, String indent) {
        for (TreeItem i : items) {
            System.err.println("TREE " + indent + i.getText() + " " + (i.getData() != null));
            dump(i.getItems(), indent + "  ");
        }
    }

    @Test
    void restores() throws Exception {
        try (DesktopFixture d = new DesktopFixture(tmp)) {
            RestorePanel p = d.desktop.getRestorePanel();
            Combo computers = (Combo) field(p, "restorableComputersCombo");
            dispatchUntil(() -> computers.getItemCount() > 0, "computers");
            System.err.println("COMPUTERS " + java.util.Arrays.toString(computers.getItems()) + " " + computers.getText());
            Combo from = (Combo) field(p, "fromComputerCombo");
            Label fromL = (Label) field(p, "fromComputer");
            System.err.println("FROM " + java.util.Arrays.toString(from.getItems()) + " / " + fromL.getText() + " " + p.getBackupId());
            dispatchUntil(() -> p.getBackupId() != null && p.getPrivateKey(p.getBackupId()) != null, "key");
            try {
            dispatchUntil(() -> p.getTree().getTree().getItemCount() > 0 && p.getTree().getTree().getItem(0).getData() != null, "tree");
            } catch (AssertionError e) {
                for (String l : d.service.log().split("\n")) if (l.matches(".*(GetChildren|Children|Receiver failed|\\tat |Exception|Error).*")) System.err.println("LOG " + l);
                com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage r = d.service.await(com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage.class);
                System.err.println("FIXTURE GOT " + r.getBackupQueryData() + " " + r.getValue().size() + " " + r.getValue());
                System.err.println("ROOTS " + p.getRestoreFileTreeModel().getRoots() + " " + p.getTree().getTree().getItemCount());
                throw e;
            }
            dump(p.getTree().getTree().getItems(), "");
        }
    }
}
