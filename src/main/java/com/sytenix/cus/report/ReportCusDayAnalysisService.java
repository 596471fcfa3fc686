/*
 * Builds yesterday's customer analysis for the current corporation and stores it as a JSON report
 * row. execute runs count queries against order and transfer headers and the customer table, and
 * computes the average ordered amount per ordering customer. It puts each figure into the head of
 * an output DataSet and then replaces the ReportMsg row for this report class. The returned
 * DataSet carries only state 1; the figures live in the saved row.
 */
package com.sytenix.cus.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.pur.report.IReportService;

@Component
@Scope("prototype")
public class ReportCusDayAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("昨日客户分析");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        // Begin and end are both yesterday's date, so each 'between' filter on TBDate_ covers
        // exactly that one day.
        String beginDate = new Datetime().inc(Datetime.DateType.Day, -1).getDate();
        String endDate = new Datetime().inc(Datetime.DateType.Day, -1).getDate();
        Datetime today = new Datetime();
        MysqlQuery dsOD = new MysqlQuery(handle);
        dsOD.add("select count(distinct CusCode_) as CusODNum from %s", "OrdH");
        dsOD.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), beginDate, endDate);
        dsOD.add("and TB_='%s' and Final_=1 and Status_=1", TBType.OD.name());
        dsOD.open();

        MysqlQuery dsBC = new MysqlQuery(handle);
        dsBC.add("select count(distinct CusCode_) as CusBCNum from %s", "TranB1H");
        dsBC.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), beginDate, endDate);
        dsBC.add("and TB_='%s' and Final_=1 and Status_=1", TBType.BC.name());
        dsBC.open();

        MysqlQuery dsAG = new MysqlQuery(handle);
        dsAG.add("select count(distinct CusCode_) as CusAGNum from %s", "TranB2H");
        dsAG.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), beginDate, endDate);
        dsAG.add("and TB_='%s' and Final_=1 and Status_=1", TBType.AG.name());
        dsAG.open();

        MysqlQuery dsCusStop = new MysqlQuery(handle);
        dsCusStop.add("select count(*) as CusStopNum from %s", "cusinfo");
        dsCusStop.add("where CorpNo_='%s' and Disable_=1", handle.getCorpNo());
        // The stop count uses the current Datetime as its upper bound, so it counts customers
        // disabled with an update time from yesterday up to now.
        dsCusStop.add("and UpdateDate_ between '%s' and '%s'", beginDate, today);
        dsCusStop.open();

        MysqlQuery dsOrder = new MysqlQuery(handle);
        // Counts enabled customers with SalesMode_ 0 that have no order header of this type dated
        // yesterday; the subquery does not filter on Final_ or Status_.
        dsOrder.add("select count(c.Code_) as NotOrderNum from %s c", "cusinfo");
        dsOrder.add("where c.CorpNo_='%s' and c.Disable_=0 and c.SalesMode_=0", handle.getCorpNo());
        dsOrder.add("and not exists(select TBNo_ from %s where CorpNo_='%s' and TBDate_ between '%s' and '%s'"
                , "OrdH", handle.getCorpNo(), beginDate, endDate);
        dsOrder.add("and TB_='%s' and CusCode_=c.Code_)", TBType.OD.name());
        dsOrder.open();

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select CusCode_,sum(TOriAmount_) as Amount from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), beginDate, endDate);
        ds.add("and TB_='%s' and Final_=1", TBType.OD.name());
        ds.add("group by CusCode_");
        ds.open();
        // Each grouped row is one customer, so num is the number of ordering customers: rows of
        // 300 and 500 give amount 800, num 2 and an average of 400, while no rows leave the
        // average at 0 and skip the division.
        int num = ds.size();
        double amount = 0;
        while (ds.fetch()) {
            amount += ds.getDouble("Amount");
        }
        String aveNum = "0";
        if (num != 0) {
            aveNum = Utils.formatFloat("0", amount / num);
        }

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Title", Lang.as("昨日客户分析"));
        dataOut.head().setValue("Subject_", String.format(Lang.as("昨日客户平均订货量是 %s 元(昨日接单总额/昨日交易的客户数量)"), aveNum));
        // Each count query yields a single row, so getInt reads the value from the current record
        // right after open.
        dataOut.head().setValue("CusODNum", dsOD.getInt("CusODNum"));
        dataOut.head().setValue("CusBCNum", dsBC.getInt("CusBCNum"));
        dataOut.head().setValue("CusAGNum", dsAG.getInt("CusAGNum"));
        dataOut.head().setValue("CusStopNum", dsCusStop.getInt("CusStopNum"));
        dataOut.head().setValue("NotOrderNum", dsOrder.getInt("NotOrderNum"));

        MysqlQuery cdsReport = new MysqlQuery(handle);
        cdsReport.add("select * from %s where CorpNo_='%s' and Class_='ReportCusDayAnalysis'",
                "ReportMsg", handle.getCorpNo());
        cdsReport.open();
        // Only the first existing row for this class is deleted before the new one is appended, so
        // normally one snapshot per corporation is kept.
        if (!cdsReport.eof()) {
            cdsReport.delete();
        }
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        cdsReport.setValue("Data_", dataOut.json());
        cdsReport.setValue("Class_", "ReportCusDayAnalysis");
        cdsReport.setValue("ReportType_", 0);
        cdsReport.setValue("Sort_", 3);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();
        return new DataSet().setState(1);
    }
}
