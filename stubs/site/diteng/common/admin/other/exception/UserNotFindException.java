// Stand-in for the platform's missing-user error: names the user code that was not found.
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class UserNotFindException extends DataException {

    public UserNotFindException(String userCode) {
        super(String.format(Lang.as("用户 %s 不存在"), userCode));
    }
}
