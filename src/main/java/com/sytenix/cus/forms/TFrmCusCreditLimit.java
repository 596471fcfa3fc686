/*
 * Backs the customer credit-limit pages: a customer list with credit figures, the dated
 * credit-limit records of one customer, and credit-limit application documents that can go through
 * sign-off. Each public method is one page action. Actions pass data to each other through
 * MemoryBuffer entries keyed by user code and an action name, and through redirects with query
 * parameters. Most actions build a UICustomPage, read a search form or edit form, call a
 * CrmServices or TradeServices service locally, and render the returned DataSet as a grid or form.
 * Typical flows are execute → setCredit → appendCusCredit → modifyCusCredit ⇄ updateFinal, and
 * creditApply → creditApplyAppendStep1 → creditApplyAppendHead → creditApplyModify, with the body,
 * save and check actions returning to creditApplyModify.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.CusCreditLiit;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusCreditLimitEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form in the Crm module under the basic-settings menu group, behind the
 * acc.data.input permission. Prototype scope makes the Spring container create a new instance on
 * each lookup, so no instance is shared between requests.
 */
@Webform(module = "Crm", name = "信用额度设置", group = MenuGroupEnum.基本设置)
@Permission("acc.data.input")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-03-15")
public class TFrmCusCreditLimit extends CustomForm {

    /**
     * Main list page. It reads the filters from the request and fetches customers through
     * TAppCusInfo.Download. Each customer row shows its limit, usable amount, receivables and star
     * rating. Plugins may add search items and grid columns. The page also shows and clears any
     * result message that update() left in the shared buffer.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("点击内容链接可以设置该客户的授信额度"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("系统数据检查")).setSite("TWebSysDataCheck");
        // Opens the options page with the CusCreditLiit option class's simple name as the code, so
        // the option can be switched on from this page.
        section2.addUrl().setName(Lang.as("启用客户信用额度管理"))
                .setSite("TFrmVineOptions.modify")
                .putParam("code", CusCreditLiit.class.getSimpleName());
        section2.addUrl().setName(Lang.as("信用额度申请单"))
                .setSite("TFrmCusCreditLimit.creditApply");

        // Uses the buffer keyed by user code and this class name. update() writes its summary
        // message to the same buffer before it redirects back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmCusCreditLimit.class.getSimpleName())) {

            // 提交查询时清空缓存数据
            if (getRequest().getParameter("submit") != null) {
                // A fresh submit wipes everything in this buffer, so filters and messages left
                // from an earlier visit do not carry into the new query.
                buff.clear();
            }
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // current backs the search form. Defaults written to it below are already in place
            // when loadConfig and readAll later overlay saved settings and request values.
            DataRow current = new DataRow();
            search.dataRow(current);
            search.strict(false);
            search.action(this.getClass().getSimpleName());
            SsrFormStyleDefault style = search.defaultStyle();

            // 快捷查询
            var searchTextButton = style.getSearchTextButton();
            search.addBlock(searchTextButton.field("SearchText_"));
            // On phones the filter blocks start hidden and use the _execute_search template. Other
            // clients get the selectable display mode and the _pc template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(
                            style.getCodeName(Lang.as("选择客户"), "Code_", DialogConfig.showCusDialog())
                                    .placeholder(Lang.as("请点击选择客户"))
                    )
                    .display(display);

            // 插件要求挂载的查询项目
            List<Plugin_TFrmCusCreditLimit_execute> plugin = PluginFactory.getPlugins(this, Plugin_TFrmCusCreditLimit_execute.class);
            // The lambda needs an effectively final variable, and display is reassigned above, so
            // its final value is copied here before the plugins receive it.
            int currentDisplay = display;
            plugin.forEach((item) -> item.execute_attachSearch(search, currentDisplay));

            // The keys are the strings "false" and "true", matching the text form of the Disable_
            // flag. LinkedHashMap keeps "in use" listed before "disabled" in the dropdown.
            Map<String, String> stateMap = new LinkedHashMap<>();
            stateMap.put(false + "", Lang.as("使用中"));
            stateMap.put(true + "", Lang.as("已停用"));
            search.addBlock(style.getString(Lang.as("客户状态"), "Disable_").toMap(stateMap))
                    .display(display);
            // Defaults the status filter to customers that are in use. A value submitted by the
            // user or loaded from the saved config replaces it in the next two steps.
            current.setValue("Disable_", false);

            // 读取查询条件
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 显示客户清单
            var svr = CrmServices.TAppCusInfo.Download.callLocal(this, search.dataRow());
            // If the service fails, the page shows only the failure message. No grid and no export
            // link are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 插件要求挂载的信息列
            ItField it = new ItField(grid);
            plugin.forEach(item -> item.execute_attachGrid(this, grid));

            StringField col1 = new StringField(grid, Lang.as("客户简称"), "ShortName_", 4);
            col1.setShortName("");
            col1.createUrl((record, link) -> {
                link.setSite("CusInfo");
                link.putParam("code", record.getString("Code_"));
                link.setTarget("_blank");
            });

            // Clicking a customer's limit opens setCredit for that customer, where its dated limit
            // records are kept.
            DoubleField col2 = new DoubleField(grid, Lang.as("授信额度"), "AllowAmount_", 4);
            col2.createUrl((record, link) -> {
                link.setSite("TFrmCusCreditLimit.setCredit");
                link.putParam("cusCode", record.getString("Code_"));
            });

            // Shows the service's UsableAmount value as returned. Unlike detail(), this page does
            // not compute it.
            DoubleField col3 = new DoubleField(grid, Lang.as("可用额度"), "UsableAmount", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("应收账款"), "ARAmount_", 4);

            // 信用星级选项
            var stars = List.of(Lang.as("未评级"),Lang.as("一星"),Lang.as("两星"),Lang.as("三星"),Lang.as("四星"),Lang.as("五星"));
            RadioField col6 = new RadioField(grid,Lang.as("信用星级"),"Credit_",4).add(stars);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createUrl((record, link) -> {
                link.setSite("TFrmCusCreditLimit.detail");
                link.putParam("code", record.getString("Code_"));
            });

            // 备注总体放到底部显示
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col5 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col5.setReadonly(true);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Phones get a three-part card: identity and link, then limit and usable amount, then
            // receivables and rating. On other clients a before-output hook hides a grid line
            // whenever the row's Remark_ is empty.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4,col6).setTable(true);
            } else {
                grid.setBeforeOutput((gridLine) -> {
                    String remark = gridLine.dataSet().getString("Remark_");
                    gridLine.setVisible(!"".equals(remark));
                });
            }

            // The service can put a message in the head next to the returned rows. It is shown
            // while the list still renders.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }

            // 匯出至xls
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            // The export link carries this query's service id and export key, which lets the
            // export action work from the same result.
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("导出到XLS"));
            url.setSite("TFrmCusCreditLimit.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 获取执行结果并显示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one customer's credit data in a form that posts to update. The short name,
     * receivables, usable amount and custom code are read-only. The limit field is also read-only,
     * but its label links to setCredit.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmCusCreditLimit.class.getSimpleName(), Lang.as("信用额度设置"));
        header.setPageTitle(Lang.as("客户信用额度设置"));

        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The footer button submits the form with the operation "modify".
        footer.addButton(Lang.as("保存"),
                String.format("javascript:submitForm('%s','modify')", form.getId()));
        // 获取客户代码
        String code = getRequest().getParameter("code");
        jspPage.put("code", code);
        form.setAction("TFrmCusCreditLimit.update");

        AbstractField col1 = new StringField(form, Lang.as("客户简称"), "ShortName_");
        // The hidden field is named "code" and prints the HTML-escaped request code, so update()
        // gets the customer code back as its code parameter.
        new StringField(form, "Code_", "code").setHidden(true).createText((record, html) -> html.print(escapeHtml(code)));
        // The code goes into the link's href only after escaping, so a code such as a"b becomes
        // a&quot;b and cannot end the attribute early.
        new DoubleField(form, String.format("<a href=\"TFrmCusCreditLimit.setCredit?cusCode=%s\">%s</a>", escapeHtml(code), Lang.as("授信额度")), "AllowAmount_").setReadonly(true);
        AbstractField col3 = new DoubleField(form, Lang.as("应收账款"), "ARAmount_");
        // The usable amount is calculated here, not read: AllowAmount_ minus ARAmount_. For
        // example, 50000 − 12000 prints as 38000.0 through String.valueOf.
        AbstractField col4 = new DoubleField(form, Lang.as("可用额度"), "");
        col4.createText((record, html) -> html.print(String.valueOf(record.getDouble("AllowAmount_")
                - record.getDouble("ARAmount_"))));

        // The option keys 0–5 follow the same order as the rating list used in execute() and
        // update().
        new OptionField(form, Lang.as("信用星级"), "Credit_")
                .put("0", Lang.as("未评级"))
                .put("1", Lang.as("一星"))
                .put("2", Lang.as("两星"))
                .put("3", Lang.as("三星"))
                .put("4", Lang.as("四星"))
                .put("5", Lang.as("五星"));

        new StringField(form, Lang.as("备注信息"), "Remark_");
        AbstractField col5 = new StringField(form, Lang.as("自定义客户代码"), "ERPCode_");

        // 仅允许信用星级与备注信息可以编辑
        col1.setReadonly(true);
        col3.setReadonly(true);
        col4.setReadonly(true);
        col5.setReadonly(true);

        // The form is built before this check, so an empty or absent code shows the message on a
        // page that already has its layout, and no service call is made.
        if (code == null || "".equals(code)) {
            jspPage.setMessage(Lang.as("客户代码不允许为空，请重新查询！"));
            return jspPage;
        }

        var svr = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", code));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        // Exactly one row is accepted. Both zero matches and several matches for the code are
        // reported as missing data.
        if (dataOut.size() != 1) {
            jspPage.setMessage(Lang.as("用户数据不存在，请您重新查询确认！"));
            return jspPage;
        }
        form.setRecord(dataOut.current());

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmCusCreditLimit.detail");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.setCaption(Lang.as("相关操作"));
        UrlRecord url1 = section1.addUrl();
        url1.setName(Lang.as("修改客户资料"));
        url1.setSite("TFrmCusInfo.modify").putParam("code", code);

        UrlRecord url2 = section1.addUrl();
        url2.setName(Lang.as("启用客户信用额度管理"));
        // The option code is appended directly to the site string here, not passed through
        // putParam as in execute().
        url2.setSite("TFrmVineOptions.modify?code=" + CusCreditLiit.class.getSimpleName());
        return jspPage;
    }

    /**
     * Receives the detail form post. It parses the limit, sends code, limit, remark and rating to
     * UpdateAllowAmount, writes a summary message to the buffer that execute() reads, and
     * redirects to execute().
     */
    public IPage update() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmCusCreditLimit.class.getSimpleName())) {
            String code = this.getRequest().getParameter("code");
            // An empty code skips the service call. The error goes to the list page's buffer, and
            // the user is sent back there.
            if (code == null || "".equals(code)) {
                buff.setValue("msg", Lang.as("客户代码为空，无法修改授信额度！"));
                return new RedirectPage(this, TFrmCusCreditLimit.class.getSimpleName());
            }
            // 修改授信额度
            String initAllowAmount = getRequest().getParameter("AllowAmount_");
            double allowAmount = 0.0;  // 客户授信额度
            if (initAllowAmount != null) {
                // Thousands separators are removed before parsing, so "12,500.50" becomes 12500.5.
                // Text that cannot be parsed falls back to 0.0, and an absent parameter leaves 0.0
                // as well.
                initAllowAmount = initAllowAmount.replaceAll(",", "");
                allowAmount = Utils.strToDoubleDef(initAllowAmount, 0.0);
            }

            DataRow dataIn = new DataRow();
            dataIn.setValue("Code_", code);
            dataIn.setValue("AllowAmount_", allowAmount);
            dataIn.setValue("Remark_",this.getRequest().getParameter("Remark_"));
            dataIn.setValue("Credit_",this.getRequest().getParameter("Credit_"));

            var svr = CrmServices.TAppCusInfo.UpdateAllowAmount.callLocal(this, dataIn);
            if (svr.isFail()) {
                // A service failure is thrown as a WorkingException. No message is buffered and no
                // redirect happens.
                throw new WorkingException(svr.dataOut().message());
            }
            // Looks up the customer's short name by code through the batch entity cache, only to
            // build the confirmation text.
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String name = cusList.getOrDefault(CusInfoEntity::getShortName_, code);
            var stars = List.of(Lang.as("未评级"),Lang.as("一星"),Lang.as("两星"),Lang.as("三星"),Lang.as("四星"),Lang.as("五星"));
            // The rating text is found by indexing the star list with the submitted Credit_, so
            // Credit_=3 gives the three-star label. allowAmount fills a %s slot, so it prints as a
            // double such as 12500.0.
            buff.setValue("msg", String.format(Lang.as("客户【%s】授信额度已修改为【%s】!信用等级为【%s】!"), name, allowAmount,stars.get(Integer.valueOf(this.getRequest().getParameter("Credit_"))) ));
            return new RedirectPage(this, TFrmCusCreditLimit.class.getSimpleName());
        }
    }

    // 匯出到 Excel
    public IPage export() throws WorkingException {
        // Hands the export to ExportExcelQueue with this class's simple name and the export action
        // name.
        return new ExportExcelQueue(this).export(TFrmCusCreditLimit.class.getSimpleName(), "TFrmCusCreditLimit.export");
    }

    /**
     * 设置客户有效授信额度
     *
     * @return 页面 IPage
     */
    public IPage setCredit() {
        // Lists one customer's dated credit-limit records, filtered by effect status,
        // effective-date range and change type. Each record links to modifyCusCredit, and the
        // footer links to appendCusCredit for the same customer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmCusCreditLimit.class.getSimpleName(), Lang.as("信用额度设置"));
        header.setPageTitle(Lang.as("设置客户额度"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("在此可设置某一客户的授信额度有效期"));

        // This buffer uses its own key (class name plus ".setCredit"), so its customer and filters
        // are kept apart from execute()'s buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmCusCreditLimit.class.getSimpleName() + ".setCredit")) {
            String cusCode = jspPage.getValue(buff, "cusCode");

            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);

            UIFooter footer = jspPage.getFooter();
            // The add button passes cusCode along, because appendCusCredit reads the customer only
            // from the request.
            footer.addButton(Lang.as("增加"), "TFrmCusCreditLimit.appendCusCredit?cusCode=" + cusCode);

            // 查询
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action(TFrmCusCreditLimit.class.getSimpleName() + ".setCredit")
                    .dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_setCredit_search");
            // 生效状态
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("生效状态"), "Status_")
                            .toMap("", Lang.as("所有状态"))
                            .toMap("0", Lang.as("未生效"))
                            .toMap("1", Lang.as("已生效"))
                            .toMap("2", Lang.as("待生效"))
                            .toMap("3", Lang.as("失效"))
            ));

            search.addBlock(style.getString(Lang.as("客户简称"), "CusName").readonly(true)).display(ViewDisplay.强制显示.ordinal());
            // The read-only customer name is written both to the search row and to the buffer
            // behind this search form, so the display field shows the short name for cusCode.
            search.dataRow().setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            search.buffer().setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));

            // The date range only accepts input shaped as four, two and two digits joined by
            // hyphens.
            search.addBlock(style.getDateRange(Lang.as("生效日期"), "Date_From", "Date_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));

            // 变更类型
            search.addBlock(style.getString(Lang.as("变更类型"), "Type_")
                    .toMap("", Lang.as("所有类型"))
                    .toMap("0", Lang.as("增减"))
                    .toMap("1", Lang.as("调整"))
            );

            // 加载配置
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 查询服务调用
            DataRow dataIn = new DataRow();
            // All search values are copied first. CusCode_ is set afterwards, so the customer
            // always comes from cusCode even if a search field has the same name.
            dataIn.copyValues(search.dataRow());  // 拷贝查询条件的值
            dataIn.setValue("CusCode_", cusCode);

            ServiceSign svr = CrmServices.SvrCusCreditLimit.search.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 显示信息清单
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 详情数据
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("生效日期"), "EffectDate_");
            DateField col6 = new DateField(grid, Lang.as("失效日期"), "EndDate_");

            CusField col2 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, Lang.as("授信额度"), "AllowAmount_");
            RadioField col5 = new RadioField(grid, Lang.as("生效状态"), "Status_", 4);
            col5.add(CusCreditLimitEntity.StatusEnum.values());
            RadioField col7 = new RadioField(grid, Lang.as("变更类型"), "Type_", 4);
            col7.add(CusCreditLimitEntity.TypeEnum.values());
            DateTimeField col8 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_");
            StringField col4 = new StringField(grid, Lang.as("备注"), "Remark_", 12);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Each record's edit link carries its UID_, the key modifyCusCredit uses to download
            // the record.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmCusCreditLimit.modifyCusCredit");
                url.putParam("uid", record.getString("UID_"));
            });

            // Only phones get an explicit card layout. Other clients use the grid's default master
            // line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col1, col6).setTable(true);
                grid.addLine().addItem(col8, col4).setTable(true);
            }

            // 获取执行结果并显示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 增加客户授信额度
     */
    public IPage appendCusCredit() {
        UICustomPage jspPage = new UICustomPage(this);
        // When Type_ changes, the end-date row is shown for type 0, or when the first six
        // characters of the header menu text equal either of two fixed corp numbers. Otherwise the
        // row is hidden.
        jspPage.addScriptCode(html -> {
            html.print("$('#Type_').on('change', function() {");
            html.print("var corpNo = document.querySelector('.header-menu span').innerText.slice(0,6);");
            html.print("    if ($(this).val() === '0' || corpNo === '171005' || corpNo === '224025')");
            html.print("        $('#EndDate_').closest('li').show();");
            html.print("    else");
            html.print("        $('#EndDate_').closest('li').hide();");
            html.print("});");
        });
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmCusCreditLimit.class.getSimpleName(), Lang.as("信用额度设置"));
        header.addLeftMenu(TFrmCusCreditLimit.class.getSimpleName() + ".setCredit", Lang.as("设置客户额度"));
        header.setPageTitle(Lang.as("新增额度"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增客户授信额度"));
        // The help text explaining the two change types is left out for the same two corp numbers
        // that the script above and modifyCusCredit treat differently.
        if (!"171005".equals(getCorpNo()) && !"224025".equals(getCorpNo())) {
            section.addLine(Lang.as("如果变更类型为“调整”，则设置初始信用额度，每个客户只允许调整一次，不允许设置失效时间"));
            section.addLine(Lang.as("如果变更类型为“增减”，则在原有信用额度基础上增加或减少，可增减多次，必须设置失效时间"));
        }

        UIFormVertical form = jspPage.createForm();
        form.setAction("TFrmCusCreditLimit.appendCusCredit");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"),
                String.format("javascript:submitForm('%s','append')", form.getId()));

        // The customer comes only from the request. setCredit's add button supplies it, and the
        // hidden CusCode_ field sends it back on the post.
        String cusCode = this.getRequest().getParameter("cusCode");


        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // These values are set on the form row before readAll, which then loads the posted fields
        // into the same row.
        form.current().setValue("CusCode_", cusCode);
        form.current().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));

        new StringField(form, Lang.as("客户代码"), "CusCode_").setHidden(true);
        new StringField(form, Lang.as("客户简称"), "CusName_").setReadonly(true);
        OptionField changeType = new OptionField(form, Lang.as("变更类型"), "Type_");
        changeType.setShowStar(true);
        changeType.put("0", Lang.as("增减"));
        changeType.put("1", Lang.as("调整"));

        new DateField(form, Lang.as("生效日期"), "EffectDate_").setShowStar(true).setPlaceholder("yyyy-MM-dd");
        new DateField(form, Lang.as("失效日期"), "EndDate_").setShowStar(true).setPlaceholder("yyyy-MM-dd");
        new StringField(form, Lang.as("授信额度"), "AllowAmount_").setShowStar(true);
        new TextAreaField(form, Lang.as("备注"), "Remark_").setRows(5);

        // readAll fills form.current() from the request. opera is non-empty only after the
        // footer's submitForm call, which sends "append", so simply opening the page never calls
        // the service.
        form.readAll();
        String submit = this.getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            ServiceSign svr = CrmServices.SvrCusCreditLimit.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The new record's UID_ comes back in the service head and becomes the uid parameter
            // of the redirect.
            String uid = svr.dataOut().head().getString("UID_");
            return new RedirectPage(this, TFrmCusCreditLimit.class.getSimpleName() + ".modifyCusCredit?uid=" + uid);
        }
        return jspPage;
    }

    /**
     * Edits one credit-limit record found by UID_. It downloads the record, shows who created and
     * updated it, and posts back to itself to save through SvrCusCreditLimit.modify. The activate
     * and revoke buttons post to updateFinal instead. Save and activate appear only while the
     * record is not final, and revoke only when its status is 2.
     */
    public IPage modifyCusCredit() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmCusCreditLimit.class.getSimpleName(), Lang.as("信用额度设置"));
        header.addLeftMenu(TFrmCusCreditLimit.class.getSimpleName() + ".setCredit", Lang.as("设置客户额度"));
        header.setPageTitle(Lang.as("修改额度"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改客户授信额度"));
        section.addLine(Lang.as("注：客户授信额度需执行生效操作后才有效！"));

        // updateFinal shares this buffer key. It reads EffectDate_ from the buffer and writes its
        // result message, which this page then shows.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmCusCreditLimit.class.getSimpleName() + ".modifyCusCredit")) {
            String uid = jspPage.getValue(buff, "uid");
            // An empty uid means neither the request nor the buffer held a record id, so nothing
            // is downloaded.
            if ("".equals(uid)) {
                jspPage.setMessage(Lang.as("授信额度记录为空，无法修改，请重新进入此页面！"));
                return jspPage;
            }
            ServiceSign svr1 = CrmServices.SvrCusCreditLimit.download.callLocal(this,
                    DataRow.of("UID_", uid));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataRow headOut = svr1.dataOut().head();
            FastDate effectDate = headOut.getFastDate("EffectDate_");
            // The effective date is buffered here because updateFinal takes it from this buffer,
            // not from the posted form.
            buff.setValue("EffectDate_", effectDate);
            boolean fnl = headOut.getBoolean("Final_");
            int type = headOut.getInt("Type_");
            int status = headOut.getInt("Status_");

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.setCaption(Lang.as("基本资料"));
            section1.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>",
                    Lang.as("创建人员："), headOut.getString("AppUser_"), headOut.getString("appUserName"));
            section1.addLine(Lang.as("创建时间：") + headOut.getString("AppDate_"));
            section1.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>",
                    Lang.as("更新人员："), headOut.getString("UpdateUser_"), headOut.getString("UpdateName"));
            section1.addLine(Lang.as("更新时间：") + headOut.getString("UpdateDate_"));

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusCreditLimit.modifyCusCredit");
            form.setRecord(headOut);
            new StringField(form, "", "UID_").setHidden(true);
            new StringField(form, "", "Final_").setHidden(true);

            UIFooter footer = jspPage.getFooter();
            // The activate and revoke buttons both go to updateFinal. Their values "1" and "0"
            // fill the operation slot, while updateFinal decides by inverting the hidden Final_
            // field.
            if (!fnl) {
                footer.addButton(Lang.as("保存"),
                        String.format("javascript:submitForm('%s','modify')", form.getId()));
                footer.addButton(Lang.as("生效"),
                        String.format("javascript:submitForm('%s', '1', 'TFrmCusCreditLimit.updateFinal')",
                                form.getId()));
            }
            if (status == 2) {
                footer.addButton(Lang.as("撤销"),
                        String.format("javascript:submitForm('%s', '0', 'TFrmCusCreditLimit.updateFinal')",
                                form.getId()));
            }
            new StringField(form, Lang.as("客户简称"), "CusName_").setReadonly(true);
            new StringField(form, Lang.as("生效日期"), "EffectDate_")
                    .setReadonly(true).createText((record, html) ->
                            html.print(record.getFastDate("EffectDate_").getDate()));
            // The end date is shown for change type 0, or for the two fixed corp numbers whatever
            // the type.
            if (type == 0 || "224025".equals(getCorpNo()) || "171005".equals(getCorpNo())) {
                new DateField(form, Lang.as("失效日期"), "EndDate_").setReadonly(true);
            }
            // The limit stays editable only while the record is not final and the day difference
            // between the effective date and now is not negative. For example, an effective date
            // three days back gives −3, and the field locks.
            new DoubleField(form, Lang.as("授信额度"), "AllowAmount_")
                    .setReadonly(headOut.getFastDate("EffectDate_").subtract(Datetime.DateType.Day, new Datetime()) < 0
                            || fnl);
            new StringField(form, Lang.as("变更类型"), "TypeName").setReadonly(true);
            TextAreaField fdRemark = new TextAreaField(form, Lang.as("备注"), "Remark_");
            fdRemark.setReadonly(fnl);
            fdRemark.setRows(5);

            // A non-empty opera means the form was posted with the save button. A plain visit or
            // the redirect from updateFinal only renders.
            form.readAll();
            String submit = this.getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                DataRow dataIn = new DataRow();
                dataIn.setValue("UID_", uid);
                // UID_ is set first, then the whole form row is copied over it. The form's hidden
                // UID_ carries the same record id.
                dataIn.copyValues(form.current());
                ServiceSign svr = CrmServices.SvrCusCreditLimit.modify.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // This success text is replaced below if the buffer holds a message, for example
                // one left by updateFinal.
                jspPage.setMessage(Lang.as("保存成功！"));
            }
            // 获取执行结果并显示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * 授信额度生效与否修改
     */
    public IPage updateFinal() {
        String uid = this.getRequest().getParameter("UID_");
        // Final_ is the record's current flag from the hidden form field, and it is inverted. A
        // non-final record is therefore activated and a final one revoked. parseBoolean treats an
        // absent value as false, which gives true.
        boolean fnl = !Boolean.parseBoolean(this.getRequest().getParameter("Final_"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmCusCreditLimit.class.getSimpleName() + ".modifyCusCredit")) {
            // This effective date is the one modifyCusCredit buffered when it last rendered a
            // record.
            FastDate effectDate = buff.getFastDate("EffectDate_");
            ServiceSign svr = CrmServices.SvrCusCreditLimit.updateFinal.callLocal(this,
                    DataRow.of("Final_", fnl, "UID_", uid, "EffectDate_", effectDate));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // The status returned after the change picks the message: 1 means effective, any
                // other non-zero value (2 in the status filter) means pending, and 0 means
                // revoked.
                if (svr.dataOut().head().getInt("Status_") != 0) {
                    buff.setValue("msg", svr.dataOut().head().getInt("Status_") == 1 ?
                            Lang.as("该客户授信额度已生效!") : Lang.as("该客户授信额度待生效!"));
                } else {
                    buff.setValue("msg", Lang.as("该客户授信额度已撤销！"));
                }
            }
            return new RedirectPage(this, TFrmCusCreditLimit.class.getSimpleName() + ".modifyCusCredit?uid=" + uid);
        }
    }

    // 信用额度申请单首页
    public IPage creditApply() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSheet = new UISheetHelp(toolbar);
        helpSheet.addLine(Lang.as("信用额度申请单"));
        jspPage.addCssFile("css/FrmMyWorkFlow.css");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加单据"), "TFrmCusCreditLimit.creditApplyAppendStep1");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmCusCreditLimit.class.getSimpleName() + ".creditApply")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmCusCreditLimit.creditApply")
                    .dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // Same display rule as execute(): hidden filter blocks and the phone template on
            // phones, the selectable mode and the _pc template elsewhere.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_creditApply_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_creditApply_search_pc");
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("搜索条件"), "SearchText_")));

            search.addBlock(style.getString(Lang.as("单据编号"), "tbNo").autofocus(true));
            search.addBlock(
                        style.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog(),"true")
                            .placeholder(Lang.as("请点击获取客户"))
                    )
                    .display(display);
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Both dates default to today. The required date range therefore limits the first view
            // to today's applications unless saved config or the request changes it.
            search.dataRow().setValue("dateFrom", new FastDate());
            search.dataRow().setValue("dateTo", new FastDate());
            search.addBlock(style.getHiddenField(Lang.as("主责业务"), "SalesCode_"));
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", Lang.as("所有单据"));
            // "-2" is the filter for valid documents. It is the default chosen below, and its
            // meaning is left to the search service.
            statusMap.put("-2", Lang.as("有效单据"));
            statusMap.put("0", Lang.as("草稿状态"));
            statusMap.put("1", Lang.as("生效状态"));
            statusMap.put("-1", Lang.as("作废状态"));
            // 启用签核流程时增加签核状态
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.CA.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                statusMap.put("2", Lang.as("签核状态"));
            }
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(statusMap));
            search.dataRow().setValue("Status_", "-2");
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            DataRow headIn = search.dataRow();
            // elseThrow raises a search failure as an exception, which this method declares as
            // ServiceExecuteException, instead of showing a page message.
            DataSet dataOut = CrmServices.SvrCreditLimitApply.search.callLocal(this, headIn).elseThrow();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // The number column also receives Status_, and the link opens creditApplyModify with
            // the document number as tbNo.
            TBNoField col1 = new TBNoField(grid, Lang.as("单号"), "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((row, link) ->
                    link.setSite("TFrmCusCreditLimit.creditApplyModify").putParam("tbNo", row.getString("TBNo_")));

            DateField col2 = new DateField(grid, Lang.as("日期"), "TBDate_");
            CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            col3.createUrl((record, link) -> {
                link.setSite("CusInfo");
                link.putParam("code", record.getString("CusCode_"));
                link.putParam("url", this.getClass().getSimpleName());
            });
            UserField col4 = new UserField(grid, Lang.as("主责人员"), "SalesCode_", "SalesName_");
            DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
            DateTimeField col6 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 4);
            AbstractField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8).setReadonly(true);

            // 签核进度放到底部显示
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
                grid.addLine().addItem(col7);
            } else {
                grid.setBeforeOutput((gridLine) ->
                        gridLine.setVisible(!"".equals(gridLine.dataSet().getString("CheckRecord"))));
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            urlSheet.addUrl().setName(Lang.as("启用客户信用额度管理"))
                    .setSite("TFrmVineOptions.modify")
                    .putParam("code", CusCreditLiit.class.getSimpleName()).setTarget("_blank");
            urlSheet.addUrl().setName(Lang.as("信用额度设置"))
                    .setSite(TFrmCusCreditLimit.class.getSimpleName()).setTarget("_blank");

            UISheetLine sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption(Lang.as("数据合计"));
            // The total adds Amount_ over every returned row. For example, rows of 1000, 2500 and
            // 0 give 3500.
            double totalAmount = dataOut.records()
                    .stream().mapToDouble(ds -> ds.getDouble("Amount_")).sum();
            // 合计总金额
            new StrongItem(sumSheet).setName(Lang.as("总金额")).setValue(totalAmount);

            // 获取执行结果并显示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 申请单增加步骤 1：选择客户
    public IPage creditApplyAppendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "SelectCusInfo")) {
            // 设置回跳页面以及查询过滤条件等
            buff.setValue("salesMode", "-2");
            buff.setValue("selectTarget", "TFrmCusCreditLimit.creditApplyAppendHead");
            buff.setValue("proirPage", "TFrmCusCreditLimit.creditApply");
            buff.setValue("selectTitle", Lang.as("选择客户"));
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * Creates the document head by sending only the chosen CusCode_ to SvrCreditLimitApply.save.
     * It then opens creditApplyModify with the new TBNo_. Errors are written to creditApply's
     * buffer, and the user is sent back there.
     */
    public IPage creditApplyAppendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), TFrmCusCreditLimit.class.getSimpleName() + ".creditApply")) {
            String cusCode = getRequest().getParameter("code");
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", Lang.as("客户代码不允许为空！"));
                return new RedirectPage(this, "TFrmCusCreditLimit.creditApply");
            }
            var svr1 = CrmServices.SvrCreditLimitApply.save.callLocal(this,
                    DataRow.of("CusCode_", cusCode));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
                return new RedirectPage(this, "TFrmCusCreditLimit.creditApply");
            }
            String tbNo = svr1.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmCusCreditLimit.creditApplyModify").put("tbNo", tbNo);
        }
    }

    /**
     * Shows and edits one application by tbNo: header fields, status buttons, a grid of dated
     * amount lines, and sign-off controls when status is 2. A clicked status button is handled
     * first. The document is then downloaded again, so the page reflects the result.
     */
    public IPage creditApplyModify() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), TFrmCusCreditLimit.class.getSimpleName() + ".creditApplyModify")) {
            // The append, save and delete-line actions read tbNo from this same buffer key, so
            // they depend on this page having recorded the document number first.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify").setId("search");
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, Lang.as("申请单号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new CodeNameField(search, Lang.as("客户简称"), "CusCode_")
                    .setNameField("CusName_").setReadonly(true);
            new UserField(search, Lang.as("主责人员"), "SalesCode_", "SalesName_").setReadonly(true);
            new DateField(search, Lang.as("申请日期"), "TBDate_")
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DoubleField(search, Lang.as("申请金额"), "Amount_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);

            // Button values: save posts nothing itself and saves through the saveTran script,
            // activate is "1", void is "-1", and revoke is "0".
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmCusCreditLimit.creditApplySaveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()").setCSSClass_phone("revoke");

            // When the request's status is "2", revoke carries "2" before readAll, so its click is
            // sent to updateFlowH_B below. The later assignment after the reload only changes the
            // button as rendered.
            String statusStr = getRequest().getParameter("status");
            if (!Utils.isEmpty(statusStr) && "2".equals(statusStr)) {
                bt3.setData(statusStr);
            }

            // readAll returns the clicked button, or null when no button posted. Its data value is
            // the target status.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = null;
                if (updateStatus == 2) {
                    svr = CrmServices.SvrCreditLimitApply.updateFlowH_B.callLocal(this,
                            DataRow.of("TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    svr = CrmServices.SvrCreditLimitApply.updateStatus.callLocal(this,
                            DataRow.of(
                                    "Status_", updateStatus,
                                    "TBNo_", tbNo
                            ));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else {
                        // WorkFlow_ in the reply means the document went to sign-off. The message
                        // is buffered and the page redirects to itself, so the message survives
                        // the reload.
                        if (svr.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "TFrmCusCreditLimit.creditApplyModify")
                                    .put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        }
                    }
                }
            }

            // The download runs after any status change, so the header, grid and buttons reflect
            // the new state.
            var svr = CrmServices.SvrCreditLimitApply.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            search.setRecord(dataOut.head());

            // status controls the rest of the page: 0 is an editable draft, 2 adds the sign-off
            // controls, and -1 (void) removes every button.
            int status = dataOut.head().getInt("Status_");
            if (status == 2) {
                bt3.setData("2");
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/customer/FrmCreditLimitApply_modify.js");

            // Passes the status and the user's auto-save interval in seconds to the page script's
            // init calls.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);trPosition();initTran('%s');",
                        status, TranAutoSave.getSecond(this));
            });

            // A hidden block for the sign-off remark, whose confirm button submits to
            // creditApplyCheck.
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"TFrmCusCreditLimit.creditApplyCheck\")'>%s</button>",
                        Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 工作流程提醒页面
            var workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (workFlowPage != null) {
                return workFlowPage;
            }

            UIHeader header = jspPage.getHeader();
            header.setPageTitle(status == 0 ? Lang.as("修改") : Lang.as("详请"));

            // For status 0 only revoke is passed for removal. For any other status, save, activate
            // and void are removed, and revoke too when status is -1. So status 1 or 2 keeps only
            // revoke, and status -1 keeps no buttons.
            search.getButtons().remove(status == 0 ? null : bt0);
            search.getButtons().remove(status == 0 ? null : bt1);
            search.getButtons().remove(status == 0 ? null : bt2);
            search.getButtons().remove(status == 0 ? bt3 : (status == -1 ? bt3 : null));

            // The hidden items isAgree, flowRemark, flowIt and flowTBNo have the same names as the
            // parameters creditApplyCheck reads.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setAction("TFrmCusCreditLimit.creditApplyDeleteBody").setId("deleteBody");
            acForm.getItems().putAll(Map.of("isAgree", "", "flowRemark", "", "flowIt", "", "flowTBNo", ""));

            // The grid shows the document's body rows. It sits inside the delete form, so line
            // actions post through that form.
            DataGrid grid = new DataGrid(acForm).setDataSet(dataOut);
            grid.setId("grid");
            AbstractField it = new StringField(grid, Lang.as("序"), "It_", 3).setAlign("center");
            AbstractField col1 = new StringField(grid, Lang.as("生效日期"), "StartDate_", 4).setAlign("center");
            // Dates and amounts can be edited only in draft. Other statuses show the lines
            // read-only.
            col1.setReadonly(status != 0).setOnclick("selectDate(this)");
            AbstractField col2 = new StringField(grid, Lang.as("失效日期"), "EndDate_", 4).setAlign("center");
            col2.setReadonly(status != 0).setOnclick("selectDate(this)");
            DoubleField col3 = new DoubleField(grid, Lang.as("信用金额"), "Amount_");
            col3.setAlign("center").setReadonly(status != 0);
            // Editing an amount calls onGridEdit, so the page script can react before the JSON
            // save.
            col3.getEditor().setOnUpdate("onGridEdit()");
            AbstractField col4 = new StringField(grid, Lang.as("备注"), "Remark_", 10);
            col4.setReadonly(status != 0);

            OperaField fdDelete = null;
            // Only drafts get a delete link. It passes the row's It_ to deleteAlter, which targets
            // creditApplyDeleteBody.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((record, link) ->
                        link.setSite(String.format("javascript:deleteAlter('TFrmCusCreditLimit.creditApplyDeleteBody',%s)",
                                record.getInt("It_"))));
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fdDelete);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col4);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护申请单内容，申请单审核生效之后将直接设置并生效客户的授信额度"));
            section1.addLine(Lang.as("注：当同一客户已存在有效时间范围内的授信额度时，新的授信额度将会覆盖旧的授信额度！"));
            section1.addLine(Lang.as("注：当同一客户已存在有效时间范围内的申请单时不可重复申请！"));
            section1.addLine(Lang.as("注：若申请单撤销，将把对应已生效的客户授信额度撤销！"));

            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            urlSheet.addUrl().setName(Lang.as("信用额度设置"))
                    .setSite(TFrmCusCreditLimit.class.getSimpleName()).setTarget("_blank");
            if (status == 2) {
                urlSheet.addUrl().setName(Lang.as("查看签核记录"))
                        .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            UIFooter footer = jspPage.getFooter();
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "javascript: appendBody()");
            }
            // flowIt from the request tells the workflow buttons which sign-off step to act on.
            String flowIt = getRequest().getParameter("flowIt");

            // Only documents under sign-off load the signature library and get the workflow
            // approve and reject buttons, which post to creditApplyCheck.
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");

                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt,
                        footer, acForm, "TFrmCusCreditLimit.creditApplyCheck");
            }
            // 获取操作结果并显示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 申请单增加明细
    public IPage creditApplyAppendBody() throws DataValidateException, ServiceExecuteException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), TFrmCusCreditLimit.class.getSimpleName() + ".creditApplyModify")) {
            String tbNo = buff.getString("tbNo");
            // stopRun throws a DataValidateException with the message when the condition is true,
            // ending the action before any service call.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到申请单号！"),
                    "".equals(tbNo));

            String startDate = this.getRequest().getParameter("startDate");
            DataValidateException.stopRun(Lang.as("生效时间不允许为空！"),
                    Utils.isEmpty(startDate));

            String endDate = this.getRequest().getParameter("endDate");
            DataValidateException.stopRun(Lang.as("失效时间不允许为空！"),
                    Utils.isEmpty(endDate));

            DataSet ds = CrmServices.SvrCreditLimitApply.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo)).elseThrow();
            ds.append();
            ds.setValue("Remark_", getRequest().getParameter("remark"));
            ds.setValue("StartDate_", startDate).setValue("EndDate_", endDate);
            ds.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0.0));
            // It_ is the row count after the append, so a document with two lines gets It_ 3 for
            // the new one.
            ds.setValue("TB_", TBType.CA.name()).setValue("TBNo_", tbNo).setValue("It_", ds.size());
            // isOkElseThrow turns a failed save into an exception instead of a redirect with a
            // message.
            CrmServices.SvrCreditLimitApply.save.callLocal(this, ds).isOkElseThrow();
            return new RedirectPage(this, "TFrmCusCreditLimit.creditApplyModify").put("tbNo", tbNo);
        }
    }

    // 申请单删除明细
    public IPage creditApplyDeleteBody() throws DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), TFrmCusCreditLimit.class.getSimpleName() + ".creditApplyModify")) {
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到申请单号！"),
                    "".equals(tbNo));

            String it = this.getRequest().getParameter("it");
            CrmServices.SvrCreditLimitApply.deleteBody.callLocal(this,
                    DataRow.of("It_", it, "TBNo_", tbNo)).isOkElseThrow();

            rm.setResult(true);
            rm.setMessage(Lang.as("删除成功！"));
        }
        return jsonPage.setData(rm);
    }

    // 申请单保存
    public IPage creditApplySaveData() {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        DataSet dataSet = new DataSet().setJson(this.getRequest().getParameter("data"));
        try (MemoryBuffer buff =
                     new MemoryBuffer(BufferType.getUserForm,
                             this.getUserCode(),
                             TFrmCusCreditLimit.class.getSimpleName() + ".creditApplyModify")) {
            // 申请单号检查
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到申请单号！"),
                    "".equals(tbNo));

            // 从服务中获取原始数据
            DataSet ds = CrmServices.SvrCreditLimitApply.download.callLocal(this, DataRow.of("TBNo_", tbNo)).elseThrow();
            // Posted head values are copied over the downloaded head.
            ds.head().copyValues(dataSet.head());

            // Only these five columns are copied from each posted row. Every other column keeps
            // its downloaded value.
            String[] defs = {"It_", "Amount_", "StartDate_", "EndDate_", "Remark_"};
            dataSet.first();
            while (dataSet.fetch()) {
                // Each posted row must match an existing line by It_. One unknown It_ stops the
                // whole save, and nothing is written.
                boolean locateIt = ds.locate("It_", dataSet.getInt("It_"));
                DataValidateException.stopRun(String.format(Lang.as("找不到序号为 %s 的记录"),
                        dataSet.getInt("It_")), !locateIt);
                ds.copyRecord(dataSet.current(), defs);
            }
            CrmServices.SvrCreditLimitApply.save.callLocal(this, ds).isOkElseThrow();
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } catch (Exception e) {
            rm.setMessage(String.format(Lang.as("保存失败：%s"), e.getMessage()));
        }
        return jsonPage.setData(rm);
    }

    /**
     * Records one sign-off decision. It reads the hidden flow fields posted from
     * creditApplyModify, checks them, calls SvrMyWorkFlow.check, and returns to the document with
     * the same flowIt whenever the decision needs correcting.
     */
    public IPage creditApplyCheck() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), TFrmCusCreditLimit.class.getSimpleName() + ".creditApplyModify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // A refusal ("0") needs a remark. Approval does not.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmCusCreditLimit.creditApplyModify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            // Any isAgree other than "0", including an absent one, counts as approval.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The document type is the first two characters of the number, so "CA0001" gives "CA".
            headIn.setValue("TB_", tbNo.substring(0, 2));
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);

            // When workflow signatures are on, reuse needs a number of days and approval needs a
            // signature. Refusal may go unsigned.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this,
                            String.format("TFrmCusCreditLimit.creditApplyModify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this,
                            String.format("TFrmCusCreditLimit.creditApplyModify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmCusCreditLimit.creditApplyModify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // The work_flow_ flag is left in the creditApplyModify buffer, which workFlowAltert
            // receives on the next render.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmCusCreditLimit.creditApplyModify?tbNo=" + tbNo);
        }
    }

    // 显示签核记录
    public IPage creditApplyShowFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = getRequest().getParameter("TBNo");

        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入申请单号！"));
            return jspPage;
        }

        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        // A head with no fields means there is no sign-off record, so nothing else is drawn.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        section.setCaption(Lang.as("签核信息"));
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("申请单号：%s"),
                tbNo, Utils.isEmpty(cdsTranH.getString("Data_"))));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        // The sign-off history text comes from the head's Remark field, shown between two rules.
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * 插件接口
     */
    public interface Plugin_TFrmCusCreditLimit_execute extends Plugin {
        /**
         * 将查询项目挂载到查询表单
         */
        void execute_attachSearch(VuiForm search, int display);

        /**
         * 将信息列挂载到数据网格
         */
        void execute_attachGrid(CustomForm form, DataGrid grid);
    }

    /**
     * Passes dispatch straight to the base class's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Replaces the five characters that are special in HTML text and attributes, and keeps all
     * others. For example, <a href='x'> becomes &lt;a href=&#39;x&#39;&gt;. A null input returns
     * null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
