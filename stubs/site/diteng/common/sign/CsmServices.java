// Stand-in for the platform's cloud-warehouse service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class CsmServices {

    public static class SvrCsmCusInfo {
        public static final ServiceSign syncCustomer = new ServiceSign("SvrCsmCusInfo.syncCustomer");
    }
}
