/*
 * Exercises player-side capture: an item drop and a finished bread meal, chat and commands against
 * the command blacklist, and one player's effects, dimension change, death and quit. Each test
 * fires game events, then reads the rows back as text through lookups filtered by user and action,
 * with coordinates floored to whole blocks. The effect test changes the shared config's
 * effectFilter, and a finally block restores "harm" so that later tests see the default.
 */
package io.github.jalrovia.manaslogger.capture;

import static io.github.jalrovia.manaslogger.capture.Capture.lookup;
import static io.github.jalrovia.manaslogger.capture.Capture.on;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.architectury.event.events.common.PlayerEvent;
import io.github.jalrovia.manascore.network.api.util.Changeable;
import io.github.jalrovia.manascore.skill.api.EntityEvents;
import io.github.jalrovia.manaslogger.TestServer;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Jobs 6, 7 and 8: item drops and use, chat and commands, sessions and effects. */
class PlayerCaptureTest {

    @Test
    void dropAndFinishedEatingAreLogged() {
        ServerLevel level = TestServer.server().overworld();
        ServerPlayer p = TestServer.join("CapEater", 0);
        on(() -> {
            p.setPos(400.5, 64, 0.5);
            // The game: the player throws 3 diamonds out of his hand, then eats bread to the end.
            ItemStack thrown = new ItemStack(Items.DIAMOND, 3);
            // The drop row is expected at the player's block, 400 64 0, not at the item entity's
            // spawn point of 400.5 65.5 1.5.
            PlayerEvent.DROP_ITEM.invoker().drop(p, new ItemEntity(level, 400.5, 65.5, 1.5, thrown));
            // The hand holds sixteen bread, and finishing the use eats one, which leaves the 15
            // asserted below.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 16));
            p.startUsingItem(InteractionHand.MAIN_HAND);
            p.completeUsingItem();
        });
        assertEquals(15, TestServer.server().call(() -> p.getMainHandItem().getCount()));
        // The consume row counts the one bread eaten, not the stack it came from.
        assertEquals(List.of("CapEater consumed minecraft:bread x1 @ 400 64 0",
                "CapEater dropped minecraft:diamond x3 @ 400 64 0"), lookup("u:CapEater a:item"));
    }

    @Test
    void chatAndCommandsFollowTheBlacklist() {
        ServerPlayer p = TestServer.join("CapTalker", 0);
        on(() -> p.setPos(410.5, 64, 0.5));
        TestServer.server().chat(p, "anyone selling diamonds?");
        // Command rows are expected without the leading slash and at the player's block, 410 64 0,
        // while the chat row above is expected at 0 0 0.
        TestServer.run(p, "/give CapTalker diamond 64");
        TestServer.run(p, "/spawn");
        TestServer.run(p, "/spawnpoint CapTalker");
        TestServer.run(p, "/ml rollback u:Griefer t:1h");
        assertEquals(List.of("CapTalker said anyone selling diamonds? @ 0 0 0"), lookup("u:CapTalker a:chat"));
        // "/spawn" is blacklisted, "/spawnpoint" is not (whole words), "/ml rollback" is an exception to "/ml".
        assertEquals(List.of("CapTalker ran give CapTalker diamond 64 @ 410 64 0",
                "CapTalker ran ml rollback u:Griefer t:1h @ 410 64 0",
                "CapTalker ran spawnpoint CapTalker @ 410 64 0"), lookup("u:CapTalker a:command"));
        // The console is logged by its name, in the overworld at 0 0 0.
        TestServer.console("/say CapConsole restart soon");
        // Other console commands are also stored under the shared Server user, so only rows that
        // mention CapConsole are compared.
        assertEquals(List.of("Server ran say CapConsole restart soon @ 0 0 0"),
                lookup("u:Server a:command").stream().filter(l -> l.contains("CapConsole")).toList());
    }

    @Test
    void joinEffectsDimensionDeathAndQuitAreLogged() {
        ServerLevel nether = TestServer.server().getLevel(Level.NETHER);
        ServerPlayer p = TestServer.join("CapTraveller", 0);
        // The zombie is built in the nether inside a server call. It gives the poison and, later,
        // makes the kill.
        LivingEntity zombie = TestServer.server().call(() -> new LivingEntity(EntityType.ZOMBIE, nether));
        // Under the default effectFilter "harm" only the poison is kept; "no-benefit" adds the neutral
        // glowing, "all" the speed too.
        ManasLoggerConfig.Logging cfg = ManasLoggerConfigs.get().Logging;
        try {
            // The same three effects are fired once under each filter. Poison passes all 3
            // filters, glowing passes 2 and speed passes 1, which makes the six effect rows
            // asserted at the end.
            for (String filter : List.of("harm", "no-benefit", "all")) {
                cfg.effectFilter = filter;
                on(() -> {
                    // Only the poison has the zombie as its source, so only the poison rows read
                    // "by minecraft:zombie". The other two effects are given by the player to
                    // himself.
                    EntityEvents.LIVING_EFFECT_ADDED.invoker().addEffect(p, zombie, Changeable.of(new MobEffectInstance(MobEffects.POISON, 200)));
                    EntityEvents.LIVING_EFFECT_ADDED.invoker().addEffect(p, p, Changeable.of(new MobEffectInstance(MobEffects.GLOWING, 200)));
                    EntityEvents.LIVING_EFFECT_ADDED.invoker().addEffect(p, p, Changeable.of(new MobEffectInstance(MobEffects.SPEED, 200)));
                });
            }
        } finally {
            // Setting "harm" back keeps the last value tried, "all", from carrying over into other
            // tests.
            cfg.effectFilter = "harm";
        }
        on(() -> {
            // Through a portal: the player arrives in the nether, where a zombie kills him.
            p.setLevel(nether);
            p.setPos(8.5, 70, -3.5);
            // The event is fired after the move, so the warp row already carries the nether
            // position. A z of -3.5 floors to -4, giving 8 70 -4.
            PlayerEvent.CHANGE_DIMENSION.invoker().change(p, Level.OVERWORLD, Level.NETHER);
            EntityEvents.DEATH_EVENT_LAST.invoker().die(p, new DamageSource("minecraft:mob_attack", zombie, zombie));
        });
        // Removing the player produces the "left" row, which is expected at his last position in
        // the nether.
        TestServer.server().removePlayer(p);
        // The session rows are expected in alphabetical order (died, joined, left, warped), not in
        // event order.
        assertEquals(List.of("CapTraveller died to minecraft:mob_attack by minecraft:zombie @ 8 70 -4",
                "CapTraveller joined @ 0 0 0", "CapTraveller left @ 8 70 -4",
                "CapTraveller warped to minecraft:the_nether @ 8 70 -4"), lookup("u:CapTraveller a:session"));
        String poison = "CapTraveller was given minecraft:poison by minecraft:zombie @ 0 0 0";
        String glowing = "CapTraveller was given minecraft:glowing @ 0 0 0";
        assertEquals(List.of(glowing, glowing, poison, poison, poison, "CapTraveller was given minecraft:speed @ 0 0 0"),
                lookup("u:CapTraveller a:effect"));
    }
}
