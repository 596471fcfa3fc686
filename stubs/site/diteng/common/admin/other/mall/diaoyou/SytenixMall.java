// Stand-in for the platform's own-mall addresses: the mall API URL of a kind, from the mall.url setting ("" when unset).
package site.diteng.common.admin.other.mall.diaoyou;

import cn.cerc.db.core.ServerConfig;

public class SytenixMall {

    public enum CMallUrlEnum {
        UserClient("/api/userClient"), DiaoyouIntergral("/api/integral"), ShopInfo("/api/shopInfo");

        private final String path;

        CMallUrlEnum(String path) {
            this.path = path;
        }
    }

    public static String getApi(String corpNo, CMallUrlEnum type) {
        String host = ServerConfig.getProperty("mall.url", "");
        if (host.isEmpty())
            return "";
        return host + type.path + "?corpNo=" + corpNo;
    }
}
