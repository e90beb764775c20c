package io.github.jalrovia.manaslogger.api;

/**
 * Stable int ids for every logged event.
 *
 * Layout convention: range base maps to subsystem.
 *   01-09  block placement / break / use / interact
 *   10-19  containers
 *   20-29  items / inventory
 *   30-39  players / chat
 *   40-49  entity
 *   50-59  server / world
 *   60-79  Tensura
 *   80-89  ManasCore
 */
public enum Action {
    // 1-9 block placement + interaction
    BLOCK_PLACE(1),
    BLOCK_BREAK(2),
    BLOCK_CLICK(3),
    BLOCK_EXPLODE(4),
    BUCKET_FILL(5),
    BUCKET_EMPTY(6),
    TNT_PRIME(7),
    SIGN_EDIT(8),

    // 10-19 containers
    CONTAINER_OPEN(11),
    CONTAINER_CLOSE(12),
    CONTAINER_TRANSACTION(13),
    HOPPER_PUSH(14),
    HOPPER_PULL(15),

    // 20-29 item lifecycle
    ITEM_DROP(21),
    ITEM_PICKUP(22),
    ITEM_CONSUME(23),

    // 30-39 player session + chat
    CHAT(31),
    COMMAND(32),
    SESSION_JOIN(33),
    SESSION_QUIT(34),
    SESSION_DEATH(35),
    DIMENSION_CHANGE(36),

    // 40-49 entity lifecycle
    ENTITY_KILL(41),
    HANGING_PLACE(42),
    HANGING_REMOVE(43),
    PROJECTILE_LAUNCH(44),
    EFFECT_ADDED(45),

    // 50-59 server
    SERVER_START(51),
    SERVER_STOP(52),

    // 60-79 Tensura
    TENSURA_ENERGY_DRAIN(61),
    TENSURA_AWAKENING(62),
    TENSURA_NAMING(63),
    TENSURA_POSSESSION(64),
    TENSURA_SPIRITUAL_HURT(65),
    TENSURA_WARP(66),
    TENSURA_DIMENSION_TRAVEL(67),
    TENSURA_SKILL_PLUNDER(68),
    TENSURA_SPIRIT_UPDATE(69),
    TENSURA_FORCE_TAME(70),
    TENSURA_SKILL_GRIEF(71),

    // 80-89 ManasCore
    MANASCORE_SKILL_UNLOCK(81),
    MANASCORE_RACE_SET(82),
    MANASCORE_RACE_ABILITY(83),
    ;

    /**
     * This id, not the ordinal, is what fromId resolves, so constants may be reordered freely.
     * Renumbering one makes previously written ids resolve to another constant or throw.
     */
    private final int id;

    Action(int id) { this.id = id; }

    public int id() { return id; }

    /**
     * Linear scan over all constants. Unused ids such as 9, 10 or 20 throw rather than return
     * null, so readers of persisted ids must handle the exception. If two constants shared an id,
     * the first declared would win.
     */
    public static Action fromId(int id) {
        for (Action a : values()) if (a.id == id) return a;
        throw new IllegalArgumentException("Unknown Action id: " + id);
    }
}
