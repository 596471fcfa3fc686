// Stand-in for the framework's validation error: a check that failed, with the message the user sees.
package cn.cerc.mis.core;

public class DataValidateException extends Exception {

    public DataValidateException(String message) {
        super(message);
    }

    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }
}
