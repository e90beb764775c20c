/*
 * Fires ManasCore skill-unlock, race-set and race-ability events under different Integration
 * config flags. It then checks the stored detail strings and the rendered /ml lookup output. One
 * runnable fires three unlocks of the same skill plus one race ability, and it runs three times:
 * first with the defaults, then with temporary, learnable and ability logging on, then with plain
 * unlock logging also off. A finally block resets the flags.
 */
package io.github.jalrovia.manaslogger.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalrovia.manascore.network.api.util.Changeable;
import io.github.jalrovia.manascore.race.api.ManasRace;
import io.github.jalrovia.manascore.race.api.ManasRaceInstance;
import io.github.jalrovia.manascore.race.api.RaceEvents;
import io.github.jalrovia.manascore.skill.api.ManasSkill;
import io.github.jalrovia.manascore.skill.api.ManasSkillInstance;
import io.github.jalrovia.manascore.skill.api.SkillEvents;
import io.github.jalrovia.manaslogger.TestServer;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Job 10, ManasCore side: skill unlocks (plain, temporary, learnable), race set and race ability by their flags. */
class ManasCoreIntegrationTest {

    @Test
    void skillAndRaceEventsLogByTheirFlags() {
        ServerPlayer p = TestServer.join("McSatoru", 4);
        p.setPos(40, 64, 41);
        ManasSkill sage = new ManasSkill(ResourceLocation.tryParse("tensura:great_sage"));
        ManasRaceInstance human = new ManasRaceInstance(new ManasRace(ResourceLocation.tryParse("tensura:human")));
        ManasRaceInstance slime = new ManasRaceInstance(new ManasRace(ResourceLocation.tryParse("tensura:slime")));
        Runnable fire = () -> TestServer.server().call(() -> {
            // One holder with a null message is shared by all three unlock calls.
            Changeable<Component> msg = Changeable.of(null);
            SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(new ManasSkillInstance(sage, 0, 0), p, msg);
            SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(new ManasSkillInstance(sage, -1, 200), p, msg);
            SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(new ManasSkillInstance(sage, -1, 0), p, msg);
            return RaceEvents.ACTIVATE_ABILITY.invoker().activateAbility(slime, p);
        });
        ManasLoggerConfig.Integration cfg = ManasLoggerConfigs.get().Integration;
        fire.run();
        // The new race, slime, is the first argument and the old one, human, the third, giving the
        // detail "to slime (was human)". The change is fired once, under the default flags.
        TestServer.server().call(() -> RaceEvents.SET_RACE.invoker().setRace(slime, p, human, true, false, Changeable.of(null)));
        try {
            // A chained assignment turns on the three flags that the defaults, restored in the
            // finally block, keep off.
            cfg.skillTemporary = cfg.skillLearn = cfg.raceAbility = true;
            fire.run();
            // With plain unlocks off, this run is expected to add only the ability row, since each
            // unlock detail appears no more often than the traced count.
            cfg.skillUnlock = false;
            fire.run();
        } finally {
            cfg.skillTemporary = cfg.skillLearn = cfg.raceAbility = false;
            cfg.skillUnlock = true;
        }
        TestServer.flush();

        // Seven details in all. The first run stores the plain unlock and the race set adds one.
        // The second run adds the plain, temporary and learnable unlocks and the ability. The
        // third run adds the ability alone. Both sides are sorted, so insert order does not
        // matter.
        assertEquals(TensuraIntegrationTest.sorted("\"tensura:great_sage\"", "to \"tensura:slime\" (was \"tensura:human\")",
                "\"tensura:great_sage\"", "\"tensura:great_sage\" temporary", "\"tensura:great_sage\" as learnable",
                "\"tensura:slime\"", "\"tensura:slime\""), TensuraIntegrationTest.details("McSatoru"));
        String shown = String.join("\n", TestServer.run(p, "/ml lookup a:manascore u:McSatoru"));
        // "7 entries" matches the seven rows traced above.
        assertTrue(shown.contains("7 entries"), shown);
        // Only the temporary row is checked with its position, 40 64 41; the others are matched on
        // their text alone.
        for (String s : List.of("McSatoru unlocked tensura:great_sage temporary @ 40 64 41",
                "McSatoru unlocked tensura:great_sage as learnable", "McSatoru set race to tensura:slime (was tensura:human)",
                "McSatoru activated ability of tensura:slime"))
            assertTrue(shown.contains(s), s + " in\n" + shown);
    }
}
