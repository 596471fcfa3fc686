// Stand-in for the platform's customer-not-found error: raised with the customer code that is missing.
package site.diteng.common.crm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class CusNotFindException extends DataException {

    public CusNotFindException(String cusCode) {
        super(String.format(Lang.as("找不到客户【%s】信息"), cusCode));
    }
}
