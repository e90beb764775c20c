/*
 * Turns a whitespace-separated lookup string such as "a:block u:!x r:10 #rolled_back" into a
 * Filters record. Each token is either the #rolled_back flag or key:value. parse dispatches on the
 * key and hands action names to parseActions and comma lists to csv. Each setting stays null until
 * its key appears. All malformed input ends in an IllegalArgumentException that carries the
 * offending text.
 */
package io.github.jalrovia.manaslogger.lookup;

import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.util.Duration;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FilterParser {

    public static Filters parse(String input) {
        // Null or blank input means no constraints, so it returns the all-null record instead of
        // throwing.
        if (input == null || input.isBlank()) return Filters.empty();

        // Every setting starts null so that the result keeps absent keys apart from
        // given-but-empty ones; u:! yields an empty exclude list, not null.
        EnumSet<Action> actions = null;
        List<String> includeUsers = null, excludeUsers = null;
        Long maxAge = null; Integer radius = null; String world = null;
        List<String> includeBlocks = null, excludeBlocks = null, includeEntities = null, excludeEntities = null;
        Boolean rolledBack = null;

        // Trimming first stops a leading space from producing an empty first token, which would
        // fail the colon check. A key given twice keeps its last value, because each case assigns
        // instead of merging.
        for (String tok : input.trim().split("\\s+")) {
            // The only bare token: it needs no colon, and it can only turn rolledBack on, never
            // off.
            if (tok.equals("#rolled_back")) { rolledBack = true; continue; }
            // Splitting at the first colon keeps any later colons in the value, so
            // w:minecraft:overworld gives key w and value minecraft:overworld.
            int colon = tok.indexOf(':');
            if (colon < 0) throw new IllegalArgumentException("Bad token: " + tok);
            String key = tok.substring(0, colon);
            String value = tok.substring(colon + 1);
            switch (key) {
                case "a" -> actions = parseActions(value);
                // A leading ! sends the list to the exclude side: u:x sets includeUsers and u:!x
                // sets excludeUsers, and two separate tokens can set both.
                case "u" -> { if (value.startsWith("!")) excludeUsers = csv(value.substring(1)); else includeUsers = csv(value); }
                case "t" -> {
                    // Any runtime failure from Duration is rewrapped, so this path also surfaces
                    // as IllegalArgumentException, with the bad value in the message.
                    try { maxAge = Duration.parseSeconds(value); }
                    catch (RuntimeException e) { throw new IllegalArgumentException("Bad duration: " + value, e); }
                }
                case "r" -> {
                    // #world and #global both become -1, and a literal r:-1 gives the same value.
                    // Other text goes through Integer.parseInt, whose NumberFormatException is
                    // itself an IllegalArgumentException.
                    if (value.equals("#world") || value.equals("#global")) radius = -1;
                    else radius = Integer.parseInt(value);
                }
                case "b" -> { if (value.startsWith("!")) excludeBlocks = csv(value.substring(1)); else includeBlocks = csv(value); }
                case "e" -> { if (value.startsWith("!")) excludeEntities = csv(value.substring(1)); else includeEntities = csv(value); }
                case "w" -> world = value;
                default -> throw new IllegalArgumentException("Unknown filter key: " + key);
            }
        }
        // origin is never set here and is always null in the result.
        return new Filters(actions, includeUsers, excludeUsers, maxAge, radius, null, world,
                includeBlocks, excludeBlocks, includeEntities, excludeEntities, rolledBack);
    }

    /**
     * Builds the union of every comma-separated part, so overlapping names such as container,open
     * add nothing twice.
     */
    private static EnumSet<Action> parseActions(String value) {
        EnumSet<Action> set = EnumSet.noneOf(Action.class);
        for (String part : value.split(",")) {
            // An empty part, for example from a leading comma, has no first character. Its prefix
            // becomes 0, it reaches the default case and it throws.
            char prefix = part.length() > 0 ? part.charAt(0) : 0;
            // A + or - prefix is stripped from every name, but it changes the result only for
            // block: +block adds BLOCK_PLACE, -block adds BLOCK_BREAK and bare block adds both.
            // -chat still adds CHAT.
            String name = (prefix == '+' || prefix == '-') ? part.substring(1) : part;
            switch (name) {
                case "block" -> { if (prefix == '+') set.add(Action.BLOCK_PLACE); else if (prefix == '-') set.add(Action.BLOCK_BREAK); else { set.add(Action.BLOCK_PLACE); set.add(Action.BLOCK_BREAK); } }
                case "click" -> set.add(Action.BLOCK_CLICK);
                case "explode" -> set.add(Action.BLOCK_EXPLODE);
                case "tnt" -> set.add(Action.TNT_PRIME);
                case "container" -> { set.add(Action.CONTAINER_OPEN); set.add(Action.CONTAINER_CLOSE); set.add(Action.CONTAINER_TRANSACTION); set.add(Action.HOPPER_PUSH); set.add(Action.HOPPER_PULL); }
                case "open" -> set.add(Action.CONTAINER_OPEN);
                case "close" -> set.add(Action.CONTAINER_CLOSE);
                case "transaction" -> set.add(Action.CONTAINER_TRANSACTION);
                case "hopper" -> { set.add(Action.HOPPER_PUSH); set.add(Action.HOPPER_PULL); }
                case "push" -> set.add(Action.HOPPER_PUSH);
                case "pull" -> set.add(Action.HOPPER_PULL);
                case "item" -> { set.add(Action.ITEM_DROP); set.add(Action.ITEM_PICKUP); set.add(Action.ITEM_CONSUME); }
                case "drop" -> set.add(Action.ITEM_DROP);
                case "pickup" -> set.add(Action.ITEM_PICKUP);
                case "consume" -> set.add(Action.ITEM_CONSUME);
                case "throw" -> set.add(Action.PROJECTILE_LAUNCH);
                case "bucket" -> { set.add(Action.BUCKET_FILL); set.add(Action.BUCKET_EMPTY); }
                case "sign" -> set.add(Action.SIGN_EDIT);
                case "chat" -> set.add(Action.CHAT);
                case "command", "cmd" -> set.add(Action.COMMAND);
                // session covers join, quit, death and dimension change only. The server
                // start/stop and effect actions share ml_session, but they must be named with
                // server or effect.
                case "session" -> { set.add(Action.SESSION_JOIN); set.add(Action.SESSION_QUIT); set.add(Action.SESSION_DEATH); set.add(Action.DIMENSION_CHANGE); }
                case "join" -> set.add(Action.SESSION_JOIN);
                case "quit", "leave" -> set.add(Action.SESSION_QUIT);
                case "death" -> set.add(Action.SESSION_DEATH);
                case "dimension", "dim" -> set.add(Action.DIMENSION_CHANGE);
                case "kill" -> set.add(Action.ENTITY_KILL);
                case "hanging" -> { set.add(Action.HANGING_PLACE); set.add(Action.HANGING_REMOVE); }
                case "projectile", "launch" -> set.add(Action.PROJECTILE_LAUNCH);
                case "server" -> { set.add(Action.SERVER_START); set.add(Action.SERVER_STOP); }
                // Tensura category
                case "tensura" -> { set.add(Action.TENSURA_ENERGY_DRAIN); set.add(Action.TENSURA_AWAKENING); set.add(Action.TENSURA_NAMING); set.add(Action.TENSURA_POSSESSION); set.add(Action.TENSURA_SPIRITUAL_HURT); set.add(Action.TENSURA_WARP); set.add(Action.TENSURA_DIMENSION_TRAVEL); set.add(Action.TENSURA_SKILL_PLUNDER); set.add(Action.TENSURA_SPIRIT_UPDATE); set.add(Action.TENSURA_FORCE_TAME); set.add(Action.TENSURA_SKILL_GRIEF); }
                case "drain" -> set.add(Action.TENSURA_ENERGY_DRAIN);
                case "awaken" -> set.add(Action.TENSURA_AWAKENING);
                case "naming" -> set.add(Action.TENSURA_NAMING);
                case "possess" -> set.add(Action.TENSURA_POSSESSION);
                case "sphurt", "spirithurt" -> set.add(Action.TENSURA_SPIRITUAL_HURT);
                case "warp" -> set.add(Action.TENSURA_WARP);
                case "travel", "dimtravel" -> set.add(Action.TENSURA_DIMENSION_TRAVEL);
                case "plunder" -> set.add(Action.TENSURA_SKILL_PLUNDER);
                case "spupdate", "spiritupdate" -> set.add(Action.TENSURA_SPIRIT_UPDATE);
                case "tame" -> set.add(Action.TENSURA_FORCE_TAME);
                case "grief" -> set.add(Action.TENSURA_SKILL_GRIEF);
                // ManasCore category
                case "manascore" -> { set.add(Action.MANASCORE_SKILL_UNLOCK); set.add(Action.MANASCORE_RACE_SET); set.add(Action.MANASCORE_RACE_ABILITY); }
                case "unlock", "skillunlock" -> set.add(Action.MANASCORE_SKILL_UNLOCK);
                case "raceset" -> set.add(Action.MANASCORE_RACE_SET);
                case "raceability" -> set.add(Action.MANASCORE_RACE_ABILITY);
                // Combined
                case "integration" -> { set.add(Action.TENSURA_ENERGY_DRAIN); set.add(Action.TENSURA_AWAKENING); set.add(Action.TENSURA_NAMING); set.add(Action.TENSURA_POSSESSION); set.add(Action.TENSURA_SPIRITUAL_HURT); set.add(Action.TENSURA_WARP); set.add(Action.TENSURA_DIMENSION_TRAVEL); set.add(Action.TENSURA_SKILL_PLUNDER); set.add(Action.TENSURA_SPIRIT_UPDATE); set.add(Action.TENSURA_FORCE_TAME); set.add(Action.TENSURA_SKILL_GRIEF); set.add(Action.MANASCORE_SKILL_UNLOCK); set.add(Action.MANASCORE_RACE_SET); set.add(Action.MANASCORE_RACE_ABILITY); }
                case "effect" -> set.add(Action.EFFECT_ADDED);
                case "entity" -> { set.add(Action.ENTITY_KILL); set.add(Action.HANGING_PLACE); set.add(Action.HANGING_REMOVE); set.add(Action.PROJECTILE_LAUNCH); }
                // The message quotes the whole part with its prefix, so -foo is reported as -foo.
                default -> throw new IllegalArgumentException("Unknown action token: " + part);
            }
        }
        return set;
    }

    /**
     * Drops blank entries, so x,,y gives [x, y]. An empty input gives an empty list, not null.
     */
    private static List<String> csv(String s) {
        List<String> out = new ArrayList<>();
        for (String p : s.split(",")) if (!p.isBlank()) out.add(p);
        return out;
    }
}
