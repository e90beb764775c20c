/*
 * Writes a batch of block change records into ml_block through one prepared statement. User,
 * world, material, source entity and block state names are turned into numeric ids by the shared
 * LookupTables on the caller's connection. Each row becomes one batched insert, and the batch runs
 * once at the end.
 */
package io.github.jalrovia.manaslogger.storage.dao;

import io.github.jalrovia.manaslogger.consumer.BlockRow;
import io.github.jalrovia.manaslogger.storage.LookupTables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class BlockDao {
    /**
     * The data and rolled_back columns are written as literal 0, so the eleven placeholders map in
     * order to the setters below.
     */
    private static final String INSERT =
            "INSERT INTO ml_block (time, user, wid, x, y, z, type, data, action, rolled_back, source, meta, nbt) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, 0, ?, 0, ?, ?, ?)";

    private final LookupTables tables;

    public BlockDao(LookupTables tables) {
        this.tables = tables;
    }

    public void bulkInsert(Connection conn, List<BlockRow> rows) throws SQLException {
        // An empty list returns before any statement is prepared.
        if (rows.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(INSERT)) {
            for (BlockRow r : rows) {
                // A missing source entity or block state is stored as id 0 rather than NULL, so 0
                // means none in those columns.
                int sourceId = r.sourceEntity() != null ? tables.entityId(conn, r.sourceEntity()) : 0;
                int metaId   = r.blockState() != null ? tables.blockStateId(conn, r.blockState()) : 0;

                ps.setLong(1, r.time());
                ps.setInt(2, tables.userId(conn, r.userName()));
                ps.setInt(3, tables.worldId(conn, r.worldName()));
                ps.setInt(4, r.x());
                ps.setInt(5, r.y());
                ps.setInt(6, r.z());
                ps.setInt(7, tables.materialId(conn, r.materialName()));
                ps.setInt(8, r.action().id());
                ps.setInt(9, sourceId);
                ps.setInt(10, metaId);
                if (r.nbt() != null) {
                    ps.setBytes(11, r.nbt());
                } else {
                    ps.setNull(11, java.sql.Types.BLOB);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
}
