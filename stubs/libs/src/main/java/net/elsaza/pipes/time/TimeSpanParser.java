// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.time;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elsaza.pipes.PipeException;

// Parses the span part of a query, e.g. "since ts 100 until ts 200 #partial='5'", "from ts 100",
// "last 6 months", "(last 1 hour #forceRealTime) #extendhistory='1 year' #future", "now".
// Bounds: since/from/after <point>, until/to/before <point>, last/past <duration>, at <point>.
// Points: ts <epoch millis>, now [+|- <duration>], <duration> ago, <epoch millis>, ISO date or instant (UTC).
// Durations: [<amount>] <unit>, also glued as in 6months or 1h. Months and years are calendar ones, in UTC.
// Parentheses only group; flags anywhere are collected. An empty span, "now" or flags alone give a point now
// (PointSpan.NOW with the system clock, else a point at the parser clock's now).
public class TimeSpanParser {
    private static final Pattern GLUED_DURATION = Pattern.compile("(\\d+(?:\\.\\d+)?)([a-zA-Z]+)");
    private static final Map<String, ChronoUnit> UNITS = new HashMap<>();

    static {
        unit(ChronoUnit.MILLIS, "ms", "milli", "millis", "millisecond", "milliseconds");
        unit(ChronoUnit.SECONDS, "s", "sec", "secs", "second", "seconds");
        unit(ChronoUnit.MINUTES, "m", "min", "mins", "minute", "minutes");
        unit(ChronoUnit.HOURS, "h", "hr", "hrs", "hour", "hours");
        unit(ChronoUnit.DAYS, "d", "day", "days");
        unit(ChronoUnit.WEEKS, "w", "week", "weeks");
        unit(ChronoUnit.MONTHS, "mon", "month", "months");
        unit(ChronoUnit.YEARS, "y", "yr", "yrs", "year", "years");
    }

    private static void unit(ChronoUnit unit, String... names) {
        for (String name : names)
            UNITS.put(name, unit);
    }

    private final Clock clock;

    public TimeSpanParser() {
        this(Clock.SYSTEM);
    }

    public TimeSpanParser(Clock clock) {
        this.clock = clock;
    }

    public TimeSpan parse(String text) throws PipeException {
        return new Run(text, clock.now(), clock == Clock.SYSTEM).parse();
    }

    private enum Kind { OPEN, CLOSE, FLAG, WORD }

    private static final class Token {
        final Kind kind;
        final String text;
        final String value;

        Token(Kind kind, String text, String value) {
            this.kind = kind;
            this.text = text;
            this.value = value;
        }
    }

    private static final class Run {
        private final String source;
        private final long now;
        private final boolean systemClock;
        private final List<Token> tokens;
        private final Map<String, String> flags = new LinkedHashMap<>();
        private int pos;
        private Long begin;
        private Long end;
        private Long at;

        Run(String source, long now, boolean systemClock) throws PipeException {
            this.source = source;
            this.now = now;
            this.systemClock = systemClock;
            this.tokens = tokenize(source);
        }

        TimeSpan parse() throws PipeException {
            items(0);
            if (at != null) {
                if (begin != null || end != null)
                    throw error("'at' cannot be used with other bounds");
                return new PointSpan(at, flags);
            }
            if (begin == null && end == null) {
                if (!systemClock)
                    return new PointSpan(now, flags);
                return flags.isEmpty() ? PointSpan.NOW : new PointSpan(null, flags);
            }
            long b = begin != null ? begin : TimeSpan.NO_BEGIN;
            long e = end != null ? end : TimeSpan.NO_END;
            if (b > e)
                throw error("span begins after it ends");
            return new TimeSpan(b, e, flags);
        }

        private void items(int depth) throws PipeException {
            while (pos < tokens.size()) {
                Token token = tokens.get(pos);
                switch (token.kind) {
                    case OPEN:
                        pos++;
                        items(depth + 1);
                        if (pos >= tokens.size() || tokens.get(pos).kind != Kind.CLOSE)
                            throw error("missing ')'");
                        pos++;
                        break;
                    case CLOSE:
                        if (depth == 0)
                            throw error("unexpected ')'");
                        return;
                    case FLAG:
                        pos++;
                        flags.put(token.text, token.value);
                        break;
                    default:
                        pos++;
                        item(token.text);
                }
            }
        }

        private void item(String word) throws PipeException {
            switch (word.toLowerCase(Locale.ROOT)) {
                case "since":
                case "from":
                case "after":
                    begin = point();
                    break;
                case "until":
                case "to":
                case "before":
                    end = point();
                    break;
                case "last":
                case "past":
                    begin = shift(now, duration(true), -1);
                    break;
                case "at":
                    at = point();
                    break;
                case "now":
                    break;
                default:
                    throw error("unexpected '" + word + "'");
            }
        }

        private long point() throws PipeException {
            String word = nextWord("a point in time");
            String lower = word.toLowerCase(Locale.ROOT);
            if (lower.equals("ts"))
                return number(nextWord("a timestamp"));
            if (lower.equals("now")) {
                String sign = peekWord();
                if ("-".equals(sign) || "+".equals(sign)) {
                    pos++;
                    return shift(now, duration(false), sign.equals("-") ? -1 : 1);
                }
                return now;
            }
            if (isDurationStart(word)) {
                pos--;
                Duration duration = duration(false);
                String ago = nextWord("'ago'");
                if (!ago.equalsIgnoreCase("ago"))
                    throw error("expected 'ago' but got '" + ago + "'");
                return shift(now, duration, -1);
            }
            if (isNumber(word))
                return number(word);
            return date(word);
        }

        private boolean isDurationStart(String word) {
            if (GLUED_DURATION.matcher(word).matches() && UNITS.containsKey(glued(word)[1]))
                return true;
            String next = peekWord();
            return isNumber(word) && next != null && UNITS.containsKey(next.toLowerCase(Locale.ROOT));
        }

        // [<amount>] <unit>; the amount may be left out (meaning 1) only when allowed.
        private Duration duration(boolean amountOptional) throws PipeException {
            String word = nextWord("a duration");
            Matcher glued = GLUED_DURATION.matcher(word);
            if (glued.matches() && UNITS.containsKey(glued.group(2).toLowerCase(Locale.ROOT)))
                return new Duration(decimal(glued.group(1)), UNITS.get(glued.group(2).toLowerCase(Locale.ROOT)));
            if (isNumber(word)) {
                String unit = nextWord("a time unit");
                ChronoUnit chrono = UNITS.get(unit.toLowerCase(Locale.ROOT));
                if (chrono == null)
                    throw error("unknown time unit '" + unit + "'");
                return new Duration(decimal(word), chrono);
            }
            ChronoUnit chrono = UNITS.get(word.toLowerCase(Locale.ROOT));
            if (chrono != null && amountOptional)
                return new Duration(BigDecimal.ONE, chrono);
            throw error("expected a duration but got '" + word + "'");
        }

        private long shift(long base, Duration duration, int sign) throws PipeException {
            BigDecimal amount = duration.amount;
            if (duration.unit == ChronoUnit.MONTHS || duration.unit == ChronoUnit.YEARS) {
                long whole;
                try {
                    whole = amount.longValueExact();
                } catch (ArithmeticException e) {
                    throw error("months and years need a whole amount");
                }
                ZonedDateTime time = Instant.ofEpochMilli(base).atZone(ZoneOffset.UTC);
                return time.plus(sign * whole, duration.unit).toInstant().toEpochMilli();
            }
            BigDecimal millis = amount.multiply(BigDecimal.valueOf(duration.unit.getDuration().toMillis()));
            return base + sign * millis.longValue();
        }

        private long number(String word) throws PipeException {
            try {
                return new BigDecimal(word).longValue();
            } catch (NumberFormatException e) {
                throw error("expected a number but got '" + word + "'");
            }
        }

        private BigDecimal decimal(String word) throws PipeException {
            try {
                return new BigDecimal(word);
            } catch (NumberFormatException e) {
                throw error("expected a number but got '" + word + "'");
            }
        }

        private long date(String word) throws PipeException {
            try {
                return Instant.parse(word).toEpochMilli();
            } catch (DateTimeParseException ignore) {
            }
            try {
                return LocalDateTime.parse(word).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException ignore) {
            }
            try {
                return LocalDate.parse(word).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            } catch (DateTimeParseException ignore) {
            }
            throw error("expected a point in time but got '" + word + "'");
        }

        private String nextWord(String expected) throws PipeException {
            if (pos >= tokens.size() || tokens.get(pos).kind != Kind.WORD)
                throw error("expected " + expected);
            return tokens.get(pos++).text;
        }

        private String peekWord() {
            if (pos >= tokens.size() || tokens.get(pos).kind != Kind.WORD)
                return null;
            return tokens.get(pos).text;
        }

        private PipeException error(String message) {
            return new PipeException("Invalid span '%s': %s", source, message);
        }

        private static boolean isNumber(String word) {
            return word.matches("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");
        }

        private static String[] glued(String word) {
            Matcher m = GLUED_DURATION.matcher(word);
            m.matches();
            return new String[]{m.group(1), m.group(2).toLowerCase(Locale.ROOT)};
        }

        private static List<Token> tokenize(String text) throws PipeException {
            List<Token> tokens = new ArrayList<>();
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(') {
                    tokens.add(new Token(Kind.OPEN, "(", null));
                    i++;
                } else if (c == ')') {
                    tokens.add(new Token(Kind.CLOSE, ")", null));
                    i++;
                } else if (c == '#') {
                    int start = ++i;
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'))
                        i++;
                    if (i == start)
                        throw new PipeException("Invalid span '%s': flag without a name", text);
                    String name = text.substring(start, i);
                    String value = "";
                    int j = i;
                    while (j < n && Character.isWhitespace(text.charAt(j)))
                        j++;
                    if (j < n && text.charAt(j) == '=') {
                        j++;
                        while (j < n && Character.isWhitespace(text.charAt(j)))
                            j++;
                        StringBuilder sb = new StringBuilder();
                        if (j < n && (text.charAt(j) == '\'' || text.charAt(j) == '"')) {
                            char quote = text.charAt(j++);
                            while (j < n && text.charAt(j) != quote) {
                                if (text.charAt(j) == '\\' && j + 1 < n)
                                    j++;
                                sb.append(text.charAt(j++));
                            }
                            if (j >= n)
                                throw new PipeException("Invalid span '%s': unterminated flag value", text);
                            j++;
                        } else {
                            while (j < n && !isBreak(text.charAt(j)))
                                sb.append(text.charAt(j++));
                        }
                        value = sb.toString();
                        i = j;
                    }
                    tokens.add(new Token(Kind.FLAG, name, value));
                } else if (c == '\'' || c == '"') {
                    throw new PipeException("Invalid span '%s': unexpected quote at %s", text, i);
                } else {
                    int start = i;
                    while (i < n && !isBreak(text.charAt(i)))
                        i++;
                    tokens.add(new Token(Kind.WORD, text.substring(start, i), null));
                }
            }
            return tokens;
        }

        private static boolean isBreak(char c) {
            return Character.isWhitespace(c) || c == '(' || c == ')' || c == '#';
        }
    }

    private static final class Duration {
        final BigDecimal amount;
        final ChronoUnit unit;

        Duration(BigDecimal amount, ChronoUnit unit) {
            this.amount = amount;
            this.unit = unit;
        }
    }
}
