/*
 * Records, lists and edits customer-care call entries in the CusCare table, always scoped to the
 * current corporation. append validates the input head and inserts one row keyed by a random
 * 8-character Code_. history builds a filtered, date-ordered query and copies it to the output. It
 * then adds each customer's short name and drops rows that fail a free-text search. modify finds a
 * row by Code_ and rewrites its talk length, matter, remark and update audit fields.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.crm.entity.CusInfoEntity;

/**
 * 客户关怀
 */
@Component
@Scope("prototype")
public class SvrCusCare extends CustomService {

    /**
     * 添加记录
     */
    public boolean append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        // stopRun throws when its condition is true. Only an empty string is rejected here, and
        // for talk length only exactly 0 is rejected.
        DataValidateException.stopRun(Lang.as("客户代码不能为空！"), "".equals(cusCode));
        String mobile = headIn.getString("Mobile_");
        DataValidateException.stopRun(Lang.as("客户电话不能为空！"), "".equals(mobile));
        int timeLength = headIn.getInt("TalkLength_");
        DataValidateException.stopRun(Lang.as("通话时长不允许为零"), timeLength == 0);


        MysqlQuery cdsCus = new MysqlQuery(this);
        // The zero row maximum means the select serves only as the target for the append, not as a
        // load of existing rows.
        cdsCus.add("select * from %s where CorpNo_='%s'", "CusCare", this.getCorpNo());
        cdsCus.setMaximum(0);
        cdsCus.open();

        cdsCus.append();
        cdsCus.setValue("CorpNo_", this.getCorpNo());
        // This random Code_ is the value modify and history use to identify a single call record.
        cdsCus.setValue("Code_", Utils.getStrRandom(8));
        cdsCus.setValue("CusCode_", cusCode);
        cdsCus.setValue("Mobile_", mobile);
        cdsCus.setValue("TalkLength_", headIn.getInt("TalkLength_"));
        cdsCus.setValue("Matter_", headIn.getString("Matter_"));
        cdsCus.setValue("Remark_", headIn.getString("Remark_"));
        cdsCus.setValue("AppUser_", this.getUserCode());
        // AppDate_ is what history filters on and sorts by first.
        cdsCus.setValue("AppDate_", new Datetime());
        cdsCus.setValue("UpdateUser_", this.getUserCode());
        cdsCus.setValue("UpdateDate_", new Datetime());
        cdsCus.post();
        return true;
    }

    public boolean history() throws DataValidateException {
        DataRow headIn = dataIn().head();

        //读取历史纪录
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Code_")) {
            f.byField("Code_", headIn.getString("Code_"));
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("Mobile_")) {
            f.byField("Mobile_", headIn.getString("Mobile_"));
        }
        if (headIn.hasValue("Date_From") && headIn.hasValue("Date_To")) {
            // Applied only when both dates are present. The upper bound is Date_To plus one day,
            // so calls logged later in the day on Date_To still fall inside the range.
            f.byBetween("AppDate_", headIn.getFastDate("Date_From"), headIn.getFastDate("Date_To").inc(Datetime.DateType.Day, 1));
        }
        f.add("select * from %s", "CusCare");
        f.setOrderText("order by AppDate_,CusCode_");

        MysqlQuery cdsCus = f.open();
        DataSet dataOut = this.dataOut().appendDataSet(cdsCus);

        //读取客户信息
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.first();
        String searchText = headIn.getString("SearchText_").trim();
        while (dataOut.fetch()) {
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_"));

            // A row is kept when the search text appears in the customer name, mobile or matter.
            // Matching uses String.contains, so it is case-sensitive. Rows that fail are deleted
            // from the output and never get CusName_.
            if (headIn.hasValue("SearchText_") && !cusName.contains(searchText) && !dataOut.getString("Mobile_").contains(searchText) && !dataOut.getString("Matter_").contains(searchText)) {
                dataOut.delete();
                continue;
            }
            dataOut.setValue("CusName_", cusName);
        }
        return true;
    }

    /**
     * 更新记录
     */
    public boolean modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("通话记录代码不能为空！"), "".equals(code));
        int timeLength = headIn.getInt("TalkLength_");
        DataValidateException.stopRun(Lang.as("通话时长不允许为零"), timeLength == 0);

        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select * from %s", "CusCare");
        cdsCus.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", code).build();
        cdsCus.open();

        // No row for this corporation and Code_ means there is nothing to edit, so the call stops
        // with an error.
        if (cdsCus.eof())
            throw new DataValidateException(Lang.as("记录不存在，无法修改！"));

        // CusCode_, Mobile_ and the AppUser_/AppDate_ fields are left unchanged. Only these fields
        // and the update audit pair can be changed here.
        cdsCus.edit();
        cdsCus.setValue("TalkLength_", headIn.getInt("TalkLength_"));
        cdsCus.setValue("Matter_", headIn.getString("Matter_"));
        cdsCus.setValue("Remark_", headIn.getString("Remark_"));
        cdsCus.setValue("UpdateUser_", this.getUserCode());
        cdsCus.setValue("UpdateDate_", new Datetime());
        cdsCus.post();
        return true;
    }
}
