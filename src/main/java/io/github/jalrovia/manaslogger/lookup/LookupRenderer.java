/*
 * Turns a list of lookup rows into chat Components for one page: a header, one line per row on
 * that page, and a footer naming the page command when more than one page exists. render clamps
 * the requested page, then builds each row as time, actor, verb, material, quantity, source,
 * ability and location segments, in that order. The per-action helpers each map the action id
 * through Action.fromId to a verb, colour, connector or visibility flag, and fall back to a fixed
 * default if that lookup throws. Material text is split by appendColoredSegments and
 * appendWordTokens so quoted and value-like words take the action's colour while structural words
 * stay white.
 */
package io.github.jalrovia.manaslogger.lookup;

import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.util.Duration;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import static java.lang.String.format;

/**
 * Renders {@link LookupResult} rows into clickable Components with a
 * short description.
 */
public class LookupRenderer {
    /**
     * Rows per page used by the two-argument render.
     */
    private static final int DEFAULT_PAGE_SIZE = 8;

    public static List<Component> render(List<LookupResult> rows, int page) {
        return render(rows, page, DEFAULT_PAGE_SIZE);
    }

    /**
     * pageSize must be at least 1, since the page count below divides by it.
     */
    public static List<Component> render(List<LookupResult> rows, int page, int pageSize) {
        // Returning early here also keeps totalPages from being 0, which would let the clamp below
        // produce page 0 and a negative start index.
        if (rows.isEmpty())
            return List.of(Component.literal("No matching entries.").withStyle(ChatFormatting.GRAY));

        int total = rows.size();
        // Ceiling division: 17 rows at a page size of 8 gives (17 + 7) / 8 = 3 pages.
        int totalPages = (total + pageSize - 1) / pageSize;
        // Out-of-range requests are clamped rather than rejected: page 0 or below becomes 1, and
        // page 5 of 3 becomes 3.
        page = Math.max(1, Math.min(page, totalPages));
        // For page 3 of 17 rows at size 8, start is 16 and end is min(24, 17) = 17, so the last
        // page holds a single row.
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, total);

        List<Component> out = new ArrayList<>();
        out.add(Component.literal(
                format("--- ManasLogger lookup (page %d/%d, %d entries) ---", page, totalPages, total))
                .withStyle(ChatFormatting.AQUA));

        // The clock is read once so every age on the page is measured from the same instant.
        long now = System.currentTimeMillis();
        DateTimeFormatter stamp = DateTimeFormatter.ofPattern("HH:mm - d/M/yyyy");

        for (int i = start; i < end; i++) {
            LookupResult r = rows.get(i);

            // Relative time (hover shows absolute)
            long ageSec = (now - r.timeMs()) / 1000L;
            // Integer division drops the fractional second, so an entry 1999 ms old reads as 1
            // second.
            String age = Duration.format(ageSec) + " ago";
            // The absolute time uses the server JVM's default zone, not the viewer's.
            LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(r.timeMs()), ZoneId.systemDefault());
            String absTime = "[" + ldt.format(stamp) + "]";

            // The amount is passed because container transactions pick their verb from its sign.
            String verb = verbFor(r.actionId(), r.amount());

            // Time segment, hover shows absolute time [HH:mm - d/M/yyyy]
            MutableComponent timeComp = Component.literal(age + " ")
                    .withStyle(base -> base.withColor(ChatFormatting.GRAY)
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    Component.literal(absTime).withStyle(ChatFormatting.YELLOW))));

            // A UUID hover is offered only when a UUID exists and the name does not start with
            // '#'; the null check runs first, so userName is not read when the UUID is null.
            boolean isPlayer = r.userUuid() != null && !r.userName().startsWith("#");

            // Actor segment — hover shows the player's UUID (when known)
            MutableComponent userComp = Component.literal(r.userName()).withStyle(base -> {
                Style s = base.withColor(ChatFormatting.YELLOW);
                if (isPlayer) {
                    s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            Component.literal("UUID: " + r.userUuid()).withStyle(ChatFormatting.GRAY)));
                }
                return s;
            });

            // append mutates and returns timeComp, so line and timeComp are the same object and
            // every later append lands on it.
            MutableComponent line = timeComp.append(userComp)
                    .append(Component.literal(" " + verb).withStyle(ChatFormatting.WHITE));

            // Material / target (block, entity, item, chat message, …)
            String material = r.materialName();
            // Join, quit, server start and server stop rows show no material, and neither does a
            // null or empty material.
            if (showMaterial(r.actionId()) && material != null && !material.isEmpty()) {
                line.append(Component.literal(" "));
                appendColoredSegments(line, material, materialColor(r.actionId()));
            }

            // Quantity, shown as "xN"; a zero amount shows no quantity.
            int absAmount = Math.abs(r.amount());
            // The sign is dropped here: a withdrawal of -5 shows as "x5", and the direction is
            // carried by the verb "withdrew".
            if (absAmount > 0)
                line.append(Component.literal(" x" + absAmount).withStyle(ChatFormatting.YELLOW));

            // Source — context-aware connector (with X, by Y, via Z, …)
            if (r.sourceEntity() != null) {
                // For example, a hopper push renders as "pushed <item> into <source>".
                String connector = sourceConnectorFor(r.actionId());
                line.append(Component.literal(" " + connector + " ").withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(r.sourceEntity()).withStyle(sourceColor(r.actionId())));
            }

            // Ability that caused the event, if any.
            if (r.ability() != null && !r.ability().isEmpty()) {
                line.append(Component.literal(" via ").withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(r.ability()).withStyle(ChatFormatting.DARK_AQUA));
            }

            // Coordinates + teleport command suggestion (clickable)
            String tpCmd = format("/execute in %s run tp @p %d %d %d",
                    r.worldName(), r.x(), r.y(), r.z());
            // SUGGEST_COMMAND only fills the clicker's chat box with the teleport command; nothing
            // runs until they send it, and @p picks the player nearest the command source.
            MutableComponent locComp = Component.literal(format(" @ %d %d %d", r.x(), r.y(), r.z()))
                    .withStyle(base -> base.withColor(ChatFormatting.GRAY)
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    Component.literal(format("[x%d y%d z%d | %s]", r.x(), r.y(), r.z(), r.worldName()))
                                            .append("\nClick to teleport to the location.")
                                            .withStyle(ChatFormatting.GREEN)))
                            .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, tpCmd)));
            line.append(locComp);

            out.add(line);
        }

        // The footer is added only when more than one page exists.
        if (totalPages > 1) {
            out.add(Component.literal(
                    format("Use /manaslogger page <1-%d> for more.", totalPages))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return out;
    }

    /**
     * Append {@code text} (an item/block/entity subject) to {@code line}. Anything inside a
     * {@code "…"} pair is one whole segment in {@code valueColor}; the text outside quotes is
     * coloured word by word via {@link #appendWordTokens}.
     */
    private static void appendColoredSegments(MutableComponent line, String text, ChatFormatting valueColor) {
        // Trace for the text stone "my chest" x: the word run "stone " goes to appendWordTokens,
        // then my chest is appended as one value segment without its quotes, then the remaining "
        // x" is split word by word.
        int i = 0, length = text.length();
        while (i < length) {
            if (text.charAt(i) == '"') {
                int end = text.indexOf('"', i + 1);
                // An unclosed quote runs to the end of the text as one value segment, and i
                // becomes length + 1, which ends the loop.
                if (end < 0) end = length;
                line.append(Component.literal(text.substring(i + 1, Math.min(end, length))).withStyle(valueColor));
                // Without the + 1, the next pass would start on the closing quote and treat it as
                // an opening one.
                i = end + 1;                                 // skip past the closing quote
            } else {
                int next = text.indexOf('"', i);
                if (next < 0) next = length;
                appendWordTokens(line, text.substring(i, next), valueColor);
                // i now sits on a quote (or at the end), so the next pass takes the quoted branch.
                i = next;
            }
        }
    }

    /** Word-by-word within a quote-free run: value words in {@code valueColor}, structural words and whitespace in white. */
    private static void appendWordTokens(MutableComponent line, String text, ChatFormatting valueColor) {
        int i = 0, length = text.length();
        while (i < length) {
            char c = text.charAt(i);
            // Whitespace runs become their own white components, so the original spacing is kept
            // exactly.
            if (Character.isWhitespace(c)) {
                int j = i;
                while (j < length && Character.isWhitespace(text.charAt(j))) j++;
                line.append(Component.literal(text.substring(i, j)).withStyle(ChatFormatting.WHITE));
                i = j;
            } else {
                int j = i;
                while (j < length && !Character.isWhitespace(text.charAt(j))) j++;
                String tok = text.substring(i, j);
                ChatFormatting color = isValueToken(tok) ? valueColor : ChatFormatting.WHITE;
                line.append(Component.literal(tok).withStyle(color));
                i = j;
            }
        }
    }

    /** True for the log payload (ids, numbers, amounts, names); false for structural prose words. */
    private static boolean isValueToken(String tok) {
        if (tok.isEmpty()) return false;
        // Namespaced ids such as minecraft:stone count as values.
        if (tok.indexOf(':') >= 0) return true;              // namespaced id
        char c0 = tok.charAt(0);
        if (c0 == '\'') return true;                         // single-quoted value
        if (Character.isDigit(c0)) return true;              // number
        if (c0 == '-' && tok.length() > 1 && Character.isDigit(tok.charAt(1))) return true; // negative number
        // Matches amounts such as (+3) or (-2); a token like (x does not match.
        if (c0 == '(' && tok.length() > 1) {                 // parenthesised numeric amounts
            char c1 = tok.charAt(1);
            if (Character.isDigit(c1) || c1 == '-' || c1 == '+') return true;
        }
        // The fallback is an all-caps test: "TNT" is a value, "Hello" is not, and tokens without
        // letters, such as "-", stay white because anyLetter remains false.
        boolean anyLetter = false, allUpper = true;
        for (int k = 0; k < tok.length(); k++) {
            char ch = tok.charAt(k);
            if (Character.isLetter(ch)) {
                anyLetter = true;
                if (Character.isLowerCase(ch)) { allUpper = false; break; }
            }
        }
        return anyLetter && allUpper;                        // all-caps token
    }

    /**
     * Colour of the material / target segment. Entity-targeting actions are yellow;
     * everything else is dark aqua.
     */
    private static ChatFormatting materialColor(int actionId) {
        // If Action.fromId throws for an unknown id, the material falls back to dark aqua.
        try {
            return switch (Action.fromId(actionId)) {
                // entity targets are yellow
                case ENTITY_KILL, TENSURA_POSSESSION, TENSURA_FORCE_TAME,
                     TENSURA_NAMING, TENSURA_SPIRITUAL_HURT -> ChatFormatting.YELLOW;
                default -> ChatFormatting.DARK_AQUA;
            };
        } catch (Exception e) {
            return ChatFormatting.DARK_AQUA;
        }
    }

    /** Colour of the {@code with/from/by <source>} segment. */
    private static ChatFormatting sourceColor(int actionId) {
        try {
            return switch (Action.fromId(actionId)) {
                // Death and effect rows colour their source yellow; every other action uses dark
                // aqua.
                case SESSION_DEATH, EFFECT_ADDED -> ChatFormatting.YELLOW;
                default -> ChatFormatting.DARK_AQUA;
            };
        } catch (Exception e) {
            return ChatFormatting.DARK_AQUA;
        }
    }

    /**
     * This switch expression has no default, so it must list every Action constant to compile; a
     * new constant needs a case added here.
     */
    private static String verbFor(int actionId, int amount) {
        try {
            return switch (Action.fromId(actionId)) {
                case BLOCK_BREAK -> "broke";
                case BLOCK_PLACE -> "placed";
                case BLOCK_CLICK -> "clicked";
                case BLOCK_EXPLODE -> "exploded";
                case TNT_PRIME -> "primed";
                case CONTAINER_OPEN -> "opened";
                case CONTAINER_CLOSE -> "closed";
                // An amount of 0 counts as a deposit.
                case CONTAINER_TRANSACTION -> amount >= 0 ? "deposited" : "withdrew";
                case HOPPER_PUSH -> "pushed";
                case HOPPER_PULL -> "pulled";
                case ITEM_DROP -> "dropped";
                case ITEM_PICKUP -> "picked up";
                case ITEM_CONSUME -> "consumed";
                case BUCKET_FILL -> "scooped";
                case BUCKET_EMPTY -> "emptied";
                case SIGN_EDIT -> "edited sign to";
                case CHAT -> "said";
                case COMMAND -> "ran";
                case SESSION_JOIN -> "joined";
                case SESSION_QUIT -> "left";
                case DIMENSION_CHANGE -> "warped to";
                case HANGING_PLACE -> "placed";
                case HANGING_REMOVE -> "removed";
                case ENTITY_KILL -> "killed";
                case PROJECTILE_LAUNCH -> "launched";
                case SESSION_DEATH -> "died to";
                case SERVER_START -> "started";
                case SERVER_STOP -> "stopped";
                case EFFECT_ADDED -> "was given";
                case TENSURA_POSSESSION -> "possessed";
                case TENSURA_ENERGY_DRAIN -> "drained";
                case TENSURA_FORCE_TAME -> "force-tamed";
                case TENSURA_SPIRITUAL_HURT -> "spiritually hurt";
                case TENSURA_AWAKENING -> "awakened";
                // tensura or tensura addon related
                case TENSURA_WARP -> "warped";
                case TENSURA_DIMENSION_TRAVEL -> "traveled";
                case TENSURA_SKILL_PLUNDER -> "plundered";
                case TENSURA_NAMING -> "named";
                case TENSURA_SPIRIT_UPDATE -> "contracted";
                case TENSURA_SKILL_GRIEF -> "griefed";
                //manascore related
                case MANASCORE_SKILL_UNLOCK -> "unlocked";
                case MANASCORE_RACE_SET -> "set race";
                case MANASCORE_RACE_ABILITY -> "activated ability of";
            };
        } catch (Exception e) {
            // Ids that fromId cannot resolve show the raw number, for example "did (#99)".
            return "did (#" + actionId + ")";
        }
    }

    /** False for events that have no material / target to show. */
    private static boolean showMaterial(int actionId) {
        try {
            return switch (Action.fromId(actionId)) {
                // These four actions have no subject, so the material segment is hidden for them.
                case SESSION_JOIN, SESSION_QUIT, SERVER_START, SERVER_STOP -> false;
                default -> true;
            };
        } catch (Exception e) {
            return true;
        }
    }

    /** The right connector between the verb/target and the source entity, per action. */
    private static String sourceConnectorFor(int actionId) {
        try {
            // The connector sits between the target and the source, giving e.g. "died to <x> by
            // <source>" or "withdrew <item> in <source>".
            return switch (Action.fromId(actionId)) {
                case SESSION_DEATH -> "by";
                case EFFECT_ADDED -> "by";
                case BLOCK_EXPLODE -> "with";
                // container operations
                case CONTAINER_TRANSACTION -> "in";
                case HOPPER_PUSH -> "into";
                case HOPPER_PULL -> "from";
                case TENSURA_SKILL_GRIEF -> "via";
                default -> "with";
            };
        } catch (Exception e) {
            return "with";
        }
    }
}
