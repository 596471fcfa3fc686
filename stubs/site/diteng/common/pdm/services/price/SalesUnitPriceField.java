// Stand-in for the platform's sales price field chooser: which PartInfo price column a customer price level reads.
package site.diteng.common.pdm.services.price;

import cn.cerc.db.core.IHandle;
import site.diteng.common.crm.entity.CusInfoEntity.OutUPLevelEnum;

public class SalesUnitPriceField {

    public SalesUnitPriceField(IHandle handle) {
    }

    public String getFieldByLevel(OutUPLevelEnum level) {
        return switch (level) {
        case 出厂价 -> "OutUP_";
        case 批发价 -> "OutUP2_";
        case 零售价 -> "ListUP_";
        case 进货价 -> "InUP_";
        case 会员价 -> "VipUP_";
        };
    }
}
