/*
 * Keeps a set of long values in a temporary table on the caller's connection. The constructor
 * creates the table and prepares the two statements that add and contains reuse. size and clear
 * run fresh statements on the same table. Calls need this order: construct, then any number of
 * add, contains, size or clear, then finish once.
 */
package com.renrilin.backup.util;

import com.renrilin.exception.DebugRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A set of longs too large for memory, kept in a temporary table of an H2 connection. The table
 * lives until finish() or the end of the connection's session.
 */
public class H2LongSet {

    /**
     * Gives each instance its own table name within the JVM, so two sets on one connection never
     * share a table: the first is t_long_set_1.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final Connection conn;
    private final String table;
    private final PreparedStatement addPs;
    private final PreparedStatement containsPs;

    public H2LongSet(Connection conn) throws SQLException {
        this.conn = conn;
        this.table = "t_long_set_" + COUNTER.incrementAndGet();
        execute("create local temporary table " + this.table + " (v bigint primary key)");
        // Merge on the key inserts a new value or leaves an existing row alone, so adding a
        // duplicate is not an error.
        this.addPs = conn.prepareStatement("merge into " + this.table + " key (v) values (?)");
        this.containsPs = conn.prepareStatement("select 1 from " + this.table + " where v = ?");
    }

    private void execute(String sql) throws SQLException {
        Statement st = this.conn.createStatement();
        try {
            st.execute(sql);
        } finally {
            st.close();
        }
    }

    /** @throws DebugRuntimeException if the database fails */
    public void add(long value) {
        try {
            this.addPs.setLong(1, value);
            this.addPs.executeUpdate();
        } catch (SQLException ex) {
            throw new DebugRuntimeException("Failed to add " + value + " to " + this.table, ex);
        }
    }

    /** @throws DebugRuntimeException if the database fails */
    public boolean contains(long value) {
        try {
            this.containsPs.setLong(1, value);
            ResultSet rs = this.containsPs.executeQuery();
            try {
                return rs.next();
            } finally {
                rs.close();
            }
        } catch (SQLException ex) {
            throw new DebugRuntimeException("Failed to look up " + value + " in " + this.table, ex);
        }
    }

    public long size() throws SQLException {
        Statement st = this.conn.createStatement();
        try {
            ResultSet rs = st.executeQuery("select count(*) from " + this.table);
            // count(*) always yields one row, so next() is not checked; an empty set gives 0.
            rs.next();
            return rs.getLong(1);
        } finally {
            st.close();
        }
    }

    public void clear() throws SQLException {
        execute("delete from " + this.table);
    }

    /**
     * Drops the table; the set cannot be used after this.
     */
    public void finish() throws SQLException {
        // Closed statements make any later add or contains fail with a DebugRuntimeException.
        this.addPs.close();
        this.containsPs.close();
        execute("drop table " + this.table);
    }
}
