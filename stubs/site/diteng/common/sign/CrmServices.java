// Stand-in for the platform's CRM service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class CrmServices {

    public static class SvrCusCare {
        public static final ServiceSign append = new ServiceSign("SvrCusCare.append");
        public static final ServiceSign history = new ServiceSign("SvrCusCare.history");
        public static final ServiceSign modify = new ServiceSign("SvrCusCare.modify");
    }

    public static class TAppCusInfo {
        public static final ServiceSign DownloadSingle = new ServiceSign("TAppCusInfo.DownloadSingle");
    }
}
