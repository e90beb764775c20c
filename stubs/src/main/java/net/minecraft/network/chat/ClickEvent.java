// Stand-in for Minecraft's ClickEvent: what clicking a chat text does (e.g. suggest a command); its value is read back.
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action { SUGGEST_COMMAND }

    private final String value;

    public ClickEvent(Action action, String value) {
        this.value = value;
    }

    public String getValue() { return value; }
}
