// Stand-in for Minecraft's block-state Property: a named property with its possible values (the first is the default).
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Direction;

public final class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    private Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public static Property<Direction> direction(String name, Direction... values) {
        return new Property<>(name, List.of(values));
    }

    public static Property<Boolean> bool(String name, boolean dflt) {
        return new Property<>(name, List.of(dflt, !dflt));
    }

    /**
     * There are no range checks, while the game rejects a negative min or a max not above min;
     * here min greater than max gives no values.
     */
    public static Property<Integer> integer(String name, int min, int max) {
        List<Integer> v = new ArrayList<>();
        for (int i = min; i <= max; i++) v.add(i);
        return new Property<>(name, v);
    }

    public String getName() { return name; }

    public List<T> getPossibleValues() { return values; }

    public T defaultValue() { return values.get(0); }

    public String getName(T value) { return String.valueOf(value); }

    public Optional<T> getValue(String text) {
        for (T v : values) if (getName(v).equals(text)) return Optional.of(v);
        return Optional.empty();
    }

    @Override public String toString() { return name; }
}
