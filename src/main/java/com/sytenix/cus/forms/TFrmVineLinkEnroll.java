/*
 * Builds the pages a customer company uses to manage its link cards with upstream account sets.
 * These pages list cards by date range and status, show one card, register a card with its number
 * and password, and edit the card's sharing flags, linked supplier, brand authorizations and
 * authorized user. Each page opens a per-user MemoryBuffer and reads values such as cardNo through
 * jspPage.getValue with it, so pages opened under the same buffer name look up one shared card
 * number. Write actions call the ApiLinkCard2/ApiLinkCard remote services or local CRM/SCM
 * services, put the outcome text under the buffer key msg and redirect. The next render of a page
 * using that buffer shows the text once and blanks it. Methods ending in _phone build the same
 * data with phone blocks instead of grids and vertical forms.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block108;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block114;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.phone.Block992;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.ApiLinkCard2;
import site.diteng.csp.api.CspServer;

/**
 * The page is registered under module TLink and requires permission conn.sup.manage; prototype
 * scope makes Spring hand out a new instance per lookup, while the static maps below are shared by
 * all instances.
 */
@Webform(module = "TLink", name = "上游互联管理", group = MenuGroupEnum.日常操作)
@Permission("conn.sup.manage")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2023-09-26")
public class TFrmVineLinkEnroll extends CustomForm {
    /**
     * Maps a CardType_ code, 0 to 3, to its display label; insertion order is kept by
     * LinkedHashMap, and execute_phone and detail_phone use it to turn a stored code into text,
     * e.g. "1" shows the second label.
     */
    static Map<String, String> cardItems = new LinkedHashMap<>();
    /**
     * Status filter choices for the phone list: key 1 and 0 are real Final_ values, while -1 is
     * the "all states" choice that execute_phone turns into an empty filter.
     */
    static Map<String, String> fnlItems = null;
    /**
     * Label-to-key inverse of fnlItems, needed because the phone search form stores the chosen
     * label rather than the key.
     */
    static Map<String, String> fnlItems_reverse = null;

    static {
        // Filled once when the class is loaded; every later request reads these maps without
        // changing them.
        cardItems.put("0", Lang.as("蓝卡（标准）"));
        cardItems.put("1", Lang.as("绿卡（互惠）"));
        cardItems.put("2", Lang.as("红卡（受控）"));
        cardItems.put("3", Lang.as("黑卡（备用）"));

        fnlItems = new LinkedHashMap<>();
        fnlItems.put("-1", Lang.as("所有状态"));
        fnlItems.put("1", Lang.as("生效状态"));
        fnlItems.put("0", Lang.as("失效状态"));

        fnlItems_reverse = new LinkedHashMap<>();
        // Each fnlItems entry is added reversed, e.g. the effective-state label maps back to "1";
        // the three labels differ, so no key is lost.
        for (String key : fnlItems.keySet()) {
            fnlItems_reverse.put(fnlItems.get(key), key);
        }
    }

    /**
     * Desktop list page: reads the search form, downloads this company's link cards through
     * ApiLinkCard2, and renders them in a grid with links to detail.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("上游互联管理"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("登记互联卡"), "TFrmVineLinkEnroll.append");

        // try-with-resources closes the buffer on every exit, including the early return when the
        // download fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmVineLinkEnroll")) {
            // Appends two client-side calls to the page script; they run in the browser and do not
            // affect the server-side data.
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });

            // 搜索框
            DataRow headIn = new DataRow();
            // Defaults cover the current calendar month, first day to last day; they are placed in
            // the row before readAll, so values read from the request or buffer can replace them.
            headIn.setValue("AppDate_From", new Datetime().toMonthBof().getDate());
            headIn.setValue("AppDate_To", new Datetime().toMonthEof().getDate());
            // Final_ starts as true, so a first visit lists only cards in effect.
            headIn.setValue("Final_", true);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmVineLinkEnroll");
            search.buffer(buff);
            search.dataRow(headIn);
            search.strict(false);
            // The ordinal of this display mode is passed to display() for the two secondary search
            // blocks below.
            int display = ViewDisplay.选择显示.ordinal();
            // The template id is built from the class's simple name, giving
            // TFrmVineLinkEnroll_execute_search_pc; the phone page uses a different suffix so the
            // two layouts keep separate templates.
            search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");

            SsrFormStyleDefault style = search.defaultStyle();
            // The start-date block is wrapped with the custom search button; its pattern accepts
            // only four digits, dash, two digits, dash, two digits.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getDate(Lang.as("激活日期"), "AppDate_From")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            search.addBlock(style.getDate(Lang.as("失效日期"), "AppDate_To")
                            .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getBoolean(Lang.as("生效"), "Final_")).display(display);


            search.loadConfig(this);
            // readAll fills the form row from the request and buffer and returns whether a submit
            // parameter was posted; that flag later decides whether an empty result earns a
            // warning.
            boolean button = search.readAll(getRequest(), "submit");

            // 主框
            DataSet dataOut = CspServer.target(ApiLinkCard2.class).Download(this,
                    DataRow.of("AppDate_From", search.dataRow().getFastDate("AppDate_From"),
                            "AppDate_To", search.dataRow().getFastDate("AppDate_To"),
                            "OnlyCus", getCorpNo(), "Final_", search.dataRow().getBoolean("Final_")));
            // On a service failure only the message is shown, and no grid or toolbar is built.
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            // The "no matching data" notice appears only after an explicit search, so an empty
            // first visit stays silent.
            if (dataOut.eof() && button) {
                jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
            }

            // The grid iterates over the downloaded rows; every field created below reads its
            // column from the grid's current record.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            // Card number column, width 4; each cell links to the detail page with the row's card
            // number as cardNo, which detail reads through its own buffer.
            StringField col = new StringField(grid, Lang.as("互联卡号"), "CardNo_", 4);
            // An empty short name leaves this column without an abbreviated header.
            col.setShortName("");
            col.createUrl((record, url) -> {
                url.setSite("TFrmVineLinkEnroll.detail");
                url.putParam("cardNo", record.getString("CardNo_"));
            });

            // The four labels are listed in the same order as cardItems keys 0 to 3.
            RadioField col2 = new RadioField(grid, Lang.as("互联类型"), "CardType_", 6);
            col2.add(Lang.as("蓝卡（标准）"), Lang.as("绿卡（互惠）"), Lang.as("红卡（受控）"), Lang.as("黑卡（备用）"));
            col2.setAlign("center");

            StringField col3 = new StringField(grid, Lang.as("上游帐套"), "SupCode_", 4);
            StringField col4 = new StringField(grid, Lang.as("帐套简称"), "SupName", 6);

            // createText replaces the raw boolean with a yes/no word; the same rendering is
            // repeated for the supplier and member flags below.
            StringField col7 = new StringField(grid, Lang.as("公开客户"), "CusUpload_", 3);
            col7.createText((record, html) -> {
                String value = record.getBoolean("CusUpload_") ? Lang.as("是") : Lang.as("否");
                html.print(value);
            });
            col7.setAlign("center");

            StringField col8 = new StringField(grid, Lang.as("公开供应商"), "SupUpload_", 3);
            col8.createText((record, html) -> {
                String value = record.getBoolean("SupUpload_") ? Lang.as("是") : Lang.as("否");
                html.print(value);
            });
            col8.setAlign("center");

            StringField col9 = new StringField(grid, Lang.as("公开会员"), "CardUpload_", 3);
            col9.createText((record, html) -> {
                String value = record.getBoolean("CardUpload_") ? Lang.as("是") : Lang.as("否");
                html.print(value);
            });
            col9.setAlign("center");

            DateField col10 = new DateField(grid, Lang.as("激活日期"), "AccStartDate_");
            DateField col11 = new DateField(grid, Lang.as("失效日期"), "AccEndDate_");


            // Phone clients get a four-line card per record made of the marker, card number, type,
            // account set code and name, and the two dates; the three sharing columns are not
            // placed on any line there.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            }

            // 动作面板
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Attaches this form's help entry to the toolbar.
            site.diteng.common.my.forms.ui.mvc.PageHelp.get(toolbar, "TFrmVineLinkEnroll");
            UISheetUrl section = new UISheetUrl(toolbar);
            // Link from the side toolbar to the link application list page.
            section.addUrl().setName(Lang.as("互联申请列表")).setSite("FrmLinkApplyList");

            // 弹出窗口
            String msg = jspPage.getValue(buff, "msg");
            // A pending msg in this buffer is shown once and then blanked, so reloading the page
            // does not show it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Phone list page: keeps the search values in the buffer itself, maps the status label to a
     * key, downloads the cards and renders one block group per card.
     */
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("上游互联管理"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("登记互联卡"), "TFrmVineLinkEnroll.append");

        // 放置缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmVineLinkEnroll")) {
            // Loads the shared phone stylesheet used by the block layout.
            jspPage.addCssFile("css/common-1.css");

            // 搜索框
            String submit = getRequest().getParameter("submit");

            // Fills the start date with the first day of the month only when this is not a submit
            // and the buffer holds no value, and stores it back so later visits keep it; a
            // submitted blank date stays blank.
            String dateFrom = jspPage.getValue(buff, "AppDate_From");
            if ((submit == null) && ("".equals(dateFrom))) {
                dateFrom = new Datetime().toMonthBof().getDate();
                buff.setValue("AppDate_From", dateFrom);
            }

            // Same rule for the end date, defaulting to the last day of the month.
            String dateTo = jspPage.getValue(buff, "AppDate_To");
            if ((submit == null) && ("".equals(dateTo))) {
                dateTo = new Datetime().toMonthEof().getDate();
                buff.setValue("AppDate_To", dateTo);
            }

            // Final_ here holds a label, not a key; with nothing stored it starts at the
            // effective-state label, matching the desktop default of true.
            String fnlName = jspPage.getValue(buff, "Final_");
            if ("".equals(fnlName)) {
                fnlName = Lang.as("生效状态");
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow current = new DataRow();
            SsrFormStyleDefault style = search.defaultStyle();
            search.buffer(buff);
            search.dataRow(current);
            // The secondary search blocks use the hidden-by-default display mode, leaving only the
            // search text box visible at first.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.strict(false);
            search.action("TFrmVineLinkEnroll");
            // The fixed id form1 lets page script address this form.
            search.setId("form1");

            // 搜索框
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            // Each value is placed in the row before its block is added, so the block starts with
            // the buffered or default value.
            current.setValue("AppDate_From", dateFrom);
            search.addBlock(style.getString(Lang.as("激活日期"), "AppDate_From")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").dialog(DialogConfig.showDateDialog())).display(display);
            current.setValue("AppDate_To", dateTo);
            search.addBlock(style.getString(Lang.as("失效日期"), "AppDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").dialog(DialogConfig.showDateDialog())).display(display);
            current.setValue("Final_", fnlName);
            // Label-to-label map: the dropdown both shows and posts the label, which is why the
            // reverse lookup below is needed.
            Map<String, String> fnlalMap = new LinkedHashMap<>();
            for (String value : fnlItems.values()) {
                fnlalMap.put(value, value);
            }
            search.addBlock(style.getString(Lang.as("互联状态"), "Final_").toMap(fnlalMap)).display(display);

            search.loadConfig(this);
            // The return value is not used; the submit check further down reads the request
            // parameter directly.
            search.readAll(getRequest(), "submit");

            // OnlyCus restricts the download to cards registered by the current company.
            current.setValue("OnlyCus", getCorpNo());
            // The status chosen (after readAll) goes to the service as its key, 1 or 0; the form keeps the label.
            String fnl = fnlItems_reverse.get(current.getString("Final_"));
            // A copy is sent so the service receives dates, search text and OnlyCus, while the
            // form row keeps its label; e.g. the expired-state label becomes "0" in the copy only.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // 为-1时查询所有时传空
            headIn.setValue("Final_", "-1".equals(fnl) ? "" : fnl);

            // 内容
            DataSet dataOut = CspServer.target(ApiLinkCard2.class).Download(this, headIn);
            // On a service failure the page stops with the message and shows no blocks.
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            // Empty results produce a warning only when the request carries submit, mirroring the
            // desktop page.
            if (dataOut.eof() && (getRequest().getParameter("submit") != null)) {
                jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
            }

            // The chunk renders its blocks once per record of dataOut.
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut);
            SsrBlockStyleDefault style4 = chunk.defaultStyle();

            VuiBlock310101 block = new VuiBlock310101(chunk);
            block.slot0(style4.getIt());
            block.slot1(style4.getString("", "CardNo_"));
            // The lambda reads CardNo_ from dataOut's current record when it is called, so it
            // depends on being invoked while the chunk is positioned on the row being drawn.
            block.slot2(style4.getOpera(() -> {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmVineLinkEnroll.detail");
                url.putParam("cardNo", dataOut.getString("CardNo_"));
                return url.getUrl();
            }));

            VuiBlock1101 block4 = new VuiBlock1101(chunk);
            block4.slot0(style4.getRowString(Lang.as("帐套简称"), "SupName"));

            VuiBlock2101 block2 = new VuiBlock2101(chunk);
            // toMap shows the cardItems label instead of the stored code, e.g. "2" shows the third
            // card label.
            block2.slot0(style4.getRowString(Lang.as("互联类型"), "CardType_").toMap(cardItems));
            block2.slot1(style4.getRowString(Lang.as("上游帐套"), "SupCode_"));

            VuiBlock2101 block3 = new VuiBlock2101(chunk);
            // Dates are shown as stored, without the date-only formatting used in detail_phone.
            block3.slot0(style4.getRowString(Lang.as("激活日期"), "AccStartDate_"));
            block3.slot1(style4.getRowString(Lang.as("失效日期"), "AccEndDate_"));

            // 动作面板
            UIToolbar toolbar = jspPage.getToolBar(this);
            site.diteng.common.my.forms.ui.mvc.PageHelp.get(toolbar, "TFrmVineLinkEnroll");
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName(Lang.as("互联申请列表")).setSite("FrmLinkApplyList");

            // 弹出窗口
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Desktop detail page: finds one card by the cardNo read through the shared .detail buffer,
     * shows it read-only, and offers links to the pages that edit it.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkEnroll", Lang.as("上游互联管理"));
        header.setPageTitle(Lang.as("互联设置"));

        // The buffer name TFrmVineLinkEnroll.detail is also used by share, setLink, appendSupInfo
        // and setAuthorization, so a msg they store can appear on any page under that name.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmVineLinkEnroll.detail")) {

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmVineLinkEnroll.detail");
            search.setId("modify");

            String cardNo = jspPage.getValue(buff, "cardNo");
            // Without a card number nothing is downloaded and only the message is shown.
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }

            // The lookup filters by this company and the card number, so another company's card is
            // not found.
            DataSet dataOut = CspServer.target(ApiLinkCard2.class).Download(this, DataRow
                    .of("OnlyCus", getCorpNo(), "CardNo_", cardNo));
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }

            // Exactly one row is required; none or several both end with the same not-found
            // message carrying the card number.
            if (dataOut.size() != 1) {
                jspPage.setMessage(String.format(Lang.as("卡号【%s】不存在供应商数据，请您确认！"), cardNo));
                return jspPage;
            }

            // The form fields below take their values from this single record.
            search.setRecord(dataOut.current());
            StringField col = new StringField(search, Lang.as("互联卡号"), "CardNo_");
            col.setReadonly(true);
            col.setMark(new UIText().setText(Lang.as("你与上游互联的卡号")));
            RadioField col2 = new RadioField(search, Lang.as("互联类型"), "CardType_", 6);
            col2.add(Lang.as("蓝卡（标准）"), Lang.as("绿卡（互惠）"), Lang.as("红卡（受控）"), Lang.as("黑卡（备用）"));
            col2.setReadonly(true);

            StringField col3 = new StringField(search, Lang.as("上游帐套"), "SupCode_");
            col3.setReadonly(true);
            col3.setMark(new UIText().setText(Lang.as("上游企业编号")));

            StringField col4 = new StringField(search, Lang.as("帐套简称"), "SupName");
            col4.setReadonly(true);

            // The upstream supplier code appears twice: once plain and once in the SupField that
            // pairs it with UpSupName_.
            StringField col10 = new StringField(search, Lang.as("上游供应商"), "UpSupCode_");
            col10.setReadonly(true);

            SupField col11 = new SupField(search, Lang.as("供应商简称"), "UpSupCode_", "UpSupName_");
            col11.setReadonly(true);
            col11.setMark(new UIText().setText(Lang.as("上游帐套对应您供应商资料档中的信息")));

            // Each sharing flag is rendered as a yes/no word and is read-only here; changing it
            // happens on the share page.
            StringField col5 = new StringField(search, Lang.as("公开客户"), "CusUpload_");
            col5.createText((record, html) -> {
                String value = record.getBoolean("CusUpload_") ? Lang.as("是") : Lang.as("否");
                html.print(value);
            });
            col5.setReadonly(true);
            col5.setMark(new UIText().setText(Lang.as("您是否确认开放客户资料给上游")));

            StringField col6 = new StringField(search, Lang.as("公开供应商"), "SupUpload_");
            col6.createText((record, html) -> {
                String value = record.getBoolean("SupUpload_") ? Lang.as("是") : Lang.as("否");
                html.print(value);
            });
            col6.setReadonly(true);
            col6.setMark(new UIText().setText(Lang.as("您是否确认开放供应商资料给上游")));

            StringField col7 = new StringField(search, Lang.as("公开会员"), "CardUpload_");
            col7.createText((record, html) -> {
                String value = record.getBoolean("CardUpload_") ? Lang.as("是") : Lang.as("否");
                html.print(value);
            });
            col7.setReadonly(true);
            col7.setMark(new UIText().setText(Lang.as("您是否确认开放会员资料给上游")));

            StringField col14 = new StringField(search, Lang.as("公开料品附件"), "PartUpload_");
            col14.createText((record, html) -> {
                String value = record.getBoolean("PartUpload_") ? Lang.as("是") : Lang.as("否");
                html.print(value);
            });
            col14.setReadonly(true);
            col14.setMark(new UIText().setText(Lang.as("您是否确认开放料品附件给上游")));

            StringField col8 = new StringField(search, Lang.as("是否生效"), "Final_");
            col8.createText((record, html) -> {
                String value = record.getBoolean("Final_") ? Lang.as("是") : Lang.as("否");
                html.print(value);
            });
            col8.setReadonly(true);
            col8.setMark(new UIText().setText(Lang.as("互联卡生效表示您已成功和上游已建立对接关系")));

            // Dates are printed through getFastDate so only the date part shows.
            StringField col12 = new StringField(search, Lang.as("激活日期"), "AccStartDate_");
            col12.createText((record, html) -> {
                html.print(record.getFastDate("AccStartDate_").toString());
            });
            col12.setReadonly(true);

            StringField col9 = new StringField(search, Lang.as("失效日期"), "AccEndDate_");
            col9.createText((record, html) -> {
                html.print(record.getFastDate("AccEndDate_").toString());
            });
            col9.setReadonly(true);

            StringField col13 = new StringField(search, Lang.as("授权用户"), "CusUserCode_");
            col13.setReadonly(true);

            // Loads all declared fields from the record set above; it must follow the field
            // declarations to cover them.
            search.readAll();

            // 动作面板
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // This help line carries HTML markup and is not passed through Lang.as, so it is not
            // translated.
            section1.addLine("可通过<strong>设置互联供应商</strong>修改当前互联卡号绑定的供应商资料");

            UISheetUrl section2 = new UISheetUrl(toolbar);

            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("加入供应商资料"));
            url1.setSite("TFrmVineLinkEnroll.appendSupInfo");
            // The upstream account set code is passed as checkSupCode, the parameter name
            // appendSupInfo reads with getParameterValues.
            url1.putParam("checkSupCode", dataOut.getString("SupCode_"));

            UrlRecord url3 = section2.addUrl();
            url3.setName(Lang.as("资料共享设置"));
            url3.setSite("TFrmVineLinkEnroll.share");
            // The share, setLink and setAuthorization links carry cardNo for the target page to
            // read through its buffer.
            url3.putParam("cardNo", dataOut.getString("CardNo_"));

            UrlRecord url4 = section2.addUrl();
            url4.setName(Lang.as("设置互联供应商"));
            url4.setSite("TFrmVineLinkEnroll.setLink");
            url4.putParam("cardNo", dataOut.getString("CardNo_"));

            UrlRecord url5 = section2.addUrl();
            url5.setName(Lang.as("设置品牌授权"));
            // setBrandShare uses its own buffer name, so this link's cardNo is the route by which
            // the card number reaches it.
            url5.setSite("TFrmVineLinkEnroll.setBrandShare");
            url5.putParam("cardNo", dataOut.getString("CardNo_"));

            UrlRecord url6 = section2.addUrl();
            url6.setName(Lang.as("设置授权用户"));
            url6.setSite("TFrmVineLinkEnroll.setAuthorization");
            url6.putParam("cardNo", dataOut.getString("CardNo_"));


            // 弹出窗口
            String msg = jspPage.getValue(buff, "msg");
            // Messages stored by appendSupInfo, which always redirects here, are shown through
            // this block and then cleared.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Phone detail page: same lookup and checks as detail, shown as label/value rows; it offers
     * only the supplier, share and setLink actions and no row for the parts attachment flag.
     */
    public IPage detail_phone() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkEnroll", Lang.as("上游互联管理"));
        header.setPageTitle(Lang.as("互联设置"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmVineLinkEnroll.detail")) {

            // 搜索框
            String cardNo = jspPage.getValue(buff, "cardNo");
            // Empty card number stops before any service call.
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }

            // 获取供应商信息
            DataSet dataOut = CspServer.target(ApiLinkCard2.class).Download(this, DataRow
                    .of("OnlyCus", getCorpNo(), "CardNo_", cardNo));
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }

            // Zero or several rows both end with the not-found message.
            if (dataOut.size() != 1) {
                jspPage.setMessage(String.format(Lang.as("卡号【%s】不存在供应商数据，请您确认！"), cardNo));
                return jspPage;
            }

            // 放置到窗口
            UIGroupBox box = new UIGroupBox(jspPage.getContent());

            Block112 text = new Block112(box);
            text.setLeftText(Lang.as("互联卡号："));
            text.setRightText(dataOut.getString("CardNo_"));

            text = new Block112(box);
            text.setLeftText(Lang.as("互联类型："));
            // The stored type code is shown through cardItems; a code outside 0 to 3 finds no
            // label.
            text.setRightText(cardItems.get(dataOut.getString("CardType_")));

            text = new Block112(box);
            text.setLeftText(Lang.as("上游帐套："));
            text.setRightText(dataOut.getString("SupCode_"));

            text = new Block112(box);
            text.setLeftText(Lang.as("帐套简称："));
            text.setRightText(dataOut.getString("SupName"));

            text = new Block112(box);
            text.setLeftText(Lang.as("上游供应商："));
            text.setRightText(dataOut.getString("UpSupCode_"));

            text = new Block112(box);
            text.setLeftText(Lang.as("供应商简称："));
            text.setRightText(dataOut.getString("UpSupName_"));

            text = new Block112(box);
            text.setLeftText(Lang.as("公开客户："));
            // Sharing flags read as shared/not shared here, rather than the yes/no words of the
            // desktop page.
            text.setRightText(dataOut.getBoolean("CusUpload_")
                    ? Lang.as("已分享") : Lang.as("未分享"));

            text = new Block112(box);
            text.setLeftText(Lang.as("公开供应商："));
            text.setRightText(dataOut.getBoolean("SupUpload_")
                    ? Lang.as("已分享") : Lang.as("未分享"));

            text = new Block112(box);
            text.setLeftText(Lang.as("公开会员："));
            text.setRightText(dataOut.getBoolean("CardUpload_")
                    ? Lang.as("已分享") : Lang.as("未分享"));

            text = new Block112(box);
            text.setLeftText(Lang.as("是否生效："));
            // Final_ true means the card is in effect.
            text.setRightText(dataOut.getBoolean("Final_")
                    ? Lang.as("已生效") : Lang.as("未生效"));

            text = new Block112(box);
            text.setLeftText(Lang.as("激活日期："));
            // getDate keeps only the date part of the stored value.
            text.setRightText(dataOut.getFastDate("AccStartDate_").getDate());

            text = new Block112(box);
            text.setLeftText(Lang.as("失效日期："));
            text.setRightText(dataOut.getFastDate("AccEndDate_").getDate());

            // 动作面板
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // Same untranslated HTML help line as the desktop detail page.
            section1.addLine("可通过<strong>设置互联供应商</strong>修改当前互联卡号绑定的供应商资料");

            UISheetUrl section2 = new UISheetUrl(toolbar);

            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("加入供应商资料"));
            url1.setSite("TFrmVineLinkEnroll.appendSupInfo");
            url1.putParam("checkSupCode", dataOut.getString("SupCode_"));

            UrlRecord url3 = section2.addUrl();
            url3.setName(Lang.as("资料共享设置"));
            url3.setSite("TFrmVineLinkEnroll.share");
            url3.putParam("cardNo", dataOut.getString("CardNo_"));

            UrlRecord url4 = section2.addUrl();
            url4.setName(Lang.as("设置互联供应商"));
            url4.setSite("TFrmVineLinkEnroll.setLink");
            url4.putParam("cardNo", dataOut.getString("CardNo_"));

            // 弹出窗口
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edits the four sharing flags of the card found through the .detail buffer; a post marked by
     * opera saves through ApiLinkCard2.Modify and redirects back here.
     */
    public IPage share() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkEnroll", Lang.as("上游互联管理"));
        header.addLeftMenu("TFrmVineLinkEnroll.detail", Lang.as("上游供应商明细"));
        header.setPageTitle(Lang.as("资料共享设置"));

        // The footer is taken before the buffer opens so the save button can be added once the
        // form id is known.
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmVineLinkEnroll.detail")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmVineLinkEnroll.share");
            search.setId("modify");

            // The save button submits the form with id modify through page script.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));

            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }

            // 获取供应商信息
            DataSet dataOut1 = CspServer.target(ApiLinkCard2.class).Download(this, DataRow
                    .of("OnlyCus", getCorpNo(), "CardNo_", cardNo));
            if (dataOut1.isFail()) {
                jspPage.setMessage(dataOut1.message());
                return jspPage;
            }
            // Only an empty result stops here; when rows exist, the current record is the one
            // shown and saved.
            if (dataOut1.eof()) {
                jspPage.setMessage(String.format(Lang.as("未找到此互联卡 %s 的相关信息！"), cardNo));
                return jspPage;
            }

            // The stored flags become the options' initial values; readAll later lets posted
            // values replace them.
            search.setRecord(dataOut1.current());
            StringField col = new StringField(search, Lang.as("互联卡号"), "CardNo_");
            col.setReadonly(true);

            // Options post the strings true/false, which getBoolean turns back into the boolean
            // sent to the service.
            OptionField col2 = new OptionField(search, Lang.as("客户资料"), "CusUpload_");
            col2.put("true", Lang.as("已分享"));
            col2.put("false", Lang.as("未分享"));

            OptionField col3 = new OptionField(search, Lang.as("供应商资料"), "SupUpload_");
            col3.put("true", Lang.as("已分享"));
            col3.put("false", Lang.as("未分享"));

            OptionField col4 = new OptionField(search, Lang.as("会员资料"), "CardUpload_");
            col4.put("true", Lang.as("已分享"));
            col4.put("false", Lang.as("未分享"));

            OptionField col5 = new OptionField(search, Lang.as("料品附件"), "PartUpload_");
            col5.put("true", Lang.as("已分享"));
            col5.put("false", Lang.as("未分享"));

            // Must run before the save branch so each option's getBoolean holds the posted choice.
            search.readAll();

            // 动作面板
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("对互联卡设置资料分享"));
            section1.addLine(Lang.as("互联卡号：") + cardNo);
            section1.addLine(Lang.as("上游帐套：") + dataOut1.getString("SupCode_"));
            section1.addLine(Lang.as("帐套简称：") + dataOut1.getString("SupName"));

            // Only a post with a non-empty opera parameter saves; a plain visit or the redirect
            // after a save just renders.
            String submit = getRequest().getParameter("opera");
            if (!(submit == null || "".equals(submit))) {
                // 提交服务
                DataSet svr2 = CspServer.target(ApiLinkCard2.class).Modify(this,
                        DataRow.of("CardNo_", cardNo, "CusUpload_", col2.getBoolean(), "SupUpload_", col3.getBoolean(),
                                "CardUpload_", col4.getBoolean(), "PartUpload_", col5.getBoolean()));
                // Both outcomes store msg and redirect; the redirect carries no cardNo, so the
                // reloaded page depends on getValue finding it through the buffer again.
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmVineLinkEnroll.share");
                } else {
                    buff.setValue("msg", Lang.as("资料分享设置成功！"));
                    return new RedirectPage(this, "TFrmVineLinkEnroll.share");
                }
            }

            // 弹出窗口
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates supplier records from the posted upstream account set codes through the local SCM
     * service, then always redirects to the detail page with a message.
     */
    public Object appendSupInfo() {

        // 放置缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmVineLinkEnroll.detail")) {
            // 复选框
            String[] supCodes = getRequest().getParameterValues("checkSupCode");
            // A missing or empty checkSupCode list stores a prompt and returns to detail without
            // calling the service.
            if (supCodes == null || supCodes.length == 0) {
                buff.setValue("msg", Lang.as("请选择您要建立供应商资料的互联卡！"));
                return new RedirectPage(this, "TFrmVineLinkEnroll.detail");
            }
            StringBuilder strBuff = new StringBuilder();
            DataSet dataIn = new DataSet();
            // One dataset row per posted code; e.g. two codes give two rows and two report lines
            // joined by br tags.
            for (String supCode : supCodes) {
                dataIn.append().setValue("SupCode_", supCode);
                // Each line starts with the current time; the code is escaped because the message
                // is later shown as markup while the br tags must stay.
                strBuff.append(new Datetime() + Lang.as(" 上游供应商 ") + escapeHtml(supCode) + Lang.as(" 已成功建立供应商资料！") + "<br>");
            }
            // 提交服务
            ServiceSign svr = ScmServices.TAppSupInfo.AppendSupInfoByCusVineCorp.callLocal(this, dataIn);
            // On failure the success lines are dropped and only the escaped service message is
            // kept.
            if (svr.isFail()) {
                buff.setValue("msg", escapeHtml(svr.message()));
                return new RedirectPage(this, "TFrmVineLinkEnroll.detail");
            } else {
                buff.setValue("msg", strBuff.toString());
            }
        }
        // Reached only on success, after the report lines were stored as msg.
        return new RedirectPage(this, "TFrmVineLinkEnroll.detail");
    }

    /**
     * Desktop registration page: asks for card number and password and, when opera is posted,
     * activates the card link with ApiLinkCard2.CusLinkActive.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkEnroll", Lang.as("上游互联管理"));
        header.setPageTitle(Lang.as("登记互联卡"));

        UIFooter footer = jspPage.getFooter();

        // This page opens no buffer, so its result is shown directly on the posted page rather
        // than through msg.
        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setAction("TFrmVineLinkEnroll.append");
        search.setId("modify");
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));

        StringField fdCardNo = new StringField(search, Lang.as("互联卡号"), "CardNo_");
        fdCardNo.setRequired(true);
        fdCardNo.setAutofocus(true);
        fdCardNo.setPlaceholder(Lang.as("互联卡号不允许为空！"));

        StringField fdPassword = new StringField(search, Lang.as("连接密码"), "CusPassword_");
        fdPassword.setRequired(true);
        fdPassword.setPlaceholder(Lang.as("连接密码不允许为空！"));

        // Fills both fields from the request, so after a post the entered values are shown again.
        search.readAll();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请按照互联卡上的信息正确输入"));

        String submit = getRequest().getParameter("opera");
        if (!(submit == null || "".equals(submit))) {
            // The card number and password are read from the fields after readAll.
            DataSet svr = CspServer.target(ApiLinkCard2.class)
                    .CusLinkActive(this, DataRow.of("CardNo_", fdCardNo.getString(), "CusPassword_", fdPassword.getString()));
            if (svr.isFail()) {
                // setMessage's returned page is used as the result, ending the request with the
                // service's error text.
                return jspPage.setMessage(svr.message());
            } else {
                jspPage.setMessage(Lang.as("此卡已成功与上游建立联系，请放心使用！"));
            }

        }

        return jspPage;
    }

    /**
     * Phone registration page built from raw inputs; on a post it reads the parameters itself,
     * writes them back into the inputs and activates the card.
     */
    public IPage append_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/common-1.css");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkEnroll", Lang.as("上游互联管理"));
        header.setPageTitle(Lang.as("登记互联卡"));

        Block901 bk901 = new Block901(jspPage.getContent());
        bk901.addLine(Lang.as("请按照互联卡上的信息正确输入"));

        UIGroupBox box = new UIGroupBox(jspPage.getContent());

        // 表单体
        UIForm acform = new UIForm(box);
        acform.setAction("TFrmVineLinkEnroll.append");
        acform.setId("modify");

        Block108 line1 = new Block108(acform);
        line1.getLabel().setText(Lang.as("互联卡号："));
        // Id and name are both CardNo_, so the posted parameter matches the name read later.
        line1.getInput().setId("CardNo_");
        line1.getInput().setName("CardNo_");
        line1.getInput().setRequired(true);
        line1.getInput().setAutofocus(true);
        line1.getInput().setPlaceholder(Lang.as("互联卡号码不允许为空"));

        Block108 line2 = new Block108(acform);
        line2.getLabel().setText(Lang.as("连接密码："));
        line2.getInput().setId("CusPassword_");
        line2.getInput().setName("CusPassword_");
        line2.getInput().setRequired(true);
        line2.getInput().setPlaceholder(Lang.as("互联卡密码不允许为空"));

        // 底部操作按钮面板
        Block992 bk992 = new Block992(jspPage.getContent());
        // The save button submits the form by its id, modify.
        bk992.addButton(Lang.as("保存")).setOnclick(String.format("javascript:submitForm('%s')", acform.getId()));

        String submit = getRequest().getParameter("opera");
        if (!(submit == null || "".equals(submit))) {
            String linkCard = getRequest().getParameter("CardNo_");
            String cusPassword = getRequest().getParameter("CusPassword_");

            // Posted values are put back into the inputs so the form keeps what was typed after
            // the post.
            line1.getInput().setValue(linkCard);
            line2.getInput().setValue(cusPassword);

            DataSet svr = CspServer.target(ApiLinkCard2.class)
                    .CusLinkActive(this, DataRow.of("CardNo_", linkCard, "CusPassword_", cusPassword));
            // A failure returns at once with the error message; success only sets a message and
            // falls through to the same page.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            } else {
                jspPage.setMessage(Lang.as("此卡已成功与上游建立联系，请放心使用！"));
            }

        }

        return jspPage;
    }

    /**
     * Sets the supplier of your own company that an upstream link card maps to; the choice comes
     * from a supplier dialog and is saved through ApiLinkCard2.SetSupLink.
     */
    public IPage setLink() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkEnroll", Lang.as("上游互联管理"));
        header.addLeftMenu("TFrmVineLinkEnroll.detail", Lang.as("上游供应商明细"));
        header.setPageTitle(Lang.as("设置互联供应商"));

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmVineLinkEnroll.detail")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmVineLinkEnroll.setLink");
            search.setId("modify");

            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));

            // Card number comes through the .detail buffer, the same name detail uses.
            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }

            // 获取供应商信息
            DataSet dataOut1 = CspServer.target(ApiLinkCard2.class).Download(this, DataRow
                    .of("OnlyCus", getCorpNo(), "CardNo_", cardNo));
            if (dataOut1.isFail()) {
                jspPage.setMessage(dataOut1.message());
                return jspPage;
            }
            // An empty result stops here; otherwise the current record fills the form.
            if (dataOut1.eof()) {
                jspPage.setMessage(String.format(Lang.as("未找到此互联卡 %s 的相关信息！"), cardNo));
                return jspPage;
            }

            search.setRecord(dataOut1.current());
            StringField col = new StringField(search, Lang.as("互联卡号"), "CardNo_");
            col.setReadonly(true);

            // 设置供应商
            CodeNameField col2 = new CodeNameField(search, Lang.as("上游供应商"), "UpSupCode_");
            col2.setReadonly(true);
            col2.setNameField("UpSupName_");
            col2.setPlaceholder(Lang.as("点击选择获取供应商简称"));
            col2.setDialog(DialogConfig.showSupDialog());

            // Must precede the save branch so col2 holds the posted supplier code.
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("为上游卡号设置上游供应商"));
            section1.addLine(Lang.as("互联卡号：") + cardNo);
            section1.addLine(Lang.as("上游帐套：") + dataOut1.getString("SupCode_"));
            section1.addLine(Lang.as("帐套简称：") + dataOut1.getString("SupName"));

            String submit = getRequest().getParameter("opera");
            if (!(submit == null || "".equals(submit))) {
                // The chosen code is sent as is; an empty choice is not checked here.
                String upSupCode = col2.getString();
                // 提交服务
                DataSet svr2 = CspServer.target(ApiLinkCard2.class)
                        .SetSupLink(this, DataRow.of("UpSupCode_", upSupCode, "CardNo_", cardNo));
                // Both branches store msg and redirect back to setLink, which shows and clears the
                // message on its next render.
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmVineLinkEnroll.setLink");
                } else {
                    buff.setValue("msg", Lang.as("此卡已成功设置互联供应商！"));
                    return new RedirectPage(this, "TFrmVineLinkEnroll.setLink");
                }
            }

            // 弹出窗口
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists brands for the card with a checkbox each; every click is saved at once by the page
     * script posting to saveBrandInfo, so this page has no save button.
     */
    public IPage setBrandShare() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkEnroll", Lang.as("上游互联管理"));
        header.setPageTitle(Lang.as("上游互联管理"));
        header.setPageTitle(Lang.as("设置品牌授权"));

        // This buffer name is shared only with saveBrandInfo, which reads the same cardNo when the
        // checkboxes post.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmVineLinkEnroll.setBrandShare")) {
            String cardNo = jspPage.getValue(buff, "cardNo");
            // The script posts brand as the checkbox value and accredit as its checked state, then
            // shows the plain-text reply; it is added before the empty-card check, so it is on the
            // page either way.
            jspPage.addScriptCode(html -> {
                html.println("$(\"input[type='checkbox']\").click(function() {");
                html.println("        var param = {");
                html.println("            \"brand\" : $(this).val(),");
                html.println("            \"accredit\" : $(this).is(\":checked\")");
                html.println("        };");
                html.println("        $.post(\"TFrmVineLinkEnroll.saveBrandInfo\", param, function(result) {");
                html.println("            showMsg(result);");
                html.println("        });");
                html.println("    });");
                // Styling for the Block114 rows is applied by script after load.
                html.println("$('.block114').css({'padding':'0.375em','background-color':'#f8f8f8','border-bottom':'1px solid #bbbbbb'});");
                html.println("$('.block114 span').css({'width':'80%','height':'0.9375em','display':'inline-table'});");
            });

            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }
            // Brands and their current authorization for the card come from the local CRM service,
            // keyed here by LinkCard_.
            ServiceSign svr = CrmServices.TAppCusShareBrand.getAccredit.callLocal(this, DataRow.of("LinkCard_", cardNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            // One Block114 row per brand; an empty result leaves the group box empty.
            while (dataOut.fetch()) {
                Block114 b114 = new Block114(box);
                b114.getLabel().setText(dataOut.getString("Brand_"));
                // The checkbox value is the brand name, which the script sends as brand.
                b114.getCheckBox().setValue(dataOut.getString("Brand_"));
                if (dataOut.getBoolean("Accredit_")) {
                    b114.getCheckBox().setChecked(true);
                }
                // recNo gives a distinct id per row, e.g. recNo 3 gives brand3, and the label's
                // for attribute points at it so clicking the label toggles the box.
                String checkBoxID = "brand" + dataOut.recNo();
                b114.getCheckBox().setId(checkBoxID);
                b114.getLabelBox().setForid(checkBoxID);
                b114.getLabelBox().setText(Lang.as("授权"));
            }
            // 动作面板
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("授权品牌库存分享与品牌基本资料设置一致"));
            section1.addLine(Lang.as("互联卡号：") + cardNo);

            // 弹出窗口
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Handles one checkbox post from setBrandShare and writes a plain-text reply to the response
     * instead of returning a page.
     */
    public void saveBrandInfo() throws IOException {
        UICustomPage jspPage = new UICustomPage(this);
        // The writer is obtained first so every branch, including the validation exits, replies
        // through it.
        PrintWriter out = getResponse().getWriter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmVineLinkEnroll.setBrandShare")) {
            String cardNo = jspPage.getValue(buff, "cardNo");

            // Without a stored card number the reply is an error text and no service is called.
            if ("".equals(cardNo)) {
                out.print(Lang.as("互联卡号不允许为空！"));
                return;
            }

            String brand = getRequest().getParameter("brand");
            if (brand == null || "".equals(brand)) {
                out.print(Lang.as("品牌不允许为空！"));
                return;
            }
            // Only the exact string true grants; a missing or any other value revokes.
            boolean accredit = "true".equals(getRequest().getParameter("accredit"));

            // Sends a fixed remark with each change; the card key here is CardNo_.
            ServiceSign svr = CrmServices.TAppCusShareBrand.setAccredit.callLocal(this,
                    DataRow.of("CardNo_", cardNo, "Brand_", brand, "Accredit_", accredit, "Remark_", Lang.as("下游设置品牌授权")));
            if (svr.isFail()) {
                out.print(svr.message());
            } else {
                // The brand is escaped before being echoed, e.g. A&B comes back as A&amp;B
                // followed by the granted or revoked text.
                out.print(String.format("【%s】 %s！", escapeHtml(brand), accredit ? Lang.as("授权成功") : Lang.as("已取消授权")));
            }
        }
    }

    /**
     * Sets the user code and token used for the card's authorized access; saving calls
     * ApiLinkCard.updateAuthorization and redirects back here.
     */
    public IPage setAuthorization() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkEnroll", Lang.as("上游互联管理"));
        header.addLeftMenu("TFrmVineLinkEnroll.detail", Lang.as("上游供应商明细"));
        header.setPageTitle(Lang.as("设置授权用户"));

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmVineLinkEnroll.detail")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmVineLinkEnroll.setAuthorization");
            search.setId("modify");

            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));

            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }

            // 获取供应商信息
            DataSet dataOut1 = CspServer.target(ApiLinkCard2.class).Download(this, DataRow
                    .of("OnlyCus", getCorpNo(), "CardNo_", cardNo));
            if (dataOut1.isFail()) {
                jspPage.setMessage(dataOut1.message());
                return jspPage;
            }
            // An empty result stops with the not-found message; otherwise the current record fills
            // the form.
            if (dataOut1.eof()) {
                jspPage.setMessage(String.format(Lang.as("未找到此互联卡 %s 的相关信息！"), cardNo));
                return jspPage;
            }

            search.setRecord(dataOut1.current());
            StringField col = new StringField(search, Lang.as("互联卡号"), "CardNo_");
            col.setReadonly(true);

            // 设置用户
            new StringField(search, Lang.as("用户代码"), "CusUserCode_");
            new StringField(search, Lang.as("用户token"), "CusUserToken_");

            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("为上游卡号设置授权用户"));
            section1.addLine(Lang.as("互联卡号：") + cardNo);
            section1.addLine(Lang.as("上游帐套：") + dataOut1.getString("SupCode_"));
            section1.addLine(Lang.as("帐套简称：") + dataOut1.getString("SupName"));
            section1.addLine(Lang.as("在接入管理中增加账号授权后在设置授权"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("接入授权管理"));
            // Link to the access authorization page, where the help text says the account
            // authorization must be added first.
            url1.setSite("FrmAuthorizeToken");

            String submit = getRequest().getParameter("opera");
            if (!(submit == null || "".equals(submit))) {
                // Values come from the form's current row after readAll, so they reflect what was
                // posted.
                String cusUserCode = search.current().getString("CusUserCode_");
                String cusUserToken = search.current().getString("CusUserToken_");
                // 提交服务
                DataSet svr2 = CspServer.target(ApiLinkCard.class).updateAuthorization(this, DataRow.of(
                        "CusUserCode_", cusUserCode, "CusUserToken_", cusUserToken, "CardNo_", cardNo));
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                } else {
                    buff.setValue("msg", Lang.as("此卡已成功设置用户授权！"));
                }
                // A single redirect covers both outcomes; the stored msg is shown on the next
                // render.
                return new RedirectPage(this, "TFrmVineLinkEnroll.setAuthorization");
            }

            // 弹出窗口
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Replaces the five characters special in HTML with entities and returns an empty string for
     * null; each input character is handled once, so "<a href='x'>" becomes "&lt;a
     * href=&#39;x&#39;&gt;" with no double escaping.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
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
     * Passes the function id on to CustomForm's callDefault and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
