/*
 * Records container and item movements into ml_container in one batch per call, using LookupTables
 * to map user, world and material names to ids. The metadata column is written NULL and
 * rolled_back 0. The action, tested by isItemTransfer, decides which name goes into the type
 * column and which into the data column.
 */
package io.github.jalrovia.manaslogger.storage.dao;

import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.ContainerRow;
import io.github.jalrovia.manaslogger.storage.LookupTables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class ContainerDao {
    private static final String INSERT =
            "INSERT INTO ml_container (time, user, wid, x, y, z, type, data, amount, metadata, action, rolled_back) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, ?, 0)";

    private final LookupTables tables;

    public ContainerDao(LookupTables tables) {
        this.tables = tables;
    }

    public void bulkInsert(Connection conn, List<ContainerRow> rows) throws SQLException {
        if (rows.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(INSERT)) {
            for (ContainerRow r : rows) {
                ps.setLong(1, r.time());
                ps.setInt(2, tables.userId(conn, r.userName()));
                ps.setInt(3, tables.worldId(conn, r.worldName()));
                ps.setInt(4, r.x());
                ps.setInt(5, r.y());
                ps.setInt(6, r.z());

                // For these three actions the item goes in type and the container in data. For
                // every other action the container goes in type and the item, if any, goes in
                // data. A missing optional name is stored as 0.
                if (isItemTransfer(r.action())) {
                    ps.setInt(7, r.itemId() != null ? tables.materialId(conn, r.itemId()) : 0);
                    ps.setInt(8, r.containerType() != null ? tables.materialId(conn, r.containerType()) : 0);
                } else {
                    ps.setInt(7, tables.materialId(conn, r.containerType()));
                    ps.setInt(8, r.itemId() != null ? tables.materialId(conn, r.itemId()) : 0);
                }

                ps.setInt(9, r.amount());
                ps.setInt(10, r.action().id());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Chooses the column layout above; any action not listed here takes the container-first
     * branch.
     */
    private static boolean isItemTransfer(Action a) {
        return a == Action.CONTAINER_TRANSACTION
                || a == Action.HOPPER_PUSH
                || a == Action.HOPPER_PULL;
    }
}
