/*
 * Tests the block inspector. A player places three neighbouring blocks, turns inspection on with
 * /ml inspect, then clicks blocks and should see the history of the clicked position only. The
 * click helper fires the left- or right-click block event on the server and checks whether the
 * event was cancelled. It then waits and returns the chat lines that arrived, with their leading
 * age text removed. The config flag cancelDamageOnLeftClick is switched off around one click and
 * put back in a finally block.
 */
package io.github.jalrovia.manaslogger.inspector;

import static io.github.jalrovia.manaslogger.rollback.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;
import io.github.jalrovia.manaslogger.TestServer;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Job 13: /ml inspect, then bare-hand clicks show one block's history. */
class InspectorTest {
    /**
     * Stone goes here, dirt one block above and sand one block east, so each of the three
     * positions holds exactly one row.
     */
    static final BlockPos A = new BlockPos(1200, 64, 1200);

    @Test
    void inspectorClicksShowThatBlockAlone() {
        ServerPlayer p = admin("InsIda", 1200, 65, 1203);
        place(p, A, Blocks.STONE);
        place(p, A.above(), Blocks.DIRT);
        place(p, A.relative(Direction.EAST), Blocks.SAND);
        TestServer.flush();
        assertEquals(List.of("Inspector ENABLED. When enabled, bare-hand left-click for block history."),
                TestServer.run(p, "/ml inspect"));

        // A left click on A is cancelled and lists the stone only, without the dirt above it or
        // the sand beside it.
        assertEquals(List.of("--- ManasLogger lookup (page 1/1, 1 entries) ---", "InsIda placed minecraft:stone @ 1200 64 1200"),
                click(p, true, A, Direction.UP, true));
        // A right click on the UP face of A is not cancelled, and it is expected to show the dirt
        // at A.above() rather than the stone at A.
        assertEquals(List.of("--- ManasLogger lookup (page 1/1, 1 entries) ---", "InsIda placed minecraft:dirt @ 1200 65 1200"),
                click(p, false, A, Direction.UP, false));
        ManasLoggerConfig.Inspector cfg = ManasLoggerConfigs.get().Inspector;
        cfg.cancelDamageOnLeftClick = false;
        try {
            // With the flag off, the left click is no longer cancelled but still brings two
            // messages: the header and the one sand row.
            assertEquals(2, click(p, true, A.relative(Direction.EAST), Direction.UP, false).size());
        } finally {
            cfg.cancelDamageOnLeftClick = true;
        }
        S.call(() -> { p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK)); return null; });
        // While a stick is held, the click brings no messages, so only a bare hand inspects.
        assertEquals(List.of(), click(p, true, A, Direction.UP, false));
        S.call(() -> { p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); return null; });

        assertEquals(List.of("Inspector DISABLED. When enabled, bare-hand left-click for block history."),
                TestServer.run(p, "/ml inspect"));
        // Once inspection is toggled off, a bare-hand click brings no messages.
        assertEquals(List.of(), click(p, true, A, Direction.UP, false));
        // From the console the command only returns a refusal line.
        assertEquals(List.of("Inspector requires a player context."), TestServer.console("ml inspect"));
    }

    /** Fires the click as the host does; checks whether it was cancelled; returns the messages it brought (ages cut). */
    static List<String> click(ServerPlayer p, boolean left, BlockPos pos, Direction face, boolean cancelled) {
        // The count of messages already held is taken first, so that only the lines this click
        // adds are returned.
        int from = p.getMessages().size();
        EventResult r = S.call(() -> left
                ? InteractionEvent.LEFT_CLICK_BLOCK.invoker().click(p, InteractionHand.MAIN_HAND, pos, face)
                : InteractionEvent.RIGHT_CLICK_BLOCK.invoker().click(p, InteractionHand.MAIN_HAND, pos, face));
        // isFalse on the result marks an event that was cancelled.
        assertEquals(cancelled, r.isFalse());
        // The history reply is read 400 ms after the click is fired.
        TestServer.sleep(400);
        // Removes a prefix such as "12s ago " from each line, so the expected text does not depend
        // on the age of a row.
        return p.getMessages().subList(from, p.getMessages().size()).stream().map(m -> m.getString().replaceFirst("^\\d+s ago ", "")).toList();
    }
}
