/*
 * Builds a report of daily authenticity-check counts plus two drill-down pages for a single day.
 * execute shows a date-range search, defaulting to the current month, and sends that range to the
 * local queryByMonth service. It then lists one row per date, with the success and failure totals
 * each rendered as a link. Each link carries that row's date_ as the date request parameter to
 * detail or errDetail. Those methods pass it to queryByDay or queryByDayErr and list the
 * individual checks for that day.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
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
import site.diteng.common.sign.CrmServices;

/**
 * Registered in the TRetail module under the management-report menu group and requires the users
 * permission; prototype scope gives each use a fresh form instance.
 */
@Webform(module = "TRetail", name = "统计每日用户真伪验证次数", group = MenuGroupEnum.管理报表)
@Component
@Permission("users")
@Scope("prototype")
public class FrmAuthenticityStat extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);

        // 头部资料
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("每日防伪验证统计"));

        // 工具条
        UIToolbar toolBar = page.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine(Lang.as("每日防伪验证统计"));

        // The buffer is keyed by the user code and the string FrmAuthenticityStat;
        // try-with-resources closes it before execute returns the page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAuthenticityStat")) {
            // 查询条件
            UIFormHorizontal search = page.createSearch(buff);
            new DateField(search, Lang.as("起始日期"), "date_from_");
            // Together with the end date below, the default range covers the whole current month,
            // from its first day to its last.
            search.current().setValue("date_from_", new FastDate().toMonthBof().getDate());
            new DateField(search, Lang.as("截止日期"), "date_to_");
            search.current().setValue("date_to_", new FastDate().toMonthEof().getDate());
            new ButtonField(search.getButtons(), Lang.as("查询"), "opear", "search");
            // Runs only after both defaults are in the current row; that whole row, date_from_ and
            // date_to_ included, is then the service input.
            search.readAll();

            // 数据库查询
            DataSet dataSet = CrmServices.SvrAuthenticityStat.queryByMonth.callLocal(this, search.current()).elseThrow();

            // 数据表格
            DataGrid grid = page.createGrid(page.getContent(), dataSet);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("日期"), "date_", 7);
            StringField col2 = new StringField(grid, Lang.as("成功次数"), "cusseed_total_", 5);
            // The link text is the total itself and the target is detail with date set to this
            // row's date_; a row dated D with total 8 shows 8 and opens detail with date=D.
            col2.createUrl((record, url) -> url.setText(record.getString("cusseed_total_"))
                    .setSite("FrmAuthenticityStat.detail").putParam("date", record.getString("date_")));
            StringField col3 = new StringField(grid, Lang.as("失败次数"), "error_total_", 5);
            // Same scheme for failures, but the link goes to errDetail, which lists the reasons.
            col3.createUrl((record, url) -> url.setText(record.getString("error_total_"))
                    .setSite("FrmAuthenticityStat.errDetail").putParam("date", record.getString("date_")));
            // Only phone clients get this explicit layout: the row marker on one line, then the
            // three columns as a table line; other clients keep the columns as declared.
            if (page.isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2, col3).setTable(true);
            }
        }
        return page;
    }

    /**
     * Expects the date parameter put on the URL by the success links in execute and sends it as
     * date_ to queryByDay; without that parameter getParameter returns null and the row carries
     * null.
     */
    public IPage detail() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);

        // 头部资料
        UIHeader header = page.getHeader();
        header.addLeftMenu(FrmAuthenticityStat.class.getSimpleName(), Lang.as("每日防伪验证统计"));
        header.setPageTitle(Lang.as("用户真伪验证"));

        // 工具条
        UIToolbar toolBar = page.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine(Lang.as("用户真伪验证"));

        DataSet dataSet = CrmServices.SvrAuthenticityStat.queryByDay
                .callLocal(this, DataRow.of("date_", getRequest().getParameter("date"))).elseThrow();
        DataGrid grid = page.createGrid(page.getContent(), dataSet);
        ItField it = new ItField(grid);
        StringField col1 = new StringField(grid, Lang.as("使用时间"), "AppDate_", 7);
        StringField col2 = new StringField(grid, Lang.as("防伪码"), "Barcode_", 7);
        StringField col3 = new StringField(grid, Lang.as("验证次数"), "No_", 3);

        // On phones the row marker and the check count share the first line, with time and code in
        // a table line below.
        if (page.isPhone()) {
            grid.addLine().addItem(it, col3);
            grid.addLine().addItem(col1, col2).setTable(true);
        }
        return page;
    }

    /**
     * Mirrors detail for failed checks: same date parameter, but queryByDayErr as the source and
     * Remark_ shown as the failure reason.
     */
    public IPage errDetail() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);

        // 头部资料
        UIHeader header = page.getHeader();
        header.addLeftMenu(FrmAuthenticityStat.class.getSimpleName(), Lang.as("每日防伪验证统计"));
        header.setPageTitle(Lang.as("用户真伪验证"));

        // 工具条
        UIToolbar toolBar = page.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine(Lang.as("用户真伪验证"));

        DataSet dataSet = CrmServices.SvrAuthenticityStat.queryByDayErr
                .callLocal(this, DataRow.of("date_", getRequest().getParameter("date"))).elseThrow();
        DataGrid grid = page.createGrid(page.getContent(), dataSet);
        ItField it = new ItField(grid);
        StringField col1 = new StringField(grid, Lang.as("使用时间"), "AppDate_", 7);
        StringField col2 = new StringField(grid, Lang.as("防伪码"), "Barcode_", 7);
        StringField col3 = new StringField(grid, Lang.as("失败原因"), "Remark_", 3);

        if (page.isPhone()) {
            grid.addLine().addItem(it, col3);
            grid.addLine().addItem(col1, col2).setTable(true);
        }
        return page;
    }

    /**
     * Every function id goes unchanged to callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
