package com.renrilin.utils;

/**
 * Home of the contract for objects kept in a pool: each hands out fresh copies of itself.
 */
public final class Pool {

    private Pool() {
    }

    public interface Poolable {

        /** @return a new object of the same kind, sharing no state with this one. */
        Object getCopy();
    }
}
