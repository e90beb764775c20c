/*
 * Covers the Tensura event hooks. It fires every entity, skill and spirit event from one player,
 * and a skill grief that must be logged before the block changes so that it can be rolled back. It
 * also covers deaths whose damage source carries a skill, and the config gates playerOnly, enabled
 * and awakening. Events are fired inside SERVER.call, and TestServer.flush runs before any read.
 * Reads are either raw SQL through TestServer.query and count, or text returned by /ml commands.
 * The one test that changes the shared Integration config restores it in a finally block.
 */
package io.github.jalrovia.manaslogger.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalrovia.manascore.network.api.util.Changeable;
import io.github.jalrovia.manascore.skill.api.EntityEvents;
import io.github.jalrovia.manascore.skill.api.ManasSkill;
import io.github.jalrovia.manascore.skill.api.ManasSkillInstance;
import io.github.jalrovia.manaslogger.TestServer;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.tensura.damage.TensuraDamageSource;
import io.github.jalrovia.tensura.event.TensuraEntityEvents;
import io.github.jalrovia.tensura.event.TensuraSkillEvents;
import io.github.jalrovia.tensura.event.TensuraSpiritEvents;
import io.github.jalrovia.tensura.spirit.SpiritElement;
import io.github.jalrovia.tensura.spirit.SpiritLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Job 10, Tensura side: entity, skill and spirit events, skill grief, ability on deaths, and the gates. */
class TensuraIntegrationTest {
    /**
     * This handle is used for every SERVER.call block in the class.
     */
    static final MinecraftServer SERVER = TestServer.server();

    static ManasSkillInstance skill(String id) {
        // Both numeric arguments of the instance are 0.
        return new ManasSkillInstance(new ManasSkill(ResourceLocation.tryParse(id)), 0, 0);
    }

    static LivingEntity mob(String name, ServerLevel level) {
        // Every mob is a pig. A non-null name becomes its custom name, which rows then show in
        // place of the type id, as with "Gobta" against "minecraft:pig".
        LivingEntity e = new LivingEntity(EntityType.PIG, level);
        if (name != null) e.setCustomName(Component.literal(name));
        return e;
    }

    /** The user's integration details, sorted (the buffer groups rows by kind, so insert order is not kept). */
    static List<String> details(String user) {
        List<String> out = new ArrayList<>();
        // Each query reads one detail at offset 0 to 19 and stops at the first null, so at most 20
        // details are returned.
        for (int i = 0; i < 20; i++) {
            // The user name is bound as a parameter, and the offset is appended from the loop
            // counter.
            Object d = TestServer.query("SELECT i.detail FROM ml_integration i JOIN ml_user u ON u.id = i.user"
                    + " WHERE u.name = ? ORDER BY i.detail LIMIT 1 OFFSET " + i, user);
            if (d == null) break;
            out.add((String) d);
        }
        // Sorting again in Java means both sides use String order, whatever collation the database
        // applies to ORDER BY.
        return out.stream().sorted().toList();
    }

    static List<String> sorted(String... expected) {
        // Sorts the expected strings the way details sorts the stored ones, so the two lists can
        // be compared with equals.
        return List.of(expected).stream().sorted().toList();
    }

    @Test
    void eachTensuraEventByAPlayerLogsItsDetail() {
        ServerPlayer p = TestServer.join("TenRimuru", 4);
        p.setPos(10, 70, -4);
        LivingEntity gobta = mob("Gobta", p.serverLevel());
        SERVER.call(() -> {
            // An amount of 25.0 with true is expected as a percentage, "25% energy". The gates
            // test passes 12.345 with false, which shows as "12.35 energy".
            TensuraEntityEvents.ENERGY_DRAIN_EVENT.invoker().drain(gobta, p, "magicule", "magicule",
                    Changeable.of(25.0), Changeable.of(true));
            // true here is expected as "to a hero"; false in the gates test gives "to a demon
            // lord".
            TensuraEntityEvents.AWAKENING_EVENT.invoker().awaken(p, Changeable.of(true));
            // Naming an unnamed pig records its type id, the new name Ranga, the mode "full" and
            // the cost 50.5.
            TensuraEntityEvents.NAMING_EVENT.invoker().name(mob(null, p.serverLevel()), p, 100, Changeable.of(50.5),
                    Changeable.of("full"), Changeable.of("Ranga"));
            TensuraEntityEvents.POSSESSION_EVENT.invoker().possess(gobta, p);
            // Of the numbers passed, only the changeable 4.5 appears in the detail, as "for 4.5".
            TensuraEntityEvents.SPIRITUAL_HURT_EVENT.invoker().hurt(gobta, p, 9f, 0.5f, Changeable.of(4.5f),
                    new DamageSource("minecraft:magic", p, p));
            // When another entity is teleported, its name is logged. When the player teleports
            // himself, as in the next call, only the destination and the method appear.
            TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().teleport(gobta, p,
                    Changeable.of(new Vec3(1, 2, 3)), "instant");
            TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().teleport(p, p,
                    Changeable.of(new Vec3(4, 5.5, 6)), "spatial");
            // With a null origin, the detail is still just the destination dimension.
            TensuraEntityEvents.DIMENSION_TRAVEL_EVENT.invoker().travel(p, null, Level.NETHER);
            TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(gobta, p, true,
                    Changeable.of(new ManasSkill(ResourceLocation.tryParse("tensura:predator"))));
            // FIRE with GREATER is expected as "Greater Fire Spirit".
            TensuraSpiritEvents.SPIRIT_UPDATE.invoker().update(p, Changeable.of(SpiritElement.FIRE),
                    Changeable.of(SpiritLevel.GREATER));
            // true here is expected to add "(temporary)" to the tame detail.
            return TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(gobta, p, true);
        });
        TestServer.flush();

        assertEquals(sorted("25% energy from \"Gobta\"", "to a hero",
                "\"minecraft:pig\" -> 'Ranga' using full with the cost of 50.5", "\"Gobta\"", "\"Gobta\" for 4.5",
                "\"Gobta\" to \"(1.0, 2.0, 3.0)\" via \"instant\"", "to \"(4.0, 5.5, 6.0)\" via \"spatial\"",
                "to \"minecraft:the_nether\"", "\"tensura:predator\" from \"Gobta\"", "\"Greater Fire Spirit\"",
                "\"Gobta\" (temporary)"), details("TenRimuru"));
        // All eleven rows carry the player's position, 10 70 -4, even for events whose target lies
        // elsewhere, such as the warp to 1, 2, 3.
        assertEquals(11, TestServer.count("SELECT COUNT(*) FROM ml_integration WHERE x = 10 AND y = 70 AND z = -4"));

        // Page 2 is fetched as well, so that every row can be found in the joined text.
        List<String> shown = new ArrayList<>(TestServer.run(p, "/ml lookup a:tensura u:TenRimuru"));
        shown.addAll(TestServer.run(p, "/ml page 2"));
        String all = String.join("\n", shown);
        assertTrue(all.contains("11 entries"), all);
        // Only the force-tame row is checked together with its position; the rest are matched on
        // their text.
        for (String s : List.of("TenRimuru drained 25% energy from Gobta", "TenRimuru awakened to a hero",
                "TenRimuru named minecraft:pig -> 'Ranga' using full with the cost of 50.5", "TenRimuru possessed Gobta",
                "TenRimuru spiritually hurt Gobta for 4.5", "TenRimuru warped Gobta to (1.0, 2.0, 3.0) via instant",
                "TenRimuru traveled to minecraft:the_nether", "TenRimuru plundered tensura:predator from Gobta",
                "TenRimuru contracted Greater Fire Spirit", "TenRimuru force-tamed Gobta (temporary) @ 10 70 -4"))
            assertTrue(all.contains(s), s + " in\n" + all);
    }

    @Test
    void skillGriefIsLoggedBeforeTheChangeAndRollsBack() {
        ServerPlayer p = TestServer.join("TenMilim", 4);
        ServerLevel level = p.serverLevel();
        BlockPos chest = new BlockPos(200, 64, 200);
        p.setPos(200, 65, 202);
        SERVER.call(() -> {
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
            ((ChestBlockEntity) level.getBlockEntity(chest)).setItem(0, new ItemStack(Items.DIAMOND, 3));
            ManasSkillInstance drago = skill("tensura:drago_nova");
            // The coordinates 200.5, 64.2, 200.9 resolve to the chest's block, 200 64 200, as the
            // lookup row below shows.
            TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(drago, level, p, 200.5, 64.2, 200.9);
            TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(drago, level, p, 201, 64, 200);   // air: nothing
            TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(drago, level, null, 200, 64, 200); // no owner: nothing
            // The chest is removed only after the grief events, so a row written when the event
            // fires still sees the chest and its contents.
            return level.setBlock(chest, Blocks.AIR.defaultBlockState(), 3);
        });
        TestServer.flush();
        // Exactly one grief row is expected: the call on the air block and the call with no owner
        // add nothing.
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM ml_block WHERE action = ? AND x >= 200 AND x <= 201",
                Action.TENSURA_SKILL_GRIEF.id()));
        String shown = String.join("\n", TestServer.run(p, "/ml lookup a:grief u:TenMilim"));
        assertTrue(shown.contains("TenMilim griefed minecraft:chest via tensura:drago_nova @ 200 64 200"), shown);

        // Rollback takes two commands: the filter first, then confirm.
        TestServer.run(p, "/ml rollback a:grief u:TenMilim");
        TestServer.run(p, "/ml rollback confirm");
        // Polls up to 100 times with 50 ms sleeps, about five seconds in all, until the chest
        // position is no longer air.
        for (int i = 0; i < 100 && SERVER.call(() -> level.getBlockState(chest).isAir()); i++) TestServer.sleep(50);
        SERVER.call(() -> {
            // Block, item and count are all checked, so the rollback must restore the chest's
            // contents as well as the block.
            assertEquals(Blocks.CHEST, level.getBlockState(chest).getBlock());
            ItemStack back = ((ChestBlockEntity) level.getBlockEntity(chest)).getItem(0);
            assertEquals(Items.DIAMOND, back.getItem());
            assertEquals(3, back.getCount());
            return null;
        });
    }

    @Test
    void deathsBySkillShowTheAbility() {
        ServerPlayer p = TestServer.join("TenShion", 4);
        ServerPlayer killer = TestServer.join("TenDiablo", 0);
        p.setPos(-30, 64, -30);
        LivingEntity pig = mob(null, p.serverLevel());
        pig.setPos(-31, 64, -30);
        SERVER.call(() -> {
            // A fall source with no entities is the plain death that the final count expects to
            // have an ability of 0.
            EntityEvents.DEATH_EVENT_LAST.invoker().die(p, new DamageSource("minecraft:fall", null, null));
            // The skill source adds the ability and its mode, shown as [Mode: 2]. The killer is
            // shown by type, minecraft:player, not by name.
            EntityEvents.DEATH_EVENT_LAST.invoker().die(p, new TensuraDamageSource("tensura:skill", killer, killer,
                    skill("tensura:death_blessing"), 2));
            // The pig's death is expected as a kill row under the player who owns the source, with
            // mode 0.
            return EntityEvents.DEATH_EVENT_LAST.invoker().die(pig, new TensuraDamageSource("tensura:skill", killer,
                    killer, skill("tensura:megiddo"), 0));
        });
        TestServer.flush();
        String deaths = String.join("\n", TestServer.run(p, "/ml lookup a:death u:TenShion"));
        assertTrue(deaths.contains("TenShion died to tensura:skill by minecraft:player via tensura:death_blessing [Mode: 2]"),
                deaths);
        String kills = String.join("\n", TestServer.run(p, "/ml lookup a:kill u:TenDiablo"));
        assertTrue(kills.contains("TenDiablo killed minecraft:pig") && kills.contains("via tensura:megiddo [Mode: 0]"), kills);
        // A plain source carries no ability.
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM ml_session s JOIN ml_user u ON u.id = s.user"
                + " WHERE u.name = 'TenShion' AND s.ability = 0 AND s.action = ?", Action.SESSION_DEATH.id()));
    }

    @Test
    void gatesDropMobsZeroDrainsAndEverythingWhenDisabled() {
        ServerPlayer p = TestServer.join("TenVeldora", 4);
        p.setPos(-500, 80, 500);
        ManasLoggerConfig.Integration cfg = ManasLoggerConfigs.get().Integration;
        // The pig has a custom name, so details finds its rows under that name as a user.
        LivingEntity pig = mob("TenBenimaru", p.serverLevel());
        pig.setPos(-500, 80, 510);
        try {
            SERVER.call(() -> {
                // A mob's drain on a player: the actor is the mob, dropped while playerOnly.
                TensuraEntityEvents.ENERGY_DRAIN_EVENT.invoker().drain(p, pig, "aura", "aura",
                        Changeable.of(10.0), Changeable.of(false));
                // An amount of 0.0 is expected to be dropped: no row shows it, even after
                // playerOnly is turned off.
                TensuraEntityEvents.ENERGY_DRAIN_EVENT.invoker().drain(pig, p, "aura", "aura",
                        Changeable.of(0.0), Changeable.of(false));
                // No row is expected from this call with a null element: the player's only detail
                // is the final awakening.
                return TensuraSpiritEvents.SPIRIT_UPDATE.invoker().update(p, Changeable.of(null),
                        Changeable.of(SpiritLevel.LESSER));
            });
            // With playerOnly off, the mob's drain on the player is logged under the pig, and
            // 12.345 shows as 12.35.
            cfg.playerOnly = false;
            SERVER.call(() -> TensuraEntityEvents.ENERGY_DRAIN_EVENT.invoker().drain(p, pig, "aura", "aura",
                    Changeable.of(12.345), Changeable.of(false)));
            // With enabled off, neither of the next two calls may add a row.
            cfg.enabled = false;
            SERVER.call(() -> {
                TensuraEntityEvents.AWAKENING_EVENT.invoker().awaken(p, Changeable.of(false));
                return TensuraEntityEvents.POSSESSION_EVENT.invoker().possess(pig, p);
            });
            cfg.enabled = true;
            // With only awakening off, this awakening is expected to be dropped as well.
            cfg.awakening = false;
            SERVER.call(() -> TensuraEntityEvents.AWAKENING_EVENT.invoker().awaken(p, Changeable.of(false)));
        } finally {
            cfg.playerOnly = true;
            cfg.enabled = true;
            cfg.awakening = true;
        }
        // With the defaults restored, this call gives the one "to a demon lord" row asserted
        // below.
        SERVER.call(() -> TensuraEntityEvents.AWAKENING_EVENT.invoker().awaken(p, Changeable.of(false)));
        TestServer.flush();
        assertEquals(List.of("12.35 energy from \"TenVeldora\""), details("TenBenimaru"));
        // The single row carries the pig's position, -500 and 510, not the player's z of 500.
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM ml_integration WHERE x = -500 AND z = 510"));
        assertEquals(List.of("to a demon lord"), details("TenVeldora"));
    }
}
