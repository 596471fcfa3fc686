// Stand-in for the framework's validation error: a check that failed, with the message the user sees.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataValidateException extends DataException {

    public DataValidateException(String message) {
        super(message);
    }

    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }

    /** Stops when the value equals the given one. */
    public static void stopRun(String message, Object value, Object current) throws DataValidateException {
        stopRun(message, java.util.Objects.equals(value, current));
    }
}
