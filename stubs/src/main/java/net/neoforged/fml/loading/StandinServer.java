// Stand-in for NeoForge's dedicated server start (the loader's part): constructs the @Mod class named on the
// command line with a mod event bus (net.neoforged:bus), starts the server (levels, server thread, start event),
// then reads commands from standard input as the console (op level 4), printing every message, until end of
// input or "stop". Tests use startInProcess(modClass) instead: one server per JVM, started once.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class StandinServer {
    private static MinecraftServer server;

    private StandinServer() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: StandinServer <@Mod class>");
            System.exit(2);
        }
        MinecraftServer server = startInProcess(args[0]);
        // Like the game preparing the spawn area, the server ticks for a second before the console is read.
        Thread.sleep(1000);
        System.out.println("Server started; type commands (\"stop\" to quit).");
        CommandSourceStack console = server.createCommandSourceStack();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            try {
                server.runCommand(console, line.trim());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        server.stop();
        System.out.println("Server stopped.");
        System.exit(0);
    }

    /** Constructs the mod and starts the server the first time; later calls return the same server. */
    public static synchronized MinecraftServer startInProcess(String modClass) throws ReflectiveOperationException {
        if (server != null) return server;
        Class<?> type = Class.forName(modClass);
        if (!type.isAnnotationPresent(net.neoforged.fml.common.Mod.class)) {
            throw new IllegalArgumentException(modClass + " is not annotated with @Mod");
        }
        IEventBus modBus = BusBuilder.builder().build();
        type.getConstructor(IEventBus.class).newInstance(modBus);
        MinecraftServer started = new MinecraftServer();
        started.start();
        return server = started;
    }

    /** The server started by startInProcess, or null. */
    public static MinecraftServer server() { return server; }
}
