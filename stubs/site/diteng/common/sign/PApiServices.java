// Stand-in for the platform's public API service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class PApiServices {

    public static class SvrGeocode {
        public static final ServiceSign execute = new ServiceSign("SvrGeocode.execute");
    }
}
