/*
 * Stores sign text records in ml_sign as one batch per call. User and world names are mapped to
 * ids via LookupTables, and the position, color, four text lines, waxed flag and side are copied
 * from each row.
 */
package io.github.jalrovia.manaslogger.storage.dao;

import io.github.jalrovia.manaslogger.consumer.SignRow;
import io.github.jalrovia.manaslogger.storage.LookupTables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class SignDao {
    private static final String INSERT =
            "INSERT INTO ml_sign (time, user, wid, x, y, z, color, line1, line2, line3, line4, waxed, side) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private final LookupTables tables;

    public SignDao(LookupTables tables) {
        this.tables = tables;
    }

    public void bulkInsert(Connection conn, List<SignRow> rows) throws SQLException {
        if (rows.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(INSERT)) {
            for (SignRow r : rows) {
                ps.setLong(1, r.time());
                ps.setInt(2, tables.userId(conn, r.userName()));
                ps.setInt(3, tables.worldId(conn, r.worldName()));
                ps.setInt(4, r.x());
                ps.setInt(5, r.y());
                ps.setInt(6, r.z());
                ps.setInt(7, r.color());
                // Each line passes through safe, so a null line is saved as an empty string.
                ps.setString(8, safe(r.line1()));
                ps.setString(9, safe(r.line2()));
                ps.setString(10, safe(r.line3()));
                ps.setString(11, safe(r.line4()));
                // The boolean waxed flag is stored as the integer 1 or 0.
                ps.setInt(12, r.waxed() ? 1 : 0);
                ps.setInt(13, r.side());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Maps null to the empty string and returns any other value unchanged.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
