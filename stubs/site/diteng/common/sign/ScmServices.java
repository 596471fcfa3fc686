// Stand-in for the platform's supply-chain service signs: the "Class.method" names the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class ScmServices {

    public static class TAppSCMBrand {
        public static final ServiceSign Search_Brand = new ServiceSign("TAppSCMBrand.Search_Brand");
        public static final ServiceSign getShareBrand = new ServiceSign("TAppSCMBrand.getShareBrand");
    }

    public static class TAppSupInfo {
        public static final ServiceSign AppendSupInfoByCusVineCorp = new ServiceSign("TAppSupInfo.AppendSupInfoByCusVineCorp");
        public static final ServiceSign Download = new ServiceSign("TAppSupInfo.Download");
        public static final ServiceSign UpdateObjType = new ServiceSign("TAppSupInfo.UpdateObjType");
        public static final ServiceSign getSupCorpNoAD = new ServiceSign("TAppSupInfo.getSupCorpNoAD");
        public static final ServiceSign getSupInfo = new ServiceSign("TAppSupInfo.getSupInfo");
        public static final ServiceSign getSupLink = new ServiceSign("TAppSupInfo.getSupLink");
        public static final ServiceSign getSupList = new ServiceSign("TAppSupInfo.getSupList");
        public static final ServiceSign getSupMail = new ServiceSign("TAppSupInfo.getSupMail");
        public static final ServiceSign validateSup = new ServiceSign("TAppSupInfo.validateSup");
    }
}
