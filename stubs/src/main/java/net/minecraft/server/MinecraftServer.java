// Stand-in for Minecraft's dedicated server: a ServerLevel per dimension, the player list, the command path and
// the server thread. start() runs the thread: it fires LifecycleEvent.SERVER_BEFORE_START, then every 50 ms ticks
// each level (level.tick(), then TickEvent.SERVER_LEVEL_POST) and, between ticks, runs the tasks queued by execute(Runnable).
// stop() makes the thread fire SERVER_STOPPING, run what is left queued, and end.
// runCommand/addPlayer/removePlayer/chat do their work on the server thread and wait for it.
package net.minecraft.server;

import dev.architectury.event.events.common.ChatEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private static final long TICK_NANOS = 50_000_000L;

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile Thread thread;
    private volatile boolean running;

    public MinecraftServer() {
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public PlayerList getPlayerList() { return playerList; }

    /** The console: op level 4, messages printed to stdout. */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null); }

    /** Runs the task on the server thread: now when called from it (or when no thread runs), else queued. */
    public void execute(Runnable task) {
        if (thread == null || Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public synchronized void start() {
        if (thread != null) return;
        CompletableFuture<Void> started = new CompletableFuture<>();
        running = true;
        thread = new Thread(() -> run(started), "Server thread");
        thread.start();
        started.join();
    }

    public void stop() {
        Thread t = thread;
        if (t == null) return;
        running = false;
        if (Thread.currentThread() != t) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run(CompletableFuture<Void> started) {
        try {
            LifecycleEvent.SERVER_BEFORE_START.invoker().stateChanged(this);
            started.complete(null);
            long next = System.nanoTime();
            while (running) {
                for (ServerLevel level : levels.values()) {
                    guard(level::tick);
                    guard(() -> TickEvent.SERVER_LEVEL_POST.invoker().tick(level));
                }
                next += TICK_NANOS;
                for (long wait; running && (wait = next - System.nanoTime()) > 0; ) {
                    Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) guard(task);
                }
                if (System.nanoTime() - next > 20 * TICK_NANOS) next = System.nanoTime(); // far behind: skip ticks
            }
            for (Runnable task; (task = tasks.poll()) != null; ) guard(task);
            LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(this);
        } catch (Throwable t) {
            started.completeExceptionally(t);
            t.printStackTrace();
        } finally {
            thread = null;
            for (Runnable task; (task = tasks.poll()) != null; ) guard(task);
        }
    }

    private static void guard(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** Runs the action on the server thread and waits for its answer. */
    public <T> T call(Supplier<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        execute(() -> {
            try {
                result.complete(action.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.join();
    }

    /** Runs a typed command (leading '/' optional) as the source; returns the command's result. */
    public int runCommand(CommandSourceStack source, String input) {
        return call(() -> commands.performPrefixedCommand(source, input));
    }

    public int runCommand(ServerPlayer player, String input) {
        return runCommand(new CommandSourceStack(this, player), input);
    }

    /** The player joins: listed, then PlayerEvent.PLAYER_JOIN. */
    public void addPlayer(ServerPlayer player) {
        call(() -> {
            playerList.getPlayers().add(player);
            PlayerEvent.PLAYER_JOIN.invoker().join(player);
            return null;
        });
    }

    /** The player quits: PlayerEvent.PLAYER_QUIT, then unlisted. */
    public void removePlayer(ServerPlayer player) {
        call(() -> {
            PlayerEvent.PLAYER_QUIT.invoker().quit(player);
            playerList.getPlayers().remove(player);
            return null;
        });
    }

    /** A player's chat line: ChatEvent.RECEIVED, then (unless cancelled) shown to every player and the console. */
    public void chat(ServerPlayer player, String text) {
        call(() -> {
            Component message = Component.literal(text);
            if (ChatEvent.RECEIVED.invoker().received(player, message).isFalse()) return null;
            Component line = Component.literal("<" + player.getName().getString() + "> ").append(message);
            for (ServerPlayer p : playerList.getPlayers()) p.sendSystemMessage(line);
            System.out.println(line.getString());
            return null;
        });
    }
}
