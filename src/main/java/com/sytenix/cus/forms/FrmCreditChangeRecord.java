/*
 * Shows the current user's credit-limit change records in two views: execute lists per-day totals
 * over a date range, and detail lists the single changes of one day. Both methods follow the same
 * path: build a search form tied to a per-user MemoryBuffer, set default field values, load config
 * and read the request, call the matching SvrCreditChangeRecord service locally, then render the
 * result. Rendering is a scrolling card chunk on phones and a paged grid elsewhere. Each view ends
 * by summing amount_ into a toolbar total, and the daily rows link to detail through a "date"
 * parameter.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;

/**
 * The Webform name is the menu caption, and Permission limits the page to the "users" right.
 */
@Webform(module = "my", name = "信用额度变更记录", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class FrmCreditChangeRecord extends CustomForm {

    /**
     * Builds the range-summary page; each result row is one day with its amount_ sum and num_
     * count, and each row links on to detail.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSheet = new UISheetHelp(toolbar);
        helpSheet.addLine(Lang.as("查询当前用户日期范围内的信用额度变更记录"));
        helpSheet.addLine(Lang.as("点击明细可以查看当天详细变更记录"));

        // The buffer key combines the user code with the form name, so saved search values are
        // kept per user and apart from the detail page, which uses its own key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmCreditChangeRecord")) {
            // 条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmCreditChangeRecord");

            // 设置表单的默认行数据源
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            // Non-strict mode lets fields such as SearchText_ and the dates be bound even though
            // the DataRow starts empty.
            search.strict(false);

            // 获取表单布局样式
            SsrFormStyleDefault style = search.defaultStyle();

            // 设置搜索框
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            //时间查询范围
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The date range is required and must match yyyy-MM-dd; forcing display keeps it
            // visible on every device.
            search.addBlock(style.getDateRange(Lang.as("日期"), "dateFrom", "dateTo")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).display(ViewDisplay.强制显示.ordinal());

            // Defaults to the current calendar month: toMonthBof gives the first day and
            // toMonthEof the last, so in a 30-day month the range runs from the 1st to the 30th.
            search.dataRow().setValue("dateFrom", new FastDate().toMonthBof());
            search.dataRow().setValue("dateTo", new FastDate().toMonthEof().getDate());

            // 调用配置
            search.loadConfig(this);
            // Runs after the defaults are written, so values read from the request for the
            // "submit" and "search" actions are applied over them.
            search.readAll(getRequest(), "submit", "search");

            // 调用服务，获取数据
            DataRow headIn = search.dataRow();
            // elseThrow turns a failed service result into an exception, so nothing below runs on
            // a service error and the page is not returned.
            DataSet dataOut = CrmServices.SvrCreditChangeRecord.search
                    .callLocal(this, headIn).elseThrow();

            // 查看内容
            if (getClient().isPhone()) {
                //内容
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage muti = new ScrollMutiPage();
                // Phones get infinite scrolling in steps of 50 rows instead of the flip pager used
                // by the grid.
                muti.setPageSize(50);
                chunk.setPage(muti);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock3101 block1 = new VuiBlock3101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString(Lang.as("日期"), "create_time_").hideTitle(true));
                // Builds the per-row detail link from the create_time_ value of dataOut, formatted
                // by FastDate, so detail receives the day of that row.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCreditChangeRecord.detail")
                            .putParam("date", dataOut.getFastDate("create_time_").toString());
                    return url.getUrl();
                }).text(Lang.as("明细")));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                //金额和笔数
                block2.slot0(chunkStyle.getRowNumber(Lang.as("金额"), "amount_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("笔数"), "num_"));
            } else {
                //内容
                DataGrid grid = new DataGrid(jspPage.getContent())
                        .setDataSet(dataOut);
                // FlipMutiPage pages the grid, but the total below still covers every record in
                // dataOut, not only the visible page.
                grid.setPage(new FlipMutiPage());

                new ItField(grid);
                new DateField(grid, Lang.as("日期"), "create_time_");
                DoubleField col2 = new DoubleField(grid, Lang.as("金额"), "amount_", 4);
                col2.setAlign("center");
                AbstractField col4 = new StringField(grid, Lang.as("笔数"), "num_", 4);
                col4.setAlign("center");
                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("明细"))
                        .setShortName("")
                        .createUrl((row, url) -> url.setSite("FrmCreditChangeRecord.detail")
                                .putParam("date", row.getFastDate("create_time_").toString()));
            }

            UISheetLine sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption(Lang.as("数据合计"));
            // Sums amount_ over all returned records; for rows of 100, 50.5 and -20 the total is
            // 130.5, and an empty result gives 0.
            double totalAmount = dataOut.records().stream()
                    .mapToDouble((DataRow ds) -> ds.getDouble("amount_"))
                    .sum();
            new StrongItem(sumSheet).setName(Lang.as("总金额"))
                    .setValue(totalAmount);

        }
        return jspPage;
    }

    /**
     * Shows each credit change for one day, with time, amount, the user who made it and its
     * subject, plus the day total.
     */
    public IPage detail() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle(Lang.as("内容"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSheet = new UISheetHelp(toolbar);
        helpSheet.addLine(Lang.as("查询用户单日的信用额度变更记录"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmCreditChangeRecord.detail")) {
            // Reads "date" from the request or the detail buffer; the page stops with a validation
            // error when no date is available, for example when it is opened without a date from
            // the summary link.
            String date = jspPage.getValue(buff, "date");
            if (Utils.isEmpty(date)) {
                throw new DataValidateException(Lang.as("日期不允许为空！"));
            }
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff)
                    .action("FrmCreditChangeRecord.detail")
                    .dataRow(new DataRow())
                    .strict(false);

            // 获取表单布局样式
            SsrFormStyleDefault style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_detail_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            search.addBlock(style.getDate(Lang.as("查询日期"), "date").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Today's start is only a default for the date field; readAll below runs afterwards
            // and reads the submitted value.
            search.dataRow().setValue("date", new FastDate().toDayStart().getDate());

            search.loadConfig(this);
            // Only the "submit" action is read here, unlike the summary page, which also reads
            // "search".
            search.readAll(getRequest(), "submit");

            DataRow headIn = search.dataRow();
            // The detail service gets the whole form row, including date and SearchText_, and its
            // failures are rethrown by elseThrow.
            DataSet dataOut = CrmServices.SvrCreditChangeRecord.detail
                    .callLocal(this, headIn).elseThrow();
            if (getClient().isPhone()) {
                //内容
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage muti = new ScrollMutiPage();
                muti.setPageSize(50);
                chunk.setPage(muti);
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getIt());
                block2.slot1(blockStyle.getRowString(Lang.as("时间"), "create_time_").hideTitle(true));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("金额"), "amount_"));
                block11.slot1(blockStyle.getRowString(Lang.as("变更人员"), "create_name_"));

                VuiBlock1101 block12 = new VuiBlock1101(chunk);
                block12.slot0(blockStyle.getRowString(Lang.as("摘要"), "subject_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent())
                        .setDataSet(dataOut);

                grid.setPage(new FlipMutiPage());

                new ItField(grid);
                new DateTimeField(grid, Lang.as("时间"), "create_time_", 4);
                new DoubleField(grid, Lang.as("金额"), "amount_", 4).setAlign("center");
                new StringField(grid, Lang.as("变更人员"), "create_name_", 4).setAlign("center");
                // The subject column is given the widest span, 12, and is read-only because the
                // grid only displays records.
                new StringField(grid, Lang.as("摘要"), "subject_", 12).setReadonly(true);
            }

            UISheetLine sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption(Lang.as("数据合计"));
            // Uses the same sum as the summary page, so for one day it should equal that day's
            // amount_ in the summary when both read the same records.
            double totalAmount = dataOut.records().stream()
                    .mapToDouble((DataRow ds) -> ds.getDouble("amount_"))
                    .sum();
            new StrongItem(sumSheet).setName(Lang.as("总金额"))
                    .setValue(totalAmount);
        }
        return jspPage;
    }

    /**
     * Hands the function id to callDefault in the base form, which dispatches the request to the
     * matching method such as execute or detail.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
