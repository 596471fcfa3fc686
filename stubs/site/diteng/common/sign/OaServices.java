// Stand-in for the platform's office service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class OaServices {

    public static class TAppJournalism {
        public static final ServiceSign details = new ServiceSign("TAppJournalism.details");
        public static final ServiceSign searchAllNews = new ServiceSign("TAppJournalism.searchAllNews");
        public static final ServiceSign searchMore = new ServiceSign("TAppJournalism.searchMore");
    }
}
