/*
 * Shows a report of members whose birthdays fall in a date range of at most 10 days. A search form
 * starts from today through today plus 10 days, then takes the submitted values. A span over 10
 * days is rejected with a message; otherwise the row goes to the local member-birthday search
 * service. Its result is shown as a scrolling card list on phones or as a paged grid elsewhere. An
 * empty result adds a notice, but the empty list is still shown.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.CrmServices;

@Webform(module = "Crm", name = "会员生日提醒", group = MenuGroupEnum.管理报表)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class TFrmVipBirthday extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by user code and this form's name, handed to the search form below,
        // and closed when the try block ends, including on the early returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmVipBirthday")) {
            // 按钮区
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询10天以内的会员生日信息！"));

            // 准备查询字段
            DataRow dataRow = new DataRow();
            // Default range: today to today plus 10 days, a 10-day span that passes the limit
            // check further down.
            dataRow.setValue("BeginDate_", new Datetime().getDate());
            dataRow.setValue("EndDate_", new Datetime().inc(Datetime.DateType.Day, 10).getDate());

            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.strict(false);
            form.dataRow(dataRow);
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 样式区
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("查询条件"), "SearchText_")
                            .autofocus(true)));
            form.addBlock(
                    style.getDate(Lang.as("生日起始"), "BeginDate_")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .required(true));
            form.addBlock(
                    style.getDate(Lang.as("生日截止"), "EndDate_")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .required(true));
            form.loadConfig(this);
            // The request's values are read into the same dataRow, so from here on the dates may
            // be user-entered rather than the defaults.
            form.readAll(getRequest(), "submit");

            DataSet dataOut;
            // The span is EndDate_ minus BeginDate_ in days, and only a span above 10 is rejected.
            // For example, the 1st to the 11th gives 10 and is allowed, while the 1st to the 12th
            // gives 11 and is refused. A reversed range gives a negative span and goes on to the
            // service.
            if (dataRow.getFastDate("EndDate_").subtract(Datetime.DateType.Day, dataRow.getFastDate("BeginDate_")) > 10) {
                return jspPage.setMessage(Lang.as("只能查询10天以内的生日信息！"));
            } else {
                // form.dataRow() is the row set above, so the service receives SearchText_,
                // BeginDate_ and EndDate_ as read from the request.
                ServiceSign svr = CrmServices.TAppVipCard.searchVipBrithday.callLocal(this, form.dataRow());
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                dataOut = svr.dataOut();
            }
            // Phones get a card list with 50 rows per scroll page; other clients get a grid with
            // flip paging. Both use the same field names from dataOut.
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault style2 = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(style2.getIt());
                line1.slot1(styleCommon.getCusField("", "CusCode_", "CusName_"));

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(styleCommon.getRowVipField(Lang.as("会员名称"), "Code_", "Name_"));
                // The lambda reads dataOut's current record while each card renders and shows only
                // the date part of BirthDay_.
                line2.slot1(styleCommon.getCustomRowString(Lang.as("会员生日"), "BirthDay_", () -> {
                    return dataOut.getDatetime("BirthDay_").getDate();
                }));

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style2.getRowString(Lang.as("手机号码"), "Phone_"));
                // The stored DisAcountType_ number is shown through the two-entry label list:
                // points discount or percentage discount.
                line3.slot1(style2.getRowNumber(Lang.as("优惠方式"), "DisAcountType_").toList(new String[]{Lang.as("积分优惠"), Lang.as("打折优惠")}));

                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style2.getRowNumber(Lang.as("打折率"), "Discount_"));
                line4.slot1(style2.getRowNumber(Lang.as("可用分"), "EffectValues_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                new VipField(grid, Lang.as("会员名称"), "Code_", "Name_");
                new StringField(grid, Lang.as("会员代码"), "Code_", 4);
                new StringField(grid, Lang.as("手机号码"), "Phone_", 6);
                new DateField(grid, Lang.as("会员生日"), "BirthDay_");
                RadioField col6 = new RadioField(grid, Lang.as("优惠方式"), "DisAcountType_", 4);
                col6.setAlign("center");
                col6.add(new String[]{Lang.as("积分优惠"), Lang.as("打折优惠")});
                new DoubleField(grid, Lang.as("打折率"), "Discount_", 3);
                new DoubleField(grid, Lang.as("可用分"), "EffectValues_", 4);
                // The grid is also exposed as the request attribute "grid" for the page rendering.
                getRequest().setAttribute("grid", grid);
            }
            // eof() on the result means the service returned no rows; the notice is added but the
            // page is still returned.
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("检查结果：近期无会员生日名单"));
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function calls other than execute go to the default dispatch of the base form.
        return super.callDefault(funcId);
    }
}
