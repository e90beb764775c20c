// Stand-in for Minecraft's CommandSourceStack: who runs a command. Either the console (name "Server", op level 4,
// overworld, messages printed to stdout) or a ServerPlayer (its op level, messages sent to the player).
// Every message is also kept in getMessages() for tests.
package net.minecraft.commands;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    /** The console when player is null. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() { return server; }

    public Entity getEntity() { return player; }

    /** Typed as Player (not ServerPlayer) so callers' `getPlayer() instanceof ServerPlayer sp` compiles on Java 17. */
    public Player getPlayer() { return player; }

    public ServerLevel getLevel() { return player != null ? player.serverLevel() : server.overworld(); }

    public String getTextName() { return player != null ? player.getName().getString() : "Server"; }

    public boolean hasPermission(int level) {
        return (player != null ? player.getPermissionLevel() : 4) >= level;
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
        if (player != null) player.sendSystemMessage(message);
        else System.out.println(message.getString());
    }

    public void sendFailure(Component message) {
        sendSystemMessage(Component.literal("").withStyle(ChatFormatting.RED).append(message));
    }

    public List<Component> getMessages() { return messages; }
}
