// Stand-in for Minecraft's chat Style: an immutable colour, click event and hover event.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    private final ChatFormatting color;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public Style withColor(ChatFormatting color) { return new Style(color, clickEvent, hoverEvent); }

    public Style withClickEvent(ClickEvent event) { return new Style(color, event, hoverEvent); }

    public Style withHoverEvent(HoverEvent event) { return new Style(color, clickEvent, event); }

    /**
     * Returns the ChatFormatting itself; Minecraft's Style returns a TextColor.
     */
    public ChatFormatting getColor() { return color; }

    public ClickEvent getClickEvent() { return clickEvent; }

    public HoverEvent getHoverEvent() { return hoverEvent; }
}
