// Stand-in for the platform's admin service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class AdminServices {

    public static class SvrCusChannel {
        public static final ServiceSign appendCusChannel = new ServiceSign("SvrCusChannel.appendCusChannel");
        public static final ServiceSign cancelCusChannel = new ServiceSign("SvrCusChannel.cancelCusChannel");
        public static final ServiceSign modify = new ServiceSign("SvrCusChannel.modify");
        public static final ServiceSign search = new ServiceSign("SvrCusChannel.search");
        public static final ServiceSign searchChannel = new ServiceSign("SvrCusChannel.searchChannel");
    }

    public static class TAppTBOptions {
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
    }
}
