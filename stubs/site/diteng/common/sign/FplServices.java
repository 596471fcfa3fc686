// Stand-in for the platform's logistics-platform service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class FplServices {

    public static class SvrOwnerInfo {
        public static final ServiceSign updateCusCode = new ServiceSign("SvrOwnerInfo.updateCusCode");
    }
}
