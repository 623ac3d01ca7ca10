/*
 * Builds an AlertModel with one observer that records each model it is given. It adds alerts, one
 * of them with a guid already used and one long expired, then removes them by guid and by type and
 * clears the new-alert flag. The observer is checked to see that it was told only when
 * notifyObservers was called.
 */
package com.ixlatra.service.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AlertModelTest {

    @Test
    void alertsAddedAndRemovedAndObserversTold() {
        AlertModel alerts = new AlertModel();
        List<Model> told = new ArrayList<Model>();
        // The observer stores each model it is given, so the list counts the notifications.
        alerts.addObserver(told::add);

        assertTrue(alerts.add(new CustomAlert("7", "Title", "Text", Long.MAX_VALUE)));
        // The add returns false because guid "7" is already taken.
        assertFalse(alerts.add(new CustomAlert("7", "Other", "Text", Long.MAX_VALUE))); // same guid
        alerts.addReplace(new HelpWelcomeAlert());
        assertTrue(alerts.add(new FriendInviteRequestAlert(5, "Joe")));
        assertTrue(alerts.add(new CustomAlert("old", "Title", "Text", 1L))); // expired long ago
        assertTrue(alerts.isNewDesktopAlert());
        alerts.cleanup();
        // Of the four alerts added, cleanup removed the one with expiry time 1, leaving three.
        assertEquals(3, alerts.list().size());

        // the guid form the alert.remove command builds
        assertTrue(alerts.remove(CustomAlert.class.getName() + "|7"));
        // The second remove finds nothing and returns false.
        assertFalse(alerts.remove(CustomAlert.class.getName() + "|7"));
        assertTrue(alerts.removeType(FriendInviteRequestAlert.class));
        assertTrue(alerts.get(HelpWelcomeAlert.GUID) instanceof HelpWelcomeAlert);
        alerts.clearNewAlert();
        assertFalse(alerts.isNewAlert());

        alerts.notifyObservers();
        // Only the explicit call reaches the observer; the adds and removes above did not notify
        // it.
        assertEquals(1, told.size());
        assertTrue(told.get(0) == alerts);
        alerts.clear();
        assertNull(alerts.get(HelpWelcomeAlert.GUID));
    }
}
