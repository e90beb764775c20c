/*
 * Stores chat messages in ml_chat as one JDBC batch per call, resolving the sender's name to a
 * user id through LookupTables on the same connection.
 */
package io.github.jalrovia.manaslogger.storage.dao;

import io.github.jalrovia.manaslogger.consumer.ChatRow;
import io.github.jalrovia.manaslogger.storage.LookupTables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class ChatDao {
    private static final String INSERT =
            "INSERT INTO ml_chat (time, user, message) VALUES (?, ?, ?)";

    private final LookupTables tables;

    public ChatDao(LookupTables tables) {
        this.tables = tables;
    }

    public void bulkInsert(Connection conn, List<ChatRow> rows) throws SQLException {
        // No statement is prepared when the list is empty.
        if (rows.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(INSERT)) {
            for (ChatRow r : rows) {
                ps.setLong(1, r.time());
                ps.setInt(2, tables.userId(conn, r.userName()));
                // A null message is stored as an empty string, so this insert never writes NULL to
                // the message column.
                ps.setString(3, r.message() != null ? r.message() : "");
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
}
