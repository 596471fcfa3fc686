/*
 * Lets a sales user search customers, pick one, and then pick products from that customer's past
 * sales orders. execute builds a filter form backed by a per-user MemoryBuffer keyed
 * "FrmCusCatalog" and calls the CRM customer download service. It shows the rows as scrolling
 * chunks on phones or as a paged grid elsewhere, and each row has a "select" link to updateLately.
 * updateLately saves the chosen customer code as a user option through the CSP API, then redirects
 * to TFrmPartCatalog on phones or to selectHistory with cusCode. If the save fails, it stores the
 * error under "msg" in the same buffer, and execute shows that message once and clears it.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IAppConfig;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIText;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.AddPartBySelectSort;
import site.diteng.common.admin.services.options.user.LatelyODCusInfo;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.docs.MarkdownDoc;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

/**
 * Access needs the sell.base.manage permission, and prototype scope makes Spring build a new
 * instance for each lookup instead of sharing one.
 */
@Webform(module = "Crm", name = "客户目录查询", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class FrmCusCatalog extends CustomForm {
    /**
     * Key used for the "enabled" option of the classification control filter when the buffer holds
     * no ObjType_ value of its own.
     */
    private static final String ObjCusType = "1001";
    /**
     * Document number passed with TBType.PC when selectHistory records the collector item count in
     * ShoppingImpl.
     */
    private final String catalogTBNo = "PC0000";
    /**
     * Used only to look up the current user's display name when the user may not see all
     * customers.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the template-config icon that is put into each grid template.
     */
    @Autowired
    private ImageConfig imageConfig;
    /**
     * Loads the markdown help text shown in the toolbar help sheet.
     */
    @Autowired
    private MarkdownDoc markdown;

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        // The buffer key "FrmCusCatalog" is also used by updateLately, which is how its failure
        // message reaches this page; try-with-resources closes the buffer when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCatalog")) {
            DataRow current = new DataRow();
            // Starting values for the search row; they are set before form.readAll, so values read
            // from the request can replace them.
            current.setValue("SalesMode_", 0).setValue("MaxRecord_", 500)
                    .setValue("NotSearchPayee", true).setValue("CusSearch", true);
            // 当不允许查看所有客户时，取当前人员名称
            boolean showAllCus = ShowAllCus.isOn(this);
            if (!showAllCus) {
                // With the show-all option off, the user's own name is put under salesCode_name,
                // and no sales-code picker is added further down.
                current.setValue("salesCode_name", userList.getName(getUserCode()));
            }
            // 查询Form
            VuiForm form = new VuiForm(page.getContent());
            form.buffer(buff);
            form.dataRow(current);
            form.strict(false);
            var formStyle = form.defaultStyle();
            // Phones hide the filter blocks by default and PCs show them selectively; every filter
            // block below gets this same display value, and each device type uses its own template
            // id.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            form.addBlock(formStyle.getSearchTextButton().maxRecord("MaxRecord_").autofocus(true));
            form.addBlock(formStyle.getString(Lang.as("客户类别"), "CusType_")
                    .dialog("showCusTypeDialog")).display(display);
            var cusTypeField = formStyle.getString(Lang.as("分类授权管控"), "ObjType_");
            // The empty key stands for "disabled", so choosing it sends an empty ObjType_ to the
            // service.
            cusTypeField.toMap("", getClient().isPhone() ? Lang.as("不启用分类授权管控") : Lang.as("不启用"));
            String objTypeTemp = page.getValue(buff, "ObjType_");
            // For example, with no buffered ObjType_, the enabled option is keyed "1001"; if the
            // buffer holds "1005", the enabled option is keyed "1005" so the earlier choice stays
            // selectable.
            cusTypeField.toMap(Utils.isEmpty(objTypeTemp) ? ObjCusType : objTypeTemp, getClient().isPhone() ? Lang.as("启用分类授权管控") : Lang.as("启用"));
            form.addBlock(cusTypeField).display(display);
            if (showAllCus) {
                form.addBlock(formStyle
                        .getCodeName(Lang.as("责任业务"), "SalesCode_", DialogConfig.showsalesmanDialog())
                        .placeholder(Lang.as("请点击获取责任业务"))).display(display);
            }
            // An empty key means no price-level filter; keys "0" to "3" select one price level.
            form.addBlock(formStyle.getString(Lang.as("取价设置"), "OutUPLevel_")
                    .toMap("", Lang.as("所有取价"))
                    .toMap("0", Lang.as("出厂价"))
                    .toMap("1", Lang.as("批发价"))
                    .toMap("2", Lang.as("零售价"))
                    .toMap("3", Lang.as("进货价"))).display(display);
            // LinkedHashMap keeps insertion order, so the dropdown lists all, effective, then not
            // effective.
            LinkedHashMap<String, String> fnlMap = new LinkedHashMap<>();
            fnlMap.put("", Lang.as("所有客户"));
            fnlMap.put("1", getClient().isPhone() ? Lang.as("已生效客户") : Lang.as("已生效"));
            fnlMap.put("0", getClient().isPhone() ? Lang.as("未生效客户") : Lang.as("未生效"));
            form.addBlock(formStyle.getString(Lang.as("生效状态"), "Final_").toMap(fnlMap)).display(display);
            form.addBlock(formStyle.getString(Lang.as("使用状态"), "Disable_")
                    .toMap("0", Lang.as("使用中"))
                    .toMap("1", Lang.as("已停用"))).display(display);
            // Set after the block is added but before readAll, so the list defaults to customers
            // in use unless the request picks another value.
            current.setValue("Disable_", "0");
            form.addBlock(formStyle.getString(Lang.as("地区搜索"), "SearchArea_")
                    .dialog("showAreaDialog")
                    .readonly(true)
                    .placeholder(Lang.as("请点击选择地区"))).display(display);
            form.loadConfig(this);
            // Reads request values into current; only after this do the area split and the service
            // call below see what the user submitted.
            form.readAll(getRequest(), "submit", "search");
            // 地区处理：按"/"拆分为最多3级地区
            String submit = getRequest().getParameter("submit");
            // The area path is split on "/" into up to three levels: "A/B/C" sets Area1_ to A,
            // Area2_ to B and Area3_ to C, "A/B" sets only the first two, and "A" sets only
            // Area1_. For "A/B/C/D", only the first three parts are used.
            if (Utils.isNotEmpty(submit)) {
                if (!Utils.isEmpty(current.getString("SearchArea_"))) {
                    String[] area = current.getString("SearchArea_").split("/");
                    if (area.length > 2) {
                        current.setValue("Area1_", area[0]);
                        current.setValue("Area2_", area[1]);
                        current.setValue("Area3_", area[2]);
                    } else if (area.length > 1) {
                        current.setValue("Area1_", area[0]);
                        current.setValue("Area2_", area[1]);
                    } else {
                        current.setValue("Area1_", area[0]);
                    }
                }
            } else {
                // Without a submit parameter, i.e. on first open, CusViewTop_ is sent to the
                // service instead of area filters.
                current.setValue("CusViewTop_", true);
            }
            // 取客户资料
            ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this, current);
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                // Registers the click-area script for the chunk links, whose operation slot is
                // named 'opera'.
                page.addScriptCode(html -> html.print("initChunkLinkClickArea('opera');"));
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phones load rows in pages of 50 as the list scrolls.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var chunkStyle = chunk.defaultStyle();
                var chunStyleCommon = new SsrChunkStyleCommon();
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(chunkStyle.getIt());
                line1.slot1(chunkStyle.getString(Lang.as("互联客户"), "ShortName_").hideTitle(true));
                // The link reads Code_ from dataOut's current record when it is called, so each
                // row points updateLately at its own customer.
                line1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCatalog.updateLately");
                    url.putParam("cusCode", dataOut.getString("Code_"));
                    return url.getUrl();
                }).text(Lang.as("选择")));
                VuiBlock3201 line2 = new VuiBlock3201(chunk);
                line2.slot0(chunStyleCommon.getCustomString(Lang.as("取价设置"),
                        "OutUPLevel_", () -> dataOut.getEnum("OutUPLevel_", CusInfoEntity.OutUPLevelEnum.class).title()));
                line2.slot1(chunkStyle.getString(Lang.as("主责业务"), "SalesName_"));
                line2.slot2(chunStyleCommon.getCustomString(Lang.as("折扣率"), "Discount_", () -> String.valueOf(dataOut.getDouble("Discount_"))));
                VuiBlock3201 line3 = new VuiBlock3201(chunk);
                line3.slot0(chunStyleCommon.getCustomString(Lang.as("期初应收账款"), "InitAmount_", () -> String.valueOf(dataOut.getDouble("InitAmount_"))));
                // Receivables are shown only to users with execute rights on acc.ar.manage; other
                // users see the effective status in that slot.
                var ps = new PassportRecord(this, "acc.ar.manage");
                if (ps.isExecute()) {
                    line3.slot1(chunkStyle.getString(Lang.as("应收账款"), "ARAmount"));
                } else {
                    line3.slot1(chunStyleCommon.getCustomString(Lang.as("状态"), "Final_",
                            () -> dataOut.getBoolean("Final_") ? Lang.as("已生效") : Lang.as("未生效")));
                }
                line3.slot2(chunkStyle.getString(Lang.as("手机"), "Mobile_"));
                var line4 = new VuiBlock1101(chunk);
                line4.slot0(chunkStyle.getRowString(Lang.as("地址"), "Address_"));
                // Adds a return button to the configured default page and carries the session
                // token as sid.
                page.getFooter().addButton(Lang.as("返回首页"),
                        new UrlRecord().setSite(Application.getBean(IAppConfig.class).getDefaultPage())
                                .putParam("sid", getSession().getToken()).getUrl());
            } else {
                VuiGrid grid = new VuiGrid(page.getContent());
                grid.dataSet(dataOut);
                // The desktop grid pages with FlipMutiPage instead of scroll loading.
                grid.setPage(new FlipMutiPage());
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                var gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString(Lang.as("客户简称"), "ShortName_", 8));
                grid.addBlock(gridStyle.getString(Lang.as("取价设置"), "OutUPLevel_", 4));
                // The text hook is registered only when the service returned the field, and it
                // makes the grid show the enum title for the price level.
                if (dataOut.fields().exists("OutUPLevel_")) {
                    dataOut.fields().get("OutUPLevel_").onGetText(data -> data.source().getEnum(data.key(), CusInfoEntity.OutUPLevelEnum.class).title());
                }
                grid.addBlock(gridStyle.getString(Lang.as("主责业务"), "SalesName_", 4));
                grid.addBlock(gridStyle.getDouble(Lang.as("折扣率"), "Discount_"));
                grid.addBlock(gridStyle.getDouble(Lang.as("期初应收账款"), "InitAmount_"));
                var ps = new PassportRecord(this, "acc.ar.manage");
                if (ps.isExecute()) {
                    grid.addBlock(gridStyle.getDouble(Lang.as("应收账款"), "ARAmount"));
                }
                grid.addBlock(gridStyle.getString(Lang.as("状态"), "Final_", 4));
                if (dataOut.fields().exists("Final_")) {
                    // Shows the boolean Final_ as effective or not effective instead of true or
                    // false.
                    dataOut.fields("Final_").onGetText(data -> data.source().getBoolean("Final_") ? Lang.as("已生效") : Lang.as("未生效"));
                }
                grid.addBlock(gridStyle.getString(Lang.as("手机"), "Mobile_", 8));
                grid.addBlock(gridStyle.getString(Lang.as("电话"), "Tel1_", 7)).display(2);
                grid.addBlock(gridStyle.getString(Lang.as("所属分类"), "ObjName_", 4)).display(2);
                // Delivery level codes are mapped to labels through the TradeZoneEnum ordinals
                // map.
                grid.addBlock(gridStyle.getString(Lang.as("代发等级"), "AreaLevel_", 4).toMap(site.diteng.common.pdm.forms.ui.TradeZoneEnum.ordinals())).display(2);
                grid.addBlock(gridStyle.getDatetime(Lang.as("更新时间"), "UpdateDate_")).display(2);
                grid.addBlock(gridStyle.getString(Lang.as("地址"), "Address_", 20));
                // Operation column whose url callback builds the same updateLately link as on
                // phones, using the current row's Code_.
                grid.addBlock(gridStyle.getOpera(4)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCatalog.updateLately");
                    url.putParam("cusCode", dataOut.getString("Code_"));
                    return url.getUrl();
                }).option("_content", Lang.as("选择"));
                // Each grid template gets the config icon under templateConfigImg before the saved
                // grid configuration is loaded.
                grid.template().forEach(ssr -> ssr.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }
            // 工具栏：帮助与相关链接
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = toolbar.getSheetHelp();
            // Loads the help markdown and adds it as one line of the toolbar help sheet.
            String context = markdown.getContext("/docs/base/FrmCusInfo_subject.md", true);
            section.addLine(context);

            UISheetUrl urls = new UISheetUrl(toolbar);
            urls.addUrl().setName(Lang.as("客户生日提醒")).setSite("TFrmCusBirthday");
            // Only super users get the customer map link.
            if (isSuperUser()) {
                urls.addUrl().setName(Lang.as("客户地图分布")).setSite("TFrmCusInfo.hotmap");
            }
            // A message left by a failed updateLately is shown once and then cleared, so reloading
            // the page does not show it again.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Lists product lines from past sales orders, filtered by customer, date range, brand and
     * document number, with checkboxes and footer buttons to add the checked parts.
     */
    public IPage selectHistory() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("历史销售订单"));
        page.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        // With the select-sort option on, the checkbox sort script is started.
        if (AddPartBySelectSort.isOn(this)) {
            page.addScriptCode(html -> html.println("initCheckBoxSort();"));
        }
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("从历史销售订单导入"));
        // A separate buffer key keeps these filters apart from the customer catalog filters.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCatalog.selectHistoryOD")) {
            // 被选用的客户编号
            String cusCode = page.getValue(buff, "cusCode");
            page.addScriptCode(html -> html.print("clearNearHidden();trPosition();"));

            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);

            // PC settings are the default, and phones switch to hidden filters and their own
            // template.
            int display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectHistory_search_pc");
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectHistory_search");
            }

            // 取客户名称
            search.dataRow().setValue("CusCode_", cusCode);
            // Looks up the customer by code to fill the display name; if nothing is found,
            // CusName_ stays unset.
            DataSet cusData = CrmServices.TAppCusInfo.search.callLocal(this, DataRow.of("Code_", cusCode)).dataOut();
            if (!cusData.eof()) {
                search.dataRow().setValue("CusName_", cusData.getString("ShortName_"));
            }
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString(Lang.as("商品查询"), "SearchText_").autofocus(true), "MaxRecord_"));
            // Defaults from here to readAll are set first so request values can override them.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle
                    .getCodeName(Lang.as("订货客户"), "CusCode_", DialogConfig.showCusDialog())
                    .field("CusCode_,CusName_")).display(display);
            search.addBlock(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));
            // The default range runs from the first day of the current month to today; the field
            // is required and must match yyyy-MM-dd.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击选择商品品牌"))).display(display);
            search.addBlock(formStyle.getString(Lang.as("单据编号"), "TBNo_")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search row after readAll is the service input; on failure the page returns with
            // only the message.
            ServiceSign svr = TradeServices.TAppTranOD.Search_ODDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }

            DataSet dataOut = svr.dataOut();
            UIFooter footer = page.getFooter();
            // Check-all targets the chkPartCode checkboxes that both layouts below render.
            footer.setCheckAllTargetId("chkPartCode");
            new UIText(footer.getOperation()).setText("&nbsp;" + Lang.as("数量："));
            // The quantity input starts at 1.
            new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
            // The two buttons differ only in the first postPartCode argument, false for a normal
            // add and true for a gift item.
            footer.addButton(Lang.as("添加"), String.format("javascript:postPartCode(false, false, '%s')", TBType.PC));
            footer.addButton(Lang.as("赠品"), String.format("javascript:postPartCode(true, false, '%s')", TBType.PC));
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var style = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();
                var line1 = new VuiBlock2101(chunk);
                // Each row's checkbox is named chkPartCode with the part Code_ as its value.
                line1.slot0(style.getCheckboxIt("chkPartCode", "Code_"));
                line1.slot1(styleCommon.getDescSpecField(dataOut, "Code_").hideTitle());
                var line2 = new VuiBlock3201(chunk);
                line2.slot0(style.getString(Lang.as("单位"), "Unit_"));
                line2.slot1(style.getString(Lang.as("库存量"), "Stock_"));
                line2.slot2(style.getNumber(Lang.as("标准价"), "GoodUP_"));
                var line3 = new VuiBlock2201(chunk);
                line3.slot0(style.getNumber(Lang.as("上次单价"), "OriUP_"));
                line3.slot1(style.getString(Lang.as("下单时间"), "TBDate_"));
                // The last line splits its width 1:2 between last price and order time.
                line3.ratio(1, 2);
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                // The checkbox column is drawn by hand because DataGrid has no built-in checkbox
                // field here.
                AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                select.setField("select");
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>",
                            record.getString("Code_"));
                });
                new ItField(grid);
                new StringField(grid, Lang.as("品牌"), "Brand_", 6);
                new DescSpecField(grid, Lang.as("品名规格"), "Code_");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);
                new StringField(grid, Lang.as("标准价"), "GoodUP_", 3).setAlign("right");
                new StringField(grid, Lang.as("包装单位"), "Unit1_", 4);
                new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
                new DoubleField(grid, Lang.as("上次单价"), "OriUP_", 3);
                new StringField(grid, Lang.as("下单时间"), "TBDate_", 3);
            }

            // 采集器数量
            ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
            if (svr1.isFail()) {
                page.setMessage(svr1.message());
            } else {
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.PC, catalogTBNo, svr1.dataOut().size());
            }
        }
        return page;
    }

    /**
     * Saves the selected customer as the user's recent order customer option and then routes the
     * user on to product selection.
     */
    public IPage updateLately() {
        String cusCode = getRequest().getParameter("cusCode");
        DataSet dataIn = new DataSet();
        // One record holds the option: Code_ is the key provided by LatelyODCusInfo and Value_ is
        // the customer code; the head carries the user code.
        dataIn.head().setValue("UserCode", getUserCode());
        dataIn.append();
        var item = SpringBean.get(LatelyODCusInfo.class);
        dataIn.setValue("Code_", item.getKey());
        dataIn.setValue("Value_", cusCode);
        DataSet svr = CspServer.target(ApiUserOption.class).SaveUserOptions(this, dataIn);
        // On failure, the message goes into the "FrmCusCatalog" buffer and the user is sent back
        // to execute, which shows and clears it.
        if (svr.isFail()) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCatalog")) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmCusCatalog");
            }
        }
        // Phones go to the product catalog, while other clients go to selectHistory with the same
        // cusCode.
        if (isPhone()) {
            return new RedirectPage(this, "TFrmPartCatalog");
        } else {
            return new RedirectPage(this, "FrmCusCatalog.selectHistory").put("cusCode", cusCode);
        }
    }

    /**
     * Routes function calls through the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }
}
