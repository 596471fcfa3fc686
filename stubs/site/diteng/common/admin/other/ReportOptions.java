// Stand-in for the platform's report options of a user: whether purchase prices show (ShowInUP user option).
package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.services.options.Options;

public class ReportOptions {
    private final IHandle handle;

    public ReportOptions(IHandle handle) {
        this.handle = handle;
    }

    public UserPriceControlEnum getShowInUP() {
        String value = Options.user(handle, handle.getUserCode(), "ShowInUP");
        return "1".equals(value) ? UserPriceControlEnum.upHide : UserPriceControlEnum.upShow;
    }
}
