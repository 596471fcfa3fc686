/*
 * Builds a customer birthday reminder page from a search form whose date range defaults to today
 * through the end of the month. It also filters by remark text and use state. The form row is read
 * from the request and the date order is checked. The row is then passed to the Search_CusBirthday
 * service, and the result is drawn as cards on phones or as a two-line grid on PC. Toolbar links
 * route to export and exportAllCusBirthday, which queue Excel exports. A message stored under
 * "msg" in the user's form buffer is shown once and then cleared. searchBox builds a separate page
 * of earlier searched customer names; clicking a name reposts this form with SearchText_ set to
 * it.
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.SearchPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;

@Webform(module = "Crm", name = "客户生日提醒", group = MenuGroupEnum.管理报表)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class TFrmCusBirthday extends CustomForm implements SearchBox {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        // The buffer is keyed by user code and form name. Try-with-resources closes it when the
        // page is finished, including on the early returns below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusBirthday")) {
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("注：查询时，开始日期与结束日期必须为同一个月"));

            var searchForm = new VuiForm(page.getContent());
            DataRow request = new DataRow();
            searchForm.dataRow(request);
            searchForm.strict(false);


            var searchStyle = searchForm.defaultStyle();
            searchForm.addBlock(searchStyle.getSearchTextButton().field("SearchText_"));
            // Phones get the optional search fields hidden by default under one template id, while
            // PC gets a selectable display under a separate "_pc" template id.
            int searchDisplay = ViewDisplay.默认隐藏.ordinal();
            searchForm.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                searchDisplay = ViewDisplay.选择显示.ordinal();
                searchForm.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            searchForm.addBlock(
                    searchStyle.getDateRange(Lang.as("生日日期"), "BeginDate_", "EndDate_").pattern("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd").required(true));
            // These defaults are set before loadConfig and readAll run, so they remain only where
            // those calls leave the fields unchanged. For example, mid-month the range runs from
            // today to the month's last day.
            searchForm.dataRow().setValue("BeginDate_", new Datetime().getDate());
            searchForm.dataRow().setValue("EndDate_", new Datetime().toMonthEof().getDate());
            searchForm.addBlock(searchStyle.getString(Lang.as("备注查询"), "Remark_").autofocus(true))
                    .display(searchDisplay);
            // LinkedHashMap keeps the insertion order, so "in use" is listed before "disabled".
            // The keys 0 and 1 are the Disable_ values sent to the service, and 0 is the default.
            Map<String, String> useStates = new LinkedHashMap<>();
            useStates.put("0", Lang.as("使用中"));
            useStates.put("1", Lang.as("已停用"));
            searchForm.addBlock(searchStyle.getString(Lang.as("使用状态"), "Disable_").toMap(useStates))
                    .display(searchDisplay);
            searchForm.dataRow().setValue("Disable_", "0");

            searchForm.loadConfig(this);
            searchForm.readAll(getRequest(), "submit", "search");
            var beginDate = searchForm.dataRow().getString("BeginDate_");
            var endDate = searchForm.dataRow().getString("EndDate_");
            // With the yyyy-MM-dd format the field pattern asks for, string order matches date
            // order. A begin on the 20th and an end on the 5th of one month compare greater, so
            // the page returns before any service call.
            if (beginDate.compareTo(endDate) > 0) {
                return page.setMessage(Lang.as("查询的起始时间不能大于结束时间!"));
            }

            // The whole search row is the service input, including SearchText_, Remark_ and
            // Disable_.
            final ServiceSign svr = CrmServices.TAppCusInfo.Search_CusBirthday.callLocal(this,
                    searchForm.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                // 手机版
                VuiChunk chunk = new VuiChunk(page.getContent());
                ScrollMutiPage muti = new ScrollMutiPage();
                // The phone card list scrolls in pages of 50 rows.
                muti.setPageSize(50);
                chunk.setPage(muti);
                chunk.dataSet(dataOut);
                var style = chunk.defaultStyle();
                var block2101 = new VuiBlock2101(chunk);
                block2101.slot0(style.getIt());
                // The url lambda reads dataOut's current row, so each card links to the CusInfo
                // page of its own customer code. It passes this form's simple name as the url
                // parameter.
                block2101.slot1(style.getString("", "CusName_").url(() -> {
                    var url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));
                
                var block3201_1 = new VuiBlock3201(chunk);
                block3201_1.slot0(style.getString(Lang.as("客户代码"), "CusCode_"));
                block3201_1.slot1(style.getString(Lang.as("手机"), "Mobile_"));
                block3201_1.slot2(style.getString(Lang.as("联系人"), "Contact_"));
                
                var block3201_2 = new VuiBlock3201(chunk);
                // ReminderType_ codes 0, 1 and 2 are shown as no reminder, solar reminder and
                // lunar reminder.
                block3201_2.slot0(style.getString(Lang.as("提醒类别"), "ReminderType_")
                        .toMap(Map.of("0", Lang.as("不提醒"), "1", Lang.as("公历提醒"), "2", Lang.as("农历提醒"))));
                block3201_2.slot1(style.getString("出生日期(公历)", "BirthDay_"));
                block3201_2.slot2(style.getString("提醒日期(农历)", "ReminderBirthday_"));
                
                var block1101_1 = new VuiBlock1101(chunk);
                block1101_1.slot0(style.getRowString(Lang.as("备注"), "Remark_"));
                
                var block1101_2 = new VuiBlock1101(chunk);
                block1101_2.slot0(style.getRowString(Lang.as("地址"), "Address_"));
            } else {
                // PC版
                DataGrid grid = new DataGrid(page.getContent()).setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new StringField(grid, Lang.as("客户代码"), "CusCode_", 4);
                // The customer name column is keyed on CusCode_ and shows CusName_. Each row links
                // to CusInfo with that row's code and this form's name.
                CusField cusName = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                cusName.setShortName("");
                cusName.createUrl((row, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", row.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                });
                
                new StringField(grid, Lang.as("联系人"), "Contact_", 4);                
                new StringField(grid, Lang.as("手机"), "Mobile_", 5);
                new DateField(grid, "出生日期(公历)", "BirthDay_").setWidth(6);
                var reminderType = new RadioField(grid, Lang.as("提醒类别"), "ReminderType_", 4);
                reminderType.add(Lang.as("不提醒"), Lang.as("公历提醒"), Lang.as("农历提醒"));
                new StringField(grid, "提醒日期(农历)", "ReminderBirthday_", 6);
                
                new StringField(grid, Lang.as("备注"), "Remark_", 8);
                // The second grid line puts a blank cell under the first column and the address
                // after it. Nine fields are added to the master line above, so the address cell
                // spans 9 - 1 = 8 columns.
                AbstractGridLine line2 = grid.getLine(1);
                new StringField(line2, "", "blank1");
                new StringField(line2, Lang.as("地址"), "Address_");
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                page.add("grid", grid);
            }

            // When dataOut reports eof, the list or grid is still added and this notice is set as
            // the page message.
            if (dataOut.eof()) {
                page.setMessage(Lang.as("检查结果：近期无客户生日名单"));
            }

            var exportUrl = new UISheetExportUrl(toolbar);
            UrlRecord urlXLS = exportUrl.addUrl();
            urlXLS.setName(Lang.as("导出XLS"));
            urlXLS.setSite("TFrmCusBirthday.export");

            // The export link carries the id of the search call just made and that call's export
            // key.
            urlXLS.putParam("service", svr.id());
            urlXLS.putParam("exportKey", svr.getExportKey());

            UrlRecord urlAllCusBirthday = exportUrl.addUrl();
            urlAllCusBirthday.setName(Lang.as("导出所有客户生日信息"));
            urlAllCusBirthday.setSite("TFrmCusBirthday.exportAllCusBirthday");
            // The all-customers link names the searchAllCusBirthDay service but reuses the export
            // key from the birthday search call.
            urlAllCusBirthday.putParam("service", CrmServices.TAppCusInfo.searchAllCusBirthDay.id());
            urlAllCusBirthday.putParam("exportKey", svr.getExportKey());

            // This message is set by another request. It is shown once, then blanked so a reload
            // does not show it again.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    //导出查询结果
    public IPage export()
            throws WorkingException {
        // Both export methods pass the same form name to ExportExcelQueue. They differ only in the
        // site string, which matches the site set on the toolbar link.
        return new ExportExcelQueue(this).export("TFrmCusBirthday",
                "TFrmCusBirthday.export");
    }

    //导出所有客户信息
    public IPage exportAllCusBirthday()
            throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCusBirthday",
                "TFrmCusBirthday.exportAllCusBirthday");
    }
    
    @Override
    public IPage searchBox() {
        SearchPage box = new SearchPage(this);
        // 上次搜索记录
        ServiceSign signOut = CrmServices.TAppCusInfo.getHistory.callLocal(this);
        DataSet dataSet = signOut.dataOut();
        UIUl ul = new UIUl(box);
        while (dataSet.fetch()) {
            UISpan span = new UISpan(ul.addItem());
            span.setText(dataSet.getString("CusName_"));
            // 转义模板字符串中的特殊字符
            String cusName = dataSet.getString("CusName_").replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
            span.setOnclick(String.format("postForm(`TFrmCusBirthday`, {SearchText_: `%s`})", cusName));
        }
        // The extra search form is added only when the history has at least one row.
        if (dataSet.size() > 0) {
            var searchFindText = new VuiForm(box);
            searchFindText.action("TFrmCusBirthday");
            searchFindText.dataRow(DataRow.of("SearchText_", ""));
            var searchStyle = searchFindText.defaultStyle();
            searchFindText.addBlock(searchStyle.getSearchTextButton().submitValue("search_"))
                    .option("_searchTextTitle", "");
        }
        return box;
    }

    /**
     * Unknown function codes fall through to the base form's default handling.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
