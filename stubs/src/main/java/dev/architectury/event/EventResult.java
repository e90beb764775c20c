// Stand-in for Architectury's EventResult: pass (go on) or interrupt with a true/false value.
package dev.architectury.event;

public final class EventResult {
    private static final EventResult PASS = new EventResult(null);
    private static final EventResult FALSE = new EventResult(false);

    private final Boolean value;

    private EventResult(Boolean value) {
        this.value = value;
    }

    public static EventResult pass() { return PASS; }

    public static EventResult interruptFalse() { return FALSE; }

    /** True when this result stops further listeners. */
    public boolean isPresent() { return value != null; }

    public boolean isFalse() { return Boolean.FALSE.equals(value); }
}
