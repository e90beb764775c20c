// Stand-in for Architectury's Event: a list of listeners and an invoker that calls them (see EventFactory).
package dev.architectury.event;

public interface Event<T> {
    T invoker();

    void register(T listener);
}
