/*
 * Drives a zombie kill, two painting spawns and an arrow spawn through the death and entity-add
 * events, then reads back one player's entity rows as text. The player stands at x 500.5. The
 * zombie is 2 blocks east of him, the near painting 3 blocks east and the far one 10 blocks east.
 * The arrow sits at his own spot with him as its owner. The expected rows come in alphabetical
 * order (killed, launched, placed) rather than in the order the events fired, and no row for the
 * far painting is expected.
 */
package io.github.jalrovia.manaslogger.capture;

import static io.github.jalrovia.manaslogger.capture.Capture.lookup;
import static io.github.jalrovia.manaslogger.capture.Capture.on;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.architectury.event.events.common.EntityEvent;
import io.github.jalrovia.manascore.skill.api.EntityEvents;
import io.github.jalrovia.manaslogger.TestServer;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

import org.junit.jupiter.api.Test;

/** Job 9: kills, hanging entities and projectiles. */
class EntityCaptureTest {

    @Test
    void killPaintingAndArrowAreLogged() {
        ServerLevel level = TestServer.server().overworld();
        ServerPlayer p = TestServer.join("CapHunter", 0);
        on(() -> {
            p.setPos(500.5, 64, 0.5);
            LivingEntity zombie = new LivingEntity(EntityType.ZOMBIE, level);
            zombie.setPos(502.5, 64, 0.5);
            // The player is passed as both entities of the damage source, so the kill row names
            // him as the killer.
            EntityEvents.DEATH_EVENT_LAST.invoker().die(zombie, new DamageSource("minecraft:player_attack", p, p));
            // A painting hung 3 blocks from him is his; one 10 blocks away is nobody's (#environment).
            Entity painting = new Entity(EntityType.PAINTING, level);
            // This position, 503.5 65 0.5, is expected as 503 65 0: each coordinate is floored to
            // a whole block.
            painting.setPos(503.5, 65, 0.5);
            EntityEvent.ADD.invoker().add(painting, level);
            Entity far = new Entity(EntityType.PAINTING, level);
            // This painting is 10 blocks from the player's x of 500.5, so the expected list holds
            // no row for it.
            far.setPos(510.5, 65, 0.5);
            EntityEvent.ADD.invoker().add(far, level);
            Projectile arrow = new Projectile(EntityType.ARROW, level);
            // The owner is what ties the arrow's launch row to the player; the row shows 65.5
            // floored to 65.
            arrow.setOwner(p);
            arrow.setPos(500.5, 65.5, 0.5);
            EntityEvent.ADD.invoker().add(arrow, level);
        });
        assertEquals(List.of("CapHunter killed minecraft:zombie with minecraft:player_attack @ 502 64 0",
                "CapHunter launched minecraft:arrow @ 500 65 0",
                "CapHunter placed minecraft:painting @ 503 65 0"), lookup("u:CapHunter a:entity"));
    }
}
