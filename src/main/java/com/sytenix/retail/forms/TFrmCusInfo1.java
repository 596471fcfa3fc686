/*
 * Drives the member-archive pages for retail customers: a filtered list, add and edit forms, bulk
 * status changes, responsible-salesperson maintenance, Excel import and export, and a map of
 * member locations. Each public method is a separate page action that reads request parameters,
 * calls a CRM or PDM service through callLocal, and either renders a page or redirects. Actions
 * pass state to each other through per-user MemoryBuffers. A redirecting action writes a one-shot
 * "msg" into the "TFrmCusInfo1.Save" buffer, and the target page shows it and then clears it. The
 * import step stores its result sets in the "TFrmCusInfo1.importExcel" buffer, and resultExport
 * later reads them back from there.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.local.cn.amap.AMapInfo;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.sytenix.cus.forms.TFrmMoveCategory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jxl.write.WriteException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.bo.ShopPlatformDiaoyou;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableCustomerCare;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.Cussales;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.crm.other.CusInfoRecord;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.LinkBothField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.amap.UIHotMap;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;

/**
 * A prototype-scoped Spring component, so each request gets its own instance. Other pages and
 * scripts reach its actions by URLs of the form "TFrmCusInfo1.<method>", which _call dispatches
 * through callDefault. Several methods depend on shared buffer keys, so renaming a key in one
 * method means updating every method that reads or writes it.
 */
@Webform(module = "Crm", name = "会员档案管理", group = MenuGroupEnum.日常操作)
@Permission("other.vipcard.manage")
@Component
@Scope("prototype")
public class TFrmCusInfo1 extends CustomForm {
    /**
     * A code prefix that marks category rows in the list service's output. It is also the default
     * value of the "enable" option for category authorisation, and it is posted as the hidden
     * PCode field. Any Code_ starting with these four characters is treated as a category, not a
     * customer.
     */
    private static final String ObjCusType = "1001";

    /**
     * Builds the main list page. It reads the search form, turns the filled-in filters into a
     * Download request, splits the returned rows into category links and customer rows, and
     * renders a grid and a toolbar. Both depend on whether the active or the disabled list is
     * being shown.
     */
    @Override
    public IPage execute() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmCusInfo1.append");
        // This buffer is shared with updateStatus, append, modify and stopOrEable. Its "msg" slot
        // carries their result text back to this page, and its "objType" slot carries the chosen
        // category to append.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo1.Save")) {
            jspPage.addScriptFile("js/base/customer/TFrmCusInfo1.js");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            //头部查询栏
            VuiForm search = new VuiForm(jspPage.getContent());
            // Seeds the search row with a default of 500 records, which the search-text block
            // exposes as its record-limit control.
            DataRow dataIn = new DataRow();
            dataIn.setValue("MaxRecord_", 500);
            search.action("TFrmCusInfo1").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the secondary filters start hidden and the phone template is used. On a PC
            // they become user-selectable and the "_pc" template id replaces it.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            // PC处理
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle.getSearchTextButton().field("searchText").autofocus(true).maxRecord("MaxRecord_"));

            // PC处理
            if (!this.getClient().isPhone()) {
                search.addBlock(formStyle.getDateRange(Lang.as("建档日期"), "dateFrom", "dateTo").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                search.addBlock(formStyle.getString(Lang.as("客户类别"), "cusType"));

                // The "enable" option of the category-authorisation filter uses the objType
                // request parameter when it is non-blank, and falls back to ObjCusType otherwise.
                // Choosing the empty option turns the filter off.
                String temp = getRequest().getParameter("objType");
                String newType = temp != null && !"".equals(temp.trim()) ? temp : TFrmCusInfo1.ObjCusType;
                search.addBlock(formStyle.getString(Lang.as("分类授权管控"), "objType").toMap("", Lang.as("不启用")).toMap(newType, Lang.as("启用")));
            }

            search.addBlock(formStyle.getCodeName(Lang.as("责任业务"), "salesCode", new String[]{DialogConfig.showsalesmanDialog()})).display(display);
            search.addBlock(formStyle.getString(Lang.as("取价设置"), "outUPLevel").toMap("", Lang.as("所有取价")).toMap("2", Lang.as("零售价")).
                    toMap("4", Lang.as("会员价"))).display(display);

            search.addBlock(formStyle.getString(Lang.as("生效状态"), "fnl").toMap("", Lang.as("所有客户")).toMap("1", Lang.as("已生效")).
                    toMap("0", Lang.as("未生效"))).display(display);

            search.addBlock(formStyle.getString(Lang.as("使用状态"), "disable").toMap("0", Lang.as("使用中")).toMap("1", Lang.as("已停用"))).display(display);
            search.loadConfig(this);
            // Fills search.dataRow() from the request; all filter values below are read from that
            // row after this call.
            search.readAll(getRequest(), "submit");

            FastDate dateFrom = null;
            FastDate dateTo = null;
            String cusType = null; // 客户类别
            String objType = null; // 客户分类
            String searchText = search.dataRow().getString("searchText");
            // Set only on PC when the current category has a parent. It becomes a "back to parent"
            // link in the category group.
            UrlMenu urlParent = null;

            // PC处理
            if (!this.getClient().isPhone()) {
                // Dates are parsed only when present, so an empty date box leaves the bound null,
                // and no AppDate filter is sent.
                if (search.dataRow().hasValue("dateFrom")) {
                    dateFrom = new FastDate(search.dataRow().getString("dateFrom"));
                }

                if (search.dataRow().hasValue("dateTo")) {
                    dateTo = new FastDate(search.dataRow().getString("dateTo"));
                }

                cusType = search.dataRow().getString("cusType");
                objType = search.dataRow().getString("objType");
                // A category code longer than four characters has a parent, obtained by dropping
                // the last four characters. For example, "10010002" links back to "1001", while
                // "1001" itself gets no parent link.
                if (objType != null && !"".equals(objType) && objType.length() > 4) {
                    urlParent = new UrlMenu(null);
                    urlParent.setName(Lang.as("返回上级"));
                    urlParent.setUrl(String.format("TFrmCusInfo1?%s=%s&submit=updateBuff", "objType",
                            objType.substring(0, objType.length() - 4)));
                }
            }
            String salesCode = search.dataRow().getString("salesCode");
            String outUPLevel = search.dataRow().getString("outUPLevel");
            String fnl = search.dataRow().getString("fnl");

            String disable = search.dataRow().getString("disable");
            // An empty usage-status filter is treated as "in use", so by default only active
            // customers are listed and the bulk approve/revoke buttons appear.
            if ("".equals(disable)) {
                disable = "0";
            }
            if ("0".equals(disable)) {
                footer.addButton(Lang.as("生效"), "javascript:updateFinish('1')");
                footer.addButton(Lang.as("撤销"), "javascript:updateFinish('0')");
                footer.setCheckAllTargetId("checkBoxName");
            }
            DataRow headIn = new DataRow();
            // The list is always restricted to SalesMode_ 1 (retail), whatever filters are chosen.
            headIn.setValue("SalesMode_", 1); // 零售

            int maxRecord = search.dataRow().getInt("MaxRecord_");
            // A record limit of 0, for example from a blank field, falls back to 500.
            headIn.setValue("MaxRecord_", maxRecord == 0 ? 500 : maxRecord);
            // The effective-status filter is three-way: "0" sends Final_ false, "1" sends true,
            // and anything else omits Final_, so both states are returned.
            if ("0".equals(fnl)) {
                headIn.setValue("Final_", false);
            } else if ("1".equals(fnl)) {
                headIn.setValue("Final_", true);
            }

            String pageno = getRequest().getParameter("pageno");
            String submit = getRequest().getParameter("submit");
            // The filters are applied only when the request carries a submit or pageno value. On a
            // bare first visit the else branch asks only for customers flagged CusViewTop_.
            if (!((submit == null || "".equals(submit)) && (pageno == null || "".equals(pageno)))) {
                // PC处理
                if ("updateBuff".equals(submit)) {
                    // The "updateBuff" submit comes from the category links. It remembers the
                    // chosen category in the buffer, where append reads it as the new customer's
                    // ObjType_.
                    buff.setValue("objType", objType);
                }
                if (dateFrom != null && !"".equals(dateFrom.toString())) {
                    headIn.setValue("AppDate_From", dateFrom);
                }
                if (dateTo != null && !"".equals(dateTo.toString())) {
                    headIn.setValue("AppDate_To", dateTo);
                }
                if (salesCode != null && !"".equals(salesCode)) {
                    headIn.setValue("SalesCode_", salesCode);
                }
                if (cusType != null && !"".equals(cusType)) {
                    headIn.setValue("CusType_", cusType);
                }
                // Only "2" or "4" are offered, and parseInt runs only when a value was chosen; the
                // empty "all prices" choice sends no OutUPLevel_.
                if (!"".equals(outUPLevel)) {
                    headIn.setValue("OutUPLevel_", Integer.parseInt(outUPLevel));
                }
                if (objType != null && !"".equals(objType)) {
                    headIn.setValue("ObjType_", objType);
                }
                // Once filters are applied, Disable_ is always sent: anything other than "0" lists
                // disabled customers.
                if ("0".equals(disable)) {
                    headIn.setValue("Disable_", false);
                } else {
                    headIn.setValue("Disable_", true);
                }
                if (!"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }

            } else { // 第一次进入该功能时，只展示置顶的客户
                headIn.setValue("CusViewTop_", true);
            }
            // A failed download shows the service message and returns at once, without building
            // the grid or toolbar.
            ServiceSign svr = CrmServices.TAppCusInfo1.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // For an empty result, the "not found" hint appears only when a submit was made with
            // non-empty search text. The text is HTML-escaped for the message and URL-encoded for
            // the "create this customer" link.
            if (dataOut.size() == 0) {
                if (submit == null || "".equals(searchText))
                    ;
                else {
                    String msg = String.format(Lang.as("找不到【%s】，请重新查询，或直接%s！"), escapeHtml(searchText),
                            String.format("<a href=\"TFrmCusInfo.append?text=%s\">%s</a>",
                                    URLEncoder.encode(searchText, StandardCharsets.UTF_8), Lang.as("建立此客户")));
                    jspPage.setMessage(msg);
                }
            }

            // Category rows come back mixed with customers. Each row whose code starts with
            // ObjCusType becomes a link that re-enters this page with that category, and is then
            // deleted so that the grid below holds only customers.
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");
            dataOut.first();
            while (dataOut.fetch()) {
                if (dataOut.getString("Code_").startsWith(ObjCusType)) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("ShortName_"));
                    url.setUrl(String.format("TFrmCusInfo1?objType=%s&submit=updateBuff", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }

            // The grid is built only if customer rows remain after the category rows are removed.
            // On a phone an empty list gets a no-data placeholder instead.
            if (dataOut.size() > 0) {
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                // These hidden fields are posted together with the selected checkboxes. newStatus
                // starts at "0".
                form.addHidden("newStatus", "0");
                form.addHidden("PCode", ObjCusType);
                form.addHidden("categoryTag", "cus1");
                DataGrid grid = jspPage.createGrid(form, dataOut);
                AbstractField select = null;
                if ("0".equals(disable)) {
                    // The checkbox column exists only in the active list. Each value has the form
                    // "Code=Final", for example "C001=true", which updateStatus splits to get both
                    // the code and the current state.
                    select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
                    select.setAlign("center");
                    select.setShortName("");
                    select.createText((rs, html) -> html.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s=%s\"/>",
                            rs.getString("Code_"), rs.getString("Final_")));
                }
                ItField it = new ItField(grid);
                // The short name links to the CusInfo page with the customer code and this form's
                // class name as the return target.
                AbstractField col1 = new LinkBothField(grid, Lang.as("客户简称"), "ShortName_", "VineCorp_").setShortName("");
                col1.createUrl((rs, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", rs.getString("Code_"));
                    url.putParam("url", this.getClass().getSimpleName());
                });

                // The labels are listed in the same order as the numbered price levels 0 to 4
                // explained on the import page, and displayed values of OutUPLevel_ follow that
                // order.
                RadioField col3 = new RadioField(grid, Lang.as("取价设置"), "OutUPLevel_", 6);
                col3.setAlign("center");
                col3.add(Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"), Lang.as("进货价"), Lang.as("会员价"));
                new StringField(grid, Lang.as("主责业务"), "SalesName_", 6);
                new DoubleField(grid, Lang.as("折扣率"), "Discount_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("应收账款"), "ARAmount", 4);
                StringField col7 = new StringField(grid, Lang.as("状态"), "Final_", 3);
                col7.createText((rs, html) -> {
                    if (rs.getBoolean("Final_")) {
                        html.print(Lang.as("已生效"));
                    } else {
                        html.print(Lang.as("未生效"));
                    }
                });
                DoubleField col8 = new DoubleField(grid, Lang.as("会员数量"), "CardNum_");
                OperaField opera1 = new OperaField(grid, Lang.as("查看"), 3);
                opera1.setShortName("");
                opera1.createUrl((rs, url) -> {
                    url.setSite("TFrmCusInfo1.modify");
                    url.putParam("code", rs.getString("Code_"));
                });

                OperaField opera2 = new OperaField(grid, Lang.as("操作"), 4);
                opera2.setShortName("");
                opera2.setValue(Lang.as("会员明细"));
                opera2.createUrl((rs, url) -> {
                    url.setSite("TFrmVipCard");
                    url.putParam("cusCode", rs.getString("Code_"));
                });

                // 手机版
                if (this.getClient().isPhone()) {
                    if (select != null) {
                        grid.addLine().addItem(select, it, col1, opera2);
                    } else {
                        grid.addLine().addItem(it, col1, opera2);
                    }
                    grid.addLine().addItem(col3, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
            } else if (this.getClient().isPhone()) {
                new UINoData(jspPage.getContent());
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmCusInfo1");
            // The related-operations, import and export sections appear only in the active list
            // (disable "0").
            if ("0".equals(disable)) {
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption(Lang.as("相关操作"));
                // The category-authorisation action is offered only while browsing inside a
                // category whose code starts with ObjCusType. It posts the form to moveCategory.
                if (objType != null && objType.startsWith(ObjCusType)) {
                    section3.addUrl().setName(Lang.as("分类授权管控"))
                            .setSite("javascript:postForm('TFrmCusInfo1.moveCategory')");
                }
                section3.addUrl().setName(Lang.as("增加会员（默认零售）")).setSite("TFrmVipCard.appendDef");

                // 只有指定的帐套有此功能
                if (ShopPlatformDiaoyou.getCorpList().contains(this.getCorpNo())) {
                    section3.addUrl().setName(Lang.as("会员防伪验证统计")).setSite("TFrmUserAuthenticity");
                    section3.addUrl().setName(Lang.as("每日防伪验证统计")).setSite("FrmAuthenticityStat");
                    section3.addUrl().setName(Lang.as("钓友积分统计")).setSite("FrmVipIntegral");
                    section3.addUrl().setName(Lang.as("钓友装备统计")).setSite("FrmVipMaterial");
                    section3.addUrl().setName(Lang.as("钓友区域统计")).setSite("FrmVipCardAreaReport");
                    section3.addUrl().setName(Lang.as("钓友登录统计")).setSite("FrmVipLoginHistory");
                    section3.addUrl().setName(Lang.as("钓友活动管理")).setSite("FrmVipActivityInfo");
                }

                UISheetUrl section4 = new UISheetUrl(toolbar);
                section4.setCaption(Lang.as("导入Excel"));
                UrlRecord url4 = section4.addUrl();
                url4.setSite("TFrmCusInfo1.importExcel");
                url4.setName(Lang.as("+批次导入客户"));

                UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
                UrlRecord url5 = section5.addUrl();
                url5.setName(Lang.as("导出到XLS"));
                url5.setSite("TFrmCusInfo1.export");
                // The export link carries the service id and export key of the download just made,
                // which export hands to ExportExcelQueue.
                url5.putParam("service", svr.id());
                url5.putParam("exportKey", svr.getExportKey());
            }

            // Shows a message left by a redirecting action and then empties the slot, so it
            // appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export that uses this list page (with submit=true) as its source and the
     * same "TFrmCusInfo1.Save" buffer as the search form.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCusInfo1?submit=true", "TFrmCusInfo1.Save", "TFrmCusInfo1.export");
    }

    /**
     * Runs the category-move page on a TFrmMoveCategory bean obtained for this form's context.
     */
    public IPage moveCategory() throws Exception {
        TFrmMoveCategory obj = (TFrmMoveCategory) Application.getBean(this, TFrmMoveCategory.class);
        return obj.execute();
    }

    /**
     * Delegates adding a category object to a TFrmMoveCategory bean.
     */
    public IPage appendCusObject() {
        TFrmMoveCategory obj = (TFrmMoveCategory) Application.getBean(this, TFrmMoveCategory.class);
        return obj.appendCusObject();
    }

    /**
     * Delegates deleting a category object to a TFrmMoveCategory bean.
     */
    public IPage deleteCusObject() {
        TFrmMoveCategory obj = (TFrmMoveCategory) Application.getBean(this, TFrmMoveCategory.class);
        return obj.deleteCusObject();
    }

    /**
     * Approves (newStatus "1") or revokes (newStatus "0") the customers ticked in the list. Every
     * outcome is reported through the buffer's "msg" slot followed by a redirect back to the list.
     */
    public IPage updateStatus() {
        String[] cusCodes = getRequest().getParameterValues("checkBoxName");
        String newStatus = getRequest().getParameter("newStatus");// 1：生效，0：撤销
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo1.Save")) {
            // With nothing ticked, the action stops before any service call.
            if (cusCodes == null || cusCodes.length == 0) {
                buff.setValue("msg", Lang.as("您未选中任何一个客户，请您先选择一个客户再执行生效或者撤销！"));
                return new RedirectPage(this, "TFrmCusInfo1");
            }

            // 服务调用
            DataSet dataIn = new DataSet();
            for (String cusCode : cusCodes) {
                // Splits a value such as "C001=true" into code "C001" and current Final_ "true".
                // Approving an already effective customer, or revoking one that is not yet
                // effective, aborts the whole batch before anything is sent.
                String[] arr = cusCode.split("=");
                if ("true".equals(arr[1]) && "1".equals(newStatus)) {
                    buff.setValue("msg", Lang.as("不允许重复生效已生效的客户资料！"));
                    return new RedirectPage(this, "TFrmCusInfo1");
                }
                if ("false".equals(arr[1]) && "0".equals(newStatus)) {
                    buff.setValue("msg", Lang.as("不允许重复撤销未生效的客户资料！"));
                    return new RedirectPage(this, "TFrmCusInfo1");
                }

                dataIn.append();
                dataIn.setValue("Code_", arr[0]);
                if ("1".equals(newStatus)) {
                    dataIn.setValue("Final_", true);
                } else {
                    dataIn.setValue("Final_", false);
                }
            }
            // All selected codes go to the service in one DataSet, one row per customer, each with
            // the target Final_ value.
            ServiceSign svr = CrmServices.TAppCusInfo1.update_CusInfo.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmCusInfo1");
            } else {
                // The success text depends on the direction requested, not on the rows changed.
                if ("1".equals(newStatus)) {
                    buff.setValue("msg", Lang.as("执行生效操作成功！"));
                } else {
                    buff.setValue("msg", Lang.as("执行撤销操作成功！"));
                }
            }
        }
        return new RedirectPage(this, "TFrmCusInfo1");
    }

    // 设置责任业务
    public IPage registResbusiness() {
        // Lists the responsible salespeople of one customer and links to adding and deleting them.
        // The customer code is read through the "TFrmCusInfo1.registResbusiness" buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo1.modify", Lang.as("修改客户资料"));
        header.setPageTitle(Lang.as("设置责任业务"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("责任业务主要用于设置指定的业务人员管理客户，便于业务上的分类和管理"));

        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url1 = section1.addUrl();
        url1.setName(Lang.as("主责业务统计"));
        url1.setSite("TSchCurrentSale04");

        // This buffer key is shared with deleteSales, which writes its result into "msg" and
        // redirects here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo1.registResbusiness")) {
            String cusCode = jspPage.getValue(buff, "cusCode");

            UIFooter footer = jspPage.getFooter();
            // The add button passes the current customer code to appendSales as its code
            // parameter.
            footer.addButton(Lang.as("增加"), String.format("TFrmCusInfo1.appendSales?code=%s", cusCode));
            ServiceSign svr = PdmServices.SvrCusSales.download.callLocal(this, DataRow.of("CusCode", cusCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // An empty result only sets a hint; the empty grid is still built.
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("该客户当前还没有责任业务！"));
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField col1 = new StringField(grid, Lang.as("层级"), "Level_", 4);
            col1.setShortName("");

            new StringField(grid, Lang.as("业务代码"), "SalesCode_", 4);

            UserField col3 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
            StringField col4 = new StringField(grid, Lang.as("备注信息"), "Remark_", 4);
            UserField col5 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName");
            DateTimeField col6 = new DateTimeField(grid, Lang.as("更新日期"), "UpdateDate_", 4);
            col6.setShortName("");

            UserField col7 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName");
            DateTimeField col8 = new DateTimeField(grid, Lang.as("建档日期"), "AppDate_", 4);
            col8.setShortName("");
            OperaField col9 = new OperaField(grid);
            col9.setValue(Lang.as("删除"));
            col9.setShortName("");
            // Each delete link identifies the row by salesperson and customer code.
            col9.createUrl((rs, url) -> {
                url.setSite("TFrmCusInfo1.deleteSales");
                url.putParam("salesCode", rs.getString("SalesCode_"));
                url.putParam("cusCode", rs.getString("CusCode_"));
            });

            // Phone layout: level, salesperson and delete on the first line, then the remark and
            // the audit pairs as table lines.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col1, col3, col9);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }

            // Shows and clears the one-shot message left by deleteSales.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加责任业务
    public IPage appendSales() throws WorkingException {
        // Shows and handles the add-salesperson form. The first visit only renders it; a post
        // carrying "opera" validates the input and appends a row through the service.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo1.modify", Lang.as("修改客户资料"));
        header.addLeftMenu("TFrmCusInfo1.registResbusiness", Lang.as("设置责任业务"));
        header.setPageTitle(Lang.as("增加责任业务"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("增加责任业务"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo1.appendSales")) {
            // The existing assignments are loaded into ds so that the default level and the
            // duplicate check can use them.
            String cusCode = jspPage.getValue(buff, "code");
            DataSet ds = new DataSet();
            this.getDateSet(ds, cusCode);

            // The default level is one above the highest of the request's level parameter and
            // every existing Level_. For example, with no parameter and existing levels 1 and 3,
            // level becomes 3 and the form proposes 4.
            int level = Utils.strToIntDef(getRequest().getParameter("level"), 0);
            ds.first();
            while (ds.fetch()) {
                if (ds.getInt("Level_") > level) {
                    level = ds.getInt("Level_");
                }
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusInfo1.appendSales");
            form.setId("appendSales");

            StringField fdLevel = new StringField(form, Lang.as("层级"), "Level_");
            fdLevel.setShowStar(true);
            form.current().setValue(fdLevel.getField(), level + 1);

            CodeNameField fdSalesCode = new CodeNameField(form, Lang.as("业务人员"), "SalesCode_");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            // Read-only, so the salesperson can only be filled through the salesman dialog.
            fdSalesCode.setReadonly(true);

            StringField fdRemark = new StringField(form, Lang.as("备注"), "Remark_");

            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            String requestOpera = getRequest().getParameter("opera");
            // Without "opera" this is a plain display of the form, and nothing is validated or
            // saved.
            if (requestOpera == null) {
                return jspPage;
            }

            String salesCode = getRequest().getParameter("SalesCode_");
            String remark = fdRemark.getString();
            // The level is re-read from the submitted form, replacing the computed default; a
            // level of 0 is rejected.
            level = fdLevel.getInt();
            if (level == 0) {
                jspPage.setMessage(Lang.as("业务人员的层级不能为空！"));
                return jspPage;
            }
            if ("".equals(salesCode)) {
                jspPage.setMessage(Lang.as("业务人员不能为空，请您选择一个业务人员！"));
                return jspPage;
            }
            // A salesperson already assigned to this customer is refused before the service is
            // called.
            if (ds.locate("SalesCode_", salesCode)) {
                jspPage.setMessage(Lang.as("您已添加过该业务人员，无需重复添加！"));
                return jspPage;
            }

            DataSet dataIn = new DataSet();
            // The new row is tagged with the salesperson source from Cussales.CusSalesSource.
            dataIn.append().setValue("CusCode_", cusCode).//客户编码
                    setValue("Level_", level).//层级
                    setValue("SalesCode_", salesCode).//业务人员
                    setValue("Source_", Cussales.CusSalesSource.业务人员).//来源
                    setValue("Remark_", remark);//备注
            ServiceSign svr = PdmServices.SvrCusSales.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // On success the page stays on the form with a message, so several salespeople can be
            // added in a row.
            jspPage.setMessage(Lang.as("业务人员添加成功，您可以继续添加或返回！"));
        }
        return jspPage;
    }

    /**
     * Removes one salesperson from a customer. The outcome goes into the registResbusiness
     * buffer's "msg", followed by a redirect back to that list.
     */
    public IPage deleteSales() throws WorkingException {
        String salesCode = getRequest().getParameter("salesCode");
        String cusCode = getRequest().getParameter("cusCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo1.registResbusiness")) {
            // 删除业务员
            ServiceSign svr = PdmServices.SvrCusSales.delete.callLocal(this, DataRow.of("CusCode_", cusCode, "SalesCode_", salesCode));
            if (svr.isFail()) {
                // Both the service text and the echoed salesperson code are HTML-escaped before
                // storage, since they are later displayed as the page message.
                buff.setValue("msg", escapeHtml(svr.dataOut().message()));
                return new RedirectPage(this, "TFrmCusInfo1.registResbusiness");
            }
            buff.setValue("msg", String.format(Lang.as("责任业务%s删除成功！"), escapeHtml(salesCode)));
        }
        return new RedirectPage(this, "TFrmCusInfo1.registResbusiness");
    }

    /**
     * Appends the customer's salesperson rows into the given DataSet and returns that same set. A
     * service failure is raised as WorkingException instead of being shown on the page.
     */
    private DataSet getDateSet(DataSet ds, String cusCode) throws WorkingException {
        ServiceSign svr = PdmServices.SvrCusSales.download.callLocal(this, DataRow.of("CusCode", cusCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        ds.appendDataSet(svr.dataOut());
        return ds;
    }

    // 增加资料
    public IPage append() throws DataException {
        // Shows and handles the new-customer form. On a post with "opera" it sends one Append call
        // and redirects to modify for the new code. A missing insert right, a blank short name or
        // a service error stop earlier.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加客户资料"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("带 * 号的栏位为必填项，关键栏位有给出相应的说明，如有疑问请点击栏位后面的问号按钮"));

        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url = section1.addUrl();
        url.setName(Lang.as("信用额度设置"));
        url.setSite("TFrmCusCreditLimit");

        UrlRecord url1 = section1.addUrl();
        url1.setName(Lang.as("未下单客户榜"));
        url1.setSite("TSchDistributor_5");

        // Two buffers are open here: "TFrmCusInfo1.Save" for messages and the chosen category, and
        // "TFrmCusInfo1" for the showCusType preference that presets the price level.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo1.Save");
             MemoryBuffer buffSelect = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo1")) {

            String showCusType = buffSelect.getString("showCusType");

            // 引用省市区js
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode((html) -> {
                html.print("page_main();");
            });

            // 权限判断
            if (!SecurityPolice.check(this, "sell.base.manage", "insert")) {
                buff.setValue("msg", Lang.as("您没有增加权限，请您与管理员联系！"));
                return new RedirectPage(this, "TFrmCusInfo1");
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusInfo1.append");
            form.setId("append");

            StringField fdShortName = new StringField(form, Lang.as("客户简称"), "ShortName_");
            fdShortName.setShowStar(true);
            fdShortName.setPlaceholder(Lang.as("必填项，不允许为空"));
            fdShortName.setMark(new UIText().setText(Lang.as("根据客户类型，企业客户可填写企业名称、个人客户可直接填写客户姓名")));

            StringField fdName = new StringField(form, Lang.as("客户全称"), "Name_");

            StringField fdContact = new StringField(form, Lang.as("主要联系人"), "Contact_");
            fdContact.setMark(new UIText().setText(Lang.as("在此处填写主要联系人姓名")));

            StringField fdTel1 = new StringField(form, Lang.as("电话号码"), "Tel1_");

            StringField fdMobile = new StringField(form, Lang.as("手机号码"), "Mobile_");
            fdMobile.setShowStar(true);
            fdMobile.setMark(new UIText().setText(Lang.as("新建零售客户时，系统会同时建立一个同名的零售会员，为了方便系统管理，请务必填写手机号码，谢谢合作！")));

            StringField fdEmail = new StringField(form, Lang.as("电子邮箱"), "Email_");

            OptionField fdPayType = new OptionField(form, Lang.as("付款类别"), "PayType_");
            fdPayType.copyValues(Tranb2h.PayTypeEnum.values());

            //省市区-------------------------------------------------------------------------------
            BaseArea base = (BaseArea) Application.getBean(this, BaseArea.class);

            // Four cascading option fields. Provinces are fetched with the key "Area1_", and each
            // lower level is fetched only when the level above has a value, using the parents
            // joined by a backtick.
            OptionField fdArea1 = new OptionField(form, Lang.as("省份"), "Area1_");
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                }
            }
            OptionField fdArea2 = new OptionField(form, Lang.as("城市"), "Area2_");
            OptionField fdArea3 = new OptionField(form, Lang.as("县区"), "Area3_");
            OptionField fdArea4 = new OptionField(form, Lang.as("街道"), "Area4_");
            if (!"".equals(fdArea1.getString())) {
                List<String> area2 = base.getBaseArea(fdArea1.getString());
                for (String area : area2) {
                    fdArea2.put(area, area);
                }
            }
            if (!"".equals(fdArea2.getString())) {
                // For example, province P and city C give the district lookup key "P`C", and
                // district D then gives the street key "P`C`D".
                List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                for (String area : area3) {
                    fdArea3.put(area, area);
                }
            }
            if (!"".equals(fdArea3.getString())) {
                String code = String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString());
                List<String> area4 = base.getBaseArea(code);
                for (String area : area4) {
                    fdArea4.put(area, area);
                }
            }
            TextAreaField fdArea5 = new TextAreaField(form, Lang.as("详细地址"), "Area5_");
            //-------------------------------------------------------------------------------

            StringField fdDiscount = new StringField(form, Lang.as("折扣率"), "Discount_");
            fdDiscount.setMark(new UIText().setText(Lang.as("修改此栏位后，将影响后续新开的销售订单、销售单等单据的取价，请您务必小心！")));
            // A new customer starts with a discount rate of 1.
            form.current().setValue(fdDiscount.getField(), "1");

            StringField fdCusType = new StringField(form, Lang.as("客户类别"), "CusType_");

            StringField fdFax = new StringField(form, Lang.as("传真号码"), "Fax_");

            StringField fdFreightWay = new StringField(form, Lang.as("货运方式"), "FreightWay_");

            OptionField fdOutUPLevel = new OptionField(form, Lang.as("销货价设置"), "OutUPLevel_");
            fdOutUPLevel.put("2", Lang.as("零售价"));
            fdOutUPLevel.put("4", Lang.as("会员价"));
            fdOutUPLevel.setMark(new UIText().setText(Lang.as("选项前面的数字是可以替代该栏位的编号，在批次导入客户资料时可以在该栏位直接输入对应编号。 如该客户若是属于代理商则选择“出厂价”编号为0，专卖店/批发商选择“批发价”编号为1，零售客户选择“零售价”编号为2，若要设置为进货价（编号3），您需要有进货价的修改权限才可以 （普及版用户没有出厂价和批发价选项）")));
            // A showCusType of "1" or "2" presets the price level to that same value; any other
            // value leaves it unset.
            if ("1".equals(showCusType)) {
                form.current().setValue(fdOutUPLevel.getField(), "1");
            } else if ("2".equals(showCusType)) {
                form.current().setValue(fdOutUPLevel.getField(), "2");
            }

            StringField fdInitAmount = new StringField(form, Lang.as("期初应收账款"), "InitAmount_");
            // The opening receivable is fixed at 0 and read-only on this form.
            form.current().setValue(fdInitAmount.getField(), "0");
            fdInitAmount.setMark(new UIText().setText(Lang.as(
                    "新增该客户资料，若还有该客户的应收账款，请填写。若为此客户的预存款则，以负数填写，若为欠款，则以正数填写。填写完成后， " +
                            "需要到【基本资料】模组下的【财务期初录入】程式进行生效。生效后，即在【销售对账单】显示为该客户的“应收账款”。")));
            fdInitAmount.setReadonly(true);

            StringField fdVineCorp = new StringField(form, Lang.as("企业编号"), "VineCorp_");
            // Read-only here, and the service always receives an empty VineCorp_ from append.
            fdVineCorp.setReadonly(true);

            StringField fdERPCode = new StringField(form, Lang.as("ERP客户代码"), "ERPCode_");
            StringField fdERPSalesCode = new StringField(form, Lang.as("ERP业务代码"), "ERPSalesCode_");

            TextAreaField fdRemark = new TextAreaField(form, Lang.as("备注"), "Remark_");

            BooleanField fdGetLastUP = new BooleanField(form, Lang.as("销货时，取上次交易价"), "GetLastUP_");

            BooleanField fdPayForFast = new BooleanField(form, Lang.as("允许代收其它客户款项"), "PayForFast_");
            fdPayForFast.setMark(new UIText().setText(Lang.as("若此项勾选表示此客户为“代收企业”，可代收其他客户的货款。如在做A客户的销售单， A客户的款可选择该B客户为代收方，则B客户的应收账款增加。")));

            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // 提交服务调用
            String submit = getRequest().getParameter("opera");
            // Without "opera" the form is only displayed.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.setValue("ShortName_", fdShortName.getString());
            headIn.setValue("Name_", fdName.getString());
            headIn.setValue("Contact_", fdContact.getString());
            headIn.setValue("Mobile_", fdMobile.getString());
            headIn.setValue("Tel1_", fdTel1.getString());
            headIn.setValue("Fax_", fdFax.getString());
            headIn.setValue("Email_", fdEmail.getString());
            headIn.setValue("PayType_", fdPayType.getString());
            headIn.setValue("InitAmount_", fdInitAmount.getDouble());
            headIn.setValue("Remark_", fdRemark.getString());
            headIn.setValue("OutUPLevel_", fdOutUPLevel.getInt());
            headIn.setValue("FreightWay_", fdFreightWay.getString());
            headIn.setValue("CusType_", fdCusType.getString());
            headIn.setValue("ERPCode_", fdERPCode.getString());
            headIn.setValue("ERPSalesCode_", fdERPSalesCode.getString());
            headIn.setValue("Discount_", fdDiscount.getDouble());
            headIn.setValue("Area1_", fdArea1.getString());
            headIn.setValue("Area2_", fdArea2.getString());
            headIn.setValue("Area3_", fdArea3.getString());
            headIn.setValue("Area4_", fdArea4.getString());
            headIn.setValue("Area5_", fdArea5.getString());
            // Fields not on the form are fixed: retail sales mode 1, empty sales area and corp,
            // and currency CNY.
            headIn.setValue("SalesMode_", 1);
            headIn.setValue("SalesArea_", ""); // 业务地区
            headIn.setValue("VineCorp_", ""); // 帐套编号
            headIn.setValue("Currency_", "CNY"); // 币别
            headIn.setValue("GetLastUP_", fdGetLastUP.getBoolean());
            headIn.setValue("PayForFast_", fdPayForFast.getBoolean());
            // The category remembered by the list page's updateBuff submit becomes the new
            // customer's ObjType_.
            headIn.setValue("ObjType_", jspPage.getValue(buff, "objType")); // 客户分类

            // 验证简称不能为空
            if ("".equals(fdShortName.getString())) {
                jspPage.setMessage(Lang.as("客户简称不能为空！"));
                return jspPage;
            }

            // 服务调用
            ServiceSign svr = CrmServices.TAppCusInfo1.Append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The service returns the generated code in its head; the redirect opens the edit page
            // for it.
            String newCusCode = svr.dataOut().head().getString("Code_");
            return new RedirectPage(this, String.format(
                    "TFrmCusInfo1.modify?code=%s",
                    newCusCode));
        }
    }

    // 修改资料
    public IPage modify() throws WorkingException, UserNotFindException, CusNotFindException, ServiceExecuteException {
        // Edit page for one customer. The stored record drives the form defaults and, on a post
        // with "opera", all fields are sent to Modify, followed by a redirect back here with a
        // message.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改客户资料"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo1.Save")) {
            // 引用省市区js
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/base/TFrmCusInfo_modify-2.js");

            // A blank code ends the page with a message before any lookup.
            String code = jspPage.getValue(buff, "code");
            if (code == null || "".equals(code)) {
                jspPage.setMessage(Lang.as("客户代码不允许为空!"));
                return jspPage;
            }

            // 权限判断
            boolean modifyCompetence = false; // 修改权限
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The Final_ flag comes from the entity cache, and an unknown code raises
            // CusNotFindException instead of rendering the page.
            boolean fnl = cl.get(code).orElseThrow(() -> new CusNotFindException(code)).getFinal_();

            // An effective customer needs both the update and the finish right on
            // "other.vipcard.manage"; one that is not yet effective needs only update. Without
            // them the page still renders, but with no save or enable/disable button.
            if (fnl) {
                if (SecurityPolice.check(this, "other.vipcard.manage", "update")
                        && SecurityPolice.check(this, "other.vipcard.manage", "finish")) {
                    modifyCompetence = true;
                } else {
                    jspPage.setMessage(Lang.as("该客户已生效，您没有审核与修改权限，所以无法修改，若要修改，请与管理员联系！"));
                }
            } else {
                if (SecurityPolice.check(this, "other.vipcard.manage", "update")) {
                    modifyCompetence = true;
                } else {
                    jspPage.setMessage(Lang.as("您没有修改权限，所以无法修改，若要修改，请与管理员联系！"));
                }
            }

            // When customer care is on, the contact field is read-only, and Contact_ is left out
            // of the save request.
            boolean enableCusCare = EnableCustomerCare.isOn(this);

            // 指定帐套下仅超级用户享有完整操作
            boolean superUser = true;
            // Only for this one corp number does isSuperUser() decide; every other corp is treated
            // as super user.
            if ("152025".equals(this.getCorpNo())) {
                superUser = isSuperUser();
            }

            // 获取资料
            ServiceSign svr = CrmServices.TAppCusInfo1.Download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();
            if (ds.eof()) {
                jspPage.setMessage(String.format(Lang.as("找不到客户【%s】信息"), code));
                return jspPage;
            }

            // Lambdas may capture only effectively final locals, and modifyCompetence and
            // superUser are reassigned above, so fixed copies are passed to the script.
            boolean canModify = modifyCompetence;
            boolean isSuper = superUser;
            jspPage.addScriptCode((html) -> {
                html.print("page_main();");
                // The page script receives three flags: edit right, current disabled state and
                // super-user state.
                html.print("indexHandle(%s,%s,%s);", canModify, ds.getBoolean("Disable_"), isSuper);
            });

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption(Lang.as("基本资料"));
            // The side panel shows audit data straight from the downloaded row; the user names
            // link to UserInfo by code.
            section.addLine(Lang.as("客户代码：") + ds.getString("Code_"));
            section.addLine(Lang.as("客户分组：") + ds.getString("ObjType_"));
            section.addLine(Lang.as("使用状态：") + (ds.getBoolean("Disable_") ? Lang.as("已停用") : Lang.as("使用中")));
            section.addLine(Lang.as("生效状态：") + (ds.getBoolean("Final_") ? Lang.as("已生效") : Lang.as("未生效")));
            section.addLine(Lang.as("帐套编号：") + ds.getString("VineCorp_"));
            section.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>", Lang.as("建档人员："), ds.getString("AppUser_"), ds.getString("AppName"));
            section.addLine(Lang.as("建档时间：") + ds.getString("AppDate_"));
            section.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>", Lang.as("更新人员："), ds.getString("UpdateUser_"), ds.getString("UpdateName"));
            section.addLine(Lang.as("更新时间：") + ds.getString("UpdateDate_"));

            // The member-detail link appears only for users with edit rights on a customer that is
            // not disabled.
            if (modifyCompetence && !ds.getBoolean("Disable_")) {
                UISheetUrl section1 = new UISheetUrl(toolbar);
                UrlRecord url = section1.addUrl();
                url.setName(Lang.as("会员明细"));
                url.setSite("TFrmVipCard");
                url.putParam("cusCode", ds.getString("Code_"));
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusInfo1.modify");
            form.setId("modify");

            // Hidden fields carry the code and the current Disable_ value; stopOrEable reads a
            // forbid parameter and inverts it.
            StringField fdhid = new StringField(form, "", "code");
            form.current().setValue(fdhid.getField(), code);
            fdhid.setHidden(true);
            StringField fdhid1 = new StringField(form, "", "forbid");
            form.current().setValue(fdhid1.getField(), ds.getBoolean("Disable_"));
            fdhid1.setHidden(true);

            StringField fdShortName = new StringField(form, Lang.as("客户简称"), "ShortName_");
            fdShortName.setShowStar(true);
            fdShortName.setPlaceholder(Lang.as("必填项，不允许为空"));
            fdShortName.setMark(new UIText().setText(Lang.as("根据客户类型，企业客户可填写企业名称、个人客户可直接填写客户姓名")));
            form.current().setValue(fdShortName.getField(), ds.getString("ShortName_"));

            StringField fdName = new StringField(form, Lang.as("客户全称"), "Name_");
            form.current().setValue(fdName.getField(), ds.getString("Name_"));

            StringField fdContact = new StringField(form, Lang.as("主要联系人"), "Contact_");
            fdContact.setShowStar(true);
            fdContact.setMark(new UIText().setText(Lang.as("在此处填写主要联系人姓名")));
            form.current().setValue(fdContact.getField(), ds.getString("Contact_"));
            // Contact stays visible but not editable under customer care, matching its omission
            // from the save request.
            if (enableCusCare) {
                fdContact.setReadonly(true);
            }

            StringField fdTel1 = new StringField(form, Lang.as("电话号码"), "Tel1_");
            form.current().setValue(fdTel1.getField(), ds.getString("Tel1_"));

            StringField fdMobile = new StringField(form, Lang.as("手机号码"), "Mobile_");
            fdMobile.setShowStar(true);
            form.current().setValue(fdMobile.getField(), ds.getString("Mobile_"));

            StringField fdEmail = new StringField(form, Lang.as("电子邮箱"), "Email_");
            form.current().setValue(fdEmail.getField(), ds.getString("Email_"));

            OptionField fdPayType = new OptionField(form, Lang.as("付款类别"), "PayType_");
            fdPayType.copyValues(Tranb2h.PayTypeEnum.values());
            form.current().setValue(fdPayType.getField(), ds.getString("PayType_"));

            //省市区-------------------------------------------------------------------------------
            BaseArea base = (BaseArea) Application.getBean(this, BaseArea.class);

            // As in append, but each level is also preselected when an option equals the stored
            // value, so the next level's lookup is based on the stored address.
            OptionField fdArea1 = new OptionField(form, Lang.as("省份"), "Area1_");
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(ds.getString("Area1_"))) {
                        form.current().setValue(fdArea1.getField(), area);
                    }
                }
            }
            OptionField fdArea2 = new OptionField(form, Lang.as("城市"), "Area2_");
            OptionField fdArea3 = new OptionField(form, Lang.as("县区"), "Area3_");
            OptionField fdArea4 = new OptionField(form, Lang.as("街道"), "Area4_");
            if (!"".equals(fdArea1.getString())) {
                List<String> area2 = base.getBaseArea(fdArea1.getString());
                for (String area : area2) {
                    fdArea2.put(area, area);
                    if (area.equals(ds.getString("Area2_"))) {
                        form.current().setValue(fdArea2.getField(), area);
                    }
                }
            }
            if (!"".equals(fdArea2.getString())) {
                List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                for (String area : area3) {
                    fdArea3.put(area, area);
                    if (area.equals(ds.getString("Area3_"))) {
                        form.current().setValue(fdArea3.getField(), area);
                    }
                }
            }
            if (!"".equals(fdArea3.getString())) {
                String code1 = String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString());
                List<String> area4 = base.getBaseArea(code1);
                for (String area : area4) {
                    fdArea4.put(area, area);
                    if (area.equals(ds.getString("Area4_"))) {
                        form.current().setValue(fdArea4.getField(), area);
                    }
                }
            }
            TextAreaField fdArea5 = new TextAreaField(form, Lang.as("详细地址"), "Area5_");
            form.current().setValue(fdArea5.getField(), ds.getString("Area5_"));
            //-------------------------------------------------------------------------------

            StringField fdDiscount = new StringField(form, Lang.as("折扣率"), "Discount_");
            fdDiscount.setMark(new UIText().setText(Lang.as("修改此栏位后，将影响后续新开的销售订单、销售单等单据的取价，请您务必小心！")));
            form.current().setValue(fdDiscount.getField(), ds.getDouble("Discount_"));

            StringField fdCusType = new StringField(form, Lang.as("客户类别"), "CusType_");
            form.current().setValue(fdCusType.getField(), ds.getString("CusType_"));

            //货运方式；
            StringField fdFreightWay = new StringField(form, Lang.as("货运方式"), "FreightWay_");
            form.current().setValue(fdFreightWay.getField(), ds.getString("FreightWay_"));

            StringField fdInitAmount = new StringField(form, Lang.as("期初应收账款"), "InitAmount_");
            fdInitAmount.setMark(new UIText().setText(Lang.as(
                    "新增该客户资料，若还有该客户的应收账款，请填写。若为此客户的预存款则，以负数填写，若为欠款，则以正数填写。填写完成后， " +
                            "需要到【基本资料】模组下的【财务期初录入】程式进行生效。生效后，即在【销售对账单】显示为该客户的“应收账款”。")));
            form.current().setValue(fdInitAmount.getField(), ds.getDouble("InitAmount_"));

            TextAreaField fdRemark = new TextAreaField(form, Lang.as("备注"), "Remark_");
            form.current().setValue(fdRemark.getField(), ds.getString("Remark_"));

            OptionField fdOutUPLevel = new OptionField(form, Lang.as("销货价设置"), "OutUPLevel_");
            fdOutUPLevel.put("2", Lang.as("2:零售价"));
            fdOutUPLevel.put("4", Lang.as("4:会员价"));
            fdOutUPLevel.setMark(new UIText().setText(Lang.as("选项前面的数字是可以替代该栏位的编号，在批次导入客户资料时可以在该栏位直接输入对应编号。 如该客户若是属于代理商则选择“出厂价”编号为0，专卖店/批发商选择“批发价”编号为1，零售客户选择“零售价”编号为2，若要设置为进货价（编号3），您需要有进货价的修改权限才可以 （普及版用户没有出厂价和批发价选项）")));
            form.current().setValue(fdOutUPLevel.getField(), ds.getInt("OutUPLevel_"));

            OptionField fdSalesMode = new OptionField(form, Lang.as("销售方式"), "SalesMode_");
            fdSalesMode.put("0", Lang.as("0:批发流程"));
            fdSalesMode.put("1", Lang.as("1:零售流程"));
            fdSalesMode.setMark(new UIText().setText(Lang.as("选项前面的数字是可以替代该栏位的编号，在批次导入客户资料时可以在该栏位直接输入对应编号。 “批发流程”（销售订单+销售单）数字编号为0；“零售流程”（零售单）数字编号为1， “批发+零售”表示该不管是批发流程还是零售操作都可以做该客户的销售单，数字编号为2")));
            // The sales mode is shown for reference only; the save sends the stored SalesMode_,
            // not the form value.
            form.current().setValue(fdSalesMode.getField(), ds.getInt("SalesMode_"));
            fdSalesMode.setReadonly(true);

            BooleanField fdGetLastUP = new BooleanField(form, Lang.as("销货时，取上次交易价"), "GetLastUP_");
            form.current().setValue(fdGetLastUP.getField(), ds.getBoolean("GetLastUP_"));

            BooleanField fdPayForFast = new BooleanField(form, Lang.as("允许代收其它客户款项"), "PayForFast_");
            fdPayForFast.setMark(new UIText().setText(Lang.as("若此项勾选表示此客户为“代收企业”，可代收其他客户的货款。如在做A客户的销售单， A客户的款可选择该B客户为代收方，则B客户的应收账款增加。")));
            form.current().setValue(fdPayForFast.getField(), ds.getBoolean("PayForFast_"));

            BooleanField fdCusViewTop = new BooleanField(form, Lang.as("置顶显示"), "CusViewTop_");
            fdCusViewTop.setMark(new UIText().setText(Lang.as("若勾选了此项，在做单选择客户页面将默认显示该客户")));
            form.current().setValue(fdCusViewTop.getField(), ds.getBoolean("CusViewTop_"));

            form.readAll();

            UIFooter footer = jspPage.getFooter();
            // Save and enable/disable buttons exist only with edit rights. The second button is
            // labelled enable for a disabled customer and disable otherwise.
            if (modifyCompetence) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
            }

            if (modifyCompetence) {
                if (ds.getBoolean("Disable_")) {
                    footer.addButton(Lang.as("启用"), "javascript:enableCus1();");
                } else {
                    footer.addButton(Lang.as("停用"), "javascript:enableCus1();");
                }
            }

            // 提交服务调用
            String submit = getRequest().getParameter("opera");
            // Without "opera" the page shows, once, any message left by a previous save or status
            // change.
            if (submit == null || "".equals(submit)) {
                // 信息提示
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            // 验证简称不能为空
            if ("".equals(fdShortName.getString())) {
                jspPage.setMessage(Lang.as("客户简称不能为空！"));
                return jspPage;
            }

            // 服务调用
            DataRow head = new DataRow();
            // SalesArea_, SalesMode_ and VineCorp_ are copied from the stored record, so this form
            // cannot change them.
            head.setValue("Code_", code);
            head.setValue("ShortName_", fdShortName.getString());
            head.setValue("CusType_", fdCusType.getString());
            head.setValue("OutUPLevel_", fdOutUPLevel.getInt());
            head.setValue("Name_", fdName.getString());
            head.setValue("Tel1_", fdTel1.getString());
            head.setValue("Discount_", fdDiscount.getString());
            head.setValue("SalesArea_", ds.getString("SalesArea_"));
            head.setValue("SalesMode_", ds.getString("SalesMode_"));
            head.setValue("Area1_", fdArea1.getString());
            head.setValue("Area2_", fdArea2.getString());
            head.setValue("Area3_", fdArea3.getString());
            head.setValue("Area4_", fdArea4.getString());
            head.setValue("Area5_", fdArea5.getString());
            if (!enableCusCare) {
                head.setValue("Contact_", fdContact.getString());
            }
            head.setValue("VineCorp_", ds.getString("VineCorp_"));
            head.setValue("Mobile_", fdMobile.getString());
            head.setValue("Remark_", fdRemark.getString());
            head.setValue("FreightWay_", fdFreightWay.getString());
            head.setValue("Email_", fdEmail.getString());
            head.setValue("PayType_", fdPayType.getString());            // 付款类别
            head.setValue("Currency_", "CNY");
            // The opening receivable is taken raw from the request parameter, not through
            // fdInitAmount.
            head.setValue("InitAmount_", getRequest().getParameter("InitAmount_"));
            head.setValue("GetLastUP_", fdGetLastUP.getBoolean());
            head.setValue("PayForFast_", fdPayForFast.getBoolean());
            head.setValue("CusViewTop_", fdCusViewTop.getBoolean());

            ServiceSign svr1 = CrmServices.TAppCusInfo1.Modify.callLocal(this, head);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            // 销售方式为批发时追加提示
            String salesMode = ds.getString("SalesMode_");
            // The batch note is based on SalesMode_ of the record loaded before the save.
            String msg = String.format(Lang.as("零售会员【%s】资料修改成功！"), code);
            if ("0".equals(salesMode)) {
                msg += Lang.as("且已成功转为  批发客户！");
            }
            buff.setValue("msg", msg);
            // The redirect carries no code, so the code is looked up again through getValue on the
            // same buffer.
            return new RedirectPage(this, "TFrmCusInfo1.modify");
        }
    }

    /**
     * Loads one customer as a CusInfoRecord for a dialog page, replaces its category code with the
     * category name, and also stores the record as the request attribute "item".
     */
    public CusInfoRecord download(JspPageDialog jspPage, String code) throws WorkingException {
        ServiceSign svr = CrmServices.TAppCusInfo1.Download.callLocal(this, DataRow.of("Code_", code));
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        // Any result other than exactly one row is reported as "customer not found".
        if (ds.size() != 1) {
            throw new WorkingException(String.format(Lang.as("找不到客户【%s】信息"), code));
        }
        if (ds.eof()) {
            return null;
        }

        CusInfoRecord item = new CusInfoRecord().init(ds.current());
        // When no ObjectTypeEntity matches, the raw category code is kept as the display value.
        String objectName = EntityQuery.findOne(this, ObjectTypeEntity.class, item.getObjType())
                .map(ObjectTypeEntity::getName_).orElse(item.getObjType());
        item.setObjType(objectName);
        this.getRequest().setAttribute("item", item);
        return item;
    }

    /**
     * Switches one customer between disabled and enabled, writes the result into the "msg" slot,
     * and redirects to that customer's edit page.
     */
    public IPage stopOrEable() {
        String code = getRequest().getParameter("code");
        String ownerPage = getRequest().getParameter("ownerPage");
        if ((ownerPage == null) || ("".equals(ownerPage))) {
            ownerPage = "TFrmCusInfo1.select";
        }
        // The forbid parameter holds the current state, so it is inverted. For example,
        // forbid=true (currently disabled) gives forbid false, which means enable; a missing
        // parameter parses as false and therefore disables.
        boolean forbid = !Boolean.parseBoolean(getRequest().getParameter("forbid"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo1.Save")) {
            // 服务调用
            DataSet dataIn = new DataSet();
            // The target state goes in the head; a code row is added only when a non-blank code
            // was given.
            dataIn.head().setValue("NewDisable", forbid);
            if (code != null && !"".equals(code)) {
                dataIn.append();
                dataIn.setValue("Code_", code);
            }

            ServiceSign svr = CrmServices.TAppCusInfo1.update_CusInfo_Disable.callLocal(this, dataIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                if (forbid) {
                    buff.setValue("msg", Lang.as("该客户已成功停用！"));
                } else {
                    buff.setValue("msg", Lang.as("该客户已成功启用！"));
                }
            }
            // The redirect ignores ownerPage and always returns to the edit page for the code.
            return new RedirectPage(this, "TFrmCusInfo1.modify?code=" + code);
        }
    }

    /**
     * Renders the upload page and, when a button flag is posted, either exports the blank template
     * or imports every uploaded file. Errors are shown as text inside the form instead of being
     * thrown.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
        InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("导入资料"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("注：取价设置栏位需填写数字："));
        section.addLine(String.join("<br/>",
                Lang.as("0.出厂价"),
                Lang.as("1.批发价"),
                Lang.as("2.零售价"),
                Lang.as("3.进货价"),
                Lang.as("4.会员价")));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        // multipart/form-data is needed for the file input to be posted.
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(String.format("<p style=\"margin: 1em 0 1em 1em\">%s</p>", Lang.as("请选择要上传的excel文件：")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The button ids "exportTemplate" and "importFile" are the head keys checked below, each
        // with the value "true".
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode((html) -> {
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    showMsg('%s');", Lang.as("系统正在导入您的会员资料..."));
            html.println("});");
            html.println("$(\"#%s\").css('margin-left', '1em');", input.getId());
        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmCusInfo.importExcel");
            imp.init(this);

            // After the template export, the method returns null instead of the page.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            // Each row of the import DataSet stands for one uploaded file; its parsed data goes
            // through excelAppend, which writes its results into the form.
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column are shown one-based, so an error at row 0, column 2 reads as row 1,
            // column 3.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Imports the rows of one file, one Append call per row. Each row is sorted into success, fail
     * or ignore, the three message lists are printed into the form, and the three row sets are
     * stored as JSON for resultExport.
     */
    private void excelAppend(DataSet data, UIForm form)
        throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
        NoSuchMethodException, SecurityException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo1.importExcel")) {
            // The buffer is cleared at the start of every call, so with several files the stored
            // result sets are those of the last file imported.
            buff.clear();
            Map<String, List<String>> msgMap = new HashMap<String, List<String>>();
            msgMap.put("success", new ArrayList<String>());
            msgMap.put("fail", new ArrayList<String>());
            msgMap.put("ignore", new ArrayList<String>());
            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();

            data.first();
            while (data.fetch()) {
                // 验证客户取价，不允许出厂价、批发价、进货价
                if (data.getInt("OutUPLevel_") == 0 || data.getInt("OutUPLevel_") == 1 || data.getInt(
                        "OutUPLevel_") == 3) {
                    // Only price levels 2 and 4 are accepted. A row with 0, 1 or 3 goes to the
                    // fail list without a service call.
                    msgMap.get("fail").add(String.format(Lang.as("会员资料取价只允许为零售价或会员价，会员简称 %s 取价设置有误，请修正后再导入！"), data.getString("ShortName_")));
                    fail.append().copyRecord(data.current());
                    continue;
                }
                // 导入会员
                DataRow dataIn = new DataRow();
                // The row is copied and then adjusted: SalesMode_ is forced to "1", and GetLastUP_
                // becomes true only for the exact text "Y", false for anything else.
                dataIn.copyValues(data.current());
                dataIn.setValue("SalesMode_", "1"); // 零售
                dataIn.setValue("GetLastUP_", "Y".equals(dataIn.getString("GetLastUP_")));
                ServiceSign svr = CrmServices.TAppCusInfo1.Append.callLocal(this, dataIn);
                if (svr.isFail()) {
                    // A failure whose message contains the localized "no duplicates" text counts
                    // as ignored, not failed, and is listed separately.
                    if (svr.dataOut().message().indexOf(Lang.as("不允许重复")) > -1) {
                        msgMap.get("ignore").add(svr.dataOut().message());
                        ignore.append().copyRecord(data.current());
                        continue;
                    }
                    fail.append().copyRecord(data.current());
                    // 错误信息
                    msgMap.get("fail").add(String.format(Lang.as("客户简称 %s 导入失败，原因：%s"), data.getString("ShortName_"), svr.dataOut().message()));
                    continue;
                }
                // The success entry pairs the code assigned by the service with the short name
                // from the file.
                String msg = String.format(Lang.as("[%s,%s]导入成功！"), svr.dataOut().head().getString("Code_"), dataIn.getString("ShortName_"));
                msgMap.get("success").add(msg);
                success.append().copyRecord(data.current());
            }
            // 导入循环结束
            new UIText(form).setText(String.format("<p>%s<a href='TFrmCusInfo1.resultExport?type=success'>%s</a></p>", Lang.as("导入成功:"), Lang.as("点击下载导入成功的会员资料")));
            // Each result list is joined by getListString into a read-only text area, next to a
            // link to resultExport for the same type.
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("success")) + "</textarea>");
            new UIText(form).setText(String.format("<p>%s<a href='TFrmCusInfo1.resultExport?type=fail'>%s</a></p>", Lang.as("导入失败:"), Lang.as("点击下载导入失败的会员资料")));
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("fail")) + "</textarea>");
            new UIText(form).setText(String.format("<p>%s<a href='TFrmCusInfo1.resultExport?type=ignore'>%s</a></p>", Lang.as("重复导入忽略:"), Lang.as("点击下载忽略的会员资料")));
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("ignore")) + "</textarea>");
            // These JSON strings are what resultExport reads back under the keys "success", "fail"
            // and "ignore".
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

    /**
     * Sends one stored import result set as an Excel file built on the import template. The type
     * parameter names the buffer key, one of success, fail or ignore.
     */
    public void resultExport() throws WriteException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo1.importExcel")) {
            String type = getRequest().getParameter("type");
            // 下载文件
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmCusInfo.importExcel");
            imp.init(this);
            // 导入模板传入dataSet
            DataSet dataOut = new DataSet();
            // Reloads the rows that excelAppend stored under that key in this user's import
            // buffer.
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            // 下载
            imp.exportTemplate();
        }
    }

    /**
     * Replaces the five HTML-special characters with entities, one character at a time. For
     * example, "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Joins the entries with newlines and no trailing separator: ["a","b"] gives "a\nb", and an
     * empty list gives "".
     */
    private String getListString(List<String> list) {
        String item = "";
        for (String str : list) {
            if (item.length() > 0) {
                item = item + "\n" + str;
            } else {
                item = item + str;
            }
        }
        return item;
    }

    // 会员地图分布
    public IPage hotmap() {
        // Shows a heat map of member positions with a member count. The map's points come from
        // getPositionList.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader top = jspPage.getHeader();
        top.setPageTitle(Lang.as("会员地图分布"));

        jspPage.addScriptFile("js/hotmap.js");
        jspPage.addScriptCode((html) -> {
            html.println("$('#group').css('height',$(window).height() - $('header').outerHeight(true));");
            html.println("$('article[role=\"document\"]').css('padding','0 10px');");
        });

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("1、滑动鼠标滚轮可放大和缩小地图页面"));
        section1.addLine(Lang.as("2、对着地图按住鼠标左键滑动可移动地图"));

        // 数据汇总
        VipCardPosition vipCard = (VipCardPosition) Application.getBean(this, VipCardPosition.class);
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption(Lang.as("数据汇总"));
        // If counting fails with a RuntimeException, its message is shown, and the count stays 0.
        int total = 0;
        try {
            total = vipCard.getTotal(this);
        } catch (RuntimeException e) {
            jspPage.setMessage(e.getMessage());
        }
        section2.addLine(String.format(Lang.as("使用中会员数量：%s"), total));

        // 地图
        UIGroupBox mapBox = new UIGroupBox(jspPage.getContent());
        mapBox.setCssClass("map-block");
        UIGroupBox group = new UIGroupBox(mapBox);
        group.setId("group");
        // The map fetches its points from the TFrmCusInfo1.getPositionList action and opens at a
        // fixed initial position.
        UIHotMap map = new UIHotMap(jspPage, group, "TFrmCusInfo1.getPositionList");
        map.setPosition("108.919244,34.539972");

        return jspPage;
    }

    /**
     * Returns the member positions as JSON under "list". Any exception becomes a false result
     * carrying its message, with no list added.
     */
    public IPage getPositionList() {
        JsonPage jspPage = new JsonPage(this);
        VipCardPosition vipCard = (VipCardPosition) Application.getBean(this, VipCardPosition.class);
        try {
            Set<AMapInfo> list = vipCard.getList(this);
            jspPage.put("list", list);
        } catch (Exception e) {
            return jspPage.setResultMessage(false, e.getMessage());
        }
        return jspPage.setResultMessage(true, "success");
    }

    /**
     * Every function id goes to the default dispatcher, which maps "TFrmCusInfo1.<name>" URLs onto
     * this class's public methods.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
