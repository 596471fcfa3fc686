// Stand-in for the platform's finance service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class FinanceServices {

    public static class SvrCusWalletDetail {
        public static final ServiceSign download = new ServiceSign("SvrCusWalletDetail.download");
    }

    public static class SvrObjOption {
        public static final ServiceSign ownerModify = new ServiceSign("SvrObjOption.ownerModify");
        public static final ServiceSign searchCusOption = new ServiceSign("SvrObjOption.searchCusOption");
    }

    public static class TAppCalCusWall {
        public static final ServiceSign calCusWall = new ServiceSign("TAppCalCusWall.calCusWall");
    }

    public static class TAppCusBook {
        public static final ServiceSign get_custrade_history = new ServiceSign("TAppCusBook.get_custrade_history");
    }

    public static class TAppTranAR {
        public static final ServiceSign getARInfo2 = new ServiceSign("TAppTranAR.getARInfo2");
        public static final ServiceSign save = new ServiceSign("TAppTranAR.save");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAR.update_status");
    }

    public static class TAppTranFY {
        public static final ServiceSign append = new ServiceSign("TAppTranFY.append");
        public static final ServiceSign update_status = new ServiceSign("TAppTranFY.update_status");
    }
}
