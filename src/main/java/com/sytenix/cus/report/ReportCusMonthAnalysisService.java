/*
 * Builds this month's customer analysis for the current corporation and stores it as a JSON report
 * row. execute counts customers created this month, customers disabled this month, and enabled
 * customers with no order this month. It computes the average ordered amount per ordering
 * customer, writes these figures into the head of an output DataSet and replaces the ReportMsg row
 * for this class. Only state 1 is returned.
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
public class ReportCusMonthAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("本月客户分析");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        MysqlQuery dsCusNew = new MysqlQuery(handle);
        dsCusNew.add("select count(*) as CusNewNum from %s", "cusinfo");
        // The window runs from the first day of the month to the day after its last day, so a
        // value carrying a time of day on the last day still falls inside the 'between' range.
        dsCusNew.add("where CorpNo_='%s' and AppDate_ between '%s' and '%s'", handle.getCorpNo()
                , new Datetime().toMonthBof().getDate(), new Datetime().toMonthEof().inc(Datetime.DateType.Day, 1).getDate());
        dsCusNew.open();

        MysqlQuery dsCusStop = new MysqlQuery(handle);
        dsCusStop.add("select count(*) as CusStopNum from %s", "cusinfo");
        dsCusStop.add("where CorpNo_='%s' and Disable_=1", handle.getCorpNo());
        dsCusStop.add("and UpdateDate_ between '%s' and '%s'", new Datetime().toMonthBof().getDate()
                , new Datetime().toMonthEof().inc(Datetime.DateType.Day, 1).getDate());
        dsCusStop.open();

        MysqlQuery dsOrder = new MysqlQuery(handle);
        dsOrder.add("select count(c.Code_) as NotOrderNum from %s c", "cusinfo");
        dsOrder.add("where c.CorpNo_='%s' and c.Disable_=0 and c.SalesMode_=0", handle.getCorpNo());
        // Here the order date range ends on the month's last day, without the extra day used for
        // the customer counts.
        dsOrder.add("and not exists(select TBNo_ from %s where CorpNo_='%s' and TBDate_ between '%s' and '%s'"
                , "OrdH", handle.getCorpNo(), new Datetime().toMonthBof().getDate()
                , new Datetime().toMonthEof().getDate());
        dsOrder.add("and TB_='%s' and CusCode_=c.Code_)", TBType.OD.name());
        dsOrder.open();

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select CusCode_,sum(TOriAmount_) as Amount from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo()
                , new Datetime().toMonthBof().getDate(), new Datetime().toMonthEof().getDate());
        ds.add("and TB_='%s' and Final_=1", TBType.OD.name());
        ds.add("group by CusCode_");
        ds.open();
        // As in the daily report, num is the number of customers with orders: 3 customers
        // totalling 1500 give an average of 500, and no orders keep it at 0.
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
        dataOut.head().setValue("Title", Lang.as("本月客户分析"));
        dataOut.head().setValue("Subject_", String.format(Lang.as("本月客户平均订货量是 %s 元(本月接单总额/本月交易的客户数量)"), aveNum));
        dataOut.head().setValue("CusNewNum", dsCusNew.getInt("CusNewNum"));
        dataOut.head().setValue("CusStopNum", dsCusStop.getInt("CusStopNum"));
        dataOut.head().setValue("NotOrderNum", dsOrder.getInt("NotOrderNum"));

        MysqlQuery cdsReport = new MysqlQuery(handle);
        cdsReport.add("select * from %s where CorpNo_='%s' and Class_='ReportCusMonthAnalysis'",
                "ReportMsg", handle.getCorpNo());
        cdsReport.open();
        // Deleting the first existing row for this class before appending keeps one monthly
        // snapshot per corporation; Sort_ is 6 here, against 3 for the daily report.
        if (!cdsReport.eof()) {
            cdsReport.delete();
        }
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        cdsReport.setValue("Data_", dataOut.json());
        cdsReport.setValue("Class_", "ReportCusMonthAnalysis");
        cdsReport.setValue("ReportType_", 0);
        cdsReport.setValue("Sort_", 6);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();
        return new DataSet().setState(1);
    }
}
