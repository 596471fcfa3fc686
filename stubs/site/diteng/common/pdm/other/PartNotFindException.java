// Stand-in for the platform's product-not-found error: raised with the product code that is missing.
package site.diteng.common.pdm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class PartNotFindException extends DataException {

    public PartNotFindException(String partCode) {
        super(String.format(Lang.as("找不到商品【%s】信息"), partCode));
    }
}
