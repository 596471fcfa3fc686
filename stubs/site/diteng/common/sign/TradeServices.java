// Stand-in for the platform's trade service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class TradeServices {

    public static class SvrCoupon {
        public static final ServiceSign getCouponData = new ServiceSign("SvrCoupon.getCouponData");
        public static final ServiceSign getMyCoupon = new ServiceSign("SvrCoupon.getMyCoupon");
        public static final ServiceSign selectCoupon = new ServiceSign("SvrCoupon.selectCoupon");
    }

    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
    }

    public static class TAppCheckVipAR {
        public static final ServiceSign getVipAR = new ServiceSign("TAppCheckVipAR.getVipAR");
    }

    public static class TAppTranDE {
        public static final ServiceSign append = new ServiceSign("TAppTranDE.append");
        public static final ServiceSign checkStock = new ServiceSign("TAppTranDE.checkStock");
        public static final ServiceSign download = new ServiceSign("TAppTranDE.download");
        public static final ServiceSign getBookInfo = new ServiceSign("TAppTranDE.getBookInfo");
        public static final ServiceSign modify = new ServiceSign("TAppTranDE.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranDE.search");
        public static final ServiceSign searchPhone = new ServiceSign("TAppTranDE.searchPhone");
    }

    public static class TAppTranOD {
        public static final ServiceSign Search_ODDetail = new ServiceSign("TAppTranOD.Search_ODDetail");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranOD.SelectProduct");
    }
}
