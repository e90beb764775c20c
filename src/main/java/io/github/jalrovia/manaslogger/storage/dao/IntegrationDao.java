/*
 * Writes integration records to ml_integration as one batched insert per call. User and world
 * names become ids through LookupTables, and the coordinates, a detail string and the action id
 * are copied from each row.
 */
package io.github.jalrovia.manaslogger.storage.dao;

import io.github.jalrovia.manaslogger.consumer.IntegrationRow;
import io.github.jalrovia.manaslogger.storage.LookupTables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class IntegrationDao {
    private static final String INSERT =
            "INSERT INTO ml_integration (time, user, wid, x, y, z, detail, action) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    private final LookupTables tables;

    public IntegrationDao(LookupTables tables) {
        this.tables = tables;
    }

    public void bulkInsert(Connection conn, List<IntegrationRow> rows) throws SQLException {
        // An empty list returns before any statement is prepared or any lookup is made.
        if (rows.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(INSERT)) {
            for (IntegrationRow r : rows) {
                ps.setLong(1, r.time());
                ps.setInt(2, tables.userId(conn, r.userName()));
                ps.setInt(3, tables.worldId(conn, r.worldName()));
                ps.setInt(4, r.x());
                ps.setInt(5, r.y());
                ps.setInt(6, r.z());
                // A null detail is stored as an empty string, so this insert writes no NULL to the
                // detail column.
                ps.setString(7, r.detail() != null ? r.detail() : "");
                ps.setInt(8, r.action().id());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
}
