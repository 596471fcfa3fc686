/*
 * Tells whether the current corporation has a non-empty Token_ in s_cainiao_token. It runs the
 * same query as LogisticsFactory.getCainiaoToken but read-only, and returns false when there is no
 * row.
 */
package com.sytenix.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

public class LogisticsTools {

    public static boolean isPrintLogisticsTemplate(IHandle handle) {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", "s_cainiao_token");
        cdsTmp.add("where CorpNo_='%s'", handle.getCorpNo());
        cdsTmp.openReadonly();
        if (cdsTmp.eof())
            return false;
        String token = cdsTmp.getString("Token_");
        return !Utils.isEmpty(token);
    }
}
