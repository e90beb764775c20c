/*
 * Checks container logging in two cases. In the first, a chest menu opened right after a block
 * click is tied to that chest, and its slot clicks become withdrawals or deposits with signed
 * amounts. In the second, hopper transfers are logged under #hopper, but only while
 * skipEnvironmentActions is off. The chest menus are built and clicked directly on the server
 * thread, with the open and close events invoked by hand, while the hopper moves come from real
 * level ticks that the test polls until done.
 */
package io.github.jalrovia.manaslogger.capture;

import static io.github.jalrovia.manaslogger.capture.Capture.lookup;
import static io.github.jalrovia.manaslogger.capture.Capture.on;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.PlayerEvent;
import io.github.jalrovia.manaslogger.TestServer;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Jobs 4 and 5: container menus and slot clicks, and hopper transfers. */
class ContainerCaptureTest {

    @Test
    void chestOpenCloseAndSlotClicksAreLogged() {
        ServerLevel level = TestServer.server().overworld();
        ServerPlayer p = TestServer.join("CapLooter", 0);
        BlockPos chestPos = new BlockPos(300, 64, 0);
        on(() -> {
            p.setPos(300.5, 64, 2.5);
            level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
            Container chest = (Container) level.getBlockEntity(chestPos);
            // The starting contents are 10 diamonds in chest slot 0, 4 apples in slot 1, and 5
            // bread in the player's first hotbar slot. In the chest menu that hotbar slot is slot
            // 54, after the 27 chest slots and the 27 main inventory slots.
            chest.setItem(0, new ItemStack(Items.DIAMOND, 10));
            chest.setItem(1, new ItemStack(Items.APPLE, 4));
            p.getInventory().setItem(0, new ItemStack(Items.BREAD, 5));

            // The game: right click on the chest, the chest menu opens; clicks; the menu closes.
            InteractionEvent.RIGHT_CLICK_BLOCK.invoker().click(p, InteractionHand.MAIN_HAND, chestPos, Direction.NORTH);
            AbstractContainerMenu menu = new ChestMenu(p.getInventory(), chest);
            PlayerEvent.OPEN_MENU.invoker().open(p, menu);
            menu.clicked(0, 1, ClickType.PICKUP, p);       // right click takes half the diamonds: -5
            menu.clicked(1, 0, ClickType.PICKUP, p);       // swapped for the apples: apple -4, diamond +5
            menu.clicked(27, 0, ClickType.PICKUP, p);      // apples into the player's inventory: no row
            menu.clicked(54, 0, ClickType.QUICK_MOVE, p);  // shift-click the hotbar bread in: +5
            PlayerEvent.CLOSE_MENU.invoker().close(p, menu);
            // A menu opened later without a new block click (a trade, a minecart) is not put at the chest.
            AbstractContainerMenu later = new ChestMenu(p.getInventory(), chest);
            PlayerEvent.OPEN_MENU.invoker().open(p, later);
            PlayerEvent.CLOSE_MENU.invoker().close(p, later);

            // The player's own inventory menu: neither its opening nor its clicks are logged.
            AbstractContainerMenu inv = new InventoryMenu(p.getInventory());
            PlayerEvent.OPEN_MENU.invoker().open(p, inv);
            inv.clicked(0, 0, ClickType.PICKUP, p);
            inv.clicked(27, 0, ClickType.PICKUP, p);
            PlayerEvent.CLOSE_MENU.invoker().close(p, inv);
        });

        // The lines come back sorted, not in event order. There is one open and one close, because
        // the later menu and the inventory menu add none.
        assertEquals(List.of(
                "CapLooter closed minecraft:chest (ChestMenu) @ 300 64 0",
                "CapLooter deposited minecraft:bread x5 in minecraft:chest (ChestMenu) @ 300 64 0",
                "CapLooter deposited minecraft:diamond x5 in minecraft:chest (ChestMenu) @ 300 64 0",
                "CapLooter opened minecraft:chest (ChestMenu) @ 300 64 0",
                "CapLooter withdrew minecraft:apple x4 in minecraft:chest (ChestMenu) @ 300 64 0",
                "CapLooter withdrew minecraft:diamond x5 in minecraft:chest (ChestMenu) @ 300 64 0"),
                lookup("u:CapLooter a:container"));
        // The signs behind the verbs: withdrawals negative, deposits positive.
        String sum = "SELECT SUM(amount) FROM ml_container WHERE x = 300 AND action = ? AND amount ";
        // The withdrawals are 5 diamonds and 4 apples, giving -9. The deposits are 5 diamonds and
        // 5 bread, giving 10.
        assertEquals(-9, TestServer.count(sum + "< 0", Action.CONTAINER_TRANSACTION.id()));
        assertEquals(10, TestServer.count(sum + "> 0", Action.CONTAINER_TRANSACTION.id()));
        // The chest ends with 5 diamonds left in slot 0, the 5 swapped-in diamonds in slot 1, and
        // the shift-clicked bread in slot 2, the first empty slot.
        assertEquals("[5 minecraft:diamond, 5 minecraft:diamond, 5 minecraft:bread]", TestServer.server().call(() -> {
            Container c = (Container) level.getBlockEntity(chestPos);
            return List.of(c.getItem(0), c.getItem(1), c.getItem(2)).toString();
        }));
    }

    @Test
    void hopperPushAndPullAreLoggedOnlyWithoutEnvironmentSkip() {
        ServerLevel level = TestServer.server().overworld();
        // A hopper between two chests moves the 2 items of the upper chest into the lower one (level ticks).
        movedThroughHopper(level, 310);
        boolean skip = ManasLoggerConfigs.get().Logging.skipEnvironmentActions;
        try {
            ManasLoggerConfigs.get().Logging.skipEnvironmentActions = false;
            movedThroughHopper(level, 320);
        } finally {
            ManasLoggerConfigs.get().Logging.skipEnvironmentActions = skip;
        }
        // Only the x 320 round is expected. Its two ingots move one at a time, each giving one
        // pull from the upper chest at y 65 and one push into the lower chest at y 63. The regex
        // keeps only rows at x 310 or 320, so hopper rows from other tests are left out.
        assertEquals(List.of(
                "#hopper pulled minecraft:iron_ingot x1 from minecraft:chest @ 320 65 0",
                "#hopper pulled minecraft:iron_ingot x1 from minecraft:chest @ 320 65 0",
                "#hopper pushed minecraft:iron_ingot x1 into minecraft:chest @ 320 63 0",
                "#hopper pushed minecraft:iron_ingot x1 into minecraft:chest @ 320 63 0"),
                lookup("u:#hopper a:hopper").stream().filter(l -> l.matches(".* @ 3[12]0 .*")).toList());
    }

    /**
     * The hopper is placed last, between two chests that already stand, with 2 iron ingots in slot
     * 3 of the upper chest.
     */
    private static void movedThroughHopper(ServerLevel level, int x) {
        BlockPos lower = new BlockPos(x, 63, 0);
        on(() -> {
            level.setBlock(new BlockPos(x, 65, 0), Blocks.CHEST.defaultBlockState(), 3);
            level.setBlock(lower, Blocks.CHEST.defaultBlockState(), 3);
            ((Container) level.getBlockEntity(new BlockPos(x, 65, 0))).setItem(3, new ItemStack(Items.IRON_INGOT, 2));
            level.setBlock(new BlockPos(x, 64, 0), Blocks.HOPPER.defaultBlockState(), 3);
        });
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 50 ms until the lower chest's slot 0 holds both ingots, and fails after 5 s
        // if the hopper never moves them.
        while (TestServer.server().call(() -> ((Container) level.getBlockEntity(lower)).getItem(0).getCount()) < 2) {
            assertTrue(System.currentTimeMillis() < deadline, "the hopper did not move the items");
            TestServer.sleep(50);
        }
    }
}
