// Stand-in for the platform's stock service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class StockServices {

    public static class TAppPartStock {
        public static final ServiceSign SelectProduct = new ServiceSign("TAppPartStock.SelectProduct");
        public static final ServiceSign UpdateObjType = new ServiceSign("TAppPartStock.UpdateObjType");
        public static final ServiceSign download = new ServiceSign("TAppPartStock.download");
    }
}
