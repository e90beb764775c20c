// Stand-in for ManasCore's Changeable: the holder of a value an event passes to its listeners.
package io.github.jalrovia.manascore.network.api.util;

public class Changeable<T> {
    private final T value;

    private Changeable(T value) {
        this.value = value;
    }

    public static <T> Changeable<T> of(T value) {
        return new Changeable<>(value);
    }

    public T get() {
        return value;
    }
}
