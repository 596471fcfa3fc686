// Stand-in for the platform's supplier-not-found error: raised with the supplier code that is missing.
package site.diteng.common.scm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class SupNotFindException extends DataException {

    public SupNotFindException(String supCode) {
        super(String.format(Lang.as("找不到供应商【%s】信息"), supCode));
    }
}
