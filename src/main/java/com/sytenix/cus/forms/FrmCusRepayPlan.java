/*
 * Serves a web form for customer repayment plans: a searchable list, an add page, an edit page
 * that also confirms or withdraws a plan, and handlers for delete and bulk "mark finished". Each
 * action calls the matching CrmServices.SvrCusRepayPlan operation locally, then either renders the
 * result or redirects. Handlers that redirect leave a status text under "msg" in a per-user
 * MemoryBuffer, opened as "FrmCusRepayPlan" for the list or "FrmCusRepayPlan.modify" for the edit
 * page. The target page shows that text and then clears it, so it appears once. Phone clients get
 * a card layout, while other clients get a two-line grid.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusRepayPlanEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.CrmServices;

/**
 * The form is listed under the Crm module and requires the "sell.base.manage" permission;
 * prototype scope makes the container create a new instance for each lookup, so request state is
 * not shared.
 */
@Webform(module = "Crm", name = "客户回款计划", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-03-15")
public class FrmCusRepayPlan extends CustomForm {

    /**
     * Builds the list page: reads the search conditions, calls the search service, renders the
     * rows inside form2 so checked codes post to updateFinish, then shows any message left by
     * another handler.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("客户回款计划"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("维护客户的回款计划"));

        UIFooter footer = jspPage.getFooter();
        // On phones the footer's check-all targets checkboxes named "checkBoxName", the same name
        // the mobile rows use and that updateFinish reads.
        if (getClient().isPhone()) {
            footer.setCheckAllTargetId("checkBoxName");
        }
        footer.addButton(Lang.as("增加"), "FrmCusRepayPlan.append");
        // Submits form2, whose action is updateFinish, sending the codes of the checked rows.
        footer.addButton(Lang.as("标识完成"), "javascript:submitForm('form2')");

        // Opens the list page's buffer, the same one that delete and updateFinish write "msg"
        // into; try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmCusRepayPlan")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            //查询块布局
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // The search conditions live in a fresh DataRow, which readAll fills from the request
            // and which then becomes the search service's input.
            var ds = new DataRow();
            search.dataRow(ds);
            search.strict(false);
            search.action(this.getClass().getSimpleName());
            var style = search.defaultStyle();

            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // Extra conditions are hidden by default on phones and shown as selectable on other
            // clients, and each client type gets its own template id.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The pattern accepts only four digits, two digits and two digits joined by dashes,
            // matching the yyyy-MM-dd placeholder.
            search.addBlock(style.getDateRange(Lang.as("回款日期"), "PayFrom_", "PayTo_").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display); //查询条件日期区间范围
            search.addBlock(style.getCodeName(Lang.as("主责业务"), "SalesCode_", new String[]{DialogConfig.showsalesmanDialog()}).placeholder(Lang.as("请点击获取业务人员"))).display(display);

            // LinkedHashMap keeps insertion order, so the empty key meaning "all" is listed first
            // as the default; "0" or "1" is sent as the Finish_ condition.
            var finishMap = new LinkedHashMap<String, String>();
            finishMap.put("", Lang.as("所有"));  // 默认选项，显示全部
            finishMap.put("0", Lang.as("未完成"));
            finishMap.put("1", Lang.as("已完成"));
            search.addBlock(style.getString(Lang.as("完成状态"), "Finish_").toMap(finishMap)).display(display); // 下拉选择式条件

            var finalMap = new LinkedHashMap<String, String>();
            finalMap.put("", Lang.as("所有"));  // 默认选项，显示全部
            finalMap.put("0", Lang.as("未确认"));
            finalMap.put("1", Lang.as("已确认"));
            search.addBlock(style.getString(Lang.as("确认状态"), "Final_").toMap(finalMap)).display(display); // 下拉选择式条件
            // Config is loaded before readAll, so the submitted request values are read into the
            // search row after the configured layout is applied.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // If the search fails, only the service message is shown and no rows are rendered.
            ServiceSign svr = CrmServices.SvrCusRepayPlan.search.callLocal(this, search.dataRow());
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            //grid 内
            UIForm dataForm = new UIForm(jspPage.getContent());
            dataForm.setId("form2");
            dataForm.setAction("FrmCusRepayPlan.updateFinish");
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(dataForm);
                chunk.dataSet(dataOut);
                var blockStyle = chunk.defaultStyle();

                var chunkStyle = new SsrChunkStyleCommon();
                var mainBlock = new VuiBlock310101(chunk);
                // These suppliers read dataOut's current record, so they give each row's own
                // values only while the chunk is rendering that row.
                mainBlock.slot0(blockStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("Code_")));
                // The customer name links to CusInfo and passes this form's simple class name as
                // "url".
                mainBlock.slot1(blockStyle.getRowString(Lang.as("客户简称"), "CusName_").url( () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));
                mainBlock.slot2(blockStyle.getOpera( () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusRepayPlan.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));

                var salesBlock = new VuiBlock2101(chunk);
                salesBlock.slot0(blockStyle.getRowString(Lang.as("主责业务"), "SalesName_").url( () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("SalesCode_"));
                    url.setTarget("_blank");
                    return url.getUrl();
                }));
                salesBlock.slot1(blockStyle.getRowString(Lang.as("回款日期"), "PayDate_"));

                var amountBlock = new VuiBlock2101(chunk);
                // The amount is shown with String.valueOf(double), so a value of 1500 appears as
                // "1500.0".
                amountBlock.slot0(chunkStyle.getCustomRowString(Lang.as("回款金额"), "Amount_", () -> String.valueOf(dataOut.getDouble("Amount_"))));
                // The numeric Finish_ value is shown using the labels from FinishEnum.
                amountBlock.slot1(blockStyle.getNumber(Lang.as("完成状态："), "Finish_").toList(CusRepayPlanEntity.FinishEnum.values()));

                var summaryBlock = new VuiBlock1101(chunk);
                summaryBlock.slot0(blockStyle.getRowString(Lang.as("摘要"), "Summary_"));

                var remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // Non-phone branch: a grid with the main fields on the master line and a second
                // line for the remark.
                DataGrid grid = jspPage.createGrid(dataForm, dataOut);
                new ItField(grid);
                // Each checkbox posts the row's Code_ as "checkBoxName"; check-all is enabled and
                // the box is editable.
                new BooleanField(grid, Lang.as("选择"), "checkBoxName", 2).allowCheckedAll(true)
                        .setCustomValue(() -> dataOut.getString("Code_")).setReadonly(false);
                CusField cusCol = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                cusCol.setShortName("");
                cusCol.createUrl((record1, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record1.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                });

                new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");

                new DateField(grid, Lang.as("回款日期"), "PayDate_");
                new StringField(grid, Lang.as("摘要"), "Summary_", 10);
                new DoubleField(grid, Lang.as("回款金额"), "Amount_");
                RadioField finishCol = new RadioField(grid, Lang.as("完成状态"), "Finish_", 4);
                finishCol.add(CusRepayPlanEntity.FinishEnum.values());

                // The second grid line starts with a blank cell, which places the remark under the
                // master columns.
                AbstractGridLine remarkLine = grid.getLine(1);
                new StringField(remarkLine, "", "_blank");
                new StringField(remarkLine, Lang.as("备注"), "Remark_", 4);
                var opera = new OperaField(grid);
                opera.setShortName("").createUrl((record, url) -> {
                    url.setSite("FrmCusRepayPlan.modify");
                    url.putParam("code", record.getString("Code_"));
                });

                // The remark cell spans all master fields but one, leaving one column for the
                // blank cell; for example, nine master fields give a span of 8. The count is taken
                // here, after OperaField has been added.
                remarkLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark line is output only for rows whose Remark_ is not empty.
                grid.setBeforeOutput((line) -> line.setVisible(!Utils.isEmpty(line.dataSet().getString("Remark_"))));
            }

            // Shows a message left by delete or updateFinish and clears it so a refresh does not
            // show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds the add form. A request without an "opera" parameter only shows the empty form. With
     * that parameter the entered values go to the append service; success redirects to modify with
     * the new Code_, and failure re-renders the entered values with the service message.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("新增客户回款计划"));

        UIFormVertical form = jspPage.createForm();
        form.setId("append");
        form.setAction("FrmCusRepayPlan.append");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s');", form.getId()));

        CodeNameField fdCusCode = new CodeNameField(form, Lang.as("客户"), "CusCode_");
        // The customer field is read-only, so its value comes from the customer dialog rather than
        // typing.
        fdCusCode.setDialog(DialogConfig.showCusDialog()).setPlaceholder(Lang.as("请点击获取客户")).setReadonly(true);
        fdCusCode.setShowStar(true);
        new DateField(form, Lang.as("回款日期"), "PayDate_").setShowStar(true);
        new StringField(form, Lang.as("摘要"), "Summary_").setShowStar(true);
        new DoubleField(form, Lang.as("回款金额"), "Amount_").setShowStar(true);
        new StringField(form, Lang.as("备注"), "Remark_");

        //读取前端提交的参数到表单当前记录
        form.readAll();
        String submit = getRequest().getParameter("opera"); //点击提交按钮
        if (submit != null) {
            ServiceSign svr = CrmServices.SvrCusRepayPlan.append.callLocal(this, form.current());
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            String code = svr.dataOut().head().getString("Code_");
            return new RedirectPage(this, "FrmCusRepayPlan.modify").put("code", code);
        }
        return jspPage;
    }

    /**
     * Loads one plan by the "code" parameter and shows it for editing. The available actions
     * depend on Final_: an unconfirmed plan can be saved, deleted or confirmed, and a confirmed
     * plan can only be withdrawn.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("修改客户回款计划，并可做确认，删除等操作"));

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmCusRepayPlan.modify")) {
            UIFormVertical form = jspPage.createForm();
            form.setId("modify");
            form.setAction("FrmCusRepayPlan.modify");


            // 获取列表中的数据
            String code = getRequest().getParameter("code");
            // The list search service is reused with only Code_ set to fetch the single record.
            ServiceSign svr = CrmServices.SvrCusRepayPlan.search.callLocal(this, DataRow.of("Code_", code));
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // current() is null when the search returns no rows, which happens for an unknown
            // code.
            var record = svr.dataOut().current();
            if (record == null) {
                jspPage.setMessage(Lang.as("代码不存在，请检查！"));
                return jspPage;
            }
            // Stored values are copied in before readAll, so on a post the submitted values
            // replace them.
            form.current().copyValues(record);
            // 当已经确认时，字段不可更改
            boolean isFinal = record.getBoolean("Final_");

            UIFooter footer = jspPage.getFooter();
            if (!isFinal) {// 未确认状态可以做修改操作功能栏目
                var section2 = new UISheetUrl(toolbar);
                section2.addUrl().setSite("FrmCusRepayPlan.delete").setName(Lang.as("删除")).putParam("code", code);
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s');", form.getId()));
                // The confirm and withdraw buttons post the form to updateFnl with '1' or '0';
                // updateFnl reads its Final_ value from the "opera" parameter.
                footer.addButton(Lang.as("生效"), String.format("javascript:submitForm('%s', '1', 'FrmCusRepayPlan.updateFnl')", form.getId()));
            } else {// 已经确认时只能做撤销确认操作
                footer.addButton(Lang.as("撤销"), String.format("javascript:submitForm('%s', '0', 'FrmCusRepayPlan.updateFnl')", form.getId()));
            }

            // The hidden "code" field carries the plan code in every post from this form, which
            // the reload here and updateFnl both read.
            new StringField(form, "code", "code").setHidden(true);
            form.current().setValue("code", code);
            // The customer is always read-only, while the other fields lock only once the plan is
            // confirmed.
            var fdCusCode = new CodeNameField(form, Lang.as("客户"), "CusCode_").setNameField("CusName_");
            fdCusCode.setDialog(DialogConfig.showCusDialog()).setPlaceholder(Lang.as("请点击获取客户")).setReadonly(true);
            fdCusCode.setShowStar(true);
            new DateField(form, Lang.as("回款日期"), "PayDate_").setShowStar(true).setReadonly(isFinal);
            new StringField(form, Lang.as("摘要"), "Summary_").setShowStar(true).setReadonly(isFinal);
            new DoubleField(form, Lang.as("回款金额"), "Amount_").setShowStar(true).setReadonly(isFinal);
            new StringField(form, Lang.as("备注"), "Remark_").setReadonly(isFinal);

            //读取前端提交的参数到表单当前记录
            form.readAll();
            String submit = getRequest().getParameter("opera"); //点击提交按钮
            if (submit != null) {
                // The save path sends the form record, including the submitted values, to the
                // modify service; on failure the page shows the message and keeps the entered
                // values.
                ServiceSign modifySvr = CrmServices.SvrCusRepayPlan.modify.callLocal(this, form.current());
                if (!modifySvr.isOk()) {
                    jspPage.setMessage(modifySvr.dataOut().message());
                    return jspPage;
                }
                jspPage.setMessage(Lang.as("保存成功！"));
            }

            // Shows a result left by updateFnl or a failed delete, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Sets Final_ for one plan from "opera" and always redirects back to modify for the same code.
     * The result text goes into the modify buffer; for example, "1" reports the plan as taken
     * effect and any other value as withdrawn.
     */
    public IPage updateFnl() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmCusRepayPlan.modify")) {
            String code = getRequest().getParameter("code");
            String finalValue = getRequest().getParameter("opera");
            ServiceSign svr = CrmServices.SvrCusRepayPlan.updateFinal.callLocal(this,
                    DataRow.of("Code_", code, "Final_", finalValue));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", String.format(Lang.as("该客户回款计划已%s！"), "1".equals(finalValue) ? Lang.as("生效") : Lang.as("撤销")));
            }
            return new RedirectPage(this, "FrmCusRepayPlan.modify").put("code", code);
        }
    }

    /**
     * Uses two buffers because the outcome decides where the user lands. A failure message goes to
     * the edit page buffer, with a redirect back to modify. Success writes to the list buffer and
     * redirects to the list.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmCusRepayPlan");
             MemoryBuffer buffM = new MemoryBuffer(
                     BufferType.getUserForm, getUserCode(), "FrmCusRepayPlan.modify")) {
            String code = getRequest().getParameter("code");
            ServiceSign svr = CrmServices.SvrCusRepayPlan.delete.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buffM.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmCusRepayPlan.modify").put("code", code);
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "FrmCusRepayPlan");
        }
    }

    /**
     * 标识完成按钮，做列表界面的复选处理
     */
    public IPage updateFinish() {
        // getParameterValues returns null when no checkbox was ticked, so the user is sent back to
        // the list with a prompt and no service call is made.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmCusRepayPlan")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null) {
                buff.setValue("msg", Lang.as("请先勾选需要变更状态的记录"));
                return new RedirectPage(this, "FrmCusRepayPlan");
            }
            DataSet dataIn = new DataSet();
            // Each checked code becomes its own record; for example, ticking rows "A" and "B"
            // gives a two-row DataSet.
            for (String code : items) {
                dataIn.append();
                dataIn.setValue("Code_", code);
            }
            ServiceSign svr = CrmServices.SvrCusRepayPlan.updateFinish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("执行完成！"));
            }
        }
        // Returns to the list, which shows and clears the stored message.
        return new RedirectPage(this, "FrmCusRepayPlan");
    }

    /**
     * Passes every function code to the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
