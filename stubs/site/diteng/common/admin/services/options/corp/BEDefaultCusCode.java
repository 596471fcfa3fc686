// Stand-in for the platform's default retail customer option: the corp's customer code kept under this option.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import site.diteng.common.admin.services.options.Options;

@Component
public class BEDefaultCusCode {

    public String getKey() {
        return BEDefaultCusCode.class.getSimpleName();
    }

    public String getTitle() {
        return Lang.as("默认零售客户代码");
    }

    public String getValue(IHandle handle) {
        return getOtherValue(handle, handle.getCorpNo());
    }

    public String getOtherValue(IHandle handle, String corpNo) {
        return Options.corp(handle, corpNo, getKey());
    }

    public static String getCusCode(IHandle handle) {
        return Options.corp(handle, handle.getCorpNo(), BEDefaultCusCode.class.getSimpleName());
    }
}
