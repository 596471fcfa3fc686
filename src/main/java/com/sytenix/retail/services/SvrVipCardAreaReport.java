/*
 * Builds member-card statistics by region from the vipcard table of the current corporation. The
 * two report methods each first count the cards in scope into the head's Total_. They then group
 * the cards by Area1_, or by Area2_ within one Area1_, and append one body row per group with its
 * count and its percentage share of Total_. getVipCards returns the matching card rows themselves,
 * filtered by search text and region.
 */
package com.sytenix.retail.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SvrVipCardAreaReport extends CustomService {

    /**
     * Total_ ignores the Area1_ filter, so when Area1_ is given, the single returned row's share
     * is measured against all cards of the corporation.
     */
    public boolean getArea1VipCardReport() {
        // 查询会员总数
        MysqlQuery query = new MysqlQuery(this);
        query.add("select count(*) as Total_ from %s", "vipcard");
        query.add("where CorpNo_='%s'", getCorpNo());
        query.open();
        int total = query.getInt("Total_");

        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.add("select Area1_,count(UID_) as num_ from %s", "vipcard");
        f.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("Area1_")) {
            f.byField("Area1_", headIn.getString("Area1_"));
        }
        // Grouping on ifnull(Area1_,'') merges NULL and empty provinces into one group.
        // setOrderText places this clause after the where conditions.
        f.setOrderText("group by ifnull(Area1_,'')");
        DataSet dataSet = f.open();

        DataSet dataOut = dataOut();
        dataOut.head().setValue("Total_", total);

        while (dataSet.fetch()) {
            dataOut.append();
            dataOut.setValue("Area1_", dataSet.getString("Area1_"));
            dataOut.setValue("num_", dataSet.getString("num_"));
            double num = dataSet.getInt("num_");
            // num is a double, so the division is not an integer division. For example, 25 of 200
            // cards gives 12.5, and roundTo with -2 keeps two decimals, so the row shows "12.5%".
            double scale = num / total * 100;
            scale = Utils.roundTo(scale, -2);
            dataOut.setValue("scale_", scale + "%");
        }

        return true;
    }


    /**
     * Total_ counts every card in the province and ignores the Area2_ filter. With Area1_ fixed,
     * grouping by Area1_ and Area2_ gives one row per city, and NULL and empty Area2_ form
     * separate groups.
     */
    public boolean getArea2VipCardReport() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("省份不允许为空"),
                !headIn.hasValue("Area1_"));

        String area1 = headIn.getString("Area1_");

        // 查询会员总数
        MysqlQuery query = new MysqlQuery(this);
        query.add("select count(*) as Total_ from %s","vipcard");
        query.add("where CorpNo_='%s'",getCorpNo());
        query.add("and Area1_='%s'",area1);
        query.open();
        int total = query.getInt("Total_");

        BuildQuery f = new BuildQuery(this);
        f.add("select Area2_,count(*) as num_ from %s", "vipcard");
        f.byField("CorpNo_", getCorpNo());
        f.byField("Area1_",area1);
        if(headIn.hasValue("Area2_")){
            f.byField("Area2_",headIn.getString("Area2_"));
        }
        f.setOrderText("group by Area1_,Area2_");
        DataSet dataSet = f.open();

        DataSet dataOut = dataOut();
        dataOut.head().setValue("Total_",total);

        while (dataSet.fetch()){
            dataOut.append();
            dataOut.setValue("Area2_",dataSet.getString("Area2_"));
            dataOut.setValue("num_",dataSet.getString("num_"));
            double num = dataSet.getDouble("num_");
            double scale = num / total * 100;
            scale = Utils.roundTo(scale,-2);
            dataOut.setValue("scale_",scale+"%");
        }

        return true;
    }

    public boolean getVipCards(){
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.add("select * from %s","vipcard");
        f.byField("CorpNo_",getCorpNo());
        if(headIn.hasValue("SearchText_")){
            f.byLink(new String[]{"Code_","Name_","Phone_","CusCode_"},
                    headIn.getString("SearchText_"));
        }
        // exists and hasValue differ here: a key that is present but empty selects cards whose
        // region is NULL or empty, while an absent key applies no region filter at all.
        if(headIn.exists("Area1_")){
            String area1 = headIn.getString("Area1_");
            if(Utils.isEmpty(area1))
                f.byParam("Area1_ is null or Area1_=''");
            else
                f.byField("Area1_",area1);
        }
        if(headIn.exists("Area2_")){
            String area2 = headIn.getString("Area2_");
            if(Utils.isEmpty(area2))
                f.byParam("Area2_ is null or Area2_=''");
            else
                f.byField("Area2_",area2);
        }

        f.setOrderText("order by Area1_,Area2_,Area4_,Area5_");
        f.open();
        dataOut().appendDataSet(f.dataSet());

        return true;
    }
}
