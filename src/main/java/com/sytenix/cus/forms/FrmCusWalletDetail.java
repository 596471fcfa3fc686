/*
 * Builds a page that lists a customer's wallet entries for a date range, which defaults to the
 * current month, and shows them as cards on phones or as a grid elsewhere, ending with a totals
 * row. Search values and a one-time notice are kept in a per-user memory buffer keyed by
 * "FrmCusWalletDetail". execute fills the search row, reads the request into it and passes it to
 * the local finance service. calCusWall queues a background balance recalculation, leaves a notice
 * in the same buffer and redirects to this form. execute then shows that notice once and clears
 * it.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "Crm", name = "客户钱包明细", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "李华", date = "2024-01-31")
public class FrmCusWalletDetail extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        // 操作说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("根据客户查询客户当月的所有明细"));
        // calCusWall opens a buffer with the same user and form key, which is how its notice
        // reaches this page on the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusWalletDetail")) {
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.strict(false);
            search.action(FrmCusWalletDetail.class.getSimpleName());
            DataRow headIn = new DataRow();
            // The customer code and name are taken from the buffer, not from the request, so they
            // are whatever was stored there earlier; the customer field below is read-only.
            headIn.setValue("cus_code_", page.getValue(buff, "cusCode"));
            headIn.setValue("cus_name_", page.getValue(buff, "cusName"));
            // The month's first and last day are set before the form reads the request, so they
            // are only the starting defaults.
            headIn.setValue("start_date_", new Datetime().toMonthBof().getDate());
            headIn.setValue("end_date_", new Datetime().toMonthEof().getDate());
            search.dataRow(headIn);
            // Phones keep the customer field hidden by default and desktops let the user choose;
            // the date range is always forced visible and required.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString(Lang.as("客户"), "cus_name_").readonly(true)).display(display);
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            search.addBlock(style.getDateRange(Lang.as("日期"), "start_date_", "end_date_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).display(ViewDisplay.强制显示.ordinal());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 取出钱包明细
            var svr = FinanceServices.SvrCusWalletDetail.download.callLocal(this, headIn);
            // On failure only the service message is shown, with no list and no recalculation
            // link.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            UIForm contentForm = new UIForm(page.getContent());
            contentForm.setId("form");
            // 在末尾追加一行金额合计
            dataOut.append();
            dataOut.copyRecord(aoumntTo(dataOut));
            // Phones get a flex-column layout so the content form can scroll on its own below the
            // search area.
            if (getClient().isPhone()) {
                page.addScriptCode(writer -> {
                    writer.print("$('content').css({'display': 'flex', 'flex-direction': 'column'});");
                    writer.print("$('header.page-header').css({'border-bottom': 'none'});");
                    writer.print("$('ul[role=\"chunkBoxItem\"]:first-of-type').css({'margin-top': '0.625rem'});");
                    writer.print("$('form[role=\"search\"]').css({'margin-bottom': '0'});");
                    writer.print("$('div[role=\"chunkBox\"]').css({'padding': '0 0.625rem'})");
                });
                contentForm.setCssStyle("overflow: auto; flex: 1;");
                // Each record is drawn as a card of four blocks: sequence and date, subject,
                // document type, number and line, and amount with business number.
                VuiChunk chunk = new VuiChunk(contentForm);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault phoneStyle = chunk.defaultStyle();
                VuiBlock2101 dateBlock = new VuiBlock2101(chunk);
                dateBlock.slot0(phoneStyle.getIt());
                dateBlock.slot1(phoneStyle.getString(Lang.as("单据日期"), "tb_date_"));
                VuiBlock1101 subjectBlock = new VuiBlock1101(chunk);
                subjectBlock.slot0(phoneStyle.getRowString(Lang.as("摘要"), "subject_"));
                VuiBlock3201 typeBlock = new VuiBlock3201(chunk);
                typeBlock.slot0(phoneStyle.getString(Lang.as("单据类型"), "tb_type_"));
                typeBlock.slot1(phoneStyle.getString(Lang.as("单据编号"), "tb_no_"));
                typeBlock.slot2(phoneStyle.getString(Lang.as("单序"), "it_"));
                VuiBlock3201 amountBlock = new VuiBlock3201(chunk);
                amountBlock.slot0(phoneStyle.getString(Lang.as("金额"), "amount_"));
                amountBlock.slot1(phoneStyle.getString(Lang.as("业务单号"), "tc_no_"));
            } else {
                // The desktop grid also shows the paid-finish flag; the document-number link
                // carries it_ as well.
                DataGrid grid = page.createGrid(contentForm, dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("单据日期"), "tb_date_", 4);
                new StringField(grid, Lang.as("单据类型"), "tb_type_", 4);
                new TBLinkField(grid, Lang.as("单据编号"), "tb_no_", "it_");
                new TBLinkField(grid, Lang.as("业务单号"), "tc_no_");
                new StringField(grid, Lang.as("摘要"), "subject_", 6);
                new DoubleField(grid, Lang.as("金额"), "amount_", 4);
                new BooleanField(grid, Lang.as("是否付款完成"), "paid_finish_", 4);
            }
            // This toolbar link routes to calCusWall on this form.
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl().setName(Lang.as("客户钱包余额回算"))
                    .setSite("FrmCusWalletDetail.calCusWall");
            // The notice is cleared after it is shown, so a refresh does not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Adds up amount_ over every record with SumRecord and puts the rounded sum on a row labelled
     * in the tb_date_ column. For example, amounts of 10.50 and -3.25 give 7.25.
     */
    private DataRow aoumntTo(DataSet dataOut) {
        DataRow current = new DataRow();
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("amount_");
        sum.run();
        current.setValue("tb_date_", Lang.as("合计："));
        current.setValue("amount_", Utils.roundTo(sum.getDouble("amount_"), -2));
        return current;
    }

    /**
     * Only queues the recalculation and returns at once; the result is reported later by message,
     * as the stored notice says.
     */
    public IPage calCusWall() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusWalletDetail")) {
            var app = new AsyncServiceData(this);
            app.setService(FinanceServices.TAppCalCusWall.calCusWall);
            app.setSubject(Lang.as("客户钱包余额回算"));
            SpringBean.get(QueueCallRequest.class).appendToLocal(app);
            buff.setValue("msg", Lang.as("客户钱包余额回算申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！"));
            // Redirecting back to execute lets the page display the notice left in the buffer.
            return new RedirectPage(this, "FrmCusWalletDetail");
        }
    }

    /**
     * Function codes are dispatched through the base form's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
