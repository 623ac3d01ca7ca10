package com.ixlatra.common.config;

import com.renrilin.config.IConfigComponent;
import com.renrilin.config.IConfigComponentSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongFunction;
import java.util.function.ToLongFunction;

/**
 * This computer's settings for the other computers or users of its social network, one member per
 * id (a computer's guid, a user's id).
 */
public class ComputerConfigSet<T extends IConfigComponent> implements IConfigComponentSet {

    private final List<T> members = new CopyOnWriteArrayList<T>();

    private final LongFunction<T> create;

    private final ToLongFunction<T> id;

    /**
     * @param create makes the settings with defaults for an id
     * @param id the id of a member
     */
    public ComputerConfigSet(LongFunction<T> create, ToLongFunction<T> id) {
        this.create = create;
        this.id = id;
    }

    /**
     * @return the member with the id; a member with default settings is made and added when there
     *         is none yet
     */
    public synchronized T get(long id) {
        for (T m : this.members) {
            if (this.id.applyAsLong(m) == id) {
                return m;
            }
        }
        final T m = this.create.apply(id);
        this.members.add(m);
        return m;
    }

    public synchronized void add(T member) {
        this.members.add(member);
    }

    /**
     * Puts the member in place of the one with the same id, or adds it.
     */
    public synchronized void replace(T member) {
        final long memberId = this.id.applyAsLong(member);
        for (int i = 0; i < this.members.size(); i++) {
            if (this.id.applyAsLong(this.members.get(i)) == memberId) {
                this.members.set(i, member);
                return;
            }
        }
        this.members.add(member);
    }

    public synchronized boolean remove(T member) {
        return this.members.remove(member);
    }

    public synchronized List<IConfigComponent> list() {
        return new ArrayList<IConfigComponent>(this.members);
    }

    public IConfigComponent newComponent() {
        return this.create.apply(0L);
    }

    @SuppressWarnings("unchecked")
    public synchronized void setAll(List<IConfigComponent> components) {
        final List<T> all = new ArrayList<T>();
        for (IConfigComponent c : components) {
            all.add((T) c);
        }
        this.members.clear();
        this.members.addAll(all);
    }

    @Override
    public String toString() {
        return this.members.toString();
    }
}
