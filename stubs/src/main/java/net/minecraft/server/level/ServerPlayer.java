// Stand-in for Minecraft's ServerPlayer: a named player on the server with an op level. Messages sent to it are
// printed and kept in getMessages() for tests.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final String name;
    private int permissionLevel;
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    /** A player standing at 0,0,0 in the overworld, op level 0. */
    public ServerPlayer(MinecraftServer server, String name, UUID uuid) {
        super(server.overworld());
        this.server = server;
        this.name = name;
        setUUID(uuid);
    }

    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override public Component getName() { return Component.literal(name); }

    public int getPermissionLevel() { return permissionLevel; }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    public void sendSystemMessage(Component message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message.getString());
    }

    public List<Component> getMessages() { return messages; }
}
