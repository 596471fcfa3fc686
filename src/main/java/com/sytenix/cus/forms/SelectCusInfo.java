/*
 * Builds the customer picker page: a search form, category links and a customer list whose
 * "select" link sends the chosen customer code to a target page held in a per-user memory buffer.
 * The calling page is expected to have filled that buffer with values such as the prior page,
 * title, select target, sales mode and entrust flag; execute reads them, merges them with the
 * submitted search fields into one parameter row and calls the customer download service. Category
 * rows in the result become drill-down links and are removed, the remaining customers are enriched
 * with level and repay codes, then shown as blocks on phones or as a grid on computers.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.LinkBothField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.CrmServices;

/**
 * Registered as a web form under the "users" permission; prototype scope gives each retrieval its
 * own instance, so per-request state in the form is not shared.
 */
@Webform(module = "my", name = "选择客户", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope("prototype")
public class SelectCusInfo extends CustomForm {

    /**
     * Code prefix that marks category records in the download result and the default ObjType_
     * value when the request carries none.
     */
    private final static String ObjCusType = "1001";

    /**
     * The page is assembled in a fixed order: toolbar, buffer values, search form, service call,
     * category links, then phone or PC list; an early return happens only when the download
     * service fails.
     */
    @Override
    public IPage execute() throws WorkingException, UserNotFindException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setSite("TFrmCusInfo").setName(Lang.as("批发客户"));
        section.addUrl().setSite("TFrmCusInfo1").setName(Lang.as("零售会员"));

        UserList userList = SpringBean.get(UserList.class);
        // The buffer is keyed by user code plus this form's name, so it is shared with the page
        // that opened the picker; try-with-resources closes it on every exit, including the early
        // return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("setFocusSelect('SearchText_');");
            });

            // proirPage feeds both the footer's back button and the collection-register check
            // further down.
            String proirPage = jspPage.getValue(buff, "proirPage");
            header.setPageTitle(jspPage.getValue(buff, "selectTitle"));
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("返回"), proirPage);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("SelectCusInfo").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // On phones the optional filters start hidden; on PC they use the selectable display
            // mode and a separate template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            // 客户搜索框
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // A default of 500 is set before the request is read.
            search.dataRow().setValue("MaxRecord_", 500);

            // 客户类别
            LinkedHashMap<String, String> objTypeMap = new LinkedHashMap<>();
            // The category filter offers only two choices: the empty key (disabled) and one code
            // (enabled).
            objTypeMap.put("", Lang.as("不启用"));
            var temp = getRequest().getParameter("ObjType_");
            // A missing or blank ObjType_ parameter falls back to the category prefix constant, so
            // the "enabled" choice always has a non-empty key.
            var newType = (temp == null || "".equals(temp.trim())) ? ObjCusType : temp;
            objTypeMap.put(newType, Lang.as("启用"));

            search.addBlock(style.getString(Lang.as("客户分类"), "ObjType_").toMap(objTypeMap)).display(display);

            // 责任业务
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName(Lang.as("责任业务"), "SalesCode_", DialogConfig.showsalesmanDialog())
                        .placeholder(Lang.as("请点击获取责任业务"))).display(display);
            } else {
                // Without the show-all option the salesman field is bound to "salesCode" instead
                // of "SalesCode_", and the buffer is seeded with the current user's code and name
                // so the field starts on the current user.
                search.addBlock(style.getCodeName(Lang.as("责任业务"), "salesCode", DialogConfig.showsalesmanDialog()))
                        .display(display);
                search.buffer().setValue("salesCode", getUserCode());
                search.buffer().setValue("salesCode_name", userList.getName(getUserCode()));
            }

            // 生效状态
            search.addBlock(style.getString(Lang.as("生效状态"), "Final_").toMap("", Lang.as("所有客户")) //
                    .toMap("true", Lang.as("已生效")).toMap("false", Lang.as("未生效"))).display(display);

            // 取价设置
            search.addBlock(style.getString(Lang.as("取价设置"), "OutUPLevel_").toMap("", Lang.as("所有取价")) //
                    .toMap("0", Lang.as("出厂价")).toMap("1", Lang.as("批发价")) //
                    .toMap("2", Lang.as("零售价")).toMap("3", Lang.as("进货价"))).display(display);

            // Saved configuration is loaded before the request is read.
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");

            // 客户分类有上级时，提供返回上级的链接
            UrlMenu urlParent = null;
            String objType = search.dataRow().getString("ObjType_");
            // A category code longer than 4 characters has a parent; the parent code drops the
            // last 4 characters, e.g. "10010002" links back to "1001".
            if (objType != null && !"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("SelectCusInfo?%s=%s&submit=%s", "ObjType_",
                        objType.substring(0, objType.length() - 4), "updateBuff"));
            }

            ServiceSign svr;
            DataRow headIn = new DataRow();
            // The service parameters are built on a copy, so the extra fields set below do not
            // change the form's own row.
            headIn.copyValues(search.dataRow());
            headIn.setValue("Disable_", false);
            // 收款单传递参数处理
            String salesMode = jspPage.getValue(buff, "salesMode");
            // A sales mode of "-2" skips these parameters; otherwise SalesMode_ is always passed,
            // and PayForFast_ only when the prior page name starts with "FrmCollectionRegister".
            if (!"-2".equals(salesMode)) {
                headIn.setValue("SalesMode_", salesMode);
                String payForFast = jspPage.getValue(buff, "payForFast");
                if (proirPage.startsWith("FrmCollectionRegister")) {
                    headIn.setValue("PayForFast_", payForFast);
                }
            }

            // 责任业务
            String salesCode = search.dataRow().getString(ShowAllCus.isOn(this) ? "SalesCode_" : "salesCode");
            // The salesman filter is sent only when a non-empty code was chosen.
            if (!(salesCode == null || "".equals(salesCode))) {
                headIn.setValue("SalesCode_", salesCode);
            }

            String pageno = getRequest().getParameter("pageno");
            String submit = getRequest().getParameter("submit");

            // With neither a submit nor a page number the request is a first visit and only
            // CusViewTop_ is set; any submit or paging sends ObjType_ instead.
            if ((submit == null || "".equals(submit)) && (pageno == null || "".equals(pageno))) {
                // 未提交查询也未翻页
                headIn.setValue("CusViewTop_", true);
            } else {
                // Only the "updateBuff" submit, used by the category links, stores the chosen
                // category in the buffer.
                if ("updateBuff".equals(submit)) {
                    buff.setValue("ObjType_", objType);
                }
                headIn.setValue("ObjType_", objType);
            }

            // Effective customers unless the 生效状态 filter chooses otherwise.
            if (!headIn.exists("Final_")) {
                headIn.setValue("Final_", true);
            }
            // The entrust flag comes from the buffer written by the calling page, not from the
            // form.
            headIn.setValue("IsEntrust_", buff.getBoolean("isEntrust"));
            headIn.setValue("isCrmSearch", true);

            svr = CrmServices.TAppCusInfo.Download.callLocal(this, headIn);
            // On failure the page shows the service message and is returned without a list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 取得客户等级与收款代码
            DataSet levelSet = CrmServices.TAppCusInfo.DownloadLevelCode.callLocal(this).dataOut();
            Map<String, DataRow> map = null;
            // An empty level set leaves map null, and the loop below then leaves Level_ and
            // RepayCode_ untouched.
            if (!levelSet.eof()) {
                // Keys come from CusCode_; Collectors.toMap throws IllegalStateException if one
                // code appears twice, so codes must be unique in this set.
                map = levelSet.records().stream()
                        .collect(Collectors.toMap(item -> item.getString("CusCode_"), item -> item));
            }

            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");
            // Rewinds the cursor so fetch visits every row from the first.
            dataOut.first();
            while (dataOut.fetch()) {
                // Rows whose code starts with the category prefix become links in the "category"
                // box that reload this page on that category, and are deleted so only customers
                // remain for the list.
                if (dataOut.getString("Code_").startsWith(ObjCusType)) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("ShortName_"));
                    url.setUrl(String.format("SelectCusInfo?ObjType_=%s&submit=updateBuff", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");

                    dataOut.delete();
                } else {
                    if (map != null) {
                        // A customer without a level record gets empty strings for both Level_ and
                        // RepayCode_.
                        dataOut.setValue("Level_",
                                map.get(dataOut.getString("Code_")) == null ? ""
                                        : map.get(dataOut.getString("Code_")).getString("Level_"));
                        dataOut.setValue("RepayCode_",
                                map.get(dataOut.getString("Code_")) == null ? ""
                                        : map.get(dataOut.getString("Code_")).getString("RepayCode_"));
                    }
                }
            }
            // The parent link is added after the category links.
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }

            // 指定帐套显示客户全称
            boolean isCustom = "164003".equals(getCorpNo()) || "214009".equals(getCorpNo())
                    || "214015".equals(getCorpNo());
            if (getClient().isPhone()) {
                // 手机
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // The loop above left the cursor at the end, so it is rewound before binding the
                // chunk.
                dataOut.first();
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                {
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(chunkStyle.getIt()); // 行号
                    // The three listed company codes show the full Name_; all others show
                    // ShortName_. The link opens the customer's page in a new tab.
                    block.slot1(chunkCommonStyle.getLinkBothField(dataOut, "", isCustom ? "Name_" : "ShortName_")
                            .url(() -> {
                                UrlRecord urlRecord = new UrlRecord();
                                urlRecord.setSite("CusInfo");
                                urlRecord.putParam("code", dataOut.getString("Code_"));
                                urlRecord.setTarget("_blank");
                                return urlRecord.getUrl();
                            }));

                    String selectTarget = buff.getString("selectTarget");
                    // The select link targets the buffer's selectTarget page with the row's Code_
                    // as "code".
                    block.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord urlRecord = new UrlRecord();
                        urlRecord.setSite(String.format("%s?code=%s", selectTarget, dataOut.getString("Code_")));
                        return urlRecord.getUrl();
                    }).text(Lang.as("选择")));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowNumber(Lang.as("应收账款"), "ARAmount"));
                    // OutUPLevel_ is shown as a label chosen by its value as an index into this
                    // list, 0 through 4.
                    block.slot1(chunkStyle.getRowNumber(Lang.as("取价设置"), "OutUPLevel_")
                            .toList(new String[] { Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"), //
                                    Lang.as("进货价"), Lang.as("会员价") }));

                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getRowString(Lang.as("地址"), "Address_"));
                }
            } else {
                // 电脑
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");

                AbstractField opera = new OperaField(grid).setShortName("");
                // Read once outside the lambda, so every row's link uses the same target page.
                String selectTarget = buff.getString("selectTarget");
                // Each row gets a link of the form "<selectTarget>?code=<Code_>" labelled with the
                // translated "select" text.
                opera.createText((record, html) -> {
                    String cusCode = record.getString("Code_");
                    html.print("<a href=\"%s?code=%s\">%s</a>", selectTarget, cusCode, Lang.as("选择"));
                });

                new ItField(grid);

                // 进入客户编辑
                LinkBothField col1 = new LinkBothField(grid, Lang.as("客户简称"), //
                        isCustom ? "Name_" : "ShortName_", //
                        "VineCorp_", "Level_", "RepayCode_");
                col1.setShortName("");
                col1.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("CusInfo");
                    urlRecord.putParam("code", record.getString("Code_"));
                    urlRecord.setTarget("_blank");
                });

                RadioField col3 = new RadioField(grid, Lang.as("取价设置"), "OutUPLevel_", 4);
                col3.setAlign("center");
                // Same five price labels as the phone view, mapped from OutUPLevel_.
                col3.add(new String[] { Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"), Lang.as("进货价"), Lang.as("会员价") });

                DoubleField col2 = new DoubleField(grid, Lang.as("折扣率"), "Discount_", 3);
                col2.setAlign("center");

                new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");

                DoubleField col6 = new DoubleField(grid, Lang.as("应收账款"), "ARAmount", 4);
                col6.setAlign("center");

                new StringField(grid, Lang.as("联系人"), "Contact_", 4);
                new StringField(grid, Lang.as("联系人手机"), "Mobile_", 5);
                new StringField(grid, Lang.as("电话号码"), "Tel1_", 5);
                new StringField(grid, Lang.as("地址"), "Address_", 12);

                // Rows with an empty Address_ are hidden in the grid.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Address_"))));
                jspPage.add("grid", grid);
            }

            // A message in the result head is shown first; a buffered message below replaces it.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage((dataOut.head().getString("message")));
            }

            String msg = jspPage.getValue(buff, "msg");
            // The buffered message is cleared after being set, so it is shown on one visit only.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Dispatches function calls by id through the base form's default handler.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
