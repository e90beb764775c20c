package io.github.jalrovia.manaslogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandinServer;

/**
 * The stand-in host as the tests use it: one server per JVM (ManasLogger.bootstrap() registers into
 * static events), started in-process with the mod, on a fresh config/ under the working directory.
 */
public final class TestServer {
    public static final String MOD_CLASS = "io.github.jalrovia.manaslogger.neoforge.ManasLoggerNeoForge";

    private TestServer() {}

    public static synchronized MinecraftServer server() {
        if (StandinServer.server() == null) {
            try {
                wipe(Paths.get("config"));
                StandinServer.startInProcess(MOD_CLASS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return StandinServer.server();
    }

    /** Deletes the folder and all it holds, if it exists. */
    public static void wipe(Path dir) throws java.io.IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** A player who joins the server with the given op level. */
    public static ServerPlayer join(String name, int opLevel) {
        ServerPlayer p = new ServerPlayer(server(), name, UUID.nameUUIDFromBytes(name.getBytes()));
        p.setPermissionLevel(opLevel);
        server().addPlayer(p);
        return p;
    }

    /** Waits until the consumer has written what is queued (it flushes every 50 ms). */
    public static void flush() {
        sleep(300);
    }

    /** Runs the command as the player and returns the messages it answered with, async ones included. */
    public static List<String> run(ServerPlayer p, String command) {
        int before = server().call(() -> p.getMessages().size());
        server().runCommand(p, command);
        return settle(() -> server().call(() -> texts(p.getMessages().subList(before, p.getMessages().size()))));
    }

    /** Runs the command as the console and returns its messages. */
    public static List<String> console(String command) {
        CommandSourceStack console = server().createCommandSourceStack();
        server().runCommand(console, command);
        return settle(() -> server().call(() -> texts(console.getMessages())));
    }

    /** Polls until no new message has come for a while (lookups answer from a worker thread). */
    private static List<String> settle(java.util.function.Supplier<List<String>> read) {
        List<String> last = read.get();
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 5000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 400) {
            sleep(50);
            List<String> now = read.get();
            if (now.size() != last.size()) {
                last = now;
                quietSince = System.currentTimeMillis();
            }
        }
        return last;
    }

    private static List<String> texts(List<Component> components) {
        List<String> out = new ArrayList<>();
        for (Component c : components) out.add(c.getString());
        return out;
    }

    /** The first column of the first row of a query on the mod's database, or null. */
    public static Object query(String sql, Object... params) {
        try (Connection c = ManasLogger.database().readerPool().getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first column of the query on each of two reader connections held at once. */
    public static List<String> onTwoReaders(String sql) throws Exception {
        try (Connection a = ManasLogger.database().readerPool().getConnection();
             Connection b = ManasLogger.database().readerPool().getConnection()) {
            List<String> out = new ArrayList<>();
            for (Connection c : List.of(a, b)) {
                try (ResultSet rs = c.createStatement().executeQuery(sql)) {
                    out.add(rs.next() ? rs.getString(1) : null);
                }
            }
            return out;
        }
    }

    public static long count(String sql, Object... params) {
        return ((Number) query(sql, params)).longValue();
    }

    /**
     * Runs the README's console start in another JVM, in the given working directory, with the
     * input on standard input; returns everything it printed.
     */
    public static String startConsole(Path workDir, String input) throws Exception {
        Path target = Paths.get("").toAbsolutePath().getParent();
        String deps = Files.readString(target.resolve("classpath.txt")).trim();
        String agent = Stream.of(deps.split(java.io.File.pathSeparator))
                .filter(p -> p.contains("manaslogger-stubs")).findFirst().orElseThrow();
        Files.createDirectories(workDir);
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + agent, "-cp", target.resolve("classes") + java.io.File.pathSeparator + deps,
                "net.neoforged.fml.loading.StandinServer", MOD_CLASS)
                .directory(workDir.toFile()).redirectErrorStream(true).start();
        try (var in = p.getOutputStream()) {
            in.write(input.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
