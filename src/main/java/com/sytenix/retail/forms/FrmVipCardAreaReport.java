/*
 * Builds a three-level member area report: province totals (execute), city totals for one province
 * (getArea2Report), and a member list for a province or city (getVipCards). Each page builds a
 * search form backed by a per-user MemoryBuffer, calls a local CRM report service with the search
 * values, and shows the returned DataSet in a DataGrid with a member total from its head. Grid
 * cells link downward by URL parameters: a province opens the city report with area1, and a count
 * opens the member list with area1 and, from the city page, area2. execute and getArea2Report
 * share the buffer key "FrmVipCardAreaReport", while getVipCards keeps its own.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;

/**
 * Prototype scope makes Spring create a new instance on each bean lookup, so the per-call page and
 * buffer objects are not shared between uses of this form.
 */
@Webform(module = "Crm", name = "会员区域统计", group = MenuGroupEnum.管理报表)
@Component
@Permission("users")
@Scope("prototype")
public class FrmVipCardAreaReport extends CustomForm {

    /**
     * Province-level entry page; its Area1_ selection is passed to the service as a filter, and
     * its grid links lead to the other two pages.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // The same user and key are opened in getArea2Report, so both pages read the same stored
        // values, such as the last chosen Area1_ and Area2_.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmVipCardAreaReport")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipCardAreaReport");

            BaseArea base = Application.getBean(this, BaseArea.class);
            // An entry equal to the localized "please select" text is stored with an empty key, so
            // choosing it sends an empty Area1_ rather than that label.
            List<String> area1List = base.getBaseArea("Area1_");
            OptionField fdArea1 = new OptionField(search, Lang.as("省"), "Area1_");
            if (area1List.size() > 0) {
                for (String area : area1List) {
                    if (Lang.as("请选择").equals(area)) {
                        fdArea1.put("", area);
                    } else {
                        fdArea1.put(area, area);
                    }

                    // Re-selects the province held in the buffer so the drop-down keeps the user's
                    // last choice across page loads.
                    if (area.equals(buff.getString("Area1_"))) {
                        search.current().setValue(fdArea1.getField(), area);
                    }
                }
            }

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // Called after every field and the button are created, so search.current() has a value
            // for each of them before it is sent to the service.
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("会员区域统计"));
            section1.addLine(Lang.as("1、点击“省份”可查看会员市级区域统计"));
            section1.addLine(Lang.as("2、点击“会员数量”可查看会员明细"));

            // A failed call shows the service message and returns the page without the total or
            // the grid.
            ServiceSign svr = CrmServices.SvrVipCardAreaReport.getArea1VipCardReport.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // Total_ in the result head is the overall member count, shown apart from the
            // per-province rows.
            int vipTotal = dataOut.head().getInt("Total_");
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption(Lang.as("会员数量"));
            section.addLine(String.format(Lang.as("会员数量: %s"), vipTotal));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("省级"), "Area1_", 3);
            // Province cells open the city report for that province through the area1 parameter.
            col1.createUrl((record, url) -> {
                url.setSite("FrmVipCardAreaReport.getArea2Report");
                url.putParam("area1", record.getString("Area1_"));
            });
            StringField col2 = new StringField(grid, Lang.as("数量"), "num_", 4);
            // The count link passes only area1, so the member list covers the whole province.
            col2.createUrl((record, url) -> {
                url.setSite("FrmVipCardAreaReport.getVipCards");
                url.putParam("area1", record.getString("Area1_"));
            });
            StringField col3 = new StringField(grid, Lang.as("占比"), "scale_", 4);

            // Phones get three stacked grid lines per record; otherwise the grid uses the column
            // widths given above.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * City-level page for one province; area1 comes from the province link of execute and also
     * chooses which city list is loaded.
     */
    public IPage getArea2Report() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("会员市级区域统计"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmVipCardAreaReport")) {
            String area1 = jspPage.getValue(buff, "area1");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipCardAreaReport.getArea2Report");
            
            //市
            OptionField fdArea2 = new OptionField(search, Lang.as("市"), "Area2_");
            BaseArea base = Application.getBean(this, BaseArea.class);
            // Cities are looked up by the province name itself; the placeholder handling and
            // buffer re-selection mirror those of the province list in execute.
            List<String> area2List = base.getBaseArea(area1);
            for(String area2 : area2List) {
                if (Lang.as("请选择").equals(area2)) {
                    fdArea2.put("", area2);
                } else {
                    fdArea2.put(area2, area2);
                }

                if (area2.equals(buff.getString("Area2_"))) {
                    search.current().setValue(fdArea2.getField(), area2);
                }
            }
            
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("会员区域统计"));
            section1.addLine(Lang.as("1、点击“会员数量”可查看会员明细"));

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption(Lang.as("当前区域"));
            section2.addLine(String.format(Lang.as("当前区域: %s"), area1));

            // The search form has no province field, so a separate row copies the search values
            // and adds Area1_ from area1 for the service.
            DataRow headIn2 = new DataRow();
            headIn2.copyValues(search.current());
            headIn2.setValue("Area1_", area1);
            ServiceSign svr = CrmServices.SvrVipCardAreaReport.getArea2VipCardReport.callLocal(this, headIn2);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            int vipTotal = dataOut.head().getInt("Total_");
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption(Lang.as("会员数量"));
            section.addLine(String.format(Lang.as("会员数量: %s"), vipTotal));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("市级"), "Area2_", 6);
            DoubleField col2 = new DoubleField(grid, Lang.as("数量"), "num_", 6);
            // The count link passes both levels, so the member list is narrowed to one city of the
            // province.
            col2.createUrl((record, url) -> {
                url.setSite("FrmVipCardAreaReport.getVipCards");
                url.putParam("area1", area1);
                url.putParam("area2", record.getString("Area2_"));
            });
            StringField col3 = new StringField(grid, Lang.as("占比"), "scale_", 6);
            col3.setAlign("right");

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Member list page; area1 and area2 are read straight from the request, so an absent parameter
     * is null and adds no filter to the service input.
     */
    public IPage getVipCards() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("会员列表"));

        // A separate buffer key keeps this page's SearchText_ apart from the two report pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmVipCardAreaReport.getVipCards")) {
            String area1 = this.getRequest().getParameter("area1");
            String area2 = this.getRequest().getParameter("area2");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("会员列表"));

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption(Lang.as("当前区域"));
            // The caption joins the levels present: area1 "A" with area2 "B" gives "A B", area1
            // alone gives "A", and area2 alone gives " B" with a leading space.
            String area = "";
            if (!Utils.isEmpty(area1)) {
                area += area1;
            }

            if (!Utils.isEmpty(area2)) {
                area += " " + area2;
            }
            section2.addLine(String.format(Lang.as("当前区域: %s"), area));

            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("查询条件"), "SearchText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            // Only a present parameter is sent; the localized "<unknown>" label is turned into an
            // empty string, so that row's members are requested with an empty Area1_.
            if (area1 != null) {
                if (Lang.as("<未知>").equals(area1)) {
                    area1 = "";
                }
                headIn.setValue("Area1_", area1);
            }
            // Same rule for the city: "<unknown>" becomes an empty Area2_, and a missing area2
            // leaves Area2_ out of the input.
            if (area2 != null) {
                if (Lang.as("<未知>").equals(area2)) {
                    area2 = "";
                }
                headIn.setValue("Area2_", area2);
            }
            ServiceSign svr = CrmServices.SvrVipCardAreaReport.getVipCards.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("会员代码"), "Code_", 4);
            StringField col2 = new StringField(grid, Lang.as("会员名称"), "Name_", 6);
            col2.setShortName("");
            StringField col3 = new StringField(grid, Lang.as("手机号码"), "Phone_", 6);
            StringField col4 = new StringField(grid, Lang.as("省"), "Area1_", 2);
            StringField col5 = new StringField(grid, Lang.as("市"), "Area2_", 3);
            StringField col6 = new StringField(grid, Lang.as("区"), "Area3_", 3);
            StringField col7 = new StringField(grid, Lang.as("镇"), "Area4_", 4);
            StringField col8 = new StringField(grid, Lang.as("详细地址"), "Area5_", 12);
                
            // On phones the name heads each record, followed by table lines for code and phone,
            // then the address levels.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);

                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
        }
        return jspPage;
    }

    @Override
    public String getName() {
        return Lang.as("会员区域统计");
    }

    /**
     * Every function code is handed unchanged to callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
