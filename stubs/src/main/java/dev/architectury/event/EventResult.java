// Stand-in for Architectury's EventResult: pass (go on) or interrupt with an optional true/false value.
package dev.architectury.event;

public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult TRUE = new EventResult(true, true);
    private static final EventResult FALSE = new EventResult(true, false);

    private final boolean interrupts;
    private final Boolean value;

    private EventResult(boolean interrupts, Boolean value) {
        this.interrupts = interrupts;
        this.value = value;
    }

    public static EventResult pass() { return PASS; }

    public static EventResult interruptTrue() { return TRUE; }

    public static EventResult interruptFalse() { return FALSE; }

    /** True when this result stops further listeners. */
    public boolean isPresent() { return interrupts; }

    public Boolean value() { return value; }

    public boolean isTrue() { return Boolean.TRUE.equals(value); }

    public boolean isFalse() { return Boolean.FALSE.equals(value); }

    @Override
    public String toString() { return interrupts ? "interrupt(" + value + ")" : "pass"; }
}
