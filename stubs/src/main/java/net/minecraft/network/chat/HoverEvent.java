// Stand-in for Minecraft's HoverEvent: what hovering over a chat text shows. Nothing here shows or reads hover
// texts, so the stand-in keeps none.
package net.minecraft.network.chat;

public class HoverEvent {
    public enum Action { SHOW_TEXT }

    public HoverEvent(Action action, Component value) {}
}
