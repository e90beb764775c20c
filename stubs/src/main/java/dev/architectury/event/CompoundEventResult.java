// Stand-in for Architectury's CompoundEventResult: the EventResult of listeners that may also hand back an object
// (e.g. the bucket item); only pass is used here.
package dev.architectury.event;

public final class CompoundEventResult<T> {
    private final EventResult result;

    private CompoundEventResult(EventResult result) {
        this.result = result;
    }

    public static <T> CompoundEventResult<T> pass() { return new CompoundEventResult<>(EventResult.pass()); }

    public boolean isPresent() { return result.isPresent(); }
}
