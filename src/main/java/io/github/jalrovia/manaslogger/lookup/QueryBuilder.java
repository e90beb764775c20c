/*
 * Builds one SELECT over the given log table from a Filters value, appending an AND clause plus
 * its values for each filter that is set. Clauses and values are added in step, so the
 * placeholders in sql and the entries in params keep the same order and must be bound in list
 * order. Filter values are all bound as parameters, while the table name and limit are written
 * into the text directly. Rows come back newest first and capped at limit.
 */
package io.github.jalrovia.manaslogger.lookup;

import io.github.jalrovia.manaslogger.api.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the parametrized SQL query for a lookup. All filter values are bound
 * as prepared-statement parameters, so user input from player commands can never
 * reach into the SQL grammar.
 */
public class QueryBuilder {

    /**
     * The i-th ? in sql is bound to params.get(i).
     */
    public record Built(String sql, List<Object> params) {}

    public static Built build(Filters f, String table, int limit) {
        StringBuilder sb = new StringBuilder()
                .append("SELECT * FROM ").append(table).append(" WHERE 1=1");
        List<Object> params = new ArrayList<>();

        // Age limit (converted to an absolute epoch_ms bound).
        if (f.maxAgeSeconds() != null) {
            sb.append(" AND time >= ?");
            // 1000L keeps the product in long arithmetic; maxAgeSeconds of 3600 gives a cutoff of
            // now minus 3,600,000 ms.
            params.add(System.currentTimeMillis() - f.maxAgeSeconds() * 1000L);
        }
        // Radius (bounding-box cube filter).
        if (f.radius() != null && f.radius() >= 0 && f.origin() != null) {
            int r = f.radius();
            int ox = f.origin().getX(), oy = f.origin().getY(), oz = f.origin().getZ();
            sb.append(" AND x BETWEEN ? AND ? AND y BETWEEN ? AND ? AND z BETWEEN ? AND ?");
            // This is a cube, not a sphere: radius 5 around (10, 64, -3) matches x 5..15, y 59..69
            // and z -8..2, so corners farther than 5 blocks away are still included.
            params.add(ox - r); params.add(ox + r);
            params.add(oy - r); params.add(oy + r);
            params.add(oz - r); params.add(oz + r);
        }
        // World.
        if (f.world() != null) {
            // If no world has that name, the subselect yields NULL, and wid = NULL matches
            // nothing, so the query returns no rows.
            sb.append(" AND wid = (SELECT id FROM ml_world WHERE name = ?)");
            params.add(f.world());
        }
        // Rolled-back filter (not applicable to ml_sign).
        if (f.rolledBack() != null && !table.equals("ml_sign")) {
            sb.append(" AND rolled_back = ?");
            // The flag is bound as 1 or 0.
            params.add(f.rolledBack() ? 1 : 0);
        }
        // Action set.
        if (f.actions() != null && !f.actions().isEmpty()) {
            sb.append(" AND action IN (");
            boolean first = true;
            for (Action a : f.actions()) {
                if (!first) sb.append(", ");
                sb.append("?");
                // Actions are bound as their numeric ids, not their names.
                params.add(a.id());
                first = false;
            }
            sb.append(")");
        }
        // Include/exclude users — name-based subselect.
        if (f.includeUsers() != null && !f.includeUsers().isEmpty()) {
            // User names resolve to ids through ml_user; names with no matching user simply match
            // nothing.
            sb.append(" AND user IN (SELECT id FROM ml_user WHERE name IN (");
            for (int i = 0; i < f.includeUsers().size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append("?");
                params.add(f.includeUsers().get(i));
            }
            sb.append("))");
        }
        if (f.excludeUsers() != null && !f.excludeUsers().isEmpty()) {
            sb.append(" AND user NOT IN (SELECT id FROM ml_user WHERE name IN (");
            for (int i = 0; i < f.excludeUsers().size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append("?");
                params.add(f.excludeUsers().get(i));
            }
            sb.append("))");
        }
        // Include/exclude block types — name-based subselect.
        if (f.includeBlocks() != null && !f.includeBlocks().isEmpty()) {
            // These block filters are added whatever the table is, unlike the entity filters
            // below.
            sb.append(" AND type IN (SELECT id FROM ml_material_map WHERE name IN (");
            for (int i = 0; i < f.includeBlocks().size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append("?");
                params.add(f.includeBlocks().get(i));
            }
            sb.append("))");
        }
        if (f.excludeBlocks() != null && !f.excludeBlocks().isEmpty()) {
            sb.append(" AND type NOT IN (SELECT id FROM ml_material_map WHERE name IN (");
            for (int i = 0; i < f.excludeBlocks().size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append("?");
                params.add(f.excludeBlocks().get(i));
            }
            sb.append("))");
        }
        // Entity filters only apply to the entity table.
        if (table.equals("ml_entity")) {
            if (f.includeEntities() != null && !f.includeEntities().isEmpty()) {
                sb.append(" AND type IN (SELECT id FROM ml_entity_map WHERE name IN (");
                for (int i = 0; i < f.includeEntities().size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append("?");
                    params.add(f.includeEntities().get(i));
                }
                sb.append("))");
            }
            if (f.excludeEntities() != null && !f.excludeEntities().isEmpty()) {
                sb.append(" AND type NOT IN (SELECT id FROM ml_entity_map WHERE name IN (");
                for (int i = 0; i < f.excludeEntities().size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append("?");
                    params.add(f.excludeEntities().get(i));
                }
                sb.append("))");
            }
        }

        // Order + result cap (an int, no injection risk).
        sb.append(" ORDER BY time DESC LIMIT ").append(limit);
        return new Built(sb.toString(), params);
    }
}
