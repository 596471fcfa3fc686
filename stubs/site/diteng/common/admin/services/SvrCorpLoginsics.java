// Stand-in for the platform's shipping addresses of a corp: list, read, add, change and delete rows of s_corp_logistics.
package site.diteng.common.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class SvrCorpLoginsics {
    private static final String[] FIELDS = {"depart_", "detail_", "lonlat_", "name_", "phone_"};

    private MysqlQuery open(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "s_corp_logistics");
        var where = query.addWhere().eq("corp_no_", handle.getCorpNo());
        if (code != null)
            where.eq("code_", code);
        where.build();
        query.add("order by code_");
        query.open();
        return query;
    }

    public DataSet downloadDepart(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle, null);
        while (query.fetch())
            query.current().setValue("address_", query.getString("depart_") + query.getString("detail_"));
        query.first();
        return query.setState(DataSet.STATE_OK);
    }

    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle, headIn.getString("code_"));
        if (query.eof())
            return notFound(headIn);
        return query.setState(DataSet.STATE_OK);
    }

    public DataSet append(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle, null);
        int max = 0;
        while (query.fetch())
            max = Math.max(max, query.getInt("code_"));
        query.append();
        query.setValue("corp_no_", handle.getCorpNo());
        query.setValue("code_", String.format("%03d", max + 1));
        return save(query, headIn);
    }

    public DataSet modify(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle, headIn.getString("code_"));
        if (query.eof())
            return notFound(headIn);
        query.edit();
        return save(query, headIn);
    }

    public DataSet delete(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle, headIn.getString("code_"));
        if (query.eof())
            return notFound(headIn);
        query.delete();
        return new DataSet().setState(DataSet.STATE_OK);
    }

    private DataSet save(MysqlQuery query, DataRow headIn) {
        for (String field : FIELDS)
            query.setValue(field, headIn.getString(field));
        query.post();
        return query.setState(DataSet.STATE_OK);
    }

    private DataSet notFound(DataRow headIn) {
        return new DataSet().setMessage(String.format(Lang.as("地址代码 %s 不存在"), headIn.getString("code_")));
    }
}
