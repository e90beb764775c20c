/*
 * Inserts session events into ml_session in a single JDBC batch, with user and world names
 * converted to ids by LookupTables. The three optional names (cause, damage type and ability) all
 * go through the entity id lookup, and each is stored as 0 when absent.
 */
package io.github.jalrovia.manaslogger.storage.dao;

import io.github.jalrovia.manaslogger.consumer.SessionRow;
import io.github.jalrovia.manaslogger.storage.LookupTables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class SessionDao {
    private static final String INSERT =
            "INSERT INTO ml_session (time, user, wid, x, y, z, action, cause, damage_type, ability) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private final LookupTables tables;

    public SessionDao(LookupTables tables) {
        this.tables = tables;
    }

    public void bulkInsert(Connection conn, List<SessionRow> rows) throws SQLException {
        if (rows.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(INSERT)) {
            for (SessionRow r : rows) {
                // The optional ids are resolved first, so setting the parameters below needs no
                // more lookups. For example, a row with a damage type but no cause and no ability
                // stores 0, the damage id, and 0 in parameters eight to ten.
                int causeId = r.cause() != null ? tables.entityId(conn, r.cause()) : 0;
                int damageId = r.damageType() != null ? tables.entityId(conn, r.damageType()) : 0;
                int abilityId = r.ability() != null ? tables.entityId(conn, r.ability()) : 0;

                ps.setLong(1, r.time());
                ps.setInt(2, tables.userId(conn, r.userName()));
                ps.setInt(3, tables.worldId(conn, r.worldName()));
                ps.setInt(4, r.x());
                ps.setInt(5, r.y());
                ps.setInt(6, r.z());
                ps.setInt(7, r.action().id());
                ps.setInt(8, causeId);
                ps.setInt(9, damageId);
                ps.setInt(10, abilityId);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
}
