package io.github.jalrovia.manaslogger.capture;

import io.github.jalrovia.manaslogger.TestServer;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** What the capture tests share: acting on the server thread and reading rows back as staff do. */
final class Capture {
    private static ServerPlayer staff;

    private Capture() {}

    /** Runs the host's part on the server thread, as the game would. */
    static void on(Runnable action) {
        TestServer.server().call(() -> {
            action.run();
            return null;
        });
    }

    /** `/ml lookup <filters>` typed by a moderator after a flush: the result lines without header and age, sorted. */
    static List<String> lookup(String filters) {
        TestServer.flush();
        synchronized (Capture.class) {
            if (staff == null) staff = TestServer.join("CapStaff", 2);
        }
        return TestServer.run(staff, "/ml lookup " + filters).stream()
                .filter(l -> !l.startsWith("Searching") && !l.startsWith("--- ManasLogger lookup"))
                .map(l -> l.replaceFirst("^\\S+ ago ", "")).sorted().toList();
    }
}
