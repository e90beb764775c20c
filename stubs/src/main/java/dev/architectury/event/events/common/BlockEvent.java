// Stand-in for Architectury's BlockEvent: a block broken by a player or placed by an entity (or neither).
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import dev.architectury.utils.value.IntValue;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockEvent {
    Event<Break> BREAK = EventFactory.createEventResult(Break.class);
    Event<Place> PLACE = EventFactory.createEventResult(Place.class);

    interface Break {
        EventResult breakBlock(LevelAccessor level, BlockPos pos, BlockState state, ServerPlayer player, IntValue xp);
    }

    interface Place {
        EventResult placeBlock(LevelAccessor level, BlockPos pos, BlockState state, Entity placer);
    }
}
