// Stand-in for the platform's working error: a checked failure whose message the user sees.
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

public class WorkingException extends DataException {

    public WorkingException(String message) {
        super(message);
    }
}
