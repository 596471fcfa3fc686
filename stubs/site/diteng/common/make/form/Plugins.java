// Stand-in for the platform's menu plugins: beans that add their links to a page's link sheet.
package site.diteng.common.make.form;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

public class Plugins {

    /** A plugin adding links to the sheet of a form's function. */
    public interface IMenuPlugin extends Plugin {
        void attachMenu(IHandle handle, UISheetUrl sheet, String formId, String funcCode, boolean isPhone);
    }

    public static void attachMenu(IHandle handle, UISheetUrl sheet, String funcCode) {
        attachMenu(handle, sheet, funcCode, false);
    }

    public static void attachMenu(IHandle handle, UISheetUrl sheet, String funcCode, boolean isPhone) {
        String formId = handle.getClass().getSimpleName();
        for (IMenuPlugin plugin : PluginFactory.getPlugins(handle, IMenuPlugin.class))
            plugin.attachMenu(handle, sheet, formId, funcCode, isPhone);
    }
}
