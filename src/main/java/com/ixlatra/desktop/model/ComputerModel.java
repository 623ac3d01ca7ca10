package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One computer of the user's network, as the service last reported it, with the backups
 * (TargetComputerUsage: the target holds the source's backup) the service listed for it. Empty
 * until a computer is set: its guid is then 0.
 */
public class ComputerModel extends Model implements Comparable<ComputerModel> {

    private volatile Computer computer;

    private final List<TargetComputerUsage> usages = new CopyOnWriteArrayList<TargetComputerUsage>();

    public void setComputer(Computer computer) {
        this.computer = computer;
    }

    public Computer getComputerObject() {
        return computer;
    }

    public boolean isEmpty() {
        return computer == null;
    }

    public long getGuid() {
        Computer c = computer;
        return c == null ? 0L : c.getGuid();
    }

    public String getDisplayName() {
        return computer.getDisplayName();
    }

    public int getUserId() {
        return computer.getUserId();
    }

    public boolean isSelf() {
        return computer.isSelf();
    }

    public boolean isCpc() {
        return computer.isCpc();
    }

    public boolean isConnected() {
        return computer.isConnected();
    }

    public boolean isTarget() {
        return computer.isTarget();
    }

    public boolean isChild() {
        return computer.isChild();
    }

    public boolean isRestoreServer() {
        return computer.isRestoreServer();
    }

    public long getConnectedTimeInMillis() {
        return computer.getConnectedTimeInMillis();
    }

    public IComputer.DisconnectedCode getDisconnectedCode() {
        return computer.getDisconnectedCode();
    }

    public void addUsage(TargetComputerUsage usage) {
        usages.add(usage);
    }

    public void clearUsages() {
        usages.clear();
    }

    /**
     * The computers that hold a backup of this one: the targets of the usages whose source is this
     * computer, whichever computer of the list they were given to.
     */
    public Collection<Long> getRestoreTargets() {
        long guid = getGuid();
        Set<Long> targets = new LinkedHashSet<Long>();
        for (ComputerModel cm : ComputerListModel.getInstance().getComputerModelsClone()) {
            cm.addTargets(guid, targets);
        }
        addTargets(guid, targets);
        return targets;
    }

    private void addTargets(long sourceGuid, Set<Long> targets) {
        for (TargetComputerUsage usage : usages) {
            if (usage.getSourceGuid() == sourceGuid) {
                targets.add(usage.getTargetGuid());
            }
        }
    }

    /**
     * By display name, then by guid: 0 only for the same computer.
     */
    public int compareTo(ComputerModel o) {
        String a = isEmpty() ? "" : getDisplayName();
        String b = o.isEmpty() ? "" : o.getDisplayName();
        int c = String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        return c != 0 ? c : Long.compare(getGuid(), o.getGuid());
    }

    @Override
    public String toString() {
        return "ComputerModel[" + computer + ", usages=" + usages + "]";
    }
}
