// Stand-in for Architectury's EventFactory. Events are built on a java.lang.reflect.Proxy invoker:
//   createLoop(Listener.class)               - calls every listener in order; returns null (void listeners).
//   createEventResult(Listener.class)        - stops at the first listener whose EventResult is not pass and
//                                              returns it; EventResult.pass() when all pass.
//   createCompoundEventResult(Listener.class) - same with CompoundEventResult.
// Listener exceptions propagate to the caller of invoker().
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class EventFactory {
    private EventFactory() {}

    public static <T> Event<T> createLoop(Class<T> type) { return create(type, () -> null); }

    public static <T> Event<T> createEventResult(Class<T> type) { return create(type, EventResult::pass); }

    public static <T> Event<T> createCompoundEventResult(Class<T> type) { return create(type, CompoundEventResult::pass); }

    private static <T> Event<T> create(Class<T> type, Supplier<Object> fallback) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            method.setAccessible(true); // listener interfaces may be non-public
            for (T listener : listeners) {
                Object result;
                try {
                    result = method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (result instanceof EventResult r && r.isPresent()) return r;
                if (result instanceof CompoundEventResult<?> r && r.isPresent()) return r;
            }
            return fallback.get();
        }));
        return new Event<>() {
            public T invoker() { return invoker; }
            public void register(T listener) { listeners.add(listener); }
        };
    }
}
