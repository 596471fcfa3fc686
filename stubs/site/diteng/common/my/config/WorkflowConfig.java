// Stand-in for the platform's sign-off buttons: agree/refuse, posting the form's flow fields to the check action.
package site.diteng.common.my.config;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.vcl.UIForm;
import site.diteng.common.my.forms.ui.parts.UIFooter;

public class WorkflowConfig {

    /** On a page opened for a sign-off step (flowIt given), adds the buttons that sign it. */
    public static void addWorkflowButton(IHandle handle, String tbNo, String flowIt, UIFooter footer, UIForm form,
            String checkUrl) {
        if (Utils.isEmpty(flowIt))
            return;
        String call = "javascript:workflowCheck('%s','%s','%s','%s',%d)";
        footer.addButton(Lang.as("同意"), String.format(call, form.getId(), checkUrl, tbNo, flowIt, 1));
        footer.addButton(Lang.as("拒签"), String.format(call, form.getId(), checkUrl, tbNo, flowIt, 0));
    }
}
