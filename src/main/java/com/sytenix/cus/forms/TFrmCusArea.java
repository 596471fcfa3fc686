/*
 * Builds the pages for managing per-customer regional exclusive-sale settings. These are a
 * filtered customer list, a customer detail page, and sub-pages for a customer's product blacklist
 * and whitelist, sales area, control mode and responsible salesperson. Each page reads filters
 * through a VuiForm or vertical form and calls CRM, stock or TAppCusArea services. It then lays
 * the rows out as a desktop grid or as phone lines and chunks. Action methods store a result under
 * msg in a per-user MemoryBuffer and redirect, and the target page shows that message once and
 * then blanks it. Pages below detail share the buffer key TFrmCusArea.detail, while the list page
 * and its batch actions share TFrmCusArea, which carries checked customer codes between the two
 * requests of a batch edit.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.cus.services.TAppCusArea;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.StockServices;

/**
 * Registered as a Crm web form behind the sell.base.manage permission; prototype scope makes
 * Spring hand out a fresh instance on each lookup.
 */
@Webform(module = "Crm", name = "区域专卖设置", group = MenuGroupEnum.选购菜单)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class TFrmCusArea extends CustomForm {
    /**
     * Code prefix that marks customer-category rows. execute turns every downloaded row whose
     * Code_ starts with it into a category link, uses it as the enabled value of the category
     * filter when no objType is held, and posts it as the PCode hidden field.
     */
    public static final String ObjCusType = "1001";

    /**
     * Builds the main customer list. Filters come from the request and the per-user TFrmCusArea
     * buffer, and customers are downloaded through TAppCusInfo.Download. Category rows are split
     * off into links, and the remaining rows are laid out as a phone chunk or a desktop grid.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // footer
        UIFooter footer = jspPage.getFooter();
        // The select-all box targets the checkBoxName inputs that both layouts render, one per
        // customer code.
        footer.setCheckAllTargetId("checkBoxName");
        // Each footer button posts the checked customers to a sibling method; setAllPartMonopoly
        // and updateSales keep those codes in this form's buffer for their second request.
        footer.addButton(Lang.as("分类授权管控"), "javascript:postForm('TFrmCusArea.moveCategory')");
        footer.addButton(Lang.as("专卖设置"), "javascript:postForm('TFrmCusArea.setAllPartMonopoly')");
        footer.addButton(Lang.as("更改业务"), "javascript:postForm('TFrmCusArea.updateSales')");

        // toolbar
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("区域专卖设置"));

        // Keyed by user and TFrmCusArea, the same key setAllPartMonopoly and updateSales open, so
        // the msg they store before redirecting here is read further down.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea")) {
            jspPage.addScriptFile("js/base/customer/TFrmCusInfo.js");
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            // 搜索条件组件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("TFrmCusArea");

            // The search row starts empty; defaults are written into it below, before loadConfig
            // and readAll fill it from saved configuration and the request.
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            {
                search.addBlock(style.getSearchTextButton()
                        .field("SearchText_")
                        .maxRecord("MaxRecord_")
                        .autofocus(true));
            }

            // Desktop clients get the optional filter blocks in the selectable display mode under
            // a separate _pc template id; phones keep them hidden by default under the plain
            // template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // * 若不为手机端，则默认使用扩展显示
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            {
                search.addBlock(style.getDateRange(Lang.as("建档日期"), "AppDate_From", "AppDate_To")
                        .placeholder("yyyy-MM-dd")
                        .pattern("\\d{4}-\\d{2}-\\d{2}"))
                        .display(display);
            }

            {
                // The responsible-salesperson filter exists only when the ShowAllCus option is on,
                // so SalesCode_ is otherwise never read from this form.
                boolean showAllCus = ShowAllCus.isOn(this);
                if (showAllCus) {
                    search.addBlock(style.getCodeName(Lang.as("责任业务"), "SalesCode_", DialogConfig.showUserDialog())
                            .placeholder(Lang.as("请点击获取责任业务")))
                            .display(display);
                }
            }

            {
                // Price-level filter codes 0, 1 and 2; the empty key means no price-level filter.
                search.addBlock(style.getString(Lang.as("取价设置"), "OutUPLevel_")
                        .toMap("", Lang.as("所有取价"))
                        .toMap("0", Lang.as("出厂价"))
                        .toMap("1", Lang.as("批发价"))
                        .toMap("2", Lang.as("零售价")))
                        .display(display);
            }

            {
                // The category-control filter offers two entries, off (empty key) and one category
                // code. That code is the objType held for this form, or ObjCusType when it is
                // blank, so after drilling into a subcategory the enabled entry is that
                // subcategory's code.
                LinkedHashMap<String, String> objTypeMap = new LinkedHashMap<>();
                objTypeMap.put("", Lang.as("不启用"));
                String temp = jspPage.getValue(buff, "objType");
                String newType = (temp == null || "".equals(temp.trim())) ? ObjCusType : temp;
                objTypeMap.put(newType, Lang.as("启用"));
                search.addBlock(style.getString(Lang.as("分类授权管控"), "objType")
                        .toMap(objTypeMap))
                        .display(display);
            }

            {
                // Area choices come from getCusArea after an all-areas entry with an empty key;
                // the LinkedHashMap keeps that entry first and the service order after it, and a
                // repeated area name collapses into a single entry.
                LinkedHashMap<String, String> salesAreaMap = new LinkedHashMap<>();
                salesAreaMap.put("", Lang.as("所有区域"));
                for (String item : getCusArea()) {
                    salesAreaMap.put(item, item);
                }
                search.addBlock(style.getString(Lang.as("专卖区域"), "SalesArea_")
                        .toMap(salesAreaMap))
                        .display(display);
            }

            {
                search.addBlock(style.getString(Lang.as("使用状态"), "Disable_")
                        .toMap("0", Lang.as("使用中"))
                        .toMap("1", Lang.as("已停用")))
                        .display(display);
                // By default only customers in use (Disable_ 0) are listed.
                search.dataRow().setValue("Disable_", "0");
            }

            // At most 500 rows unless saved configuration or the request supplies another value;
            // loadConfig and readAll run only after every block is registered.
            search.dataRow().setValue("MaxRecord_", 500);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");

            // 返回上级
            UrlMenu urlParent = null;
            // A code longer than four characters gets a back link to the code with its last four
            // characters dropped. For example objType 10010003 links back to objType=1001, while
            // 1001 itself, being only four characters, gets no back link.
            String objType = search.dataRow().getString("objType");
            if (objType != null && !"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("%s?objType=%s", TFrmCusArea.class.getSimpleName(),
                        objType.substring(0, objType.length() - 4)));
            }

            // 数据查询服务
            var headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // ObjType_ is sent to the download service only when a category is chosen; an empty
            // objType leaves the filter out of headIn.
            if (!"".equals(objType)) {
                headIn.setValue("ObjType_", objType);
            }
            // The download runs in this process; on failure the service message is shown and the
            // page returns before any link or list is built.
            ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");

            // 分类记录显示为链接，并从列表数据中移除
            dataOut.first();
            while (dataOut.fetch()) {
                String obj = dataOut.getString("Code_");
                if (obj.startsWith(ObjCusType)) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("ShortName_"));
                    url.setUrl(String.format("%s?objType=%s", TFrmCusArea.class.getSimpleName(), dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }

            // Added after the category links, so the back link is the last item in the category
            // group.
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }

            // form3 encloses the checkboxes so the checked codes travel with the PCode and
            // categoryTag hidden fields.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form3");
            acform.addHidden("PCode", ObjCusType);
            acform.addHidden("categoryTag", "cusArea");

            // 手机没有数据表格控件，因此只能使用 chunk 来实现自己的显示样式
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                { // 一个区块由一或多条信息组成，且有行列结构的上下左右对齐关系
                    // First block row: selection checkbox, the short name linking to CusInfo in a
                    // new tab, and an operation link to detail carrying cusCode.
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);

                    // 第一列
                    block1.slot0(chunkStyle.getCheckboxIt("checkBoxName", "Code_"));
                    // 第二列
                    block1.slot1(chunkCommonStyle.getCustomString("", "Code_", () -> {
                        UIUrl url = new UIUrl(null);
                        url.setSite("CusInfo");
                        url.setTarget("_blank");
                        url.putParam("code", dataOut.getString("Code_"));
                        url.setText(dataOut.getString("ShortName_"));
                        return url.toString();
                    }));
                    // 第三列
                    block1.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(TFrmCusArea.class.getSimpleName() + ".detail");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock1101 block2 = new VuiBlock1101(chunk);

                    block2.slot0(chunkStyle.getRowString(Lang.as("专卖区域"), "SalesArea_"));
                }

                {
                    VuiBlock2101 block3 = new VuiBlock2101(chunk);

                    // CusAreaControl_ picks its label by position: 0 not enabled, 1 blacklist
                    // control, 2 whitelist control, the same codes setCusArea offers.
                    block3.slot0(chunkStyle.getRowNumber(Lang.as("专卖管控"), "CusAreaControl_")
                            .toList(Lang.as("暂时未启用"), Lang.as("黑名单控制"), Lang.as("白名单控制")));

                    block3.slot1(chunkCommonStyle.getCustomRowString(Lang.as("主责业务"), "SalesCode_", () -> {

                        // A customer without a responsible salesperson gets an empty cell instead
                        // of a UserInfo link.
                        String userCode = dataOut.getString("SalesCode_");
                        if (Utils.isEmpty(userCode))
                            return "";

                        UIUrl url = new UIUrl(null);
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        url.setTarget("_blank");
                        url.setText(dataOut.getString("SalesName_"));
                        return url.toString();
                    }));
                }

                {
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    // OutUPLevel_ has five labels here, one per position, while the search filter
                    // offers only codes 0 to 2.
                    block4.slot0(chunkStyle.getRowNumber(Lang.as("取价设置"), "OutUPLevel_")
                            .toList(Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"), Lang.as("进货价"), Lang.as("会员价")));

                    block4.slot1(chunkStyle.getRowNumber(Lang.as("销售方式"), "SalesMode_")
                            .toList(Lang.as("批发流程"), Lang.as("零售流程"), Lang.as("批发 + 零售（异常）")));
                }

            } else {
                // The desktop layout is a data grid bound to the same filtered dataOut.
                DataGrid grid = jspPage.createGrid(acform, dataOut);
                {
                    // Each checkbox carries the customer Code_, which setAllPartMonopoly and
                    // updateSales receive as checkBoxName values.
                    StringField select = new StringField(grid, Lang.as("选择"), "checkbox", 3);
                    select.setAlign("center");
                    select.setShortName("");
                    select.createText((record, html) -> html.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            record.getString("Code_")));
                }
                new ItField(grid);
                {
                    CusField col = new CusField(grid, Lang.as("客户简称"), "Code_", "ShortName_");
                    col.setShortName("");
                }
                new StringField(grid, Lang.as("专卖区域"), "SalesArea_", 4);
                {
                    // The three radio columns show their stored code by label position, in the
                    // same order as the phone blocks.
                    RadioField col = new RadioField(grid, Lang.as("专卖管控"), "CusAreaControl_", 6);
                    col.add(Lang.as("暂时未启用"), Lang.as("黑名单控制"), Lang.as("白名单控制"));
                    col.setAlign("center");
                }
                {
                    RadioField col = new RadioField(grid, Lang.as("取价设置"), "OutUPLevel_", 4);
                    col.add(Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"), Lang.as("进货价"), Lang.as("会员价"));
                    col.setAlign("center");
                }
                {
                    RadioField col = new RadioField(grid, Lang.as("销售方式"), "SalesMode_", 6);
                    col.add(Lang.as("批发流程"), Lang.as("零售流程"), Lang.as("批发 + 零售（异常）"));
                    col.setAlign("center");
                }
                new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");

                {
                    // The operation link opens detail for the row's customer, passing cusCode.
                    OperaField field2 = new OperaField(grid);
                    field2.setShortName("");
                    field2.createUrl((record, url) -> {
                        url.setSite(TFrmCusArea.class.getSimpleName() + ".detail");
                        url.putParam("cusCode", record.getString("Code_"));
                    });
                }

                // A second line per record puts an empty cell under the first column and the
                // address across the rest. Its colspan is the master line's field count minus one,
                // so with the nine fields added above the address spans eight columns.
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank1");
                new StringField(line, Lang.as("地址"), "Address_");
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // A message placed in the service head is shown on the page as well.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }

            // Show-once message: a msg left by a redirecting action is displayed and then blanked
            // in the buffer, so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // The export link targets export with the download service id and its export key as
            // parameters.
            UISheetExportUrl portion = new UISheetExportUrl(toolbar);
            portion.addUrl()
                    .setName(Lang.as("导出到Excel"))
                    .setSite(TFrmCusArea.class.getSimpleName() + ".export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * 区域专卖设置导出
     *
     * @return IPage
     * @throws WorkingException WorkingException
     */
    public IPage export() throws WorkingException {
        // Queues the Excel export under this form's simple name, with TFrmCusArea.export as the
        // second argument.
        return new ExportExcelQueue(this)
                .export(TFrmCusArea.class.getSimpleName(), TFrmCusArea.class.getSimpleName() + ".export");
    }

    /**
     * Shows one customer read-only with links into the per-customer settings pages. The short
     * name, sales area and control mode are stored in the TFrmCusArea.detail buffer, where
     * saveAreaByCus later reads salesArea.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);

        // header
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("客户详情"));

        // toolbar
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("客户详情"));

        // The detail key is shared with every per-customer sub-page and action below, so cusCode
        // and msg pass between them through this buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCusArea.class.getSimpleName() + ".detail")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // An empty customer code stops the page with a message before any service call.
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码不允许为空"));
                return jspPage;
            }

            // 数据查询服务
            ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // An empty result only sets a not-found message; the form is still built on the
            // current row.
            if (dataOut.eof()) {
                jspPage.setMessage(String.format(Lang.as("未找到此客户 %s 的相关信息！"), cusCode));
            }

            UIFormVertical form = jspPage.createForm();
            form.setRecord(dataOut.current());

            new CusField(form, Lang.as("客户简全称"), "Code_", "Name_").setReadonly(true);
            new StringField(form, Lang.as("客户类别"), "CusType_").setReadonly(true);
            new StringField(form, Lang.as("联系人"), "Contact_").setReadonly(true);
            new StringField(form, Lang.as("联系方式"), "Mobile_").setReadonly(true);
            new StringField(form, Lang.as("联系地址"), "Address_").setReadonly(true);
            new StringField(form, Lang.as("传真号码"), "Fax_").setReadonly(true);
            new StringField(form, Lang.as("备注信息"), "Remark_").setReadonly(true);

            // Every link carries cusCode. The two history links differ only in history, sell or
            // return, which sellReturnHistoryList and saveAreaByCus use to choose whitelist or
            // blacklist handling.
            UISheetUrl portion = new UISheetUrl(toolbar);
            portion.addUrl()
                    .setName(Lang.as("销售区域设置"))
                    .setSite("TFrmCusArea.setCusArea")
                    .putParam("cusCode", cusCode);
            portion.addUrl()
                    .setName(Lang.as("销售黑白名单设置"))
                    .setSite("TFrmCusArea.setBlackWhiteList")
                    .putParam("cusCode", cusCode);
            portion.addUrl()
                    .setName(Lang.as("销售历史设为白名单"))
                    .setSite("TFrmCusArea.sellReturnHistoryList")
                    .putParam("cusCode", cusCode)
                    .putParam("history", "sell");
            portion.addUrl()
                    .setName(Lang.as("退货历史设为黑名单"))
                    .setSite("TFrmCusArea.sellReturnHistoryList")
                    .putParam("cusCode", cusCode)
                    .putParam("history", "return");
            portion.addUrl()
                    .setName(Lang.as("商品专卖设置测试"))
                    .setSite("TFrmCusArea.partMonopolyTest")
                    .putParam("cusCode", cusCode);

            // 把客户信息存入缓存
            buff.setValue("cusName", dataOut.getString("ShortName_"));
            buff.setValue("salesArea", dataOut.getString("SalesArea_"));
            buff.setValue("cusAreaControl", dataOut.getString("CusAreaControl_"));
        }
        return jspPage;
    }

    /**
     * Lists the blacklist and whitelist entries already recorded for the customer through
     * TAppCusArea.DownloadAreaDetail, filtered by text, brand and product class. Checked rows post
     * to deleteList, and the toolbar links open registerList in black or white mode.
     */
    public IPage setBlackWhiteList() {
        UICustomPage jspPage = new UICustomPage(this);

        // header
        UIHeader header = jspPage.getHeader();
        // The left menus link to the list and detail pages without parameters; detail then works
        // from the shared detail buffer.
        header.addLeftMenu("TFrmCusArea", Lang.as("区域专卖设置"));
        header.addLeftMenu("TFrmCusArea.detail", Lang.as("客户详情"));
        header.setPageTitle(Lang.as("销售黑白名单设置"));

        // footer
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("删除"), "javascript:submitForm('form2','delete')");

        // toolbar
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("销售黑白名单设置"));

        UISheetUrl portion = new UISheetUrl(toolbar);
        portion.addUrl()
                .setName(Lang.as("黑名单"))
                .setSite("TFrmCusArea.registerList")
                .putParam("registerType", "black");
        portion.addUrl()
                .setName(Lang.as("白名单"))
                .setSite("TFrmCusArea.registerList")
                .putParam("registerType", "white");

        // Same buffer key as detail, so cusCode and the msg written by deleteList are read here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCusArea.class.getSimpleName() + ".detail")) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            String cusCode = jspPage.getValue(buff, "cusCode");

            // 搜索条件组件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff)
                    .action(TFrmCusArea.class.getSimpleName() + ".setBlackWhiteList")
                    .dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_setBlackWhiteList_search");
            {
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString(Lang.as("商品查询"), "SearchText_").autofocus(true)));
            }
            // Looks up the short name for cusCode in the batch entity query, with cusCode itself
            // as the default text shown.
            var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            section.addLine(Lang.as("客户简称：%s"), cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击选择商品品牌")));
            // The product class is read-only and filled only from the class dialog, which supplies
            // the -> separated path split below.
            search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");


            // 数据查询服务
            var headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("CusCode_", cusCode);
            // PartClass_ holds up to three levels joined by ->. For example A->B->C sets Class1_
            // A, Class2_ B and Class3_ C, while an empty value splits into one empty part and sets
            // only Class1_ to an empty string.
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // DownloadAreaDetail returns a DataSet rather than a ServiceSign, so failure and its
            // message are checked on the set itself.
            var dataOut = SpringBean.get(TAppCusArea.class).DownloadAreaDetail(this, headIn);
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            // 已设置为白名单或黑名单后，按钮应该替换成删除按钮
            acform.setAction(TFrmCusArea.class.getSimpleName() + ".deleteList");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 3);
            select.setAlign("center");
            select.setShortName("");
            select.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                    record.getString("Code_")));
            ItField it = new ItField(grid);
            // Control_ labels by position, blacklist first and whitelist second.
            RadioField control = new RadioField(grid, Lang.as("销售控制"), "Control_", 4);
            control.add(Lang.as("黑名单控制"), Lang.as("白名单控制"));

            AbstractField col1 = new StringField(grid, Lang.as("商品品牌"), "Brand_", 4);
            AbstractField col2 = new PartClassField(grid, Lang.as("商品类别"), "Class1_");
            DescSpecField col = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            col.setShortName("");
            AbstractField col3 = new StringField(grid, Lang.as("商品单位"), "Unit_", 4);

            // On phones the fields are regrouped into four lines: selection, row number and
            // product description, then brand, class, and control with unit as small tables;
            // desktop keeps the grid's own column layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(control, col3).setTable(true);
            }

            // Show-once message from deleteList, blanked after display.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Category moves are handled by a TFrmMoveCategory bean obtained for this form, so the list
     * footer's TFrmCusArea.moveCategory post reaches its execute.
     */
    public IPage moveCategory() throws Exception {
        TFrmMoveCategory obj = (TFrmMoveCategory) Application.getBean(this, TFrmMoveCategory.class);
        return obj.execute();
    }

    /**
     * Delegates to the same TFrmMoveCategory bean type, returning its page unchanged.
     */
    public IPage appendCusObject() {
        TFrmMoveCategory obj = (TFrmMoveCategory) Application.getBean(this, TFrmMoveCategory.class);
        return obj.appendCusObject();
    }

    /**
     * Delegates to the same TFrmMoveCategory bean type, returning its page unchanged.
     */
    public IPage deleteCusObject() {
        TFrmMoveCategory obj = (TFrmMoveCategory) Application.getBean(this, TFrmMoveCategory.class);
        return obj.deleteCusObject();
    }

    /**
     * Lists products from TAppPartStock.SelectProduct so the user can add them to the customer's
     * blacklist or whitelist. registerType in the shared buffer picks the title, and appendList
     * later turns it into the control flag. Checked product codes post to appendList.
     */
    public IPage registerList() {
        UICustomPage jspPage = new UICustomPage(this);

        // header
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", Lang.as("区域专卖设置"));
        header.addLeftMenu("TFrmCusArea.detail", Lang.as("客户详情"));
        header.addLeftMenu("TFrmCusArea.setBlackWhiteList", Lang.as("销售黑白名单设置"));

        // footer
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        // toolbar
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("销售黑白名单设置"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCusArea.class.getSimpleName() + ".detail")) {

            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            // registerType comes from the toolbar links of setBlackWhiteList, black or white,
            // through the shared detail buffer.
            String registerType = jspPage.getValue(buff, "registerType");

            // Any registerType other than black is handled as the whitelist.
            if ("black".equals(registerType)) {
                header.setPageTitle(Lang.as("登记黑名单"));
                footer.addButton(Lang.as("加入"), "javascript:submitForm('form2','register')");
            } else {
                header.setPageTitle(Lang.as("登记白名单"));
                footer.addButton(Lang.as("加入"), "javascript:submitForm('form2','register')");
            }

            // 搜索条件组件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff)
                    .action(TFrmCusArea.class.getSimpleName() + ".registerList")
                    .dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_registerList_search");
            {
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString(Lang.as("商品查询"), "SearchText_").autofocus(true),
                        "MaxRecord_"));
            }
            // 500 rows by default, written after the search block that includes MaxRecord_ and
            // before loadConfig and readAll.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击选择商品品牌")));
            search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true));
            // Stock_ adds a boolean filter for products whose stock is not zero.
            search.addBlock(style.getBoolean(Lang.as("库存不等于零"), "Stock_"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 数据查询服务
            var headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Same three-level split of the class path as in setBlackWhiteList.
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // The product search does not send CusCode_, so the list is not limited to the
            // customer's existing entries.
            ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            // Checked products post to appendList, which redirects back here with a result
            // message.
            acform.setAction("TFrmCusArea.appendList");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            grid.setDataSet(dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2)
                    .setAlign("center")
                    .setShortName("");
            select.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                    record.getString("Code_")));

            ItField it = new ItField(grid);

            AbstractField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);
            AbstractField col2 = new PartClassField(grid, Lang.as("商品类别"), "Class1_");
            DescSpecField col = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            col.setShortName("");
            AbstractField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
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
     * Adds the checked products to the customer's list in one TAppCusArea.Append call. The head
     * carries CusCode_ and Control_, false for black and true for any other registerType, and each
     * product becomes a row with PartCode_. Every outcome stores a msg and redirects to
     * registerList, which shows it.
     */
    public IPage appendList() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCusArea.class.getSimpleName() + ".detail")) {

            // Both values come through the shared detail buffer written by the earlier pages.
            String registerType = jspPage.getValue(buff, "registerType");
            String cusCode = jspPage.getValue(buff, "cusCode");

            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            // No checked box gives null from getParameterValues; null and empty are both rejected
            // before any service call.
            if (partCodes == null || partCodes.length == 0) {
                buff.setValue("msg", Lang.as("请选择需要加入的商品"));
                return new RedirectPage(this, TFrmCusArea.class.getSimpleName() + ".registerList");
            }

            DataSet headIn = new DataSet();
            headIn.head().setValue("CusCode_", cusCode);
            if ("black".equals(registerType)) {
                headIn.head().setValue("Control_", false);
            } else {
                headIn.head().setValue("Control_", true);
            }
            for (String partCode : partCodes) {
                // One appended row per product code; a code posted twice becomes two rows.
                headIn.append();
                headIn.setValue("PartCode_", partCode);
            }

            var svr = SpringBean.get(TAppCusArea.class).Append(this, headIn);
            // A failed append keeps the service message for registerList instead of a success
            // text.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, TFrmCusArea.class.getSimpleName() + ".registerList");
            }

            if ("black".equals(registerType)) {
                buff.setValue("msg", Lang.as("黑名单设置成功"));
            } else {
                buff.setValue("msg", Lang.as("白名单设置成功"));
            }
        }
        return new RedirectPage(this, TFrmCusArea.class.getSimpleName() + ".registerList");
    }

    /**
     * Removes the checked products from the customer's list through TAppCusArea.Delete, with
     * CusCode_ in the head and one PartCode_ row per product, then redirects to setBlackWhiteList
     * with the result message.
     */
    public IPage deleteList() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCusArea.class.getSimpleName() + ".detail")) {
            String cusCode = jspPage.getValue(buff, "cusCode");

            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            // Nothing checked stores a prompt and redirects without calling the service.
            if (partCodes == null || partCodes.length == 0) {
                buff.setValue("msg", Lang.as("请选择需要删除的商品"));
                return new RedirectPage(this, TFrmCusArea.class.getSimpleName() + ".setBlackWhiteList");
            }

            DataSet headIn = new DataSet();
            headIn.head().setValue("CusCode_", cusCode);
            for (String partCode : partCodes) {
                headIn.append();
                headIn.setValue("PartCode_", partCode);
            }
            var svr = SpringBean.get(TAppCusArea.class).Delete(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, TFrmCusArea.class.getSimpleName() + ".setBlackWhiteList");
            }

            buff.setValue("msg", Lang.as("删除成功！"));
        }
        return new RedirectPage(this, TFrmCusArea.class.getSimpleName() + ".setBlackWhiteList");
    }

    /**
     * Searches the customer's sales history (history sell, via Search_Detail_OD) or return history
     * (any other value, via Search_Detail_AG) for products to mark. Checked products post to
     * saveAreaByCus, which makes sold products whitelist entries and returned ones blacklist
     * entries.
     */
    public IPage sellReturnHistoryList() {
        UICustomPage jspPage = new UICustomPage(this);

        // header
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", Lang.as("区域专卖设置"));
        header.addLeftMenu("TFrmCusArea.detail", Lang.as("客户详情"));

        // footer
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        // toolbar
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCusArea.class.getSimpleName() + ".detail")) {

            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            // history is set by detail's links, sell or return, and read through the shared detail
            // buffer.
            String history = jspPage.getValue(buff, "history");

            // Anything other than sell is handled as the return history.
            if ("sell".equals(history)) {
                header.setPageTitle(Lang.as("将销售历史设为白名单"));
                section.addLine(Lang.as("将销售历史设为白名单"));
                footer.addButton(Lang.as("加入"), "javascript:submitForm('form2','register')");
            } else {
                header.setPageTitle(Lang.as("将退货历史设为黑名单"));
                section.addLine(Lang.as("将退货历史设为黑名单"));
                footer.addButton(Lang.as("加入"), "javascript:submitForm('form2','register')");
            }

            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码不允许为空"));
                return jspPage;
            }

            var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            section.addLine(Lang.as("客户简称：%s"), cusName);

            // 搜索条件组件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff)
                    .action(TFrmCusArea.class.getSimpleName() + ".sellReturnHistoryList")
                    .dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // Desktop clients get the brand and class blocks in selectable display mode under a
            // separate _pc template id; phones keep them hidden by default.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_sellReturnHistoryList_search");
            // * 若不为手机端，则默认使用扩展显示
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_sellReturnHistoryList_search_pc");
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("商品查询"), "SearchText_").autofocus(true)));
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击选择商品品牌")))
                    .display(display);
            search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true))
                    .display(display);
            search.addBlock(style.getDate(Lang.as("上市年月"), "PushMonth_")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM")
                    .pattern("\\d{4}\\d{2}"));
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDateFm_", "TBDateTo_")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Both ends of the date range default to today, written before loadConfig and readAll
            // run.
            search.dataRow().setValue("TBDateFm_", new FastDate());
            search.dataRow().setValue("TBDateTo_", new FastDate());
            // The customer order number filter exists only for the sales history.
            if ("sell".equals(history))
                search.addBlock(style.getString(Lang.as("客户订单"), "CusOrdNo_"));
            search.addBlock(style.getString(Lang.as("单据编号"), "TBNo_"));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            DataSet dataOut = null;
            // 数据查询服务
            var headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("CusCode_", cusCode);
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // Both searches receive the same headIn, with CusCode_ and the split class levels.
            if ("sell".equals(history)) {
                dataOut = SpringBean.get(TAppCusArea.class).Search_Detail_OD(this, headIn);
            } else {
                dataOut = SpringBean.get(TAppCusArea.class).Search_Detail_AG(this, headIn);
            }

            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            // Checked products post to saveAreaByCus, which redirects back here.
            acform.setAction("TFrmCusArea.saveAreaByCus");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            grid.setDataSet(dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2)
                    .setAlign("center")
                    .setShortName("");
            select.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                    record.getString("Code_")));

            ItField it = new ItField(grid);

            AbstractField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);
            AbstractField col2 = new PartClassField(grid, Lang.as("商品类别"), "Class1_");
            DescSpecField col = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            col.setShortName("");
            AbstractField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            // Show-once message from saveAreaByCus, blanked after display.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Writes the checked products as area settings for the customer. The head holds CusCode_ and
     * AreaCode_, taken from the salesArea that detail stored. Each product row gets Control 2 for
     * the sales history or 1 for the return history, matching the 2 whitelist and 1 blacklist
     * codes in setCusArea's options. The result is buffered and the page redirects to
     * sellReturnHistoryList.
     */
    public IPage saveAreaByCus() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCusArea.class.getSimpleName() + ".detail")) {

            String history = jspPage.getValue(buff, "history");
            String salesArea = jspPage.getValue(buff, "salesArea");
            String cusCode = jspPage.getValue(buff, "cusCode");
            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            // Nothing checked stores a prompt and redirects without calling the service.
            if (partCodes == null || partCodes.length == 0) {
                buff.setValue("msg", Lang.as("请选择需要设置的商品"));
                return new RedirectPage(this, TFrmCusArea.class.getSimpleName() + ".sellReturnHistoryList");
            }

            DataSet headIn = new DataSet();
            headIn.head().setValue("CusCode_", cusCode);
            headIn.head().setValue("AreaCode_", salesArea);
            for (String partCode : partCodes) {
                headIn.append();
                headIn.setValue("PartCode_", partCode);
                // For example history sell with three checked products sends three rows, each with
                // Control 2.
                if ("sell".equals(history)) {
                    headIn.setValue("Control", 2);
                } else {
                    headIn.setValue("Control", 1);
                }
            }
            // One SaveAreaByCus call carries every product; its message, or a whitelist or
            // blacklist completion text, goes into msg.
            var svr = SpringBean.get(TAppCusArea.class).SaveAreaByCus(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                String result = "sell".equals(history) ? Lang.as("商品白名单专卖设置完成") : Lang.as("商品黑名单专卖设置完成");
                buff.setValue("msg", result);
            }
        }
        return new RedirectPage(this, TFrmCusArea.class.getSimpleName() + ".sellReturnHistoryList");
    }

    /**
     * Checks whether one product may be sold to the customer. The first load shows only the
     * product field. A post carrying opera calls TAppCusInfo.GetAreaSale with the customer and
     * product codes and reports the answer as the page message.
     */
    public IPage partMonopolyTest() {
        UICustomPage jspPage = new UICustomPage(this);

        // header
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", Lang.as("区域专卖设置"));
        header.addLeftMenu("TFrmCusArea.detail", Lang.as("客户详情"));
        header.setPageTitle(Lang.as("商品专卖设置测试"));

        // footer
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("检测"), "javascript:submitForm('search','validate')");

        // toolbar
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品专卖设置测试"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCusArea.class.getSimpleName() + ".detail")) {

            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码不允许为空"));
                return jspPage;
            }

            var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            section.addLine(Lang.as("客户简称：%s"), cusName);

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusArea.partMonopolyTest");

            StringField fdPartCode = new StringField(form, Lang.as("商品编号"), "PartCode_");
            fdPartCode.setDialog(DialogConfig.showProductDialog());

            form.readAll();

            // Without an opera parameter the request is a plain page load, so the form is returned
            // before any check.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;

            String partCode = fdPartCode.getString();
            if (partCode == null || "".equals(partCode)) {
                jspPage.setMessage(Lang.as("商品编号不允许为空，请输入需要检测的商品编号！"));
                return jspPage;
            }

            // 数据查询服务
            ServiceSign svr = CrmServices.TAppCusInfo.GetAreaSale.callLocal(
                    this, DataRow.of("CusCode_", cusCode, "PartCode_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // AreaControl_ true reads as allowed; false covers both a forbidden sale and a lookup
            // that found nothing.
            boolean areaControl = svr.dataOut().head().getBoolean("AreaControl_");
            String message = String.format(
                    Lang.as("商品编号 %s 对此客户 %s 的专卖设置为：%s"),
                    partCode, cusName, areaControl ? Lang.as("允许销售") : Lang.as("禁止销售, 或者无法查询相关资料！"));
            jspPage.setMessage(message);
        }
        return jspPage;
    }

    /**
     * Edits the customer's sales area and exclusive-control mode (0 none, 1 blacklist, 2
     * whitelist). The form is filled from TAppCusInfo.Download and then from the request. A post
     * with opera sends the values to update_SalesArea, stores a success msg and redirects back
     * here.
     */
    public IPage setCusArea() {
        UICustomPage jspPage = new UICustomPage(this);

        // header
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", Lang.as("区域专卖设置"));
        header.addLeftMenu("TFrmCusArea.detail", Lang.as("客户详情"));
        header.setPageTitle(Lang.as("销售区域设置"));

        // footer
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('search','modify')");

        // toolbar
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("销售区域设置"));
        section.addLine(Lang.as("说明：区域变更不会影响已有的商品专卖设置，只会影响区域统计报表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCusArea.class.getSimpleName() + ".detail")) {

            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码不允许为空"));
                return jspPage;
            }

            // 数据查询服务
            ServiceSign svr1 = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            var dataOut1 = svr1.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusArea.setCusArea");
            // The downloaded record is attached before readAll, so the form starts from the stored
            // values before request values are read.
            form.setRecord(dataOut1.current());

            new StringField(form, Lang.as("客户简称"), "Name_").setReadonly(true);
            StringField fdSalesArea = new StringField(form, Lang.as("区域设置"), "SalesArea_");
            // The area value is picked through the showCusAreaDialog page dialog.
            fdSalesArea.setDialog("showCusAreaDialog");
            OptionField fdControl = new OptionField(form, Lang.as("专卖控制"), "CusAreaControl_");
            fdControl.put("0", Lang.as("不受控制"));
            fdControl.put("1", Lang.as("黑名单控制"));
            fdControl.put("2", Lang.as("白名单控制"));

            form.readAll();

            // Only a post with a non-empty opera saves; a plain load just shows the form and any
            // pending message.
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // 数据更新服务
                var headIn = new DataRow();
                headIn.setValue("CusCode_", cusCode);
                headIn.setValue("SalesArea_", fdSalesArea.getString());
                headIn.setValue("CusAreaControl_", fdControl.getString());
                ServiceSign svr2 = CrmServices.TAppCusInfo.update_SalesArea.callLocal(this, headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                }

                buff.setValue("msg", Lang.as("销售区域设置成功"));
                // Redirecting after a successful save means a browser reload repeats the page
                // load, not the update.
                return new RedirectPage(this, "TFrmCusArea.setCusArea");
            }

            // Show-once message set by the save above, blanked after display.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Applies one sales area and control mode to many customers in two requests. The list footer
     * posts the checked customer codes, which are kept in the TFrmCusArea buffer. The save post
     * from this page's own form then updates each stored customer through update_SalesArea and
     * redirects to the list with a message.
     */
    public IPage setAllPartMonopoly() {

        UICustomPage jspPage = new UICustomPage(this);

        // header
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", Lang.as("区域专卖设置"));
        header.setPageTitle(Lang.as("批次商品专卖设置"));

        // footer
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('search','update')");

        // toolbar
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("批次商品专卖设置"));
        section.addLine(Lang.as("说明：区域变更不会影响已有的商品专卖设置，只会影响区域统计报表"));

        // Uses the list page's buffer key, so the completion or prompt msg is shown by execute
        // after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCusArea.class.getSimpleName())) {

            String[] cusCodes = getRequest().getParameterValues("checkBoxName");
            String submit = getRequest().getParameter("opera");

            // Neither checked customers nor a submit means the page was reached without a
            // selection; the user goes back to the list with a prompt.
            if (cusCodes == null && submit == null) {
                buff.setValue("msg", Lang.as("请您先选择您需要修改专卖设置的客户！"));
                return new RedirectPage(this, TFrmCusArea.class.getSimpleName());
            }

            // The codes are stored as length plus cusCode0, cusCode1 and so on, because the later
            // save post does not carry them. For example three checked customers store length 3
            // and cusCode0 to cusCode2.
            if (cusCodes != null && cusCodes.length > 0) {
                buff.setValue("length", cusCodes.length);
                for (int i = 0; i < cusCodes.length; i++) {
                    buff.setValue("cusCode" + i, cusCodes[i]);
                }
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusArea.setAllPartMonopoly");

            StringField fdSalesArea = new StringField(form, Lang.as("区域设置"), "SalesArea_");
            fdSalesArea.setDialog("showCusAreaDialog");
            OptionField fdControl = new OptionField(form, Lang.as("专卖控制"), "CusAreaControl_");
            fdControl.put("0", Lang.as("不受控制"));
            fdControl.put("1", Lang.as("黑名单控制"));
            fdControl.put("2", Lang.as("白名单控制"));

            form.readAll();

            // The first request, from the list, ends here and only shows the form.
            if (submit == null || "".equals(submit))
                return jspPage;

            // Reads back the stored count, 0 when missing or not a number, and sends each customer
            // with the same area and control. The first failing call returns with its message, so
            // later customers are not sent.
            for (int i = 0; i < Utils.strToIntDef(jspPage.getValue(buff, "length"), 0); i++) {
                // 数据更新服务
                var headIn = new DataRow();
                headIn.setValue("CusCode_", jspPage.getValue(buff, "cusCode" + i));
                headIn.setValue("SalesArea_", fdSalesArea.getString());
                headIn.setValue("CusAreaControl_", fdControl.getString());
                ServiceSign svr = CrmServices.TAppCusInfo.update_SalesArea.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
            }

            buff.setValue("msg", Lang.as("批次商品专卖设置已完成！"));
            return new RedirectPage(this, TFrmCusArea.class.getSimpleName());
        }
    }

    /**
     * Changes the responsible salesperson of many customers in two requests. It follows the same
     * stored-codes pattern as setAllPartMonopoly, with OPSelect 1 to replace, 2 to add and 3 to
     * remove the chosen salesperson on each customer through update_Sales.
     */
    public IPage updateSales() {

        UICustomPage jspPage = new UICustomPage(this);

        // header
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", Lang.as("区域专卖设置"));
        header.setPageTitle(Lang.as("更改主责业务"));

        // footer
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('search','update')");

        // toolbar
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("更改主责业务"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCusArea.class.getSimpleName())) {
            // This page only needs the hidden-field helper, not the row-check one used by the list
            // pages.
            jspPage.addScriptCode((html) -> html.println("clearNearHidden();"));

            String[] cusCodes = getRequest().getParameterValues("checkBoxName");
            String submit = getRequest().getParameter("opera");

            // With no selection and no submit, every field in the shared TFrmCusArea buffer is set
            // to null before the prompt is stored. This includes the list page's saved values and
            // any stored customer codes.
            if (cusCodes == null && submit == null) {
                for (var key : buff.getRecord().fields().names()) {
                    buff.setValue(key, null);
                }
                buff.setValue("msg", Lang.as("请您先选择您需要修改主责业务的客户！"));
                return new RedirectPage(this, TFrmCusArea.class.getSimpleName());
            }

            // A new selection overwrites length and the first entries; higher-numbered codes from
            // an earlier, larger selection stay but fall outside the new count.
            if (cusCodes != null && cusCodes.length > 0) {
                buff.setValue("length", cusCodes.length);
                for (int i = 0; i < cusCodes.length; i++) {
                    buff.setValue("cusCode" + i, cusCodes[i]);
                }
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusArea.updateSales");

            OptionField fdOPSelect = new OptionField(form, Lang.as("变更"), "OPSelect");
            fdOPSelect.put("1", Lang.as("更换主责业务"));
            fdOPSelect.put("2", Lang.as("添加主责业务"));
            fdOPSelect.put("3", Lang.as("删除主责业务"));

            CodeNameField fdsalesCode = new CodeNameField(form, Lang.as("主责业务"), "SalesCode_");
            fdsalesCode.setDialog(DialogConfig.showUserDialog());
            fdsalesCode.setPlaceholder(Lang.as("请点击选择获取主责业务"));

            form.readAll();

            if (submit == null || "".equals(submit))
                return jspPage;

            // Same loop as setAllPartMonopoly: count from the buffer, one update_Sales call per
            // customer, stopping at the first failure with its message.
            for (int i = 0; i < Utils.strToIntDef(jspPage.getValue(buff, "length"), 0); i++) {
                // 数据更新服务
                var headIn = new DataRow();
                headIn.setValue("CusCode_", jspPage.getValue(buff, "cusCode" + i));
                headIn.setValue("SalesCode_", fdsalesCode.getString());
                headIn.setValue("OPSelect", fdOPSelect.getString());
                ServiceSign svr = CrmServices.TAppCusInfo.update_Sales.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
            }

            // Stored under the list page's key, so execute shows it after the redirect.
            buff.setValue("msg", Lang.as("责任业务变更成功"));
            return new RedirectPage(this, TFrmCusArea.class.getSimpleName());
        }
    }

    /**
     * Returns the SalesArea_ values from TAppCusInfo.GetAreaList in the order fetched, duplicates
     * kept. A failed call throws a RuntimeException with the service message, so execute fails
     * instead of showing a page message.
     */
    private List<String> getCusArea() {

        ServiceSign svr = CrmServices.TAppCusInfo.GetAreaList.callLocal(this, new DataSet());
        if (svr.isFail()) {
            throw new RuntimeException(svr.dataOut().message());
        }
        var dataOut = svr.dataOut();

        List<String> items = new ArrayList<>();
        while (dataOut.fetch()) {
            String area = dataOut.getString("SalesArea_");
            items.add(area);
        }
        return items;
    }

    /**
     * 交由父类按功能标识进行默认处理
     *
     * @param funcId 功能标识
     * @return 父类默认处理的结果
     * @throws Exception Exception
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
