// Stand-in for ManasCore's Changeable: a mutable holder that event listeners may read or replace.
package io.github.jalrovia.manascore.network.api.util;

public class Changeable<T> {
    private T value;

    private Changeable(T value) {
        this.value = value;
    }

    public static <T> Changeable<T> of(T value) {
        return new Changeable<>(value);
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
