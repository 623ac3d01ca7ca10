/*
 * Holds the desktop's registry of computer models keyed by GUID, plus two fixed models: one for
 * the local computer and one for the computer flagged as CPC. These two keep their identity across
 * updates. setComputers reconciles the map against a fresh array of Computer objects, reusing
 * existing models by GUID. It fires an update for each changed model, then one list-level update.
 * Readers either iterate the synchronized map under its lock or work on sorted copies, and a
 * static instance set by the constructor gives global access.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class ComputerListModel extends Model {

    private static final Logger log = Logger.getLogger(ComputerListModel.class.getName());

    /**
     * Reused for whichever incoming computer reports isSelf, so listeners attached to this object
     * survive list rebuilds.
     */
    private final ComputerModel myComputer = new ComputerModel();
    /**
     * Reused for whichever incoming computer reports isCpc, in the same way as myComputer.
     */
    private final ComputerModel cpc = new ComputerModel();

    /**
     * Keyed by each model's GUID. synchronizedMap guards only single calls, so any iteration must
     * hold the map's monitor, as the loops below do.
     */
    private final Map<Long, ComputerModel> computers = Collections.synchronizedMap(new HashMap<Long, ComputerModel>());

    private static ComputerListModel self;

    /**
     * Returns the most recently constructed instance; with assertions on, the assertion flags
     * calls made before any construction.
     */
    public static ComputerListModel getInstance() {
        assert self != null : "Unable to get ComputerListModel, instance not created yet.";
        return self;
    }

    public ComputerListModel() {
        self = this;
    }

    public boolean isConnected() {
        synchronized (computers) {
            for (ComputerModel cm : this.computers.values()) {
                if (cm.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    public ComputerModel getMyComputer() {
        return this.myComputer;
    }

    public ComputerModel getCpc() {
        return this.cpc;
    }

    /**
     * Copies the values under the map lock and sorts the copy afterwards, so callers get an
     * ordered snapshot they can iterate without locking.
     */
    public List<ComputerModel> getComputerModelsClone() {
        List<ComputerModel> computerList = null;
        synchronized (this.computers) {
            computerList = new ArrayList<ComputerModel>(this.computers.values());
        }
        Collections.sort(computerList);
        return computerList;
    }

    /**
     * A size mismatch, or any non-null computer whose GUID is not a key, counts as a change.
     * Example: the map holds GUIDs 1 and 2 and the array is [1, 3]; the sizes match but 3 is
     * absent, so the result is true. Null entries still count toward the array length.
     */
    private boolean isChanging(final Computer... computerArray) {
        List<ComputerModel> current = getComputerModelsClone();
        if (current.size() != computerArray.length) {
            return true;
        }

        for (Computer c : computerArray) {
            if (c != null && !this.computers.containsKey(c.getGuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized on the instance so two reconciliations never interleave; readers rely on the
     * map's own lock instead.
     */
    public synchronized void setComputers(final Computer... computers) {
        boolean listChanging = isChanging(computers);
        List<ComputerModel> notifyTheseComputers = new ArrayList<ComputerModel>();

        if (listChanging) {
            // Models of previously listed computers, minus the two fixed models, so a returning
            // GUID gets its old model back. Models left over here are dropped along with the
            // cleared map.
            Map<Long, ComputerModel> existingComputers = new HashMap<Long, ComputerModel>();
            synchronized (this.computers) {
                existingComputers.putAll(this.computers);
                existingComputers.remove(myComputer.getGuid());
                existingComputers.remove(cpc.getGuid());

                this.computers.clear();

                for (Computer computer : computers) {
                    if (computer != null) {
                        ComputerModel model = null;
                        if (computer.isSelf()) {
                            model = this.myComputer;

                        } else if (computer.isCpc()) {
                            model = this.cpc;

                        } else {
                            model = existingComputers.get(computer.getGuid());
                            if (model != null) {
                                existingComputers.remove(computer.getGuid());

                            } else {
                                model = new ComputerModel();
                            }
                        }

                        assert (model != null);

                        Computer oldComputer = model.getComputerObject();
                        model.setComputer(computer);
                        this.computers.put(model.getGuid(), model);

                        // A model is notified when it is new or when its property form differs
                        // from the previous one, so resending identical data fires nothing.
                        if (oldComputer == null || !oldComputer.toProperty().equals(computer.toProperty())) {
                            notifyTheseComputers.add(model);
                        }
                    }
                }
            }

        } else {
            // No GUID was added or removed, so each non-null computer already has a model in the
            // map and only its data is refreshed.
            for (Computer computer : computers) {
                if (computer != null) {
                    ComputerModel model = this.computers.get(computer.getGuid());

                    Computer oldComputer = model.getComputerObject();
                    model.setComputer(computer);

                    if (oldComputer == null || !oldComputer.toProperty().equals(computer.toProperty())) {
                        notifyTheseComputers.add(model);
                    }
                }
            }
        }

        // Checked only with assertions on, and only after the map has already been rebuilt.
        assert (!myComputer.isEmpty()) : "We were not given my computer.";

        // Per-computer notifications fire outside the map's lock and before the list-level
        // notification.
        for (ComputerModel cm : notifyTheseComputers) {
            cm.notifyUpdate();
        }

        // The list-level update also fires when only membership changed, for example when a
        // computer was removed and no remaining model changed.
        if (listChanging || !notifyTheseComputers.isEmpty()) {
            log();
            notifyUpdate();
        }
    }

    public ComputerModel getComputer(final long guid) {
        return this.computers.get(guid);
    }

    /**
     * Collects the GUIDs of the user's computers that report at least one restore target; a set,
     * so duplicates collapse.
     */
    public Collection<Long> getRestorableComputers(int userId) {
        Set<Long> result = new HashSet<Long>();
        synchronized (computers) {
            for (ComputerModel cm : this.computers.values()) {
                if (cm.getUserId() == userId && !cm.getRestoreTargets().isEmpty()) {
                    // this guy knows how to find archives for the provided user
                    result.add(cm.getGuid());
                }
            }
        }
        return result;
    }

    /**
     * Get a collection of computer GUIDs for restoring files from the given
     * source computer.
     *
     * @param sourceComputerGuid
     *            the guid of the source computer
     * @return A collection of guids that can be used to restore from.
     */
    public Collection<Long> getRestoreLocations(long sourceComputerGuid) {
        // Looks the model up directly, so the source GUID must be present in the map.
        final ComputerModel c = getComputer(sourceComputerGuid);
        return c.getRestoreTargets();
    }

    public int size() {
        return this.computers.size();
    }

    /**
     * Clears each model's usage data under the map lock, skipping null values.
     */
    public void clearUsages() {
        synchronized (computers) {
            for (ComputerModel computer : this.computers.values()) {
                if (computer != null) {
                    computer.clearUsages();
                }
            }
        }
    }

    public boolean isEmpty() {
        return this.computers.isEmpty();
    }

    /**
     * Indicates whether any of the computers is a destination for any other
     * computer's data.
     */
    public boolean isDestination() {
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                if (cm.isTarget()) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<ComputerModel> getUserComputers(int userId) {
        List<ComputerModel> userComputers = new ArrayList<ComputerModel>();
        synchronized (computers) {
            for (ComputerModel cm : this.computers.values()) {
                if (cm.getUserId() == userId) {
                    userComputers.add(cm);
                }
            }
        }
        return userComputers;
    }

    /**
     * Writes at CONFIG level the two fixed models, the entry count and each entry, iterating the
     * map under its lock.
     */
    public void log() {
        String cls = getClass().getSimpleName();
        log.config(cls + ".myComputer=" + this.myComputer);
        log.config(cls + ".cpc=" + this.cpc);
        log.config(cls + ".computers=" + this.computers.size());

        synchronized (computers) {
            for (ComputerModel c : computers.values()) {
                log.config("  " + c);
            }
        }
    }
}
