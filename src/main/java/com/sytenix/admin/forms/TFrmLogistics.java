/*
 * Web form for maintaining logistics companies and the shipping addresses used when sending goods,
 * built as a set of page methods dispatched by route name ("TFrmLogistics",
 * "TFrmLogistics.append", "TFrmLogistics.modify" and so on). The list page links to create, edit,
 * courier-site setup and shipping-address pages, and each of these calls a logistics or address
 * service and then renders a form or grid. State between requests is kept in per-user MemoryBuffer
 * entries keyed by a route name. A save or delete writes a "msg" value into the buffer and returns
 * a RedirectPage. The target page reads that "msg", shows it and blanks it, so it appears only
 * once. The buffer names must match between writer and reader for the message to arrive.
 */
package com.sytenix.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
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
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.admin.entity.Logisticsused.LogisticsusedLevel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.services.SvrCorpLoginsics;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.LogisticsServicesConfig;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.ui.SelectAddressField;

/**
 * 物流公司维护
 *
 */
@LastModified(name = "王小明", date = "2024-01-04")
@Webform(module = "it", name = "物流公司维护", group = MenuGroupEnum.日常操作)
@Description("设置本公司商品销售要用到的物流、快递网点联系方式")
@Permission("users")
@Component
@Scope("prototype")
public class TFrmLogistics extends CustomForm {

    /**
     * Builds the company list: a search form, a call to the Search_Logistics service with the
     * search row, then a card layout on phones or a grid on other clients, and finally any pending
     * message left by append or delete.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        // The help line explains that only built-in companies come with print reports, which is
        // why newly added ones show none.
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("物流公司维护，系统内置的物流公司已带有打印报表，新增的物流公司无打印报表"));

        // Links out to the Cainiao Link authorisation page and to the shipping-address list
        // (searchDepart).
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("菜鸟Link授权设置")).setSite("FrmCainiaoLink");
        section2.addUrl().setName(Lang.as("发货地址维护")).setSite("TFrmLogistics.searchDepart");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmLogistics.append");
        footer.addButton(Lang.as("增加平台物流"), "TFrmLogistics.appendFpl");

        // The buffer named "TFrmLogistics" holds the saved search conditions and receives the
        // "msg" that append and delete write before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmLogistics")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            // 查询数据
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) lets the form carry fields that have no block of their own, such as
            // MaxRecord_, which is set just below.
            search.buffer(buff).action("TFrmLogistics").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // On phones the extra search fields start hidden; on other clients they switch to
            // ViewDisplay.选择显示, and a separate "_pc" template id is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The company-name field is paired with a custom search button that also exposes
            // MaxRecord_ as the record limit.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("公司名称"), "Name_").autofocus(true), "MaxRecord_"));
            // Defaults the record limit to 500. readAll, called later, can replace it with a value
            // from the request.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getString(Lang.as("公司编号"), "FastCode_")).display(display);
            // A LinkedHashMap keeps insertion order, so "全部" (empty key, meaning no filter) comes
            // first, followed by the levels in enum order.
            Map<String, String> map = new LinkedHashMap<>();
            map.put("", Lang.as("全部"));
            // Level keys are the ordinal as text, matching how Level_ is stored as a number; for
            // example, the first level maps "0" to its enum name.
            for (LogisticsusedLevel level : LogisticsusedLevel.values()) {
                map.put(level.ordinal() + "", level.name());
            }
            search.addBlock(style.getString(Lang.as("属性"), "Level_").toMap(map)).display(display);
            // The saved configuration is loaded before readAll, so values from the current
            // request, which is submitted through "submit"/"search", take precedence over stored
            // ones.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // The whole search row, including MaxRecord_, is passed to the service; a failure ends
            // the page with the service message and no list.
            ServiceSign svr = LogisticsServicesConfig.TAppLogistics.Search_Logistics.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            // Phone branch: each record is rendered as a VuiChunk made of several blocks instead
            // of a grid row.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                {
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    block1.slot1(chunkStyle.getString(Lang.as("公司名称"), "Name_").hideTitle(true));
                    // The supplier reads dataOut when the link is built, not now, so it picks up
                    // FastCode_ from whichever record is current at render time.
                    block1.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmLogistics.modify");
                        url.putParam("fastCode", dataOut.getString("FastCode_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(chunkStyle.getRowString(Lang.as("公司编号"), "FastCode_"));
                    block1.slot1(chunkStyle.getRowString(Lang.as("电话号码"), "Tel_"));
                }
                {
                    VuiBlock2201 block1 = new VuiBlock2201(chunk);
                    // A non-empty updater code becomes a link to UserInfo in a new tab, labelled
                    // with UpdateName_; an empty code renders nothing. The creator block below
                    // follows the same rule with AppUser_/AppName_.
                    block1.slot0(chunkCommonStyle.getCustomString(Lang.as("更新人员"), "UpdateUser_", () -> {
                        String userCode = dataOut.getString("UpdateUser_");
                        if (Utils.isEmpty(userCode))
                            return "";
                        else {
                            UIUrl url = new UIUrl(null);
                            url.setSite("UserInfo");
                            url.putParam("code", userCode);
                            url.setTarget("_blank");
                            url.setText(dataOut.getString("UpdateName_"));
                            return url.toString();
                        }
                    }));
                    block1.slot1(chunkStyle.getString(Lang.as("更新日期"), "UpdateDate_"));
                }
                {
                    VuiBlock2201 block1 = new VuiBlock2201(chunk);
                    block1.slot0(chunkCommonStyle.getCustomString(Lang.as("建档人员"), "AppUser_", () -> {
                        String userCode = dataOut.getString("AppUser_");
                        if (Utils.isEmpty(userCode))
                            return "";
                        else {
                            UIUrl url = new UIUrl(null);
                            url.setSite("UserInfo");
                            url.putParam("code", userCode);
                            url.setTarget("_blank");
                            url.setText(dataOut.getString("AppName_"));
                            return url.toString();
                        }
                    }));
                    block1.slot1(chunkStyle.getString(Lang.as("建档日期"), "AppDate_"));
                }
                {
                    VuiBlock1101 block1 = new VuiBlock1101(chunk);
                    // Level_ is a stored ordinal; toList with the enum values turns it into the
                    // level name for display.
                    block1.slot0(chunkStyle.getRowNumber(Lang.as("属性"), "Level_").toList(LogisticsusedLevel.values()));
                }
            } else {
                // Grid branch: the first line holds the main columns and a second line holds the
                // remark under them.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new StringField(grid, Lang.as("次序"), "It_", 3);
                new StringField(grid, Lang.as("公司编号"), "FastCode_", 4);
                // An empty short name drops this column's label from the compact header.
                StringField col2 = new StringField(grid, Lang.as("公司名称"), "Name_", 6);
                col2.setShortName("");
                new StringField(grid, Lang.as("电话号码"), "Tel_", 6);
                // The radio field maps the stored Level_ ordinal to the LogisticsusedLevel names.
                RadioField col8 = new RadioField(grid, Lang.as("属性"), "Level_", 6);
                col8.add(LogisticsusedLevel.values());
                new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
                new StringField(grid, Lang.as("更新日期"), "UpdateDate_", 8);
                new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName_");
                new StringField(grid, Lang.as("建档日期"), "AppDate_", 8);
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_", 2).setReadonly(true);
                // The remark cell spans the master line's field count plus one. With the nine
                // fields above that gives 10, so the remark stretches across the row after the
                // blank cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);
                // OPERA 操作
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // Each row's action link opens modify for that row's FastCode_.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmLogistics.modify");
                    url.putParam("fastCode", record.getString("FastCode_"));
                });

                // Runs per output line and hides the remark row when Remark_ is empty, so records
                // without a remark take a single row.
                grid.setBeforeOutput((line) -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // Shows the one-shot message left by append or delete, then blanks it so a reload does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the new-company form and, when the request carries "opera", submits it to the Append
     * service. A "code" parameter, as produced by the supplier selection that appendFpl starts,
     * turns it into a platform-logistics entry prefilled from supplier data.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("新增物流公司"));

        // When code is present, the supplier's short name and mobile are downloaded to prefill the
        // form; a failed download stops with the service message.
        String code = this.getRequest().getParameter("code");
        String name = "";
        String mobile = "";
        if (!Utils.isEmpty(code)) {
            ServiceSign svr = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            name = dataOut.getString("ShortName_");
            mobile = dataOut.getString("Mobile_");
        }

        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setId("append");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"),
                String.format("javascript:submitForm('%s')", search.getId()));

        StringField fdCode = new StringField(search, Lang.as("公司编号"), "FastCode_");
        fdCode.setPlaceholder(Lang.as("公司编号不允许为空！"));
        fdCode.setAutofocus(true);
        // With a supplier code, the company number is fixed to that code and cannot be edited;
        // without one the user types it.
        fdCode.setReadonly((!Utils.isEmpty(code)));
        search.current().setValue(fdCode.getField(), code);

        StringField fdName = new StringField(search, Lang.as("公司名称"), "Name_");
        fdName.setPlaceholder(Lang.as("公司名称不允许为空！"));
        search.current().setValue(fdName.getField(), name);

        // The level is never chosen by the user: 平台物流 when a supplier code was given, otherwise
        // 自定义.
        LogisticsusedLevel level = Utils.isEmpty(code) ? LogisticsusedLevel.自定义 : LogisticsusedLevel.平台物流;
        StringField fLevel = new StringField(search, Lang.as("属性"), "LevelName");
        search.current().setValue(fLevel.getField(), level.name());
        // Level_ holds the ordinal that is actually saved, while LevelName is only the read-only
        // text shown to the user.
        search.current().setValue("Level_", level.ordinal());
        fLevel.setReadonly(true);

        new StringField(search, Lang.as("电话号码"), "Tel_");
        search.current().setValue("Tel_", mobile);

        new StringField(search, Lang.as("备注"), "Remark_");

        new StringField(search, Lang.as("次序"), "It_").setPlaceholder(Lang.as("可不输入，系统会自动赋值"));
        // readAll runs after the defaults are set, so posted values replace the prefilled ones on
        // submit.
        search.readAll();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("登记物流公司"));
        section1.addLine(Lang.as("公司编号不允许为空！"));
        section1.addLine(Lang.as("公司名称不允许为空！"));

        // A non-empty "opera" parameter marks a submit; without it the method only renders the
        // form.
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            ServiceSign svr = LogisticsServicesConfig.TAppLogistics.Append.callLocal(this, search.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            // The success message goes into the "TFrmLogistics" buffer that execute reads, then
            // the browser is sent back to the list.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmLogistics")) {
                buff.setValue("msg",
                        String.format(Lang.as("物流公司【%s】保存成功！"), fdName.getString()));
                return new RedirectPage(this, "TFrmLogistics");
            }
        }
        return jspPage;
    }

    /**
     * Edits one company: loads its row via Search_Logistics by fast code, shows the editable
     * fields, and on submit sends the form row to the Modify service, staying on the same page.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改物流公司"));

        // The "TFrmLogistics.modify" buffer is used to find the fast code, so a post back to this
        // action can still locate the record.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmLogistics.modify")) {
            String fastCode = jspPage.getValue(buff, "fastCode");
            // Without a fast code there is nothing to load, so the page stops before any service
            // call.
            if ("".equals(fastCode)) {
                jspPage.setMessage(Lang.as("公司代码不允许为空！"));
                return jspPage;
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmLogistics.modify");
            search.setId("modify");

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s')", search.getId()));

            // Search_Logistics is reused with only FastCode_ as the condition, and its current row
            // is taken as the record to edit.
            ServiceSign svr = LogisticsServicesConfig.TAppLogistics.Search_Logistics.callLocal(this, DataRow.of("FastCode_", fastCode));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // The record is attached before the fields are created, so each field shows the stored
            // value unless readAll finds a posted one.
            search.setRecord(dataOut.current());

            StringField fdCode = new StringField(search, Lang.as("公司编号"), "FastCode_");
            fdCode.setReadonly(true);

            StringField fdName = new StringField(search, Lang.as("公司名称"), "Name_");
            fdName.setPlaceholder(Lang.as("公司名称不允许为空！"));
            fdName.setAutofocus(true);

            new StringField(search, Lang.as("电话号码"), "Tel_");
            new StringField(search, Lang.as("备注"), "Remark_");
            new StringField(search, Lang.as("次序"), "It_");
            // After readAll, search.current() holds the posted edits that Modify receives below.
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("物流公司修改"));
            section1.addLine(Lang.as("公司编号不允许为空！"));
            section1.addLine(Lang.as("公司名称不允许为空！"));

            // Links to delete this company and to edit its courier-site settings, both carrying
            // the same fast code.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("删除"));
            url.setSite("TFrmLogistics.delete");
            url.putParam("fastCode", fastCode);

            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("设置网点信息"));
            url1.setSite("TFrmLogistics.logistics");
            url1.putParam("fastCode", fastCode);

            // Unlike append, a successful save does not redirect; the confirmation is set directly
            // on the rendered page.
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                ServiceSign svr1 = LogisticsServicesConfig.TAppLogistics.Modify.callLocal(this, search.current());
                if (svr1.isFail()) {
                    return jspPage.setMessage(svr1.message());
                }
                jspPage.setMessage(Lang.as("保存成功！"));
            }

            // Any "msg" waiting in this method's buffer is shown once and then blanked.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the company given by fast code through the Delete service and always redirects to
     * the list, passing success or failure text through the "TFrmLogistics" buffer that execute
     * reads.
     */
    public IPage delete() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // Both outcomes write to "msg" and redirect, so the user sees the result on the list
        // rather than on this dialog page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmLogistics")) {
            String code = jspPage.getValue(buff, "fastCode");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("公司代码不允许为空！"));
                return jspPage;
            }
            ServiceSign svr = LogisticsServicesConfig.TAppLogistics.Delete.callLocal(this, DataRow.of("FastCode_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg",
                        String.format(Lang.as("公司代码 %s 删除成功！"), code));
            }
            return new RedirectPage(this, "TFrmLogistics");
        }
    }

    /**
     * 设置各快递网点接口参数
     */
    public IPage logistics() {
        // Edits the courier-site interface settings of one company: loaded with logisticsDownload,
        // saved with logisticsModify, and after a save the page redirects to itself with a
        // one-shot message.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/logistics.js");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmLogistics.modify", Lang.as("物流公司维护"));
        header.setPageTitle(Lang.as("设置网点信息"));

        // The "TFrmLogistics.logistics" buffer provides the fast code and carries the "msg" that
        // survives the redirect back to this same page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmLogistics.logistics")) {
            String fastCode = jspPage.getValue(buff, "fastCode");
            if ("".equals(fastCode)) {
                jspPage.setMessage(Lang.as("公司代码不允许为空！"));
                return jspPage;
            }

            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setAction("TFrmLogistics.logistics");
            form.setId("modify");

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s')", form.getId()));

            // 下载数据
            ServiceSign svr = LogisticsServicesConfig.TAppLogistics.logisticsDownload.callLocal(this, DataRow.of("FastCode_", fastCode));
            // A failed download ends the page with the service message; otherwise its current row
            // becomes the form record.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataRow record = dataOut.current();

            // Setting the record first means the fields below show the saved settings unless
            // readAll finds posted values.
            form.setRecord(record);

            StringField fdCode = new StringField(form, Lang.as("公司编号"), "FastCode");
            fdCode.setReadonly(true);

            StringField fdName = new StringField(form, Lang.as("公司名称"), "Name_");
            fdName.setReadonly(true);

            new StringField(form, Lang.as("快递公司编码"), "LogisticsCode_");

            new StringField(form, Lang.as("网点客户代码"), "CustomerName_");

            new StringField(form, Lang.as("网点客户密码/秘钥"), "CustomerPwd_");

            new StringField(form, Lang.as("网点月结号/秘钥"), "MonthCode_");

            new StringField(form, Lang.as("所属网点"), "SendSite_");

            new StringField(form, Lang.as("发货公司名称"), "Company_");

            new StringField(form, Lang.as("发货人名称"), "UserName_").setShowStar(true);

            new StringField(form, Lang.as("发货人手机号"), "Mobile_").setShowStar(true);

            StringField fdArea1 = new StringField(form, Lang.as("发货省"), "Area1_");
            fdArea1.setShowStar(true);

            StringField fdArea2 = new StringField(form, Lang.as("发货市"), "Area2_");
            fdArea2.setShowStar(true);

            StringField fdArea3 = new StringField(form, Lang.as("发货县"), "Area3_");
            // The county field is marked as required for every corporation except the one whose
            // number matches this literal.
            if (!"173015".equals(getCorpNo())) {
                fdArea3.setShowStar(true);
            }

            new StringField(form, Lang.as("发货详细地址"), "Address_").setShowStar(true);

            new TextAreaField(form, Lang.as("标准打印模板"), "TemplateUrl_").setShowStar(true);

            new TextAreaField(form, Lang.as("商家自定模板"), "CustomTemplateUrl_");

            new StringField(form, Lang.as("发货备注"), "Remark_");

            new BooleanField(form, Lang.as("是否启用"), "Status_");

            new BooleanField(form, Lang.as("设为默认"), "Default_");

            new StringField(form, Lang.as("业务类型（顺丰专用）"), "SFType_");

            new StringField(form, Lang.as("保价费（顺丰专用）/元"), "Insure_");

            new BooleanField(form, Lang.as("包装服务（顺丰专用）"), "Packaging_");

            new BooleanField(form, Lang.as("超长超重服务（顺丰专用）"), "Overweight_");

            new BooleanField(form, Lang.as("保鲜服务（顺丰专用）"), "KeepFresh_");

            // Only the stored printer name is added as an option, so the saved choice stays
            // selectable; when nothing is stored the list starts empty on the server side.
            OptionField fdPrintName = new OptionField(form, Lang.as("电子面单打印机"), "PrintName_");
            String printName = record.getString("PrintName_");
            if (!Utils.isEmpty(printName)) {
                fdPrintName.put(printName, printName);
            }

            // Same seeding rule as the waybill printer, applied to InvoicePrintName_.
            OptionField invoicePrint = new OptionField(form, Lang.as("发货单打印设备（必须是系统默认打印机）"), "InvoicePrintName_");
            String invoicePrintName = record.getString("InvoicePrintName_");
            if (!Utils.isEmpty(invoicePrintName)) {
                invoicePrint.put(invoicePrintName, invoicePrintName);
            }

            // readAll runs after every field exists, so each posted value reaches form.current()
            // before logisticsModify is called.
            form.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.setCaption(Lang.as("申请说明"));
            section1.addLine(Lang.as("1、目前系统已全面支持接入菜鸟物流云"));
            section1.addLine(Lang.as("2、可获取和打印常见的四通一达，德邦、顺丰的电子面单"));
            section1.addLine(Lang.as("3、申请流程和配置可联系客服协助处理"));

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption((Lang.as("注意事项")));
            section2.addLine(Lang.as("1、请先安装菜鸟客户端再获取支持的打印机列表"));
            section2.addLine(Lang.as("2、发货备注可在电子面单上的显示"));

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName(Lang.as("1、下载菜鸟打印组件")).setSite("https://cdn-cloudprint.cainiao.com/waybill-print/client/CNPrintSetup.exe").setTarget("_blank");
            section3.addUrl().setName(Lang.as("2、自定义模板编辑器")).setSite("http://cloudprint.cainiao.com/").setTarget("_blank");
            section3.addUrl().setName(Lang.as("3、顺丰快件产品类别表")).setSite("https://open.sf-express.com/developSupport/734349?activeIndex=324604").setTarget("_blank");

            // On save the message is stored in the buffer and the page redirects to itself; the
            // redirected request then shows it through the "msg" check below.
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                ServiceSign svr1 = LogisticsServicesConfig.TAppLogistics.logisticsModify.callLocal(this, form.current());
                if (svr1.isFail()) {
                    return jspPage.setMessage(svr1.message());
                }
                // Writing "msg" before the redirect is what lets the confirmation appear after the
                // browser reloads this page.
                buff.setValue("msg", Lang.as("保存成功！"));
                return new RedirectPage(this, "TFrmLogistics.logistics");
            }

            // Shows and clears the message left by the save redirect, so it appears once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Starts a supplier selection whose result is meant to come back to append, where a selected
     * code makes the new entry platform logistics.
     */
    public IPage appendFpl() {
        // These keys are written to the "SelectSupInfo" buffer: the page to continue to, the page
        // to return to, and the dialog title.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "TFrmLogistics.append");
            buff.setValue("proirPage", "TFrmLogistics");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }

        // The query limits the selection to vine corporations and marks the origin as FPL through
        // the Original enum name.
        return new RedirectPage(this, "SelectSupInfo?vineCorpOnly=true&original=" + Original.FPL.name());
    }

    /**
     * 发货地址管理
     */
    public IPage searchDepart() {
        // Lists the shipping addresses from SvrCorpLoginsics.downloadDepart, with view and delete
        // actions per row keyed by code_, and shows any message left by appendDepart or
        // deleteDepart.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmLogistics", Lang.as("物流公司维护"));
        header.setPageTitle(Lang.as("发货地址管理"));
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("用于发货地址维护"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmLogistics.appendDepart");

        // Every shipping-address page shares the "TFrmLogistics.searchDepart" buffer, which is how
        // their messages and address codes move between requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmLogistics.searchDepart")) {
            SvrCorpLoginsics svr = SpringBean.get(SvrCorpLoginsics.class);
            // An empty DataRow is passed, so no filter is applied to the address list.
            DataSet dataOut = svr.downloadDepart(this, DataRow.of());
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new StringField(grid, Lang.as("发货地址"), "address_", 12);
            new StringField(grid, Lang.as("发货人员"), "name_", 6);
            new StringField(grid, Lang.as("发货电话"), "phone_", 7);

            // OPERA 操作
            OperaField opera = new OperaField(grid);
            // The "查看" action opens modifyDepart for the row's code_.
            opera.setName(Lang.as("查看"));
            opera.createUrl((record, url) -> {
                url.setSite("TFrmLogistics.modifyDepart");
                url.putParam("code", record.getString("code_"));
            });

            // The second action sends the row's code_ to deleteDepart.
            OperaField opera2 = new OperaField(grid);
            opera2.setValue(Lang.as("删除"));
            opera2.createUrl((record, url) -> {
                url.setSite("TFrmLogistics.deleteDepart");
                url.putParam("code", record.getString("code_"));
            });

            // Shows and clears the message that deleteDepart writes before redirecting here.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 增加发货地址
     */
    public IPage appendDepart() {
        // Shows the new-address form with an address picker, contact and phone fields; on submit
        // it appends through SvrCorpLoginsics and redirects back to this blank form with a
        // confirmation.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmLogistics", Lang.as("物流公司维护"));
        header.addLeftMenu("TFrmLogistics.searchDepart", Lang.as("发货地址管理"));
        header.setPageTitle(Lang.as("增加发货地址"));

        // 底部工具栏
        UIFooter footer = jspPage.getFooter();

        // 顶部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("增加发货地址"));

        // 表单内容
        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        // The form posts to this same method, and the "opera" check below tells a save apart from
        // the first display.
        search.setAction("TFrmLogistics.appendDepart");
        search.setId("append");
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));

        // The address picker fills depart_, detail_ and lonlat_; the dialog name and argument
        // array are passed as given to the client-side dialog.
        new SelectAddressField(search, Lang.as("发货地"), "depart_", "detail_", "lonlat_").setDialog("showQuickSite2Dialog",
                new String[]{"detail_", "", "lonlat_", null, "true", ""});

        StringField fdContact = new StringField(search, Lang.as("发货人员"), "name_");
        fdContact.setPlaceholder(Lang.as("请输入发货人员"));

        StringField fdMobile = new StringField(search, Lang.as("发货电话"), "phone_");
        fdMobile.setPlaceholder(Lang.as("请输入发货电话"));
        // readAll is called before the save check, so search.current() holds the posted address
        // fields.
        search.readAll();

        // The script file and page_main() call drive the area picker on the client.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmLogistics.searchDepart")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode((html) -> {
                html.println("page_main();");
            });

            // Any "opera" parameter, even an empty one, counts as a submit here.
            String submit = this.getRequest().getParameter("opera");
            if (submit != null) {
                SvrCorpLoginsics svr = SpringBean.get(SvrCorpLoginsics.class);
                // The success message and the redirect come only after the service result has gone
                // through elseThrow with this page.
                svr.append(this, search.current()).elseThrow(jspPage);
                // The message is written to the shared address buffer and shown once when this
                // form reloads.
                buff.setValue("msg", Lang.as("添加成功"));
                return new RedirectPage(this, "TFrmLogistics.appendDepart");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 修改发货地址
     */
    public IPage modifyDepart() {
        // Edits one shipping address: finds code through the shared address buffer, loads it with
        // SvrCorpLoginsics.download, and on submit saves through modify and redirects back to this
        // page.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmLogistics", Lang.as("物流公司维护"));
        header.addLeftMenu("TFrmLogistics.searchDepart", Lang.as("发货地址管理"));
        header.setPageTitle(Lang.as("修改发货地址"));

        // 顶部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改发货地址"));

        // The address code comes from the "TFrmLogistics.searchDepart" buffer shared with the list
        // and delete pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmLogistics.searchDepart")) {
            String code = jspPage.getValue(buff, "code");
            // An empty code means there is no address to load, so the page stops with an error
            // text.
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("调用错误，地址代码不允许为空！"));
                return jspPage;
            }

            // 获取原始数据
            SvrCorpLoginsics svr = SpringBean.get(SvrCorpLoginsics.class);
            // A failed download ends the page with its message, before any form is built.
            DataSet dataSet = svr.download(this, DataRow.of("code_", code));
            if (dataSet.isFail()) {
                jspPage.setMessage(dataSet.message());
                return jspPage;
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmLogistics.modifyDepart");
            search.setId("modify");
            // The loaded row becomes the form record, and code_ is then written onto it, so the
            // key is present even if the download did not return it.
            search.setRecord(dataSet.current());
            search.current().setValue("code_", code);

            // The hidden code_ field makes the posted form carry the address key that modify
            // needs.
            new StringField(search, Lang.as("地址代码"), "code_").setHidden(true);

            new SelectAddressField(search, Lang.as("发货地"), "depart_", "detail_", "lonlat_").setDialog("showQuickSite2Dialog",
                    new String[]{"detail_", "", "lonlat_", null, "true", ""});

            StringField fdContact = new StringField(search, Lang.as("发货人员"), "name_");
            fdContact.setPlaceholder(Lang.as("请输入发货人员"));

            StringField fdMobile = new StringField(search, Lang.as("发货电话"), "phone_");
            fdMobile.setPlaceholder(Lang.as("请输入发货电话"));
            search.readAll();

            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode((html) -> {
                html.println("page_main();");
            });

            // 底部工具栏
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));

            // As in appendDepart, the mere presence of "opera" triggers the save.
            String submit = this.getRequest().getParameter("opera");
            if (submit != null) {
                // The service is looked up again and replaces the earlier instance before modify
                // is called with the posted row.
                svr = SpringBean.get(SvrCorpLoginsics.class);
                svr.modify(this, search.current()).elseThrow(jspPage);
                buff.setValue("msg", Lang.as("保存成功"));
                // The redirect reloads this page, where the stored "msg" is shown once and then
                // cleared.
                return new RedirectPage(this, "TFrmLogistics.modifyDepart");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 删除地址
     */
    public IPage deleteDepart() {
        // Deletes the address whose code comes from the shared buffer, then redirects to the list,
        // which displays the "删除成功" message.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmLogistics.searchDepart")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("调用错误，地址代码不允许为空！"));
                return jspPage;
            }

            SvrCorpLoginsics svr = SpringBean.get(SvrCorpLoginsics.class);
            // The success message and redirect follow the elseThrow call on the delete result.
            svr.delete(this, DataRow.of("code_", code)).elseThrow(jspPage);
            buff.setValue("msg", Lang.as("删除成功"));
            // searchDepart reads "msg" from the same buffer name, which is how the confirmation
            // reaches the list.
            return new RedirectPage(this, "TFrmLogistics.searchDepart");
        }
    }


    /**
     * Passes the function id to callDefault in the base form and returns its string result
     * unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
