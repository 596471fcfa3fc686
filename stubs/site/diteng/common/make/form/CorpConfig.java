// Stand-in for the platform's product display options of a corp (VineOptions, default off).
package site.diteng.common.make.form;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

public class CorpConfig {

    public static boolean showPartImage(IHandle handle) {
        return Options.isOn(Options.corp(handle, handle.getCorpNo(), "ShowPartImage"));
    }

    public static boolean showPartDefaultCW(IHandle handle) {
        return Options.isOn(Options.corp(handle, handle.getCorpNo(), "ShowPartDefaultCW"));
    }
}
