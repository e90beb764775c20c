package io.github.jalrovia.manaslogger.rollback;

import dev.architectury.event.events.common.BlockEvent;
import io.github.jalrovia.manaslogger.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The host's part for the rollback and inspector tests: world changes made as the game makes them. */
public final class Host {
    public static final MinecraftServer S = TestServer.server();
    public static final ServerLevel W = S.overworld();

    private Host() {}

    /** An admin who joins and stands at x, y, z. */
    public static ServerPlayer admin(String name, int x, int y, int z) {
        ServerPlayer p = TestServer.join(name, 3);
        S.call(() -> { p.setPos(x, y, z); return null; });
        return p;
    }

    /** The world as it was before anyone acted: nothing is logged. */
    public static void set(BlockPos pos, Block b) {
        S.call(() -> W.setBlock(pos, b.defaultBlockState(), 3));
    }

    /** The player places a block: the block is set, then BlockEvent.PLACE fires. */
    public static void place(ServerPlayer p, BlockPos pos, Block b) {
        S.call(() -> {
            BlockState st = b.defaultBlockState();
            W.setBlock(pos, st, 3);
            return BlockEvent.PLACE.invoker().placeBlock(W, pos, st, p);
        });
    }

    /** The player breaks a block: BlockEvent.BREAK fires while it stands, then it becomes air. */
    public static void breakBlock(ServerPlayer p, BlockPos pos) {
        S.call(() -> {
            BlockEvent.BREAK.invoker().breakBlock(W, pos, W.getBlockState(pos), p, null);
            return W.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        });
    }

    public static Block block(BlockPos pos) {
        return S.call(() -> W.getBlockState(pos).getBlock());
    }

    public static Container container(BlockPos pos) {
        return S.call(() -> (Container) W.getBlockEntity(pos));
    }

    /** Waits for a message starting with prefix among those the player got after the first from. */
    public static String await(ServerPlayer p, int from, String prefix) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            var msgs = p.getMessages();
            for (int i = from; i < msgs.size(); i++)
                if (msgs.get(i).getString().startsWith(prefix)) return msgs.get(i).getString();
            TestServer.sleep(20);
        }
        throw new AssertionError("no message '" + prefix + "' in " + p.getMessages().subList(from, p.getMessages().size()));
    }

    /** Rows of the player in table with the given rolled_back flag. */
    public static long rows(String table, String player, int flag) {
        return TestServer.count("SELECT COUNT(*) FROM " + table + " t JOIN ml_user u ON u.id = t.user"
                + " WHERE u.name = ? AND t.rolled_back = ?", player, flag);
    }
}
