/*
 * Lists the current corporation's customers from cusinfo that are not disabled, have SalesMode_ 0
 * and a non-empty VineCorp_, narrowed by optional search text, area level and area filters from
 * the request head.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SvrZoneArea extends CustomService {

    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        BuildQuery query = new BuildQuery(this);
        query.add("select Code_,ShortName_,VineCorp_,Mobile_,AreaLevel_,");
        query.add("Area1_,Area2_,Area3_,Area4_,Area5_,Address_,AppDate_");
        query.add("from %s", "cusinfo");
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("Disable_", false);
        query.byField("SalesMode_", 0);
        // The search text is matched across all the listed columns, so a hit in any one of them,
        // such as a phone number or pinyin code, returns the row.
        if (headIn.hasValue("SearchText_")) {
            query.byLink(new String[]{"Code_", "PYCode_", "ShortName_", "Name_", "Contact_", "Tel1_", "Mobile_", "Address_", "VineCorp_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("AreaLevel_")) {
            query.byField("AreaLevel_", headIn.getString("AreaLevel_"));
        }
        // Placeholder choices from the area pickers, the localized "please select" and "(none)",
        // are treated as no filter.
        if (headIn.hasValue("Area1_") && !Lang.as("请选择").equals(headIn.getString("Area1_")) && !Lang.as("(无)").equals(headIn.getString("Area1_"))) {
            query.byField("Area1_", headIn.getString("Area1_"));
        }
        if (headIn.hasValue("Area2_") && !Lang.as("请选择").equals(headIn.getString("Area2_")) && !Lang.as("(无)").equals(headIn.getString("Area2_"))) {
            query.byField("Area2_", headIn.getString("Area2_"));
        }
        if (headIn.hasValue("Area3_") && !Lang.as("请选择").equals(headIn.getString("Area3_")) && !Lang.as("(无)").equals(headIn.getString("Area3_"))) {
            query.byField("Area3_", headIn.getString("Area3_"));
        }
        if (headIn.hasValue("Area4_") && !Lang.as("请选择").equals(headIn.getString("Area4_")) && !Lang.as("(无)").equals(headIn.getString("Area4_"))) {
            query.byField("Area4_", headIn.getString("Area4_"));
        }
        // Customers with a null or empty VineCorp_ are excluded whatever filters are given.
        query.byParam("VineCorp_ is not null and VineCorp_<>''");
        query.setOrderText("order by Area1_,Area2_,Area3_,Area4_");
        // The result is appended to the output sorted by the four area levels, and true is
        // returned, since errors surface only as exceptions.
        this.dataOut().appendDataSet(query.open());

        return true;
    }
}
