// Stand-in for the framework's date value: a Datetime at the start of its day, printed yyyy-MM-dd.
package cn.cerc.db.core;

import java.time.LocalDateTime;

public class FastDate extends Datetime {

    public FastDate() {
        this(LocalDateTime.now());
    }

    public FastDate(String text) {
        this(new Datetime(text).asLocalDateTime());
    }

    public FastDate(LocalDateTime value) {
        super(value.toLocalDate().atStartOfDay());
    }

    @Override
    public FastDate inc(DateType type, int offset) {
        return new FastDate(plus(type, offset));
    }

    @Override
    public FastDate toMonthBof() {
        return super.toMonthBof().toFastDate();
    }

    @Override
    public FastDate toMonthEof() {
        return super.toMonthEof().toFastDate();
    }

    @Override
    public String toString() {
        return isEmpty() ? "" : getDate();
    }
}
