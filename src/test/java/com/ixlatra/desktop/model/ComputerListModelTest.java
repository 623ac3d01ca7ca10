/*
 * Feeds a computer list and a set of target usages to ServiceMessageReceiver, then checks what
 * ComputerListModel derives from them. It checks which computers can be restored for a given value
 * of the third constructor argument, and where each computer's backups can be restored from. A
 * second pair of messages replaces the first rather than adding to it.
 */
package com.ixlatra.desktop.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.desktop.ServiceMessageReceiver;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ComputerListModelTest {

    @Test
    void restorableComputersAndLocationsFromTheServiceMessages() {
        AppModel app = new AppModel(new Properties());
        ServiceMessageReceiver receiver = new ServiceMessageReceiver(app);
        // Computers 1, 2 and 4 share 7 as their third argument and 3 has 9. Yet 4 is left out of
        // the restorable set for 7, so its other arguments exclude it.
        Computer me = new Computer(1, "Desktop", 7, true, false, true, true, false, true);
        Computer laptop = new Computer(2, "Laptop", 7, false, false, true, true, false, true);
        Computer friend = new Computer(3, "Friend", 9, false, false, false, true, true, true);
        Computer server = new Computer(4, "Server", 7, false, false, true, false, true, false);
        receiver.receiveMessage(new ComputersMessage(Arrays.asList(me, laptop, friend, server), true));
        // Each usage pairs a source guid with a target guid: 1 and 2 back up to 4, 2 also backs up
        // to 3, and 3 backs up to 1.
        receiver.receiveMessage(new TargetComputerUsagesMessage(Arrays.asList(new TargetComputerUsage(1, 4),
                new TargetComputerUsage(2, 4), new TargetComputerUsage(2, 3), new TargetComputerUsage(3, 1))));

        ComputerListModel clm = app.getSocial().getComputers();
        // The model's own computer is the same instance that lookup by guid 1 returns.
        assertSame(clm.getMyComputer(), clm.getComputer(1));
        assertEquals(set(1L, 2L), new HashSet<Long>(clm.getRestorableComputers(7)));
        assertEquals(set(3L), new HashSet<Long>(clm.getRestorableComputers(9)));
        assertEquals(set(4L), new HashSet<Long>(clm.getRestoreLocations(1)));
        assertEquals(set(3L, 4L), new HashSet<Long>(clm.getRestoreLocations(2)));
        // A computer that only ever appears as a target gets an empty collection. Wrapping the
        // result in a HashSet also requires it to be non-null.
        assertEquals(set(), new HashSet<Long>(clm.getRestoreLocations(4)));

        // a new list without the laptop drops it; new usages replace the old ones
        receiver.receiveMessage(new ComputersMessage(Arrays.asList(me, friend, server), true));
        receiver.receiveMessage(new TargetComputerUsagesMessage(Arrays.asList(new TargetComputerUsage(1, 3))));
        // With the laptop gone, only 1 remains for 7. Computer 1's locations now follow the single
        // new usage, 3 instead of 4.
        assertEquals(set(1L), new HashSet<Long>(clm.getRestorableComputers(7)));
        assertEquals(set(3L), new HashSet<Long>(clm.getRestoreLocations(1)));
    }

    private static Set<Long> set(Long... guids) {
        return new HashSet<Long>(Arrays.asList(guids));
    }
}
