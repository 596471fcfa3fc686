// Stand-in for the framework's date-time value: a second-precision local time, printed yyyy-MM-dd HH:mm:ss.
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Datetime implements Comparable<Datetime> {
    public enum DateType {
        Year, Month, Day, Hour, Minute, Second
    }

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // the empty value (as read from an empty field)
    private static final LocalDateTime EMPTY = LocalDate.EPOCH.atStartOfDay();
    private static final Pattern TEXT = Pattern
            .compile("(\\d{4})[-/]?(\\d{1,2})(?:[-/]?(\\d{1,2}))?(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?.*");
    private final LocalDateTime value;

    public Datetime() {
        this(LocalDateTime.now());
    }

    /** yyyy-MM-dd[ HH:mm[:ss]], yyyy/MM/dd, yyyyMMdd or yyyyMM (first of the month); empty text is the empty value. */
    public Datetime(String text) {
        this(parse(text));
    }

    public Datetime(LocalDateTime value) {
        this.value = value.truncatedTo(ChronoUnit.SECONDS);
    }

    private static LocalDateTime parse(String text) {
        if (text == null || text.isBlank())
            return EMPTY;
        Matcher m = TEXT.matcher(text.trim());
        if (!m.matches())
            throw new IllegalArgumentException("not a date: " + text);
        return LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                m.group(3) == null ? 1 : Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    public boolean isEmpty() {
        return value.equals(EMPTY);
    }

    public int getYear() {
        return value.getYear();
    }

    public int get(DateType type) {
        return switch (type) {
            case Year -> value.getYear();
            case Month -> value.getMonthValue();
            case Day -> value.getDayOfMonth();
            case Hour -> value.getHour();
            case Minute -> value.getMinute();
            case Second -> value.getSecond();
        };
    }

    public String getDate() {
        return value.toLocalDate().toString();
    }

    public String getYearMonth() {
        return format("yyyyMM");
    }

    public String format(String pattern) {
        return value.format(DateTimeFormatter.ofPattern(pattern));
    }

    public Datetime toMonthBof() {
        return new Datetime(value.toLocalDate().withDayOfMonth(1).atStartOfDay());
    }

    /** The last second of the month. */
    public Datetime toMonthEof() {
        LocalDate date = value.toLocalDate();
        return new Datetime(date.withDayOfMonth(date.lengthOfMonth()).atTime(23, 59, 59));
    }

    public Datetime toDayStart() {
        return new Datetime(value.toLocalDate().atStartOfDay());
    }

    public Datetime toDayEnd() {
        return new Datetime(value.toLocalDate().atTime(23, 59, 59));
    }

    public FastDate toFastDate() {
        return new FastDate(value);
    }

    public Datetime inc(DateType type, int offset) {
        return new Datetime(plus(type, offset));
    }

    protected LocalDateTime plus(DateType type, int offset) {
        return switch (type) {
            case Year -> value.plusYears(offset);
            case Month -> value.plusMonths(offset);
            case Day -> value.plusDays(offset);
            case Hour -> value.plusHours(offset);
            case Minute -> value.plusMinutes(offset);
            case Second -> value.plusSeconds(offset);
        };
    }

    /** This value less the other, in whole units of type (calendar days, months or years for those). */
    public long subtract(DateType type, Datetime other) {
        LocalDate from = other.value.toLocalDate();
        LocalDate to = value.toLocalDate();
        return switch (type) {
            case Year -> ChronoUnit.YEARS.between(from, to);
            case Month -> ChronoUnit.MONTHS.between(from, to);
            case Day -> ChronoUnit.DAYS.between(from, to);
            case Hour -> ChronoUnit.HOURS.between(other.value, value);
            case Minute -> ChronoUnit.MINUTES.between(other.value, value);
            case Second -> ChronoUnit.SECONDS.between(other.value, value);
        };
    }

    @Override
    public int compareTo(Datetime other) {
        return Integer.signum(value.compareTo(other.value));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Datetime item && value.equals(item.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return isEmpty() ? "" : value.format(FORMAT);
    }
}
