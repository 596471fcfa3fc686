// Stand-in for the platform's customer service: DownloadSingle answers one cusinfo row of the handle's corp.
package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {

    public boolean DownloadSingle() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        query.open();
        DataValidateException.stopRun(Lang.as("客户不存在：") + code, query.eof());
        dataOut().head().copyValues(query.current());
        return true;
    }
}
