// Stand-in for the platform's industry entity: the industry types and the codes kept in ourinfo.IndustryCode_.
package site.diteng.common.menus.entity;

public class IndustryInfoEntity {

    public enum IndustryType {
        物流企业普及版("fpl");

        private final String code;

        IndustryType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
