// Stand-in for the framework's date-time value: a second-precision local time, printed yyyy-MM-dd HH:mm:ss.
package cn.cerc.db.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class Datetime {
    public enum DateType {
        Year, Month, Day, Hour, Minute, Second
    }

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final LocalDateTime value;

    public Datetime() {
        this(LocalDateTime.now());
    }

    public Datetime(long millis) {
        this(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    public Datetime(String text) {
        this(text.length() <= 10 ? LocalDate.parse(text).atStartOfDay()
                : LocalDateTime.parse(text.substring(0, Math.min(19, text.length())).replace('T', ' '), FORMAT));
    }

    public Datetime(LocalDateTime value) {
        this.value = value.truncatedTo(ChronoUnit.SECONDS);
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    public Datetime toMonthBof() {
        return new Datetime(value.toLocalDate().withDayOfMonth(1).atStartOfDay());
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

    @Override
    public String toString() {
        return value.format(FORMAT);
    }
}
