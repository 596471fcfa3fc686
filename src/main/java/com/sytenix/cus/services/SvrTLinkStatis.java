/*
 * Builds dashboard figures from SCMNetAccredit rows in which the current corporation appears as
 * CusCode_ or SupCode_. getData returns three code_/value_ rows computed by the private counting
 * methods. getLineData1 returns counts per month for the last six months, and getPieData1 returns
 * a count for each LinkCardType. Each query is opened read-only. The chart methods append zero
 * rows for months or types with no records, so every bucket in their loops is present.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.link.entity.LinkCardEntity;

@Component
@Scope("prototype")
@Description("互联平台管理MC统计")
public class SvrTLinkStatis implements IService {
    @Description("统计申请企业数，上游企业数以及下游企业数")
    public DataSet getData(IHandle handle, DataRow headIn) {
        DataSet ds = new DataSet();
        // The code_ keys are what callers read: add_order_total_ holds pending applications,
        // add_quotation_total_ holds upstream cards and manufacturer_total_ holds downstream
        // cards.
        ds.append()
                .setValue("code_", "add_order_total_")
                .setValue("value_", this.getApplyNum(handle));
        ds.append()
                .setValue("code_", "add_quotation_total_")
                .setValue("value_", this.getSupNum(handle));
        ds.append()
                .setValue("code_", "manufacturer_total_")
                .setValue("value_", this.getCusNum(handle));
        return ds.setOk();
    }

    @Description("显示近6个月连入数量变化")
    public DataSet getLineData1(IHandle handle, DataRow headIn) {
        var month = 6;
        Datetime now = new Datetime();

        var query = new MysqlQuery(handle);
        // The doubled percent signs become single ones when %s is filled with the table name,
        // leaving a yyyymm date_format pattern.
        query.add("select date_format(AccStartDate_,'%%Y%%m') as name_,count(UID_) as value_ from %s", "SCMNetAccredit");
        query.addWhere().eq("CusCode_", handle.getCorpNo())
                .or().eq("SupCode_", handle.getCorpNo())
                .AND().eq("Final_", 1)
                .between("AccStartDate_", now.inc(Datetime.DateType.Month, 1 - month).toMonthBof(), now.toMonthEof())
                .build();
        query.add("group by name_");
        query.add("order by name_");
        query.openReadonly();
        // Runs i = 5 down to 0, adding a zero-count row for each month the query did not return;
        // locate matches only if getYearMonth yields the same yyyymm text as date_format.
        for (int i = month - 1; i >= 0; i--) {
            var ym = now.inc(Datetime.DateType.Month, -i).getYearMonth();
            if (!query.locate("name_", ym))
                query.append().setValue("name_", ym).setValue("value_", 0);
        }
        // Months appended by the loop land at the end, so sorting by name_ restores calendar
        // order.
        query.setSort("name_");
        return query.setOk();
    }

    @Description("按互联卡类型统计数量")
    public DataSet getPieData1(IHandle handle, DataRow headIn) {
        var query = new MysqlQuery(handle);
        query.add("select Type_ ,count(*) as value_ from %s", "SCMNetAccredit");
        query.addWhere().eq("CusCode_", handle.getCorpNo())
                .or().eq("SupCode_", handle.getCorpNo())
                .AND().in("Type_", List.of(LinkCardEntity.LinkCardType.values()))
                .build();
        query.add("group by Type_");
        query.openReadonly();
        for (var type : LinkCardEntity.LinkCardType.values()) {
            // Type_ is compared with the enum ordinal, and name_ is filled from the enum name,
            // since the query returns only the numeric type.
            if (query.locate("Type_", type.ordinal())) {
                query.setValue("name_", type.name());
            } else {
                // A type with no cards still gets a row with value_ 0.
                query.append().setValue("Type_", type.ordinal())
                        .setValue("name_", type.name())
                        .setValue("value_", 0);
            }
        }
        return query.setOk();
    }

    /**
     * Adds two counts of non-final records: those where this corporation is the customer with a
     * downstream code and no upstream code, and those where it is the supplier with an upstream
     * code and no downstream code.
     */
    private int getApplyNum(IHandle handle) {
        var querySup = new MysqlQuery(handle);
        querySup.add("select count(*) as sup_apply_num_ from %s", "SCMNetAccredit");
        querySup.addWhere().eq("CusCode_", handle.getCorpNo())
                .eq("Final_", false)
                .neq("DownCusCode_", "")
                .AND().eq("UpSupCode_", "").or().isNull("UpSupCode_", true)
                .build();
        querySup.openReadonly();
        int supApplyNum = querySup.getInt("sup_apply_num_");

        var queryCus = new MysqlQuery(handle);
        queryCus.add("select count(*) as cus_apply_num_ from %s", "SCMNetAccredit");
        queryCus.addWhere().eq("SupCode_", handle.getCorpNo())
                .eq("Final_", false)
                .neq("UpSupCode_", "")
                .AND().eq("DownCusCode_", "").or().isNull("DownCusCode_", true)
                .build();
        queryCus.openReadonly();
        int cusApplyNum = queryCus.getInt("cus_apply_num_");

        return supApplyNum + cusApplyNum;
    }

    /**
     * Counts final cards where this corporation is the customer, with CusUPLevel_ above -1 and a
     * known card type.
     */
    private int getSupNum(IHandle handle) {
        var query = new MysqlQuery(handle);
        query.add("select count(*) as sup_card_num_ from %s", "SCMNetAccredit");
        query.addWhere().eq("CusCode_", handle.getCorpNo())
                .eq("Final_", 1)
                .gt("CusUPLevel_", -1)
                .in("Type_", List.of(LinkCardEntity.LinkCardType.values()))
                .build();
        query.openReadonly();
        return query.getInt("sup_card_num_");
    }

    /**
     * Mirror of getSupNum with the corporation on the supplier side.
     */
    private int getCusNum(IHandle handle) {
        var query = new MysqlQuery(handle);
        query.add("select count(*) as cus_card_num_ from %s", "SCMNetAccredit");
        query.addWhere().eq("SupCode_", handle.getCorpNo())
                .eq("Final_", 1)
                .gt("CusUPLevel_", -1)
                .in("Type_", List.of(LinkCardEntity.LinkCardType.values()))
                .build();
        query.openReadonly();
        return query.getInt("cus_card_num_");
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTLinkStatis.class);
    }
}
