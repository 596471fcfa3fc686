// Stand-in for the framework's checked data exception: a failure with a message for the user.
package cn.cerc.db.core;

public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
