// Stand-in for Minecraft's chat Component: styled text with appended siblings; getString() is the plain text.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    String getString();

    Style getStyle();
}
