// Stand-in for Architectury's ExplosionEvent: an explosion about to remove its blocks (explosion.getToBlow()).
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public interface ExplosionEvent {
    Event<Detonate> DETONATE = EventFactory.createLoop(Detonate.class);

    interface Detonate {
        void explode(Level level, Explosion explosion, List<Entity> affectedEntities);
    }
}
