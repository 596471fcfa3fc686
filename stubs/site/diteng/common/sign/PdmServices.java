// Stand-in for the platform's product service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class PdmServices {

    public static class ApiCusPart {
        public static final ServiceSign appendPart_Sup = new ServiceSign("ApiCusPart.appendPart_Sup");
    }

    public static class SvrCusSales {
        public static final ServiceSign append = new ServiceSign("SvrCusSales.append");
        public static final ServiceSign delete = new ServiceSign("SvrCusSales.delete");
        public static final ServiceSign download = new ServiceSign("SvrCusSales.download");
    }

    public static class SvrImage {
        public static final ServiceSign append = new ServiceSign("SvrImage.append");
        public static final ServiceSign delete = new ServiceSign("SvrImage.delete");
    }

    public static class SvrZoneArea {
        public static final ServiceSign search = new ServiceSign("SvrZoneArea.search");
    }

    public static class TAppBankInfo {
        public static final ServiceSign getDefBank = new ServiceSign("TAppBankInfo.getDefBank");
    }

    public static class TAppObjType {
        public static final ServiceSign Append = new ServiceSign("TAppObjType.Append");
        public static final ServiceSign Delete = new ServiceSign("TAppObjType.Delete");
        public static final ServiceSign GetTypeList = new ServiceSign("TAppObjType.GetTypeList");
    }

    public static class TAppPartCatalog {
        public static final ServiceSign getShoppingDetail = new ServiceSign("TAppPartCatalog.getShoppingDetail");
    }

    public static class TAppTranSP {
        public static final ServiceSign GetSupSPDetail = new ServiceSign("TAppTranSP.GetSupSPDetail");
        public static final ServiceSign GetSupSPPart = new ServiceSign("TAppTranSP.GetSupSPPart");
    }
}
