// Stand-in for Architectury's CompoundEventResult: an EventResult plus an object (e.g. the resulting item).
package dev.architectury.event;

public final class CompoundEventResult<T> {
    private final EventResult result;
    private final T object;

    private CompoundEventResult(EventResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public static <T> CompoundEventResult<T> pass() { return new CompoundEventResult<>(EventResult.pass(), null); }

    public boolean isPresent() { return result.isPresent(); }

    public EventResult result() { return result; }

    public T object() { return object; }
}
