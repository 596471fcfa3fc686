/*
 * Builds a page for looking up customers' delivery-zone settings. It shows help text and a search
 * form with a zone level, free text, and province and city lists, whose values persist in a
 * per-user memory buffer. The city list depends on the province chosen, so it is filled only after
 * the form has read the submitted or buffered values. The form's current row goes to the local PDM
 * zone-area search, and the results appear in a grid that links to customer details and editing.
 * On phones the grid is regrouped into lines.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.LinkBothField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.TradeZoneEnum;
import site.diteng.common.sign.PdmServices;

@Webform(module = "Crm", name = "代发区域维护", group = MenuGroupEnum.基本设置)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class FrmTradeZone extends CustomForm {

    @Override
    public IPage execute() {
        var jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 操作手册
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("1、未设置-默认代发该店铺所在地区的全镇、全县（区）"));
        section.addLine(Lang.as("2、指定市-当该店铺所在市的【县、镇】没有店铺派发时，转由当前店铺进行发货"));
        section.addLine(Lang.as("3、指定省-当该店铺所在省的【市、县、镇】没有店铺派发时，转认由当前店铺进行发货"));

        // 查询
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmTradeZone.class.getSimpleName())) {
            // The page loads the area script and calls its two functions when it starts.
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(writer -> {
                writer.print("clearNearHidden();");
                writer.print("page_main();");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(FrmTradeZone.class.getSimpleName());

            var fdAreaLevel = new OptionField(search, Lang.as("代发等级"), "AreaLevel_");
            fdAreaLevel.copyValues(TradeZoneEnum.ordinals());
            var fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);

            BaseArea base = Application.getBean(this, BaseArea.class);
            // 设置省区下拉
            var fdArea1 = new OptionField(search, Lang.as("省"), "Area1_");
            // Provinces come from BaseArea under the key "Area1_"; the buffered province is
            // selected again so the choice survives a reload.
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(buff.getString("Area1_"))) {
                        search.current().setValue(fdArea1.getField(), area);
                    }
                }
            }
            // 设置市区下拉
            var fdArea2 = new OptionField(search, Lang.as("市"), "Area2_");
            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // 读取表单缓存
            search.readAll();
            // With no province chosen, the city list stays empty.
            if (!"".equals(fdArea1.getString())) {
                // Cities are looked up by the province name that the form has just read.
                List<String> area2 = base.getBaseArea(fdArea1.getString());
                for (String area : area2) {
                    fdArea2.put(area, area);
                    if (area.equals(buff.getString("Area2_"))) {
                        search.current().setValue(fdArea2.getField(), area);
                    }
                }
            }
            // 请求数据
            var svr = PdmServices.SvrZoneArea.search.callLocal(this, search.current());
            // On failure only the service message is returned, with no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 序号与客户简称
            var it = new ItField(grid);
            var colCus = new LinkBothField(grid, Lang.as("客户简称"), "ShortName_", "VineCorp_");
            colCus.setShortName("");
            // The customer link opens CusInfo with the customer code and this form's name, which
            // serves as a return address.
            colCus.createUrl((dataRow, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", dataRow.getString("Code_"));
                url.putParam("url", this.getClass().getSimpleName());
            });
            var colAreaLevel = new RadioField(grid, Lang.as("代发等级"), "AreaLevel_", 3);
            colAreaLevel.setAlign("center");
            colAreaLevel.add(TradeZoneEnum.names());
            var colArea1 = new StringField(grid, Lang.as("省"), "Area1_", 4);
            var colArea2 = new StringField(grid, Lang.as("市"), "Area2_", 4);
            var colArea3 = new StringField(grid, Lang.as("县"), "Area3_", 4);
            var colArea4 = new StringField(grid, Lang.as("镇"), "Area4_", 4);
            var colArea5 = new StringField(grid, Lang.as("地址"), "Area5_", 6);
            // 操作
            var opera = new OperaField(grid);
            // The operation column opens the customer edit form for the row's code.
            opera.createUrl((dataRow, url) -> {
                url.setSite("TFrmCusInfo.modify");
                url.putParam("code", dataRow.getString("Code_"));
            });

            // 手机端改版
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, colCus);
                grid.addLine().addItem(colAreaLevel).setTable(true);
                grid.addLine().addItem(colArea1, colArea2).setTable(true);
                grid.addLine().addItem(colArea3, colArea4).setTable(true);
                grid.addLine().addItem(colArea5).setTable(true);
            }
            // Any notice waiting in the buffer is shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Function codes go through the base form's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
