// Stand-in for Tensura's spirit levels: a spirit's rank, which with an element names the spirit.
package io.github.jalrovia.tensura.spirit;

import java.util.Locale;
import net.minecraft.network.chat.Component;

public enum SpiritLevel {
    LESSER, GREATER;

    public Component getSpiritName(SpiritElement element) {
        return Component.literal(title(name()) + " " + title(element.name()) + " Spirit");
    }

    private static String title(String s) {
        return s.charAt(0) + s.substring(1).toLowerCase(Locale.ROOT);
    }
}
