// Stand-in for the platform's user roles: the role of the signed-in user, from s_userinfo.Role_ (ordinal).
package site.diteng.common.admin.other.passport;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class RolePassport {

    public enum RoleEnum {
        用户, 货主
    }

    public static RoleEnum getRole(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Role_ from %s", "s_userinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", handle.getUserCode()).build();
        query.open();
        int role = query.eof() ? 0 : query.getInt("Role_");
        return role >= 0 && role < RoleEnum.values().length ? RoleEnum.values()[role] : RoleEnum.用户;
    }
}
