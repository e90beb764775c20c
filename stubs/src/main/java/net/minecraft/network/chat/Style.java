// Stand-in for Minecraft's chat Style: an immutable style keeping the click event, the one part read back.
// Colours and hover texts are accepted as the game's callers set them; nothing here shows them, so none are kept.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final ClickEvent clickEvent;

    private Style(ClickEvent clickEvent) {
        this.clickEvent = clickEvent;
    }

    public Style withColor(ChatFormatting color) { return this; }

    public Style withClickEvent(ClickEvent event) { return new Style(event); }

    public Style withHoverEvent(HoverEvent event) { return this; }

    public ClickEvent getClickEvent() { return clickEvent; }
}
