/*
 * A web form for price adjustment notices. execute lists notices found by the search service.
 * append creates a notice from the date range cached by the TFrmPriceChange form, then redirects
 * to modify. modify loads one notice into a head form and a line grid, and turns status-button
 * submissions into update_status calls followed by a redirect back to itself. modifyHead receives
 * the page's JSON save request, merges the posted head onto a fresh download and sends it to the
 * modify service. Per-user memory buffers, keyed by form name, carry the notice number and
 * one-shot "msg" texts between these requests.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;

import java.math.BigDecimal;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;

@Webform(module = "Crm", name = "调价通知单", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmTranPY extends CustomForm {

    /**
     * Lists notices: the search form's current record is sent whole to the search service, so
     * every field name below doubles as a service parameter.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPriceChange", Lang.as("历史单价查询"));
        header.setPageTitle(Lang.as("调价通知单"));

        // 通用操作
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("点击蓝色字体链接可查看、修改单据信息。"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranPY")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranPY");
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setRequired(true);
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Defaults are set before readAll, which then fills the record from form input; the
            // start date defaults to the first day of the current month and the end date to today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setRequired(true);
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            StringField fdTBNo = new StringField(search, Lang.as("单据编号"), "TBNo_");
            // The number filter defaults to "PY*" and is passed to the service unchanged.
            search.current().setValue(fdTBNo.getField(), "PY*");
            new StatusField(search, "Status_");
            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 查询数据
            ServiceSign svr = CrmServices.TAppTranPY.search.callLocal(this, search.current());
            // On failure only the message is shown and no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 显示表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, Lang.as("单据编号 "), "TBNo_", "Status_");
            col1.setShortName("");
            // Each number links to the modify view, passing the notice number as tbNo.
            col1.createUrl((record, url) -> {
                url.setSite("TFrmTranPY.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, Lang.as("单据日期 "), "TBDate_");
            col2.setAlign("center");
            col2.setShortName(Lang.as("生成日期 "));

            StringField col3 = new StringField(grid, Lang.as("调价摘要 "), "Remark_", 12);

            // The three-line layout applies on phones only; elsewhere the grid shows the columns
            // in the order they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Reads its date range from the TFrmPriceChange buffer, not this form's, so it relies on that
     * form having stored dateFrom and dateTo first.
     */
    public IPage append() throws DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPriceChange")) {
            Datetime dateFrom = buff.getDatetime("dateFrom");
            Datetime dateTo = buff.getDatetime("dateTo");
            // stopRun throws DataValidateException when its condition is true, so an empty date
            // aborts before any service call.
            DataValidateException.stopRun(Lang.as("缓存出错，起始日期不允许为空！"), dateFrom.isEmpty());
            DataValidateException.stopRun(Lang.as("缓存出错，截止日期不允许为空！"), dateTo.isEmpty());

            String updateFrom = dateFrom.toString();
            // The end bound is moved forward one day, so an end date of day D reaches the service
            // as day D plus one.
            String updateTo = dateTo.inc(Datetime.DateType.Day, 1).toString();

            ServiceSign svr = CrmServices.TAppTranPY.append.callLocal(this, DataRow.of(
                    "dateFrom", updateFrom,
                    "dateTo", updateTo));

            // On failure the message is left in the TFrmPriceChange buffer under "msg" for that
            // form to show after the redirect.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmPriceChange");
            }
            // The new notice number from the service head is used to open the new notice in the
            // modify view.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranPY.modify?tbNo=%s", tbNo));
        }
    }

    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranPY", Lang.as("调价通知单"));

        // 通用操作
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品调价详情"));
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),"TFrmTranPY.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            // An empty result means no notice number was supplied or buffered, so nothing can be
            // loaded.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，单据编号丢失！"));
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // The notice is downloaded before the fields are built so its status can decide which
            // buttons appear.
            ServiceSign svr1 = CrmServices.TAppTranPY.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            new DateField(search, Lang.as("单据日期"), "TBDate_");
            new StringField(search, Lang.as("单据编号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("调价摘要"), "Remark_");
            new StringField(search, Lang.as("更新人员"), "UpdateName_").setReadonly(true);
            new StringField(search, Lang.as("建档人员"), "AppName_").setReadonly(true);

            // Status 0 gets an editable title with Save, Effective and Void buttons; any other
            // status gets a view title and Revoke, which is removed again for status -1.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/TFrmTranPY_modify.js");
            jspPage.addScriptCode(htmlWriter -> {
                htmlWriter.println("page_main('%s');", status);
                // The value from TranAutoSave.getSecond is handed to the page script's initTran.
                htmlWriter.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            ButtonField bt1, bt4;
            if (status == 0) {
                header.setPageTitle(Lang.as("修改调价通知单"));

                bt1 = new ButtonField(search.getButtons(), Lang.as("保存"), "status","save");
                // As a plain "button" it does not submit the form; clicking runs saveTran with the
                // modifyHead route, so saving bypasses the status handling below.
                bt1.setType("button").setOnclick("saveTran('TFrmTranPY.modifyHead', this)");

                // A submitting button whose data "1" becomes the new status when clicked.
                new ButtonField(search.getButtons(), Lang.as("生效"), "status","1");

                ButtonField bt5 = new ButtonField(search.getButtons(), Lang.as("作废"), "status","-1");
                bt5.setType("button").setOnclick("cancelAlter(this)");
            } else {
                header.setPageTitle(Lang.as("查看调价通知单"));
                bt4 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status","0");
                bt4.setCSSClass_phone("revoke");
                if (status == -1) {
                    search.getButtons().remove(bt4);//作废单据，则不显示【撤销】按钮
                }
            }
            // readAll returns the clicked submit button, or null on a plain page load.
            ButtonField submit = search.readAll();

            // Set after readAll so that the form shows the downloaded head values.
            search.setRecord(dataOut.head());

            if (submit != null) {
                // The button's data is the target status, e.g. Revoke carries "0" and Void carries
                // "-1".
                int updateStatus = Integer.valueOf(submit.getData());
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo);
                headIn.setValue("Status_", updateStatus);

                ServiceSign svr2 = CrmServices.TAppTranPY.update_status.callLocal(this, DataRow.of(
                        "TBNo_", tbNo,
                        "Status_", updateStatus
                ));
                if (svr2.isFail()) {
                    // Both outcomes are stored in "msg" and the page redirects to itself; the next
                    // load shows the text at the end of this method.
                    buff.setValue("msg", String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.dataOut().message()));
                    return new RedirectPage(this, "TFrmTranPY.modify");
                }
                buff.setValue("msg", String.format(Lang.as("单据%s成功！"), submit.getName()));
                return new RedirectPage(this, "TFrmTranPY.modify");
            }

            //显示表格
            DataGrid grid = new DataGrid(search);
            grid.setId("grid");
            grid.setDataSet(dataOut);
            // A page size of 500 lets most notices show all lines on one page.
            grid.getPages().setPageSize(500);
            grid.setOwner(jspPage.getContent());
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            RadioField col2 = new RadioField(grid,Lang.as("价格类型 "), "PriceType_", 4);
            col2.add(new String[] { Lang.as("进货价"), Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价") });
            col2.setAlign("center");
            DoubleField col3 = new DoubleField(grid, Lang.as("原售价 "), "OldPrice_");
            DoubleField col4 = new DoubleField(grid, Lang.as("现售价 "), "NewPrice_");
            DoubleField col5 = new DoubleField(grid, Lang.as("调整额 "), "DiffPrice_");
            // The adjustment is recomputed from the two prices rather than read from DiffPrice_.
            // BigDecimal.valueOf keeps the short decimal form, so new 1.1 minus old 1.0 prints
            // 0.1, not the raw double result 0.10000000000000009.
            col5.createText((record, html) -> {
                double newPrice = record.getDouble("NewPrice_");
                double oldPrice = record.getDouble("OldPrice_");
                BigDecimal diffPrice = BigDecimal.valueOf(newPrice).subtract(BigDecimal.valueOf(oldPrice));
                html.print(diffPrice.toPlainString());
            });

            StringField col6 = new StringField(grid, Lang.as("备注 "), "Remark_", 12);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            // The message is shown once and then cleared, so a later reload does not repeat it.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Answers the page script's save call by writing a ResultMessage straight to the response,
     * which is why every path returns null.
     */
    public IPage modifyHead() throws Exception {
        ResultMessage rm = new ResultMessage();

        // The request parameter "data" holds a DataSet in JSON form; only its head is used below.
        String val = getRequest().getParameter("data");
        DataSet dataOut = new DataSet();
        dataOut.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranPY.modify")) {
            String tbNo = buff.getString("tbNo");
            // Checks the notice number buffered by modify against the empty string before any
            // service call.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到通知单号！"), "", tbNo);

            ServiceSign svr1 = CrmServices.TAppTranPY.download.callLocal(this, DataRow.of(
                    "TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut1 = svr1.dataOut();
            // The posted head fields overwrite those of the freshly downloaded notice, while the
            // lines stay as downloaded.
            dataOut1.head().copyValues(dataOut.head());

            DataSet dataIn = new DataSet();
            dataIn.appendDataSet(dataOut1);
            // appendDataSet brings over the rows, so the head is copied separately.
            dataIn.head().copyValues(dataOut1.head());

            ServiceSign svr = CrmServices.TAppTranPY.modify.callLocal(this, dataIn);
            // The service's failure message is returned to the script with the result left unset.
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }

            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * All function ids go to the default dispatch of the parent form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
