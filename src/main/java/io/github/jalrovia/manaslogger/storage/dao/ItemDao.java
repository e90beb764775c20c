/*
 * Writes item rows to ml_item as one JDBC batch on the caller's connection, turning user, world
 * and item names into ids through LookupTables, which resolves them on that same connection.
 */
package io.github.jalrovia.manaslogger.storage.dao;

import io.github.jalrovia.manaslogger.consumer.ItemRow;
import io.github.jalrovia.manaslogger.storage.LookupTables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class ItemDao {
    /**
     * data is always 0, metadata NULL and rolled_back 0 from this insert, so action is parameter
     * 9.
     */
    private static final String INSERT =
            "INSERT INTO ml_item (time, user, wid, x, y, z, type, data, amount, metadata, action, rolled_back) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, 0, ?, NULL, ?, 0)";

    private final LookupTables tables;

    public ItemDao(LookupTables tables) {
        this.tables = tables;
    }

    public void bulkInsert(Connection conn, List<ItemRow> rows) throws SQLException {
        // An empty list returns before any statement is prepared.
        if (rows.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(INSERT)) {
            for (ItemRow r : rows) {
                ps.setLong(1, r.time());
                // Names not yet stored are inserted on conn, so they commit or roll back together
                // with this batch.
                ps.setInt(2, tables.userId(conn, r.userName()));
                ps.setInt(3, tables.worldId(conn, r.worldName()));
                ps.setInt(4, r.x());
                ps.setInt(5, r.y());
                ps.setInt(6, r.z());
                // type holds the item; a missing item id is stored as 0.
                ps.setInt(7, tables.materialId(conn, r.itemId()));
                ps.setInt(8, r.amount());
                ps.setInt(9, r.action().id());
                ps.addBatch();
            }
            // Nothing is committed here; the caller's connection settings decide when the batch
            // becomes durable.
            ps.executeBatch();
        }
    }
}
