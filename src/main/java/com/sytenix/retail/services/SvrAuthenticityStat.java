/*
 * Reports anti-counterfeit verification statistics for the caller's company from two tables, one
 * of successful verifications and one of failed ones. The range method counts rows per day in each
 * table and merges both counts into one row per date. The two single-day methods return the raw
 * rows of one table, newest first. Each query is limited to the handle's CorpNo_ and to AppDate_
 * within whole days.
 */
package com.sytenix.retail.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.CountRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 防伪验证统计
 */
@Component
@Scope("prototype")
public class SvrAuthenticityStat implements IService {

    /**
     * Standalone entry point that passes this class to ServiceSign.buildSourceCode; the query
     * methods do not use it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrAuthenticityStat.class);
    }
    
    @Description("根据日期区间查询防伪验证统计")
    @DataValidates({
            @DataValidate(value = "date_from_", name = "起始日期"),
            @DataValidate(value = "date_to_", name = "截止日期")
    })
    public DataSet queryByMonth(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_part_barcode_verify");
        // The bounds are widened to whole days, so a range from the 3rd to the 5th covers the
        // first moment of the 3rd to the last moment of the 5th.
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("AppDate_", headIn.getFastDate("date_from_").toDayStart(), headIn.getFastDate("date_to_").toDayEnd()).build();
        query.openReadonly();

        MysqlQuery errQuery = new MysqlQuery(handle);
        errQuery.add("select * from %s", "t_part_barcode_verify_err");
        errQuery.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("AppDate_", headIn.getFastDate("date_from_").toDayStart(), headIn.getFastDate("date_to_").toDayEnd()).build();
        errQuery.openReadonly();

        DataSet dataOut = new DataSet();
        // Groups successful records by the date part of AppDate_, giving one output row per day
        // with its count in cusseed_total_.
        CountRecord record = new CountRecord(query);
        // 按日期分组
        record.run(row -> row.getFastDate("AppDate_").getDate());
        record.getGroups()
                .forEach(key -> dataOut.append().setValue("date_", key).setValue("cusseed_total_", record.getCount(key)));
        
        CountRecord errRecord = new CountRecord(errQuery);
        // 按日期分组
        errRecord.run(row -> row.getFastDate("AppDate_").getDate());
        // A failure count goes into the existing row for that date when there is one. A day with
        // only failures gets a new row without cusseed_total_, and a day with only successes has
        // no error_total_.
        errRecord.getGroups().forEach(key -> {
            if (dataOut.locate("date_", key))
                dataOut.setValue("error_total_", errRecord.getCount(key));
            else
                dataOut.append().setValue("date_", key).setValue("error_total_", errRecord.getCount(key));
        });

        // Sorting after both passes puts the newest day first, whatever order the rows were
        // appended in.
        dataOut.setSort("date_ desc");
        return dataOut.setState(1);
    }
    
    @Description("根据日期查询防伪验证统计")
    @DataValidate(value = "date_", name = "查询日期")
    public DataSet queryByDay(IHandle handle, DataRow headIn) {
        FastDate date = headIn.getFastDate("date_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_part_barcode_verify");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("AppDate_", date.toDayStart(), date.toDayEnd()).
                build();
        query.openReadonly();
        // Sorting is set after opening, so it orders the rows already loaded, newest AppDate_
        // first.
        query.setSort("AppDate_ desc");
        
        return query.setState(1);
        
    }
    /**
     * Works like the single-day query above but reads the failure table.
     */
    @Description("根据日期查询失败防伪验证统计")
    @DataValidate(value = "date_", name = "查询日期")
    public DataSet queryByDayErr(IHandle handle, DataRow headIn) {
        FastDate date = headIn.getFastDate("date_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_part_barcode_verify_err");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("AppDate_", date.toDayStart(), date.toDayEnd()).
                build();
        query.openReadonly();
        query.setSort("AppDate_ desc");
        
        return query.setState(1);
        
    }
}
