package com.sytenix.cus.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.forms.ui.SupplierLinkBoth;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.passport.RolePassport;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.admin.services.options.user.AllowExportCusInfo;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.docs.MarkdownDoc;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.services.DitengOss;
import site.diteng.common.sign.CrmServices;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "作者甲", name = "作者乙", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm implements SearchBox {

    private static final MultipartFiles.MultipartFileEnum IdFile = MultipartFiles.MultipartFileEnum.file1;
    private static final MultipartFiles.MultipartFileEnum ContractFile = MultipartFiles.MultipartFileEnum.file2;
    private static final MultipartFiles.MultipartFileEnum 客户logo = MultipartFiles.MultipartFileEnum.file3;
    private static final MultipartFiles.MultipartFileEnum 附件 = MultipartFiles.MultipartFileEnum.file4;
    private static final String ObjCusType = "1001";

    public static final String LOGOIMAGE = "logoImage";

    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private UserList userList;

    // 扩展点
    public interface Plugin_TFrmCusInfo_execute extends Plugin {

        /**
         * Called after the built-in grid columns are added and before the grid's user config is
         * loaded; only called when there are rows.
         */
        public void execute_attachSearch(IHandle handle, VuiForm form);

        public void execute_attachGrid(IHandle handle, VuiGrid grid);

    }

    @Autowired
    private DitengOss ditengOss;
    @Autowired
    private ImageConfig imageConfig;
    @Autowired
    private MarkdownDoc markdown;
    @Autowired
    private ServerConfig serverConfig;
    @Autowired
    public CurrencyRate currencyRate;

    public IPage execute() throws ServiceExecuteException, UserNotFindException {
        // Users with this role never see the list; they are sent straight to the edit page.
        RolePassport.RoleEnum role = RolePassport.getRole(this);
        if (RolePassport.RoleEnum.货主 == role) {
            // 如果为货主权限，跳转到编辑界面
            return new RedirectPage(this, "TFrmCusInfo.modify");
        }

        // 界面打开时需要载入的对象
        UICustomPage page = new UICustomPage(this);
        UIFooter footer = page.getFooter();
        page.addScriptFile("js/accounting/FrmAccountingObj.js");

        boolean isClientPhone = this.getClient().isPhone();
        if (isClientPhone) {
            footer.setCheckAllTargetId("checkBoxName");
        }
        // The add button is shown only when the corporation is permitted.
        if (ourInfoList.isPermit(this.getCorpNo())) {
            footer.addButton(Lang.as("增加"), "TFrmCusInfo.append");
        }
        // 打开内存区
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo")) {
            page.addScriptFile("js/base/customer/TFrmCusInfo.js");
            page.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("trPosition();");
            });
            // 根据查询条件读取数据
            DataRow current = new DataRow();
            // The 500-record default is set before readAll, so a MaxRecord_ value in the request
            // replaces it.
            current.setValue("MaxRecord_", 500);

            // 不允许查看全部客户时，默认带入当前用户
            boolean showAllCus = ShowAllCus.isOn(this);
            if (!showAllCus) {
                // Users who may not see all customers get their own name pre-filled. The salesman
                // picker at line 193 is added only when showAllCus is on.
                current.setValue("salesCode_name", userList.getName(getUserCode()));
            }

            /// 表单设计
            VuiForm form = new VuiForm(page.getContent());
            form.buffer(buff);
            form.dataRow(current);
            form.strict(false);
            form.action("TFrmCusInfo");

            SsrFormStyleDefault style = form.defaultStyle();

            int display;
            if (isPhone()) {
                // 手机版默认隐藏
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            form.addBlock(style.getSearchTextButton().field("searchText").maxRecord("MaxRecord_").autofocus(true));

            // 建档日期
            String dateFrom, dateTo;
            // Date filters stay null on phones, because the date range block is only added for
            // other clients and only read back for them.
            dateFrom = dateTo = null;
            if (!this.getClient().isPhone()) {
                form.addBlock(style.getDateRange(Lang.as("建档时间"), "AppDate_From", "AppDate_To")).display(0);
            }

            // 客户类别
            form.addBlock(style.getString(Lang.as("客户类别"), "cusType").dialog("showCusTypeDialog")).display(display);

            // 根据权限管控 选择查看客户经销商分类
            FormStringField cusTypeField = style.getString(Lang.as("分类授权管控"), "objType");
            cusTypeField.toMap("", this.getClient().isPhone() ? Lang.as("不启用分类授权管控") : Lang.as("不启用"));
            String objTypeTemp = page.getValue(buff, "objType");
            // The "enable" option uses the buffered objType as its key, falling back to ObjCusType
            // when nothing is buffered. This keeps a previously saved value selectable.
            cusTypeField.toMap(Utils.isEmpty(objTypeTemp) ? ObjCusType : objTypeTemp, this.getClient().isPhone() ? Lang.as("启用分类授权管控") : Lang.as("启用"));
            form.addBlock(cusTypeField).display(display);

            // 责任业务
            if (showAllCus) {
                form.addBlock(style.getCodeName(Lang.as("责任业务"), "salesCode", DialogConfig.showsalesmanDialog()).placeholder(Lang.as("请点击获取责任业务"))).display(display);
            }

            // 取价设置
            form.addBlock(style.getString(Lang.as("取价设置"), "outUPLevel")
                            .toMap("", Lang.as("所有取价"))
                            .toMap("0", Lang.as("出厂价"))
                            .toMap("1", Lang.as("批发价"))
                            .toMap("2", Lang.as("零售价"))
                            .toMap("3", Lang.as("进货价")))
                    .display(display);

            // 生效状态
            LinkedHashMap<String, String> fnlMap = new LinkedHashMap<>();
            fnlMap.put("", Lang.as("所有客户"));
            fnlMap.put("1", this.getClient().isPhone() ? Lang.as("已生效客户") : Lang.as("已生效"));
            fnlMap.put("0", this.getClient().isPhone() ? Lang.as("未生效客户") : Lang.as("未生效"));
            form.addBlock(style.getString(Lang.as("生效状态"), "fnl")
                            .toMap(fnlMap))
                    .display(display);

            // 使用状态
            form.addBlock(style.getString(Lang.as("使用状态"), "disable")
                            .toMap("0", Lang.as("使用中"))
                            .toMap("1", Lang.as("已停用")))
                    .display(display);

            // 地区
            form.addBlock(style.getString(Lang.as("地区搜索"), "searchArea")
                            .dialog("showAreaDialog")
                            .readonly(true)
                            .placeholder(Lang.as("请点击选择地区")))
                    .display(display);
            // 集团代码
            form.addBlock(style.getString(Lang.as("集团代码"), "GroupCode_"))
                    .display(ViewDisplay.默认隐藏.ordinal());

            // Plugins add their search fields before loadConfig and readAll, so values for those
            // fields are read from the request like the built-in ones.
            List<Plugin_TFrmCusInfo_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmCusInfo_execute.class);
            for (Plugin_TFrmCusInfo_execute plugins : pluginsList) {
                plugins.execute_attachSearch(this, form);
            }

            // User form config is loaded before the request is read. The request values read
            // afterwards fill the same fields.
            form.loadConfig(this);
            // 下面读取数据
            form.readAll(getRequest(), "submit", "search");

            String searchText = current.getString("searchText");
            if (!this.getClient().isPhone()) {
                dateFrom = current.getString("AppDate_From");
                dateTo = current.getString("AppDate_To");
            }
            String cusType = current.getString("cusType"); // 根据客戶属性分类
            String objType = current.getString("objType");// 客戶经销商分类授权管控
            String salesCode = current.getString("salesCode");// 根據責任業務帶出下屬的客戶
            String outUPLevel = current.getString("outUPLevel"); // 根据出货价格类型
            String fnl = current.getString("fnl"); // 生效状态
            String disable = current.getString("disable"); // 使用状态
            if ("".equals(disable)) {
                // 默认查询未停用状态的客户数据
                disable = "0";
            }

            // 判断是否显示导入客户的按钮
            Boolean enableButton = EnableBusiCenterMode.enableButton(this);

            // Effective and undo actions are offered only while listing in-use customers.
            if ("0".equals(disable)) {
                footer.addButton(Lang.as("生效"), "javascript:updateFinish('1')");
                footer.addButton(Lang.as("撤销"), "javascript:updateFinish('0')");
            }
            // 准备调用 service
            DataRow headIn = new DataRow();
            headIn.setValue("SalesMode_", 0);
            headIn.setValue("NotSearchPayee", true);
            headIn.setValue("MaxRecord_", current.getString("MaxRecord_"));
            headIn.setValue("CusSearch", true);

            if (salesCode != null && !"".equals(salesCode)) {
                headIn.setValue("SalesCode_", salesCode);// 根據責任業務帶出下屬的客戶
            }
            if (current.hasValue("sub_corp_no_")) {
                headIn.setValue("sub_corp_no_", current.getString("sub_corp_no_"));
            }

            // 生效状态处理
            if ("0".equals(fnl)) {
                headIn.setValue("Final_", false);
            } else if ("1".equals(fnl)) {
                headIn.setValue("Final_", true);
            }

            // 判断条件
            String pageno = getRequest().getParameter("pageno"); // 翻页
            String submit = getRequest().getParameter("submit"); // 提交
            // Filters below are applied only when the request has a submit or pageno value. A
            // plain first open skips them all and asks for the default top list instead.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // 处理查询条件
                if ("updateBuff".equals(submit)) {
                    // The chosen category control is saved to the buffer only for the "updateBuff"
                    // submit. Line 187 reads it back on later opens to key the "enable" option.
                    buff.setValue("objType", objType);
                }
                if (dateFrom != null && !"".equals(dateFrom)) {
                    headIn.setValue("AppDate_From", dateFrom);
                }
                if (dateTo != null && !"".equals(dateTo)) {
                    headIn.setValue("AppDate_To", dateTo);
                }
                if (cusType != null && !"".equals(cusType)) {
                    headIn.setValue("CusType_", cusType);
                }

                if (!"".equals(outUPLevel)) {
                    // outUPLevel holds one of the select keys "0" to "3", or "" for all price
                    // levels, in which case no filter is sent.
                    headIn.setValue("OutUPLevel_", Integer.parseInt(outUPLevel));
                }
                if (objType != null && !"".equals(objType)) {
                    headIn.setValue("ObjType_", objType);
                }

                // Any value other than "0" searches stopped customers. Empty input was already
                // turned into "0" above, so the default is in-use customers.
                headIn.setValue("Disable_", !"0".equals(disable));
                if (!"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }
                if (!Utils.isEmpty(current.getString("joinFrom"))) {
                    headIn.setValue("JoinDate_From", current.getDatetime("joinFrom"));
                }
                if (!Utils.isEmpty(current.getString("joinTo"))) {
                    headIn.setValue("JoinDate_To", current.getDatetime("joinTo"));
                }
                if (!Utils.isEmpty(current.getString("searchArea"))) {
                    String[] area = current.getString("searchArea").split("/");
                    // The area value is a "/"-separated path of up to three levels. "P/C/D" fills
                    // Area1_, Area2_ and Area3_, "P/C" fills the first two and "P" only Area1_.
                    // Any levels past the third are ignored.
                    if (area.length > 2) {
                        headIn.setValue("Area1_", area[0]);
                        headIn.setValue("Area2_", area[1]);
                        headIn.setValue("Area3_", area[2]);
                    } else if (area.length > 1) {
                        headIn.setValue("Area1_", area[0]);
                        headIn.setValue("Area2_", area[1]);
                    } else {
                        headIn.setValue("Area1_", area[0]);
                    }
                }
            } else {
                // 未提交查询时按首页默认方式查询
                headIn.setValue("CusViewTop_", true);
            }

            // 根据客户档案所属公司进行查询
            if (current.hasValue("CusCorpNo_")) {
                headIn.setValue("CusCorpNo_", current.getString("CusCorpNo_"));
            }

            // 按集团代码进行查询
            if (current.hasValue("GroupCode_")) {
                headIn.setValue("GroupCode_", current.getString("GroupCode_"));
            }
            String subCorpNo = headIn.getString("sub_corp_no_");
            boolean enableBusiCenterMode = EnableBusiCenterMode.isOn(this);

            ServiceSign svr;
            // 业务中心模式时跨公司调用查找所属公司的数据
            if (enableBusiCenterMode && DitengCommon.isServiceCenter(this)) {
                // The remote call is used only when a sub corporation is given and it differs from
                // the current one. An empty or own corp number falls back to the local service
                // below.
                if (!Utils.isEmpty(subCorpNo) && !subCorpNo.equals(this.getCorpNo())) {
                    if (headIn.hasValue("SalesCode_")) {
                        // 将代码转换为手机号码进行传递
                        headIn.setValue("Sales_phone_", userList.get(headIn.getString("SalesCode_")).map(UserInfoEntity::getMobile_).orElse(headIn.getString("SalesCode_")));
                    }
                    // showAllCus is passed explicitly only on the remote call; the local call gets
                    // no such flag in headIn.
                    headIn.setValue("showAllCus", showAllCus);
                    svr = CrmServices.TAppCusInfo.Download.callRemote(new RemoteToken(this, subCorpNo), headIn);
                } else {
                    svr = CrmServices.TAppCusInfo.Download.callLocal(this, headIn);
                }
            } else {
                svr = CrmServices.TAppCusInfo.Download.callLocal(this, headIn);
            }
            // On service failure the page returns with just the message; no list, toolbar or
            // buffered message is added.
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            // The "not found" hint appears only when the request carried a submit parameter and a
            // non-empty search text. Paging alone or an empty search never offers to create a
            // customer.
            if (dataOut.size() == 0 && (submit != null && !"".equals(searchText))) {
                // 查询文本会输出到页面，需转义
                String htmlText = String.valueOf(searchText).replace("&", "&amp;").replace("<", "&lt;")
                        .replace(">", "&gt;").replace("\"", "&quot;");
                // The URL copy is percent-encoded separately from the HTML copy, so a search for
                // "a<b" shows as "a&lt;b" in the text and is passed on as "a%3Cb" in the create
                // link.
                String urlText = URLEncoder.encode(String.valueOf(searchText), StandardCharsets.UTF_8);
                String msg = String.format(Lang.as("找不到【%s】，请重新查询，或直接%s！"), htmlText,
                        String.format("<a href=\"TFrmCusInfo.append?text=%s\">%s</a>", urlText, Lang.as("建立此客户")));
                page.setMessage(msg);
            }

            if (objType != null && !"".equals(objType)) {
                addParentList(page, objType, dataOut);
            }

            UIForm acform = new UIForm(page.getContent());
            acform.setId("form3");
            acform.addHidden("newStatus", "0");
            // The hidden PCode carries ObjCusType to scripts posting form3.
            acform.addHidden("PCode", ObjCusType);
            acform.addHidden("categoryTag", "cus"); // 分类标识

            boolean isServiceCenter = DitengCommon.isServiceCenter(this);
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataOut);

                // 使用ssr区块标记颜色
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();

                // 第一行
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style4.getCheckboxIt("checkBoxName", () -> {
                    return String.format("%s=%s", dataOut.getString("Code_"), dataOut.getString("Final_"));
                }));
                block1.slot1(style5.getLinkBothField(dataOut, "", "ShortName_").url(() -> {
                    var url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("Code_"));
                    if (enableBusiCenterMode) {
                        if (isServiceCenter && !subCorpNo.equals(this.getCorpNo())) {
                            url.putParam("subCorpNo", subCorpNo);
                        }
                    }
                    url.putParam("url", "TFrmCusInfo");
                    return url.getUrl();
                }));
                block1.slot2(style4.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("TFrmCusInfo.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));
                // 第二行
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style5.getCustomString(Lang.as("取价设置"), "OutUPLevel_", () -> {
                    return CusInfoEntity.OutUPLevelEnum.class.cast(dataOut.getEnum("OutUPLevel_", CusInfoEntity.OutUPLevelEnum.class)).title();
                }));
                block2.slot1(style4.getString(Lang.as("主责业务"), "SalesName_").url(() -> {
                    // As in the grid, a blank salesman code yields an empty URL.
                    if (dataOut.getString("SalesCode_").trim().length() > 0) {
                        var url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("SalesCode_"));
                        if (enableBusiCenterMode) {
                            if (isServiceCenter && !subCorpNo.equals(this.getCorpNo())) {
                                url.putParam("subCorpNo", subCorpNo);
                            }
                        }
                        url.setTarget("_blank");
                        return url.getUrl();
                    }
                    return "";
                }));
                block2.slot2(style5.getCustomString(Lang.as("折扣率"), "Discount_", () -> {
                    return String.valueOf(dataOut.getDouble("Discount_"));
                }));
                // 第三行
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style5.getCustomString(Lang.as("期初应收账款"), "InitAmount_", () -> {
                    return String.valueOf(dataOut.getDouble("InitAmount_"));
                }));
                // 应收账款需要有权限查询
                PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
                // On phones the same slot shows the effective status instead when the receivable
                // permission is missing.
                if (ps.isExecute()) {
                    block3.slot1(style4.getString(Lang.as("应收账款"), "ARAmount"));
                } else {
                    block3.slot1(style5.getCustomString(Lang.as("状态"), "Final_", () -> {
                        return dataOut.getBoolean("Final_") ? Lang.as("已生效") : Lang.as("未生效");
                    }));
                }
                block3.slot2(style4.getString(Lang.as("手机"), "Mobile_").url(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmCusCare.append");
                    url.putParam("cusCode", dataOut.getString("Code_"));
                    url.putParam("mobile", dataOut.getString("Mobile_"));
                    return url.getUrl();
                }));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style4.getRowString(Lang.as("地址"), "Address_"));

            } else {
                // The grid is built only when there are rows. The head message below is shown on
                // PC whether or not rows came back.
                if (dataOut.size() > 0) {
                    VuiGrid grid = new VuiGrid(acform);
                    grid.dataSet(dataOut);
                    grid.templateId(this.getClass().getSimpleName() + "_grid");

                    SsrGridStyleDefault style2 = grid.defaultStyle();

                    grid.addBlock(style2.getBoolean(Lang.as("选择"), "checkBoxName", 2).readonly(false).allowCheckedAll(true)
                                    .value(() -> {
                                        // Checkbox value is the customer code and its Final_ value
                                        // joined by "=". The same format is used in the phone
                                        // layout at line 401.
                                        return String.format("%s=%s", dataOut.getString("Code_"), dataOut.getString("Final_"));
                                    }))
                            .option("checkBoxName", "");
                    grid.addBlock(style2.getIt());
                    if (isServiceCenter) {
                        if (!subCorpNo.equals(this.getCorpNo())) {
                            // The sub corporation is stored in the dataset head only when listing
                            // another corporation's customers. It is set before the link column
                            // below is built from this dataset.
                            dataOut.head().setValue("subCorpNo", subCorpNo);
                        }
                    }

                    grid.addBlock(new SupplierLinkBoth(Lang.as("客户简称")).setDataSet(dataOut));
                    grid.addBlock(style2.getString(Lang.as("取价设置"), "OutUPLevel_", 4));
                    if (dataOut.fields().exists("OutUPLevel_")) {
                        // The price level is shown as the enum title rather than the stored value,
                        // and only when the service returned that field.
                        dataOut.fields().get("OutUPLevel_").onGetText(data -> {
                            return data.source().getEnum(data.key(), CusInfoEntity.OutUPLevelEnum.class).title();
                        });
                    }

                    grid.addBlock(style2.getString(Lang.as("主责业务"), "SalesName_", 4).url(() -> {
                        // Rows without a salesman code get an empty URL, so no user link is
                        // rendered.
                        if (dataOut.getString("SalesCode_").trim().length() > 0) {
                            var url = new UrlRecord();
                            url.setSite("UserInfo");
                            url.putParam("code", dataOut.getString("SalesCode_"));
                            if (enableBusiCenterMode) {
                                if (DitengCommon.isServiceCenter(this)) {
                                    if (!subCorpNo.equals(this.getCorpNo()))
                                        url.putParam("subCorpNo", subCorpNo);
                                }
                            }
                            url.setTarget("_blank");
                            return url.getUrl();
                        }
                        return "";
                    }));
                    grid.addBlock(style2.getDouble(Lang.as("折扣率"), "Discount_"));
                    grid.addBlock(style2.getDouble(Lang.as("期初应收账款"), "InitAmount_"));
                    // 应收账款需要有权限查询
                    PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
                    // The receivable amount column needs the acc.ar.manage permission. Without it
                    // the column is simply omitted on PC.
                    if (ps.isExecute()) {
                        grid.addBlock(style2.getDouble(Lang.as("应收账款"), "ARAmount"));
                    }
                    grid.addBlock(style2.getString(Lang.as("状态"), "Final_", 4));
                    if (dataOut.fields().exists("Final_")) {
                        dataOut.fields("Final_").onGetText((data) -> {
                            return data.source().getBoolean("Final_") ? Lang.as("已生效") : Lang.as("未生效");
                        });
                    }
                    grid.addBlock(style2.getString(Lang.as("手机"), "Mobile_", 8));
                    grid.addBlock(style2.getString(Lang.as("电话"), "Tel1_", 7)).display(2);
                    grid.addBlock(style2.getString(Lang.as("所属分类"), "ObjName_", 4)).display(2);
                    grid.addBlock(style2.getString(Lang.as("代发等级"), "AreaLevel_", 4).toMap(site.diteng.common.pdm.forms.ui.TradeZoneEnum.ordinals())).display(2);
                    grid.addBlock(style2.getDatetime(Lang.as("更新时间"), "UpdateDate_")).display(2);
                    grid.addBlock(style2.getString(Lang.as("地址"), "Address_", 20));

                    if (AllowExportCusInfo.isOn(this)) {
                        // The remark column is tied to the export option.
                        grid.addBlock(style2.getString(Lang.as("备注"), "Remark_", 10));
                    }
                    grid.addBlock(style2.getOpera(4)).onCallback("url", () -> {
                        var url = new UrlRecord();
                        url.setSite("TFrmCusInfo.modify");
                        url.putParam("code", dataOut.getString("Code_"));
                        if (enableBusiCenterMode) {
                            if (DitengCommon.isServiceCenter(this)) {
                                if (!subCorpNo.equals(this.getCorpNo())) {
                                    url.putParam("subCorpNo", subCorpNo);
                                }
                            }
                        }
                        return url.getUrl();
                    });
                    // 模板配置
                    grid.template().forEach((ssr) -> ssr.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));

                    // Plugin grid columns are added after the standard ones and before loadConfig,
                    // so user column settings also apply to them.
                    for (Plugin_TFrmCusInfo_execute plugins : pluginsList) {
                        plugins.execute_attachGrid(this, grid);
                    }
                    grid.loadConfig(this);
                    // remove returns true only when the user's column config contains this column.
                    // It is then re-inserted at index 2 and each row's corp_name is filled,
                    // preferring sub_corp_no_ over CorpNo_.
                    if (grid.columns().remove(Lang.as("所属公司"))) {
                        Map<String, String> corpMap = DitengCommon.getCorpMap(this, this.getCorpNo());
                        // 业务中心标识，这里特殊处理下
                        corpMap.put(getCorpNo(), "业务中心");
                        grid.columns().add(2, Lang.as("所属公司"));
                        grid.dataSet().forEach(item -> {
                            if (item.hasValue("sub_corp_no_")) {
                                item.setValue("corp_name", corpMap.get(item.getString("sub_corp_no_")));
                            } else {
                                item.setValue("corp_name", corpMap.get(item.getString("CorpNo_")));
                            }
                        });
                    }

                    // 操作放到列尾
                    if (grid.columns().remove(Lang.as("操作"))) {
                        grid.columns().add(Lang.as("操作"));
                    }

                }
                // 显示提示信息
                if (dataOut.head().exists("message")) {
                    page.setMessage(dataOut.head().getString("message"));
                }

            }

            UIToolbar toolbar = page.getToolBar(this);

            // 帮助
            UISheetHelp section1 = toolbar.getSheetHelp();
            String context = markdown.getContext("/docs/base/FrmCusInfo_subject.md", true);
            section1.addLine(context);
            page.addScriptCode(html -> html.print("initSheetClamp();"));

            // 更多功能
            var section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("客户生日提醒")).setSite("TFrmCusBirthday");

            if (CusMenus.isOrderMenu(this, "TFrmTranOC")) {
                section2.addUrl().setName(Lang.as("代发区域维护")).setSite("FrmTradeZone");
            }

            if (this.isSuperUser()) {
                section2.addUrl().setName(Lang.as("客户地图分布")).setSite("TFrmCusInfo.hotmap");
            }

            section2.addUrl().setName(Lang.as("生成对象代码")).setSite("javascript:appendAll('FrmAccountingObj.appendAll', '0')");

            Plugins.attachMenu(this, section2, "execute", this.getClient().isPhone());
            if (DitengCommon.checkCsmVerify(this)) {
                section2.addUrl().setName(Lang.as("同步客户至云仓")).setSite("javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmCusInfo.syncToCSM','form3',row))");
            }
            // In-use lists get category control, batch stop, import and export. Stopped lists get
            // only batch enable.
            if ("0".equals(disable)) {
                // Category control is offered only when the selected objType begins with
                // ObjCusType.
                if (objType != null && objType.startsWith(ObjCusType)) {
                    section2.addUrl().setName(Lang.as("分类授权管控")).setSite("javascript:postForm('TFrmCusInfo.moveCategory')");
                }
                // FPL 行业不显示批次停用
                if (MyConfig.getOriginal(serverConfig.getIndustry()) != Original.FPL) {
                    section2.addUrl().setName(Lang.as("批次停用")).setSite("javascript:submitForm('form3','1','TFrmCusInfo.batchStopOrEnable')");
                }
                if (enableButton) {
                    var url4 = section2.addUrl();
                    url4.setName(Lang.as("+批次导入客户"));
                    url4.setSite("TFrmCusInfo.importExcel");
                    url4.putParam("objType", objType);
                }
                // Export reuses this query's service id and export key, so the file follows the
                // filters used for the list shown.
                section2.addUrl().setName(Lang.as("导出到文件")).setSite(String.format("javascript:exportExcel('TFrmCusInfo.export?service=%s&exportKey=%s')", svr.id(), svr.getExportKey()));

            } else {
                section2.addUrl().setName(Lang.as("批次启用")).setSite("javascript:submitForm('form3','0','TFrmCusInfo.batchStopOrEnable')");
            }
            // 菜单资料同步设置
            section2.addUrl().setSite("FrmMenuSyncSet").setName("菜单资料同步设置").putParam("menuCode", TFrmCusInfo.class.getSimpleName());
            // 批次操作
            var section3 = new UISheetUrl(toolbar);
            section3.setCaption(Lang.as("批次操作"));

            // The buffered message is shown once and then cleared, so it does not repeat on the
            // next open.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }
}
