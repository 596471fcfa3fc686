// Stand-in for the platform's operation log: append writes one log line of the handle's corp and user into s_history.
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public enum HistoryLevel {
    General, Year1;

    public void append(IHandle handle, String log) {
        append(handle, null, log);
    }

    public void append(IHandle handle, HistoryType type, String log) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "s_history");
        query.addWhere().eq("UID_", 0).build();
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("UserCode_", handle.getUserCode());
        query.setValue("Level_", ordinal());
        query.setValue("Type_", type == null ? null : type.ordinal());
        query.setValue("Log_", log);
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
