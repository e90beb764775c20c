/*
 * Maps each logged action kind to the name of the storage table that holds its rows, filled once
 * in a static block. Lookups go through tableFor, which fails loudly for any action missing from
 * the map. tablesFor runs tableFor over a whole action set, such as the one FilterParser builds,
 * and allTables lists every distinct table name.
 */
package io.github.jalrovia.manaslogger.lookup;

import io.github.jalrovia.manaslogger.api.Action;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ActionTable {
    /**
     * EnumMap iterates its keys in the enum's declaration order, which fixes the order of the
     * names allTables returns.
     */
    private static final Map<Action, String> TABLE = new EnumMap<>(Action.class);

    static {
        // Several actions share one table, so the table set for a query is usually smaller than
        // its action set; BLOCK_PLACE and BLOCK_BREAK, for example, both resolve to ml_block.
        TABLE.put(Action.BLOCK_PLACE, "ml_block");             TABLE.put(Action.BLOCK_BREAK, "ml_block");
        TABLE.put(Action.BLOCK_CLICK, "ml_block");
        TABLE.put(Action.BLOCK_EXPLODE, "ml_block");           TABLE.put(Action.BUCKET_FILL, "ml_block");
        TABLE.put(Action.BUCKET_EMPTY, "ml_block");
        TABLE.put(Action.TNT_PRIME, "ml_block");
        TABLE.put(Action.SIGN_EDIT, "ml_sign");
        TABLE.put(Action.CONTAINER_OPEN, "ml_container");      TABLE.put(Action.CONTAINER_CLOSE, "ml_container");
        TABLE.put(Action.CONTAINER_TRANSACTION, "ml_container");
        TABLE.put(Action.HOPPER_PUSH, "ml_container");         TABLE.put(Action.HOPPER_PULL, "ml_container");
        TABLE.put(Action.ITEM_DROP, "ml_item");                TABLE.put(Action.ITEM_PICKUP, "ml_item");
        TABLE.put(Action.ITEM_CONSUME, "ml_item");
        TABLE.put(Action.CHAT, "ml_chat");
        TABLE.put(Action.COMMAND, "ml_command");
        TABLE.put(Action.SESSION_JOIN, "ml_session");          TABLE.put(Action.SESSION_QUIT, "ml_session");
        TABLE.put(Action.SESSION_DEATH, "ml_session");         TABLE.put(Action.DIMENSION_CHANGE, "ml_session");
        TABLE.put(Action.SERVER_START, "ml_session");          TABLE.put(Action.SERVER_STOP, "ml_session");
        TABLE.put(Action.EFFECT_ADDED, "ml_session");
        TABLE.put(Action.ENTITY_KILL, "ml_entity");            TABLE.put(Action.HANGING_PLACE, "ml_entity");
        TABLE.put(Action.HANGING_REMOVE, "ml_entity");         TABLE.put(Action.PROJECTILE_LAUNCH, "ml_entity");
        TABLE.put(Action.TENSURA_ENERGY_DRAIN, "ml_integration");
        TABLE.put(Action.TENSURA_AWAKENING, "ml_integration");
        TABLE.put(Action.TENSURA_NAMING, "ml_integration");
        TABLE.put(Action.TENSURA_POSSESSION, "ml_integration");
        TABLE.put(Action.TENSURA_SPIRITUAL_HURT, "ml_integration");
        TABLE.put(Action.TENSURA_WARP, "ml_integration");
        TABLE.put(Action.TENSURA_DIMENSION_TRAVEL, "ml_integration");
        TABLE.put(Action.TENSURA_SKILL_PLUNDER, "ml_integration");
        TABLE.put(Action.TENSURA_SPIRIT_UPDATE, "ml_integration");
        TABLE.put(Action.TENSURA_FORCE_TAME, "ml_integration");
        TABLE.put(Action.MANASCORE_SKILL_UNLOCK, "ml_integration");
        TABLE.put(Action.MANASCORE_RACE_SET, "ml_integration");
        TABLE.put(Action.MANASCORE_RACE_ABILITY, "ml_integration");
        // Skill grief is a Tensura action but is stored with block rows, not in ml_integration, so
        // a filter on the tensura or integration group also reaches ml_block.
        TABLE.put(Action.TENSURA_SKILL_GRIEF, "ml_block");
    }

    /**
     * Throws instead of returning null, so an enum constant that was never added to the map
     * surfaces at its first lookup.
     */
    public static String tableFor(Action a) {
        String t = TABLE.get(a);
        if (t == null) throw new IllegalStateException("No table mapping for " + a);
        return t;
    }

    /**
     * Returns a fresh, deduplicated copy ordered by first appearance; callers may change it
     * without touching TABLE.
     */
    public static Set<String> allTables() { return new LinkedHashSet<>(TABLE.values()); }

    /**
     * Keeps each name once, so {BLOCK_PLACE, CHAT, BLOCK_BREAK} yields just ml_block and ml_chat.
     * An empty set gives an empty result, and any unmapped action aborts the whole call.
     */
    public static Set<String> tablesFor(EnumSet<Action> actions) {
        Set<String> out = new LinkedHashSet<>();
        for (Action a : actions) out.add(tableFor(a));
        return out;
    }
}
