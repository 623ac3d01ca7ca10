/*
 * Drives the restore panel of a full desktop against a service that has backed up the fixture's
 * home. One test browses the tree down to sub, searches for it, selects it, and restores twice:
 * first to a refused path, then to a fresh folder whose copy of b.txt must match. The other two
 * set a data password or a custom key on the service, then check that the matching prompt appears,
 * takes the right input after a posted mouse click, and shows the tree. Private widgets are
 * reached by reflection or by a search of the panel's children by class.
 */
package com.ixlatra.desktop.task.restore;

import static com.ixlatra.desktop.DesktopFixture.dispatchUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.desktop.Desktop;
import com.ixlatra.desktop.DesktopFixture;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.messaging.Location;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The restore panel against a running service that holds a backup; on a display (xvfb-run in CI).
 */
class RestorePanelTest {

    @TempDir
    File tmp;

    /**
     * Looks the field up on the object's runtime class only, so a field declared in a superclass
     * is not found.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static TreeItem find(TreeItem[] items, String name) {
        // Only items that carry data count; the first one whose text equals the name is returned.
        return Arrays.stream(items).filter(i -> i.getData() != null && name.equals(i.getText())).findFirst().orElse(null);
    }

    /** "sub" among the search results (the top item beside the browsed "/"), or null. */
    private static TreeItem searchHit(Tree tree) {
        return Arrays.stream(tree.getItems()).filter(i -> !"/".equals(i.getText())).map(i -> find(i.getItems(), "sub"))
            .filter(i -> i != null).findFirst().orElse(null);
    }

    /** The item reached through the names from the tree's top, or null. */
    private static TreeItem item(Tree tree, List<String> names) {
        // Starts at the tree's top items and goes one level down per name. The first name that is
        // not found ends the walk with null.
        TreeItem item = null;
        for (String name : names) {
            item = find(item == null ? tree.getItems() : item.getItems(), name);
            if (item == null)
                return null;
        }
        return item;
    }

    @Test
    void browsesSearchesAndRestoresTheBackedUpFiles() throws Exception {
        try (DesktopFixture d = new DesktopFixture(tmp)) {
            RestorePanel p = d.desktop.getRestorePanel();
            Combo computers = (Combo) field(p, "restorableComputersCombo");
            dispatchUntil(() -> p.getBackupId() != null && p.getPrivateKey(p.getBackupId()) != null, "the computers and the key");
            // The last 16 characters of the combo's text are compared with the this-computer
            // string from the resources.
            assertEquals(AppComposite.getText().getString("RestorePanel.thisComputer"),
                computers.getText().substring(computers.getText().length() - 16));
            // The from label starts with the name of the fixture's destination folder, dest.
            assertTrue(((Label) field(p, "fromComputer")).getText().startsWith("dest "));

            // from the top ("/") down through the folders above home to sub and its files, each folder
            // opened as the panel opens it for a user; the folders opened stay open as contents arrive
            Tree tree = p.getTree().getTree();
            // The names are the root, each segment of the absolute home path, then sub. A home at
            // /tmp/x/home gives /, tmp, x, home, sub.
            List<String> names = new ArrayList<String>(Arrays.asList("/"));
            for (java.nio.file.Path name : d.home.getAbsoluteFile().toPath())
                names.add(name.toString());
            names.add("sub");
            dispatchUntil(() -> item(tree, names.subList(0, 1)) != null, "/");
            // Each pass opens the folder named by the first i names and waits for its next child.
            // The last pass, for sub, waits for b.txt inside it.
            for (int i = 1; i <= names.size(); i++) {
                List<String> upTo = names.subList(0, i);
                // Held in an array so the lambda can update the time of the last expand request.
                // Starting at 0 makes the first request go out at once.
                long[] asked = { 0 };
                // opens the folder, again every 2 s while its child is not shown (a reload may replace the item)
                dispatchUntil(() -> {
                    TreeItem it = item(tree, upTo);
                    if (it != null && System.currentTimeMillis() - asked[0] > 2000) {
                        asked[0] = System.currentTimeMillis();
                        p.getTree().setExpandedState((RestoreFileTreeNode) it.getData(), true);
                    }
                    return upTo.size() < names.size() ? item(tree, names.subList(0, upTo.size() + 1)) != null
                        : item(tree, upTo) != null && find(item(tree, upTo).getItems(), "b.txt") != null;
                }, String.join(" ", upTo));
            }
            // Every folder opened on the way must still be expanded after the later contents
            // arrived.
            for (int i = 1; i <= names.size(); i++)
                assertTrue(item(tree, names.subList(0, i)).getExpanded(), String.join(" ", names.subList(0, i)));

            // a search by name lists the hit beside the tree, and its folder opens like any other
            ((Text) field(p, "searchInput")).setText("sub");
            ((ImageButton) field(p, "searchButton")).notifyListeners(SWT.Selection, new Event());
            dispatchUntil(() -> searchHit(tree) != null, "the search hit");
            Event expand = new Event();
            expand.item = searchHit(tree);
            // Firing Expand on the tree with the hit as its item runs the panel's own expand
            // handling for it.
            tree.notifyListeners(SWT.Expand, expand);
            dispatchUntil(() -> find(searchHit(tree).getItems(), "b.txt") != null, "the hit's files");

            TreeItem checked = searchHit(tree);
            // setChecked raises no event by itself, so a Selection event with detail CHECK tells
            // the panel. Submit is enabled only once the selection's size is known.
            checked.setChecked(true);
            Event check = new Event();
            check.item = checked;
            check.detail = SWT.CHECK;
            p.getTree().getTree().notifyListeners(SWT.Selection, check);
            SubmitForm submitForm = (SubmitForm) field(p, "submitForm");
            Button submit = (Button) field(submitForm, "submit");
            dispatchUntil(submit::isEnabled, "the size of the selection");

            RestoreOptionsSelector options = (RestoreOptionsSelector) field(p, "options");
            // Restoring onto the file a.txt in home is refused by the service, and the form then
            // shows the resource text for CPErrors.13001.
            options.setRestorePath(new File(d.home, "a.txt").getPath());
            submit.notifyListeners(SWT.Selection, new Event());
            Label message = (Label) field(submitForm, "message");
            dispatchUntil(() -> message.getText().equals(AppComposite.getText().getString("CPErrors.13001")), "the service's error");

            File restored = new File(tmp, "restored");
            restored.mkdirs();
            options.setRestorePath(restored.getPath());
            dispatchUntil(submit::isEnabled, "the panel ready again");
            submit.notifyListeners(SWT.Selection, new Event());
            File original = new File(d.home, "sub/b.txt");
            // The copy is expected at the original's full path nested inside the restored folder.
            File b = new File(restored, original.getPath());
            // Waits until the copy reaches the original's 120000 bytes, so contents are not
            // compared while the file is still partly written.
            dispatchUntil(() -> b.length() == original.length(), "the restored file");
            assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(b.toPath()));
        }
    }

    /** A click as the user makes it: the pointer onto the control's middle, the button pressed and let go. */
    private static void click(Control c) {
        Display display = c.getDisplay();
        // Maps the control's centre to display coordinates, because posted events are given in
        // screen terms.
        Point at = display.map(c, null, c.getSize().x / 2, c.getSize().y / 2);
        // display.post queues real input events, so the button receives them as if from the
        // pointer, unlike notifyListeners, which only calls listeners.
        for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
            Event e = new Event();
            e.type = type;
            e.x = at.x;
            e.y = at.y;
            // Only the press and the release carry button 1; the move carries none.
            e.button = type == SWT.MouseMove ? 0 : 1;
            display.post(e);
        }
    }

    /** The first control of this class within the composite, or null. */
    private static <T extends Control> T within(Composite parent, Class<T> type) {
        for (Control c : parent.getChildren()) {
            // Searches depth first: a match in an earlier child's subtree is returned before later
            // siblings are looked at.
            T t = type.isInstance(c) ? type.cast(c) : c instanceof Composite ? within((Composite) c, type) : null;
            if (t != null)
                return t;
        }
        return null;
    }

    @Test
    void theDataPasswordAndAClickOnUnlockOpenTheTree() throws Exception {
        try (DesktopFixture d = new DesktopFixture(tmp)) {
            RestorePanel p = d.desktop.getRestorePanel();
            dispatchUntil(() -> p.getBackupId() != null && p.getPrivateKey(p.getBackupId()) != null, "the computers and the key");
            assertTrue(d.service.request(new SecurityKeyTypeRequestMessage(SecurityKeyType.PrivatePassword, "data123", null), SecurityKeyTypeResponseMessage.class).isSuccess());
            // shown again, the panel asks for the keys anew
            p.setVisible(false);
            p.setVisible(true);
            // Besides the visibility change, onShow is called directly with a show event for the
            // desktop, so the panel runs its show handling again.
            p.onShow(new RestorePanel.Event.ShowPanelEvent(d.desktop, 0, 0));
            dispatchUntil(() -> within(p, RestoreDataPasswordPrompt.class) != null, "the data password prompt");
            RestoreDataPasswordPrompt prompt = within(p, RestoreDataPasswordPrompt.class);
            within(prompt, Text.class).setText("data123");
            // The click is posted only once the button is visible, because posted pointer events
            // land on whatever is on screen at that point.
            dispatchUntil(() -> within(prompt, Button.class).isVisible(), "the prompt shown");
            click(within(prompt, Button.class));
            dispatchUntil(prompt::isDisposed, "the prompt gone");
            assertTrue(p.getTree().getTree().isVisible(), "the tree shown with it");
        }
    }

    @Test
    void theCustomKeyPromptRefusesAKeyOfAnotherChecksum() throws Exception {
        try (DesktopFixture d = new DesktopFixture(tmp)) {
            RestorePanel first = d.desktop.getRestorePanel();
            dispatchUntil(() -> first.getBackupId() != null && first.getPrivateKey(first.getBackupId()) != null, "the key");
            PrivateKey key = first.getPrivateKey(first.getBackupId());
            // the key the backup has becomes the user's own, and the backup's identity says so
            int at = d.service.log().length();
            assertTrue(d.service.request(new SecurityKeyTypeRequestMessage(SecurityKeyType.CustomKey, null, key), SecurityKeyTypeResponseMessage.class).isSuccess());
            d.service.waitForLog("SYNC:: identity properties stored", at);
            // started again with no key in its identity, the computer holds none and the desktop asks for it
            Services.getInstance().stop();
            d.app.getShell().dispose();
            assertEquals(0, d.service.stop());
            java.nio.file.Path identity = d.service.file("conf/.identity").toPath();
            // Drops every line starting with privateKey= and writes the remaining lines back in
            // order.
            Files.write(identity, Files.readAllLines(identity).stream().filter(l -> !l.startsWith("privateKey=")).toList());
            // The fixture's process, app and desktop are replaced in place, so its close still
            // shuts down the new ones.
            d.service.process = d.service.launch("CP_USER_HOME=" + d.home.getPath());
            d.service.connect();
            d.app = AppComposite.createApp();
            d.desktop = Desktop.open(d.app, new Location("127.0.0.1", d.service.uiPort));
            d.app.getShell().setSize(800, 700);
            d.app.getShell().open();
            RestorePanel p = d.desktop.getRestorePanel();
            dispatchUntil(() -> within(p, RestoreCustomKeyPrompt.class) != null, "the custom key prompt");
            RestoreCustomKeyPrompt prompt = within(p, RestoreCustomKeyPrompt.class);
            Button unlock = within(prompt, Button.class);
            dispatchUntil(unlock::isVisible, "the prompt shown");
            // A new PrivateKey serves as the key of another checksum, so the prompt must show its
            // invalid-key error and stay open.
            within(prompt, Text.class).setText(new PrivateKey().encode());
            click(unlock);
            Label error = (Label) field(prompt, "error");
            // Waits for either outcome, so a wrongly accepted key fails on the assertion below
            // rather than on a timeout.
            dispatchUntil(() -> prompt.isDisposed() || !error.getText().isEmpty(), "the key taken or refused");
            assertFalse(prompt.isDisposed(), "a key of another checksum taken");
            assertEquals(AppComposite.getText().getString("RestoreCustomKeyPrompt.invalidKey"), error.getText());

            within(prompt, Text.class).setText(key.encode());
            click(unlock);
            dispatchUntil(prompt::isDisposed, "the right key taken");
            assertTrue(p.getTree().getTree().isVisible(), "the tree shown");
            // the computer given its key too, the destination is ready and the tree loads
            assertTrue(d.service.request(new UseDataPasswordRequestMessage(key.encode()), UseDataPasswordResponseMessage.class).isSuccess());
            dispatchUntil(() -> p.getTree().getTree().getItemCount() > 0, "the tree loaded once the destination is ready");
        }
    }
}
