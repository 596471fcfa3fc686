// Stand-in for the platform's workflow-signature option: on when the corp's option value is on (default off).
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

public class EnableWorkFlowSign {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, handle.getCorpNo(), EnableWorkFlowSign.class.getSimpleName()));
    }
}
