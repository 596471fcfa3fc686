// Stand-in for the platform's fishing-app service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class DiaoyouServices {

    public static class ApiIntegral {
        public static final ServiceSign getUserAuthenticityCount = new ServiceSign("ApiIntegral.getUserAuthenticityCount");
        public static final ServiceSign getUserVerifyHistory = new ServiceSign("ApiIntegral.getUserVerifyHistory");
    }

    public static class ApiUserMessagePush {
        public static final ServiceSign activity = new ServiceSign("ApiUserMessagePush.activity");
    }

    public static class SvrCollect {
        public static final ServiceSign list = new ServiceSign("SvrCollect.list");
        public static final ServiceSign loadIntegral = new ServiceSign("SvrCollect.loadIntegral");
    }

    public static class SvrIntegral {
        public static final ServiceSign append = new ServiceSign("SvrIntegral.append");
        public static final ServiceSign recycleIncome = new ServiceSign("SvrIntegral.recycleIncome");
    }

    public static class SvrLoginHistory {
        public static final ServiceSign list = new ServiceSign("SvrLoginHistory.list");
        public static final ServiceSign search = new ServiceSign("SvrLoginHistory.search");
    }

    public static class SvrMaterial {
        public static final ServiceSign audit = new ServiceSign("SvrMaterial.audit");
        public static final ServiceSign auditList = new ServiceSign("SvrMaterial.auditList");
        public static final ServiceSign detail = new ServiceSign("SvrMaterial.detail");
        public static final ServiceSign getShopMaterials = new ServiceSign("SvrMaterial.getShopMaterials");
        public static final ServiceSign listUserMaterials = new ServiceSign("SvrMaterial.listUserMaterials");
    }
}
