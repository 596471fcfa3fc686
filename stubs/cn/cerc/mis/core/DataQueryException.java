// Stand-in for the framework's query error: a lookup that found nothing or too much, with a formatted message.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataQueryException extends DataException {

    public DataQueryException(String message, Object... args) {
        super(args.length > 0 ? String.format(message, args) : message);
    }
}
