// Stand-in for the platform's brand-sharing service: finds the corp a customer of this corp is linked to.
package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.diteng.common.crm.other.CusNotFindException;

@Component
@Scope("prototype")
public class TAppCusShareBrand extends CustomService {

    /** The customer's own corp (cusinfo.VineCorp_), "" when it has none. */
    public static String GetCusVineCorp(IHandle handle, String cusCode) throws CusNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.open();
        if (query.eof())
            throw new CusNotFindException(cusCode);
        return query.getString("VineCorp_");
    }
}
