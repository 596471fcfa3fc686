// Stand-in for the platform's logistics service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class LogisticsServicesConfig {

    public static class TAppLogistics {
        public static final ServiceSign Append = new ServiceSign("TAppLogistics.Append");
        public static final ServiceSign Delete = new ServiceSign("TAppLogistics.Delete");
        public static final ServiceSign Modify = new ServiceSign("TAppLogistics.Modify");
        public static final ServiceSign Search_Logistics = new ServiceSign("TAppLogistics.Search_Logistics");
        public static final ServiceSign logisticsDownload = new ServiceSign("TAppLogistics.logisticsDownload");
        public static final ServiceSign logisticsModify = new ServiceSign("TAppLogistics.logisticsModify");
    }
}
