/*
 * Writes and reads the credit change log kept in p_credit_change_record. append inserts one entry
 * stamped with the current corp, user and time. search returns per-day totals of amount_ with an
 * entry count for the corp, optionally limited by a date range and subject text. detail lists the
 * single entries of one day, newest first, and both read methods fill create_name_ from the
 * injected UserList by create_user_.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.PCreditChangeRecorkEntity;

@Component
public class SvrCreditChangeRecord implements IService {

    @Autowired
    private UserList userList;

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrCreditChangeRecord.class);
    }

    @Description("新增日志")
    public boolean append(IHandle handle, DataRow headIn) {
        String corpNo = handle.getCorpNo();
        int creditId = headIn.getInt("credit_id_");
        double amount = headIn.getDouble("amount_");
        String subject = headIn.getString("subject_");
        String userCode = handle.getUserCode();
        Datetime createTime = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // The where 1=2 clause opens an empty result that still has the table's columns, so a new
        // row can be appended and posted as an insert.
        query.add("select * from %s where 1=2", "p_credit_change_record");
        query.open();
        query.append();
        query.setValue("corp_no_", corpNo);
        query.setValue("credit_id_", creditId);
        query.setValue("amount_", amount);
        query.setValue("subject_", subject);
        query.setValue("create_user_", userCode);
        query.setValue("create_time_", createTime);
        query.post();
        // Returns true once post has completed.
        return true;
    }

    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        // Each output row is one calendar day: create_time_ is replaced by its yyyy-mm-dd text,
        // amount_ is that day's sum and num_ is the number of entries.
        cdsTmp.add("select date_format(create_time_, \"%Y-%m-%d\") as create_time_,sum(amount_) as amount_,");
        cdsTmp.add("count(*) as num_ from %s", "p_credit_change_record");
        SqlWhere where = cdsTmp.addWhere(headIn);
        where.eq("corp_no_", handle.getCorpNo());
        // dateTo is read only when dateFrom is present; the range runs up to, not including, the day
        // after dateTo, so that changes made at any time on dateTo are included.
        if (headIn.hasValue("dateFrom")) {
            where.gte("create_time_", headIn.getFastDate("dateFrom"));
            where.lt("create_time_", headIn.getFastDate("dateTo").inc(Datetime.DateType.Day, 1));
        }
        // The subject filter is joined with AND to the corp and date conditions.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("subject_", headIn.getString("SearchText_"));
        }
        where.build();
        // Ordering by the create_time_ alias sorts the yyyy-mm-dd strings, which puts the newest
        // day first.
        cdsTmp.add("group by date_format(create_time_, \"%Y-%m-%d\") order by create_time_ desc").open();
        while (cdsTmp.fetch()){
            cdsTmp.setValue("create_name_", userList.getName(cdsTmp.getString("create_user_")));
        }
        return cdsTmp.setState(1);
    }

    /**
     * Rejects calls without a date value, using the message with 查询日期 put in place of %s.
     */
    @DataValidate(value = "date", name = "查询日期", message = "%s 不能为空")
    public DataSet detail(IHandle handle, DataRow headIn) {
        SqlWhere where = SqlWhere.create(handle, PCreditChangeRecorkEntity.class);
        where.eq("date_format(create_time_, \"%Y-%m-%d\")", headIn.getFastDate("date"));
        if (headIn.hasValue("SearchText_")) {
            where.like("subject_", headIn.getString("SearchText_"));
        }
        SqlText sql = where.build()
                .add("order by create_time_ desc");
        DataSet dataOut = EntityMany
                .open(handle, PCreditChangeRecorkEntity.class, sql)
                .dataSet().disableStorage();
        // Fills in the display name of each entry's creator, looked up by create_user_.
        while (dataOut.fetch()){
            dataOut.setValue("create_name_", userList.getName(dataOut.getString("create_user_")));
        }
        return dataOut.setState(1);
    }

}
