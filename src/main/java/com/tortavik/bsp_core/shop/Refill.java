package com.tortavik.bsp_core.shop;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A refill schedule. minutes is used only by AFTER, day only by WEEKLY, and minuteOfDay (0 to
 * 1439) by DAILY and WEEKLY.
 */
public record Refill(Refill.Kind kind, long minutes, @Nullable DayOfWeek day, int minuteOfDay) {

    public enum Kind {
        NEVER, AFTER, DAILY, WEEKLY, ROTATION, SAME
    }

    public static final Refill NEVER = new Refill(Kind.NEVER, 0, null, 0);
    public static final Refill ROTATION = new Refill(Kind.ROTATION, 0, null, 0);
    public static final Refill SAME = new Refill(Kind.SAME, 0, null, 0);

    public static Refill after(long minutes) {
        // A zero or negative span means never refill.
        return minutes <= 0 ? NEVER : new Refill(Kind.AFTER, minutes, null, 0);
    }

    /** Patterns for {@link #parse}: a minute count with an optional unit, or a
     *  day word and a clock time. */
    private static final Pattern SPAN =
            Pattern.compile("(\\d{1,7})\\s*(m|min|mins|minutes?|h|hours?|d|days?)?");
    private static final Pattern AT =
            Pattern.compile("(?:every\\s+)?([a-z]+)\\s+(?:at\\s+)?(\\d{1,2}):(\\d{2})");

    /** Parses a refill setting: {@code never}/{@code off}/{@code 0}/empty,
     *  {@code rotation}, {@code same}, a span ({@code 30}, {@code 12h},
     *  {@code 7d}), a weekday plus a clock time ({@code mon 09:30}), or a
     *  daily time ({@code day 06:00} / {@code daily 06:00}); null when none
     *  of those. */
    @Nullable
    public static Refill parse(String text) {
        String s = text.trim().toLowerCase(Locale.ROOT);
        switch (s) {
            case "never", "off", "0", "" -> {
                return NEVER;
            }
            case "rotation", "each rotation" -> {
                return ROTATION;
            }
            case "same" -> {
                return SAME;
            }
            default -> {
            }
        }
        Matcher m = SPAN.matcher(s);
        if (m.matches()) {
            long n = Long.parseLong(m.group(1));
            String unit = m.group(2) == null ? "m" : m.group(2);
            // A bare number is minutes, so 12h gives 720 and 7d gives 10080. Seven digits keep the
            // product well inside a long. "0" is caught above, but "00" reaches after() and
            // becomes NEVER.
            return after(unit.startsWith("h") ? n * 60 : unit.startsWith("d") ? n * 1440 : n);
        }
        m = AT.matcher(s);
        if (m.matches()) {
            int h = Integer.parseInt(m.group(2));
            int min = Integer.parseInt(m.group(3));
            if (h > 23 || min > 59) return null;
            if (m.group(1).equals("day") || m.group(1).equals("daily")) {
                return new Refill(Kind.DAILY, 0, null, h * 60 + min);
            }
            var day = dayOf(m.group(1));
            return day == null ? null : new Refill(Kind.WEEKLY, 0, day, h * 60 + min);
        }
        return null;
    }

    @Nullable
    private static DayOfWeek dayOf(String word) {
        for (DayOfWeek d : DayOfWeek.values()) {
            String name = d.name().toLowerCase(Locale.ROOT);
            // Matches an exact name or a prefix of at least three letters, such as "tue" or
            // "tues". Shorter words match nothing.
            if (word.equals(name) || (word.length() >= 3 && name.startsWith(word))) return d;
        }
        return null;
    }

    /** The short text form: {@code 7d}, {@code monday 09:30},
     *  {@code day 06:00}, {@code rotation}, {@code same}, {@code never};
     *  readable again by {@link #parse}. */
    public String text() {
        return switch (kind) {
            case NEVER -> "never";
            case ROTATION -> "rotation";
            case SAME -> "same";
            // Uses the largest unit that divides evenly: 1440 gives "1d", 120 gives "2h", 90 gives
            // "90m".
            case AFTER -> minutes % 1440 == 0 ? minutes / 1440 + "d"
                    : minutes % 60 == 0 ? minutes / 60 + "h" : minutes + "m";
            case DAILY -> "day " + clock();
            case WEEKLY -> day.name().toLowerCase(Locale.ROOT) + " " + clock();
        };
    }

    public String clock() {
        return String.format(Locale.ROOT, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }

    public boolean fixedTime() {
        return kind == Kind.DAILY || kind == Kind.WEEKLY;
    }

    /** Start of the current period: the last boundary at or before
     *  {@code now} ({@code 0} when not a fixed time). */
    public long periodStart(long now, ZoneId zone) {
        var at = boundary(now, zone);
        return at == null ? 0 : at.toInstant().toEpochMilli();
    }

    /** The next boundary after {@code now} ({@code 0} when not a fixed
     *  time). */
    public long nextAt(long now, ZoneId zone) {
        var at = boundary(now, zone);
        // One period after the current start, so the result is always strictly after now.
        return at == null ? 0 : (kind == Kind.DAILY ? at.plusDays(1) : at.plusWeeks(1))
                .toInstant().toEpochMilli();
    }

    private @Nullable ZonedDateTime boundary(long now, ZoneId zone) {
        if (!fixedTime()) return null;
        var t = Instant.ofEpochMilli(now).atZone(zone);
        if (kind == Kind.DAILY) {
            var at = t.toLocalDate().atTime(minuteOfDay / 60, minuteOfDay % 60).atZone(zone);
            // If today's time is still ahead, the boundary is yesterday's. A boundary equal to now
            // counts as current. Example: at 05:00 with a 06:00 refill, the start is yesterday
            // 06:00.
            return at.isAfter(t) ? at.minusDays(1) : at;
        }
        var at = t.toLocalDate()
                .with(TemporalAdjusters.previousOrSame(day))
                .atTime(minuteOfDay / 60, minuteOfDay % 60).atZone(zone);
        // On the weekday itself but before the time, this steps back a full week.
        return at.isAfter(t) ? at.minusWeeks(1) : at;
    }

}
