/*
 * Converts compact duration strings such as "1h30m" to seconds and back; parseSeconds accepts
 * units from weeks down to seconds, while format writes days at most, so parsing "1w" (604800)
 * formats as "7d".
 */
package io.github.jalrovia.manaslogger.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Duration {
    private static final Pattern UNIT = Pattern.compile("(\\d+)([wdhms])");

    public static long parseSeconds(String input) {
        if (input == null || input.isEmpty()) throw new IllegalArgumentException("Empty duration");

        // find() skips text it cannot match, so each match start is compared with the previous
        // match end to keep tokens contiguous from the start of the input.
        Matcher m = UNIT.matcher(input);
        long total = 0L;
        int last = 0;
        boolean any = false;

        while (m.find()) {
            // each unit token must directly follow the previous one, with nothing in between
            if (m.start() != last) throw new IllegalArgumentException("Invalid duration: " + input);
            long amount = Long.parseLong(m.group(1));
            String unit = m.group(2);
            long add = switch (unit) {
                case "w" -> amount * 7L * 86400L;
                case "d" -> amount * 86400L;
                case "h" -> amount * 3600L;
                case "m" -> amount * 60L;
                case "s" -> amount;
                default -> throw new IllegalArgumentException("Bad unit");
            };
            // Repeated units are summed, so "1h1h" yields 7200.
            total += add;
            last = m.end();
            any = true;
        }
        // Rejects input with no tokens or with trailing text, such as "5m3".
        if (!any || last != input.length()) throw new IllegalArgumentException("Invalid duration: " + input);
        return total;
    }

    public static String format(long seconds) {
        // Zero and negative values both format as "0s".
        if (seconds <= 0L) return "0s";
        StringBuilder sb = new StringBuilder();
        long rest = seconds;
        // Greedy split: 90061 gives 1d, 1h, 1m and 1s, and zero fields are omitted, so 90000
        // prints "1d1h".
        long d = rest / 86400L; rest %= 86400L;
        long h = rest / 3600L; rest %= 3600L;
        long m = rest / 60L; rest %= 60L;
        long s = rest;
        if (d > 0) sb.append(d).append('d');
        if (h > 0) sb.append(h).append('h');
        if (m > 0) sb.append(m).append('m');
        if (s > 0 || sb.isEmpty()) sb.append(s).append('s');
        return sb.toString();
    }
}
