/*
 * Shows members' login history in two pages that share one MemoryBuffer, keyed by the user code
 * and the name "FrmVipLoginHistory". execute builds a search bar with a date range and search
 * text, calls the local SvrLoginHistory.search service, and lists each member with a login count.
 * Each row links to list, passing the member code and the current date range. list checks those
 * three values, calls SvrLoginHistory.list with the member code plus the search row, and shows
 * each login with its IP, location, carrier and login and logout times. A one-time "msg" in the
 * buffer is shown by whichever page runs next.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.DiaoyouServices;

@Webform(module = "Crm", name = "会员登录历史", group = MenuGroupEnum.管理报表)
@Component
@Permission("users")
@Scope("prototype")
public class FrmVipLoginHistory extends CustomForm {

    /**
     * Builds the summary page. If the service call fails, it returns the page with only the error
     * message and no grid.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询最近7天的会员登录历史"));

        // 用于查询条件保存的缓存数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipLoginHistory")) {
            // 常用查询条件放在"搜索栏中"
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipLoginHistory");

            DateField fdDateFrom = new DateField(search, Lang.as("起始时间"), "date_from_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Sets the default start date to today minus 7 days, matching the help line. If today
            // is the 10th, the start defaults to the 3rd. It is set before search.readAll(), so
            // values read from the form or buffer can replace it.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Day, -7));

            DateField fdDateTo = new DateField(search, Lang.as("截止时间"), "date_to_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Sets the default end date to today. Like the start date, it is only a default and is
            // set before the form values are read.
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, Lang.as("查询条件"), "SearchText_");

            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // 读取表单信息到Current里
            search.readAll();

            // Calls the service in-process with the search row. After readAll that row holds
            // date_from_, date_to_ and SearchText_.
            ServiceSign svr = DiaoyouServices.SvrLoginHistory.search.callLocal(this, search.current());
            if (svr.isFail()) {
                // 提示错误信息并终止执行
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // Binds the grid to the service output. Each record needs Name_, Mobile_ and number_
            // for the columns, and Code_ for the detail link.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("会员名称"), "Name_", 3);

            StringField col2 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 3);
            StringField col3 = new StringField(grid, Lang.as("登录次数"), "number_", 3);

            OperaField operaField = new OperaField(grid);
            operaField.setShortName("");
            // Builds a link to the list page for each row. It takes userCode from the row's Code_
            // and the dates from the search row as it stands after readAll. This way the detail
            // page opens with the same range the user searched, not the 7-day default.
            operaField.createUrl((row, url) -> {
                url.setSite("FrmVipLoginHistory.list");
                url.putParam("userCode", row.getString("Code_"));
                url.putParam("dateFrom", search.current().getString("date_from_"));
                url.putParam("dateTo", search.current().getString("date_to_"));
            });
            // On phones, the columns are regrouped into two lines: index, name and link, then
            // mobile and count in a table layout. Other clients keep the grid's default layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, operaField);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            // Shows a pending message once, then clears it in the buffer so it is not shown again
            // on the next request.
            String msg = jspPage.getValue(buff, "msg");
            // add message
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }


        }

        return jspPage;
    }

    /**
     * Builds the detail page for one member. It needs userCode, dateFrom and dateTo, which the
     * link from execute supplies.
     */
    public IPage list() {
        setName(Lang.as("会员登录明细"));
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmVipLoginHistory.class.getSimpleName(), Lang.as("会员登录历史"));
        header.setPageTitle(Lang.as("会员登录明细"));


        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("会员登录明细"));

        // 用于查询条件保存的缓存数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmVipLoginHistory.class.getSimpleName())) {
            String userCode = jspPage.getValue(buff, "userCode");
            // The checks run in order: member code, then start date, then end date. The first
            // empty value stops the page with its own message, before any service call.
            if (Utils.isEmpty(userCode)) {
                jspPage.setMessage(Lang.as("钓友代码不允许为空"));
                return jspPage;
            }

            String dateFrom = jspPage.getValue(buff, "dateFrom");
            if (Utils.isEmpty(dateFrom)) {
                jspPage.setMessage(Lang.as("起始时间不允许为空"));
                return jspPage;
            }

            String dateTo = jspPage.getValue(buff, "dateTo");
            if (Utils.isEmpty(dateTo)) {
                jspPage.setMessage(Lang.as("截止时间不允许为空"));
                return jspPage;
            }

            // 常用查询条件放在"搜索栏中"
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipLoginHistory.list");

            DateField fdDateFrom = new DateField(search, Lang.as("起始时间"), "date_from_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Fills the search fields with the dates that were passed in. A later submit of this
            // form, whose action is the list page, can change them through readAll.
            search.current().setValue(fdDateFrom.getField(), dateFrom);

            DateField fdDateTo = new DateField(search, Lang.as("截止时间"), "date_to_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), dateTo);

            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // 读取表单信息到Current里
            search.readAll();

            // The service input starts with user_code_. The search row's fields, including the two
            // dates, are then copied onto it.
            DataRow headIn = new DataRow().setValue("user_code_", userCode);
            headIn.copyValues(search.current());

            // If the detail call fails, the page returns with only the service's error message.
            ServiceSign svr = DiaoyouServices.SvrLoginHistory.list.callLocal(this, headIn);
            if (svr.isFail()) {
                // 提示错误信息并终止执行
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("会员名称"), "Name_", 4);

            StringField col2 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 6);
            col2.setAlign("center");

            StringField col3 = new StringField(grid, Lang.as("IP地址"), "clientIP_", 5);
            StringField col4 = new StringField(grid, Lang.as("国家"), "Country_", 4);
            StringField col5 = new StringField(grid, Lang.as("省份"), "Region_", 4);
            StringField col6 = new StringField(grid, Lang.as("城市"), "City_", 4);
            StringField col7 = new StringField(grid, Lang.as("运行商"), "Isp_", 4);

            StringField col8 = new StringField(grid, Lang.as("登录时间"), "LoginTime_", 6);
            col8.setAlign("center");
            StringField col9 = new StringField(grid, Lang.as("退出时间"), "LogoutTime_", 6);
            col9.setAlign("center");

            // On phones, the nine columns are grouped into six lines. Only the first line, holding
            // the index and name, is not in table layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }

            // Shows the same one-time buffer message as execute and clears it after display.
            String msg = jspPage.getValue(buff, "msg");
            // add message
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Sends every function name to the base class's default dispatch, which covers both execute
     * and list.
     */
    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }

}
