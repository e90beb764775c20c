/*
 * Batches entity events into ml_entity, resolving user, world, entity type, damage type and
 * ability names to ids via LookupTables on the caller's connection. Damage type and ability share
 * the entity id lookup. The optional data bytes go in a BLOB column, and the batch executes once
 * after every row is added.
 */
package io.github.jalrovia.manaslogger.storage.dao;

import io.github.jalrovia.manaslogger.consumer.EntityRow;
import io.github.jalrovia.manaslogger.storage.LookupTables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class EntityDao {
    private static final String INSERT =
            "INSERT INTO ml_entity (time, user, wid, x, y, z, type, data, action, rolled_back, damage_type, ability) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?)";

    private final LookupTables tables;

    public EntityDao(LookupTables tables) {
        this.tables = tables;
    }

    public void bulkInsert(Connection conn, List<EntityRow> rows) throws SQLException {
        if (rows.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(INSERT)) {
            for (EntityRow r : rows) {
                // Both optional names are resolved before any parameter is set; a null name is
                // stored as 0, not NULL.
                int damageId = r.damageType() != null ? tables.entityId(conn, r.damageType()) : 0;
                int abilityId = r.ability() != null ? tables.entityId(conn, r.ability()) : 0;

                ps.setLong(1, r.time());
                ps.setInt(2, tables.userId(conn, r.userName()));
                ps.setInt(3, tables.worldId(conn, r.worldName()));
                ps.setInt(4, r.x());
                ps.setInt(5, r.y());
                ps.setInt(6, r.z());
                ps.setInt(7, tables.entityId(conn, r.entityType()));
                // Raw data bytes are written as given, or as a typed SQL NULL when absent.
                if (r.data() != null) {
                    ps.setBytes(8, r.data());
                } else {
                    ps.setNull(8, java.sql.Types.BLOB);
                }
                ps.setInt(9, r.action().id());
                ps.setInt(10, damageId);
                ps.setInt(11, abilityId);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
}
