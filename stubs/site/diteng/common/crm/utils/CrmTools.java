// Stand-in for the platform's CRM helpers: the link card joining a supplier corp and a customer corp.
package site.diteng.common.crm.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class CrmTools {

    /** The card number of the effective link between the two corps, "" when there is none. */
    public static String getLinkCard(IHandle handle, String supCorpNo, String cusCorpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CardNo_ from %s", "SCMNetAccredit");
        query.addWhere().eq("SupCode_", supCorpNo).eq("CusCode_", cusCorpNo).eq("Final_", true).build();
        query.open();
        return query.eof() ? "" : query.getString("CardNo_");
    }
}
