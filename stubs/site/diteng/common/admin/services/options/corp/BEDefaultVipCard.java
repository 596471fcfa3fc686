// Stand-in for the platform's default retail member card option: the corp's card number kept under this option.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import site.diteng.common.admin.services.options.Options;

@Component
public class BEDefaultVipCard {

    public String getKey() {
        return BEDefaultVipCard.class.getSimpleName();
    }

    public String getTitle() {
        return Lang.as("默认零售会员卡号");
    }

    public String getValue(IHandle handle) {
        return Options.corp(handle, handle.getCorpNo(), getKey());
    }
}
