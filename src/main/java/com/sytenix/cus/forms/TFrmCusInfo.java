/*
 * Serves the customer archive pages: searching and listing customers, adding and editing them, and
 * managing the records attached to a customer. execute() turns the posted search form into a
 * headIn row for the customer Download service and renders the result as a phone chunk or a PC
 * grid. That call goes to another corp when business-center mode targets a sub-company. append()
 * and modify() read the form, split and geocode the address, and call the Append or Modify
 * service. The other actions handle salespeople, contacts, receiving addresses in Mongo, OSS
 * attachments and logos, channel suppliers, Excel import, access requests and cloud-warehouse
 * sync. Requests share state through per-user MemoryBuffer entries keyed by page name, mostly a
 * "msg" an action writes before redirecting, which the target page shows once and clears.
 */
package com.sytenix.cus.forms;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.local.cn.amap.AMapInfo;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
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
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.phone.Block114;
import cn.cerc.ui.ssr.base.UISsrBlock;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import cn.jiguang.common.utils.StringUtils;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.sytenix.cus.queue.QueueSyncCus;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import jxl.write.WriteException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.forms.ui.SupplierLinkBoth;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.passport.RolePassport;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.admin.services.options.corp.EnableCustomerCare;
import site.diteng.common.admin.services.options.user.AllowExportCusInfo;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusChannelEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.Cussales;
import site.diteng.common.crm.entity.Cussales.CusSalesSource;
import site.diteng.common.crm.entity.Cussales.CusSalesStatus;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.other.option.IObjOption;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.entity.IndustryInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.MyOptionField;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.SearchPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.Vine012Upload;
import site.diteng.common.my.forms.ui.amap.UIHotMap;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.docs.MarkdownDoc;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.other.UIImageList;
import site.diteng.common.my.forms.ui.other.UploadView;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.utils.FileIcon;
import site.diteng.common.my.services.DitengOss;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.my.utils.FileUtils;
import site.diteng.common.pdm.forms.ui.TradeZoneEnum;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.FplServices;
import site.diteng.common.sign.PApiServices;
import site.diteng.common.sign.PApiToken;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.ui.SelectAddressField;
import site.diteng.csp.api.ApiCusApply;
import site.diteng.csp.api.ApiOurInfo;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "作者甲", name = "作者乙", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm implements SearchBox {

    /**
     * Upload-slot aliases: an upload field registered with one of these produces file items whose
     * getFileId() equals it. apply/uploadsImg use IdFile and ContractFile,
     * cusLogoImg/uploadsCusLogoImg use 客户logo, and cusUploadFile/uploadFile use 附件, so each page
     * and its upload handler must name the same slot.
     */
    private static final MultipartFiles.MultipartFileEnum IdFile = MultipartFiles.MultipartFileEnum.file1;
    private static final MultipartFiles.MultipartFileEnum ContractFile = MultipartFiles.MultipartFileEnum.file2;
    private static final MultipartFiles.MultipartFileEnum 客户logo = MultipartFiles.MultipartFileEnum.file3;
    private static final MultipartFiles.MultipartFileEnum 附件 = MultipartFiles.MultipartFileEnum.file4;
    /**
     * Default object-type code. execute offers it as the "enabled" choice of the category filter
     * when nothing is buffered, sends it as the hidden PCode, and shows the category-move link
     * only for objType values that start with it. append() falls back to the same literal when the
     * buffer holds no objType.
     */
    private static final String ObjCusType = "1001";

    /**
     * Equals the key2 value ("logoImage") that the logo methods write on OSS links. cusUploadFile
     * uses it to drop logo rows from the attachment list.
     */
    public static final String LOGOIMAGE = "logoImage";

    /**
     * Corp cache: execute asks it whether the corp may add customers, and modify loads the current
     * corp's entity from it, throwing CorpNotFindException when absent.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * User cache: it supplies display names (the default salesman filter, SalesName_ in the CSM
     * sync) and mobiles (the cross-corp salesman lookup in execute and sales_phone_ in append).
     */
    @Autowired
    private UserList userList;

    // 扩展点
    public interface Plugin_TFrmCusInfo_execute extends Plugin {

        /**
         * Called once per plugin after the built-in search blocks are added and before
         * form.loadConfig/readAll, so blocks a plugin adds are read from the request like the
         * built-in ones.
         */
        public void execute_attachSearch(IHandle handle, VuiForm form);

        /**
         * Called once per plugin only on the PC branch and only when the search returned rows. It
         * runs after the built-in columns and before grid.loadConfig, so the user's column
         * configuration also applies to plugin columns.
         */
        public void execute_attachGrid(IHandle handle, VuiGrid grid);

    }

    /**
     * Gives the common search and date icon URLs used by the append/modify templates, and the host
     * prefix for access-request image URLs in uploadsImg.
     */
    @Autowired
    private DitengOss ditengOss;
    /**
     * Supplies the template-config icon put into each grid template in execute.
     */
    @Autowired
    private ImageConfig imageConfig;
    /**
     * Loads the markdown help text shown in the list page's help sheet.
     */
    @Autowired
    private MarkdownDoc markdown;
    /**
     * Its industry value decides whether the FPL-specific links replace the sales-order links and
     * whether batch stop is offered.
     */
    @Autowired
    private ServerConfig serverConfig;
    /**
     * Supplies the default currency for new or unmenued customers and the currency code→name map
     * used by the forms and by the Excel import check.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * The search list. It builds the search form, reads the request into it, maps the values onto
     * headIn, calls the Download service, renders the rows and fills the toolbar. Filter values
     * only reach headIn when the request carries "submit" or "pageno". Otherwise the service gets
     * CusViewTop_=true for its default first view, plus salesman, Final_, corp and group filters
     * that are always passed.
     */
    public IPage execute() throws ServiceExecuteException, UserNotFindException {
        RolePassport.RoleEnum role = RolePassport.getRole(this);
        // Users with the owner role never see the list; they go straight to the edit page, which
        // finds its customer code through the modify buffer or a modify plugin.
        if (RolePassport.RoleEnum.货主 == role) {
            // 如果为货主权限，跳转到编辑界面
            return new RedirectPage(this, "TFrmCusInfo.modify");
        }

        // 界面打开时需要载入的对象
        UICustomPage page = new UICustomPage(this);
        UIFooter footer = page.getFooter();
        page.addScriptFile("js/accounting/FrmAccountingObj.js");

        // On phones the rows are chunks with checkboxes named checkBoxName, so the footer's
        // check-all is pointed at that name; the PC grid gets its own check-all through
        // allowCheckedAll.
        boolean isClientPhone = this.getClient().isPhone();
        if (isClientPhone) {
            footer.setCheckAllTargetId("checkBoxName");
        }
        // The add button appears only when the corp cache permits this corp; append() still checks
        // the insert permission on its own.
        if (ourInfoList.isPermit(this.getCorpNo())) {
            footer.addButton(Lang.as("增加"), "TFrmCusInfo.append");
        }
        // 打开内存区
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo")) {
            // This buffer key ("TFrmCusInfo") is shared with updateStatus, batchStopOrEnable and
            // syncToCSM, which leave a "msg" here, and with append(), which reads the category
            // stored as objType.
            page.addScriptFile("js/base/customer/TFrmCusInfo.js");
            page.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("trPosition();");
            });
            // 根据查询条件读取数据
            DataRow current = new DataRow();
            // Default row cap for the search, shown in the search text block and passed to the
            // service as MaxRecord_ unless the request overrides it.
            current.setValue("MaxRecord_", 500);

            // 不允许查看全部客户时，默认带入当前用户
            boolean showAllCus = ShowAllCus.isOn(this);
            // Without the show-all option the salesman display field is prefilled with the current
            // user's name, and the salesman picker block below is not added.
            if (!showAllCus) {
                current.setValue("salesCode_name", userList.getName(getUserCode()));
            }

            /// 表单设计
            VuiForm form = new VuiForm(page.getContent());
            // The form is bound to the page buffer; the category filter below reads its current
            // objType from the same buffer via page.getValue.
            form.buffer(buff);
            form.dataRow(current);
            // Non-strict so that request values without a block, such as sub_corp_no_, CusCorpNo_
            // or joinFrom, still land in the data row and can be forwarded.
            form.strict(false);
            form.action("TFrmCusInfo");

            SsrFormStyleDefault style = form.defaultStyle();

            // Phones hide most filters by default and use a separate search template; PC shows
            // them as selectable.
            int display;
            if (isPhone()) {
                // 手机版默认隐藏
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // Search text with the record-cap control attached; autofocus puts the cursor here
            // when the page opens.
            form.addBlock(style.getSearchTextButton().field("searchText").maxRecord("MaxRecord_").autofocus(true));

            // 建档日期
            String dateFrom, dateTo;
            // Both stay null on phones because the date-range block is only added on PC, so no
            // AppDate_ filter is ever sent from a phone.
            dateFrom = dateTo = null;
            if (!this.getClient().isPhone()) {
                form.addBlock(style.getDateRange(Lang.as("建档时间"), "AppDate_From", "AppDate_To")).display(0);
            }

            // 客户类别
            form.addBlock(style.getString(Lang.as("客户类别"), "cusType").dialog("showCusTypeDialog")).display(display);

            // 根据权限管控 选择查看客户经销商分类
            FormStringField cusTypeField = style.getString(Lang.as("分类授权管控"), "objType");
            // The category filter has two options: "" (disabled) and one enabled value. The
            // enabled value is the buffered objType or, when empty, ObjCusType. For example, a
            // buffered "10010002" makes "10010002" the enabled value, so drilling into a
            // sub-category keeps it selectable.
            cusTypeField.toMap("", this.getClient().isPhone() ? Lang.as("不启用分类授权管控") : Lang.as("不启用"));
            String objTypeTemp = page.getValue(buff, "objType");
            cusTypeField.toMap(Utils.isEmpty(objTypeTemp) ? ObjCusType : objTypeTemp, this.getClient().isPhone() ? Lang.as("启用分类授权管控") : Lang.as("启用"));
            form.addBlock(cusTypeField).display(display);

            // 责任业务
            if (showAllCus) {
                // The salesman picker exists only with the show-all option; its code value becomes
                // SalesCode_ in headIn.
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
            // An empty fnl means all customers: neither "0" nor "1" matches below, so Final_ is
            // not sent at all.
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

            // The plugin list is fetched once and reused for the grid hook further down, so both
            // hooks see the same plugins.
            List<Plugin_TFrmCusInfo_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmCusInfo_execute.class);
            for (Plugin_TFrmCusInfo_execute plugins : pluginsList) {
                plugins.execute_attachSearch(this, form);
            }

            // Column configuration is loaded before readAll so the stored layout is in place when
            // the request values are read into the blocks.
            form.loadConfig(this);
            // 下面读取数据
            form.readAll(getRequest(), "submit", "search");

            // Everything below reads from current, which readAll has filled from the request or
            // from the buffered values.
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
            // An empty usage status falls back to "0", so the list shows only active customers
            // unless "1" is chosen.
            if ("".equals(disable)) {
                // 默认查询未停用状态的客户数据
                disable = "0";
            }

            // 判断是否显示导入客户的按钮
            Boolean enableButton = EnableBusiCenterMode.enableButton(this);

            // Effect and revoke buttons are offered only for the active-customer view; the
            // JavaScript handlers come from the page's script files.
            if ("0".equals(disable)) {
                footer.addButton(Lang.as("生效"), "javascript:updateFinish('1')");
                footer.addButton(Lang.as("撤销"), "javascript:updateFinish('0')");
            }
            // 准备调用 service
            DataRow headIn = new DataRow();
            // Fixed service flags for this list: wholesale sales mode, no payee search,
            // customer-search mode, and the row cap from the form.
            headIn.setValue("SalesMode_", 0);
            headIn.setValue("NotSearchPayee", true);
            headIn.setValue("MaxRecord_", current.getString("MaxRecord_"));
            headIn.setValue("CusSearch", true);

            // A chosen salesman narrows the list to that salesman's customers, as the inline note
            // says.
            if (salesCode != null && !"".equals(salesCode)) {
                headIn.setValue("SalesCode_", salesCode);// 根據責任業務帶出下屬的客戶
            }
            // sub_corp_no_ only comes from the request (no block defines it); it later selects a
            // remote call and the subCorpNo links.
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
            // Filters apply only on a submitted search or a page change; a first visit falls to
            // the else branch and asks for the default view.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // 处理查询条件
                if ("updateBuff".equals(submit)) {
                    // The category links from addParentList post submit=updateBuff, which stores
                    // the chosen objType in the buffer. The next visit's category filter and
                    // append() then default to it.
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

                // outUPLevel is sent as an int. The form offers "0" to "3" or "" for all, and
                // Integer.parseInt throws NumberFormatException on anything else that is not
                // blank.
                if (!"".equals(outUPLevel)) {
                    headIn.setValue("OutUPLevel_", Integer.parseInt(outUPLevel));
                }
                if (objType != null && !"".equals(objType)) {
                    headIn.setValue("ObjType_", objType);
                }

                // Disable_ is a boolean: "0" gives false (active), any other value gives true.
                headIn.setValue("Disable_", !"0".equals(disable));
                if (!"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }
                // joinFrom/joinTo have no search block; they are forwarded as datetimes only when
                // the request carries them.
                if (!Utils.isEmpty(current.getString("joinFrom"))) {
                    headIn.setValue("JoinDate_From", current.getDatetime("joinFrom"));
                }
                if (!Utils.isEmpty(current.getString("joinTo"))) {
                    headIn.setValue("JoinDate_To", current.getDatetime("joinTo"));
                }
                if (!Utils.isEmpty(current.getString("searchArea"))) {
                    // The area text is split on "/" into up to three levels. "广东/深圳/南山" sets
                    // Area1_..Area3_, "广东/深圳" sets Area1_ and Area2_, and "广东" sets only Area1_;
                    // parts past the third are ignored.
                    String[] area = current.getString("searchArea").split("/");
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
                // Forwarded whether or not a search was submitted, so a link carrying CusCorpNo_
                // always narrows the list.
                headIn.setValue("CusCorpNo_", current.getString("CusCorpNo_"));
            }

            // 按集团代码进行查询
            if (current.hasValue("GroupCode_")) {
                headIn.setValue("GroupCode_", current.getString("GroupCode_"));
            }
            // Empty unless the request named a sub-company; the link builders below compare it
            // with the current corp.
            String subCorpNo = headIn.getString("sub_corp_no_");
            boolean enableBusiCenterMode = EnableBusiCenterMode.isOn(this);

            ServiceSign svr;
            // 业务中心模式时跨公司调用查找所属公司的数据
            if (enableBusiCenterMode && DitengCommon.isServiceCenter(this)) {
                if (!Utils.isEmpty(subCorpNo) && !subCorpNo.equals(this.getCorpNo())) {
                    if (headIn.hasValue("SalesCode_")) {
                        // 将代码转换为手机号码进行传递
                        headIn.setValue("Sales_phone_", userList.get(headIn.getString("SalesCode_")).map(UserInfoEntity::getMobile_).orElse(headIn.getString("SalesCode_")));
                    }
                    // The remote service cannot read the local show-all option, so it is passed
                    // along explicitly.
                    headIn.setValue("showAllCus", showAllCus);
                    svr = CrmServices.TAppCusInfo.Download.callRemote(new RemoteToken(this, subCorpNo), headIn);
                } else {
                    svr = CrmServices.TAppCusInfo.Download.callLocal(this, headIn);
                }
            } else {
                svr = CrmServices.TAppCusInfo.Download.callLocal(this, headIn);
            }
            // A failed download ends the request with only the message; no grid, toolbar or batch
            // links are built.
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            // The "not found, create it" hint appears only when nothing came back, the request
            // carried submit, and the search text was non-empty. A paging-only request never shows
            // it.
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

            // When a category is selected, category rows are moved out of dataOut into a
            // navigation bar before the rows are rendered.
            if (objType != null && !"".equals(objType)) {
                addParentList(page, objType, dataOut);
            }

            // form3 wraps the rows, so the toolbar's batch actions (updateFinish, batch
            // stop/enable, CSM sync) post the checked checkBoxName values together with these
            // hidden fields; updateStatus reads newStatus from here.
            UIForm acform = new UIForm(page.getContent());
            acform.setId("form3");
            acform.addHidden("newStatus", "0");
            acform.addHidden("PCode", ObjCusType);
            acform.addHidden("categoryTag", "cus"); // 分类标识

            // Evaluated once and captured by the phone link lambdas; the PC lambdas call
            // isServiceCenter again per row.
            boolean isServiceCenter = DitengCommon.isServiceCenter(this);
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataOut);

                // 使用ssr区块标记颜色
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();

                // 第一行
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                // Each checkbox value is "Code=Final", for example "C001=true". updateStatus
                // compares the part after "=" with the requested state, while batchStopOrEnable
                // and syncToCSM keep only the part before it.
                block1.slot0(style4.getCheckboxIt("checkBoxName", () -> {
                    return String.format("%s=%s", dataOut.getString("Code_"), dataOut.getString("Final_"));
                }));
                // Links to the customer detail page. subCorpNo is added only in business-center
                // mode from the service centre when the list came from another corp, so the detail
                // page reads the same corp's data.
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
                // Edit link per row, with the same subCorpNo rule so modify() downloads the
                // customer remotely and shows it read-only.
                block1.slot2(style4.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("TFrmCusInfo.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    if (enableBusiCenterMode && isServiceCenter && !subCorpNo.equals(this.getCorpNo()))
                        url.putParam("subCorpNo", subCorpNo);
                    return url.getUrl();
                }));
                // 第二行
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style5.getCustomString(Lang.as("取价设置"), "OutUPLevel_", () -> {
                    // Shows the price-level enum title instead of its stored ordinal.
                    return dataOut.getEnum("OutUPLevel_", CusInfoEntity.OutUPLevelEnum.class).title();
                }));
                block2.slot1(style4.getString(Lang.as("主责业务"), "SalesName_").url(() -> {
                    // Rows without a salesman code get an empty URL, so the name renders without a
                    // link.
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
                if (ps.isExecute()) {
                    block3.slot1(style4.getString(Lang.as("应收账款"), "ARAmount"));
                } else {
                    block3.slot1(style5.getCustomString(Lang.as("状态"), "Final_", () -> {
                        return dataOut.getBoolean("Final_") ? Lang.as("已生效") : Lang.as("未生效");
                    }));
                }
                // Tapping the mobile number opens a new customer-care entry prefilled with this
                // customer's code and mobile.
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
                // The PC grid is built only when there are rows; an empty result leaves just the
                // message.
                if (dataOut.size() > 0) {
                    VuiGrid grid = new VuiGrid(acform);
                    grid.dataSet(dataOut);
                    grid.templateId(this.getClass().getSimpleName() + "_grid");

                    SsrGridStyleDefault style2 = grid.defaultStyle();

                    grid.addBlock(style2.getBoolean(Lang.as("选择"), "checkBoxName", 2).readonly(false).allowCheckedAll(true)
                                    .value(() -> {
                                        return String.format("%s=%s", dataOut.getString("Code_"), dataOut.getString("Final_"));
                                    }))
                            .option("checkBoxName", "");
                    grid.addBlock(style2.getIt());
                    if (isServiceCenter) {
                        if (!subCorpNo.equals(this.getCorpNo())) {
                            // The subCorpNo goes into the dataset head before SupplierLinkBoth is
                            // given dataOut on the next line, so the name link can carry the
                            // sub-company.
                            dataOut.head().setValue("subCorpNo", subCorpNo);
                        }
                    }

                    grid.addBlock(new SupplierLinkBoth(Lang.as("客户简称")).setDataSet(dataOut));
                    grid.addBlock(style2.getString(Lang.as("取价设置"), "OutUPLevel_", 4));
                    // The price level is rendered as the enum title through the field's text hook,
                    // since the grid column itself is a plain string.
                    if (dataOut.fields().exists("OutUPLevel_")) {
                        dataOut.fields().get("OutUPLevel_").onGetText(data -> {
                            return data.source().getEnum(data.key(), CusInfoEntity.OutUPLevelEnum.class).title();
                        });
                    }

                    // Same rule as the phone chunk: no salesman code means no link, and a
                    // sub-company adds subCorpNo.
                    grid.addBlock(style2.getString(Lang.as("主责业务"), "SalesName_", 4).url(() -> {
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
                    // Receivables are shown only with acc.ar.manage execute rights; unlike the
                    // phone view, nothing replaces the column when the right is missing.
                    if (ps.isExecute()) {
                        grid.addBlock(style2.getDouble(Lang.as("应收账款"), "ARAmount"));
                    }
                    grid.addBlock(style2.getString(Lang.as("状态"), "Final_", 4));
                    // Final_ renders as effective/not effective through the field text hook.
                    if (dataOut.fields().exists("Final_")) {
                        dataOut.fields("Final_").onGetText((data) -> {
                            return data.source().getBoolean("Final_") ? Lang.as("已生效") : Lang.as("未生效");
                        });
                    }
                    grid.addBlock(style2.getString(Lang.as("手机"), "Mobile_", 8));
                    grid.addBlock(style2.getString(Lang.as("电话"), "Tel1_", 7)).display(2);
                    grid.addBlock(style2.getString(Lang.as("所属分类"), "ObjName_", 4)).display(2);
                    // Display values come from the trade-zone ordinal map, so a stored ordinal
                    // appears as its name.
                    grid.addBlock(style2.getString(Lang.as("代发等级"), "AreaLevel_", 4).toMap(site.diteng.common.pdm.forms.ui.TradeZoneEnum.ordinals())).display(2);
                    grid.addBlock(style2.getDatetime(Lang.as("更新时间"), "UpdateDate_")).display(2);
                    grid.addBlock(style2.getString(Lang.as("地址"), "Address_", 20));

                    // Remarks are shown only when the export option is on for this user.
                    if (AllowExportCusInfo.isOn(this)) {
                        grid.addBlock(style2.getString(Lang.as("备注"), "Remark_", 10));
                    }
                    // The edit link is produced per row by the url callback, with subCorpNo added
                    // under the same business-center rule.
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

                    for (Plugin_TFrmCusInfo_execute plugins : pluginsList) {
                        plugins.execute_attachGrid(this, grid);
                    }
                    // User column settings are applied after the built-in and plugin columns exist
                    // and before the corp and operation columns are moved.
                    grid.loadConfig(this);
                    // The corp column is filled only if the loaded configuration contains it. It
                    // is then moved to position 2 and given corp_name, taken from sub_corp_no_
                    // when present and CorpNo_ otherwise. The current corp maps to "业务中心", so for
                    // corp A the rows show "业务中心" rather than A's own name.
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
            // The help text comes from a markdown document; initSheetClamp lets the help sheet
            // collapse long content.
            String context = markdown.getContext("/docs/base/FrmCusInfo_subject.md", true);
            section1.addLine(context);
            page.addScriptCode(html -> html.print("initSheetClamp();"));

            // 更多功能
            var section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("客户生日提醒")).setSite("TFrmCusBirthday");

            // The trade-zone link appears only if the corp has the order menu for TFrmTranOC.
            if (CusMenus.isOrderMenu(this, "TFrmTranOC")) {
                section2.addUrl().setName(Lang.as("代发区域维护")).setSite("FrmTradeZone");
            }

            if (this.isSuperUser()) {
                section2.addUrl().setName(Lang.as("客户地图分布")).setSite("TFrmCusInfo.hotmap");
            }

            // Runs the accounting-object generator over the checked rows through a script function
            // from FrmAccountingObj.js.
            section2.addUrl().setName(Lang.as("生成对象代码")).setSite("javascript:appendAll('FrmAccountingObj.appendAll', '0')");

            Plugins.attachMenu(this, section2, "execute", this.getClient().isPhone());
            // The CSM sync link first opens a cloud-warehouse corp picker, then posts form3 with
            // the chosen corp to syncToCSM.
            if (DitengCommon.checkCsmVerify(this)) {
                section2.addUrl().setName(Lang.as("同步客户至云仓")).setSite("javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmCusInfo.syncToCSM','form3',row))");
            }
            // Links depend on the usage filter. The active view offers category control, batch
            // stop, import and export; the stopped view offers only batch enable.
            if ("0".equals(disable)) {
                if (objType != null && objType.startsWith(ObjCusType)) {
                    section2.addUrl().setName(Lang.as("分类授权管控")).setSite("javascript:postForm('TFrmCusInfo.moveCategory')");
                }
                // FPL 行业不显示批次停用
                if (MyConfig.getOriginal(serverConfig.getIndustry()) != Original.FPL) {
                    section2.addUrl().setName(Lang.as("批次停用")).setSite("javascript:submitForm('form3','1','TFrmCusInfo.batchStopOrEnable')");
                }
                // The import link carries the current objType, so imported customers land in the
                // selected category.
                if (enableButton) {
                    var url4 = section2.addUrl();
                    url4.setName(Lang.as("+批次导入客户"));
                    url4.setSite("TFrmCusInfo.importExcel");
                    url4.putParam("objType", objType);
                }
                // The export link carries this search's service id and export key, so the export
                // replays the same query through ExportExcelQueue.
                section2.addUrl().setName(Lang.as("导出到文件")).setSite(String.format("javascript:exportExcel('TFrmCusInfo.export?service=%s&exportKey=%s')", svr.id(), svr.getExportKey()));

            } else {
                section2.addUrl().setName(Lang.as("批次启用")).setSite("javascript:submitForm('form3','0','TFrmCusInfo.batchStopOrEnable')");
            }
            // 菜单资料同步设置
            section2.addUrl().setSite("FrmMenuSyncSet").setName("菜单资料同步设置").putParam("menuCode", TFrmCusInfo.class.getSimpleName());
            // 批次操作
            var section3 = new UISheetUrl(toolbar);
            section3.setCaption(Lang.as("批次操作"));

            // A message left by a redirecting action is shown once, then cleared so a refresh does
            // not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Builds a category navigation bar and strips category rows out of the list. The parent is
     * objType minus its last four characters; "100100020003" goes up to "10010002". Codes of four
     * or fewer characters have no parent and get no back link. Every row whose Code_ starts with
     * "1001" becomes a link and is deleted from dataOut.
     */
    private void addParentList(UICustomPage page, String objType, DataSet dataOut) {
        String urlParent;
        if (objType.length() > 4)
            urlParent = objType.substring(0, objType.length() - 4);
        else
            urlParent = "1001";

        LinkedHashMap<String, String> categoryMap = new LinkedHashMap<>();
        if (objType.length() > 4)
            categoryMap.put(urlParent, Lang.as("返回上级"));
        // 将以1001开头的分类移入分类导航，并从数据集中删除
        while (dataOut.fetch()) {
            if (dataOut.getString("Code_").startsWith("1001")) {
                categoryMap.put(dataOut.getString("Code_"), dataOut.getString("ShortName_"));
                dataOut.delete();
            }
        }

        // Each map entry becomes a link back to this page with objType and submit=updateBuff,
        // which makes execute store the chosen category in the buffer.
        UISsrBlock block = new UISsrBlock(page.getContent(),
                "                    <div role=\"group\" id=\"category\">\n    ${map.begin}\n    <a style=\"padding-right:1.5em;\"\n        href=\"TFrmCusInfo?objType=${map.key}&submit=updateBuff\">${map.value}</a>\n    ${map.end}\n</div>");

        // 渲染
        block.block().toMap(categoryMap);
    }

    /**
     * Category moves, object appends and deletes are delegated to a TFrmMoveCategory bean obtained
     * for this handle, which renders the result.
     */
    public IPage moveCategory() throws Exception {
        TFrmMoveCategory obj = Application.getBean(this, TFrmMoveCategory.class);
        return obj.execute();
    }

    public IPage appendCusObject() {
        TFrmMoveCategory obj = Application.getBean(this, TFrmMoveCategory.class);
        return obj.appendCusObject();
    }

    public IPage deleteCusObject() {
        TFrmMoveCategory obj = Application.getBean(this, TFrmMoveCategory.class);
        return obj.deleteCusObject();
    }

    /**
     * Sets or revokes the effective flag for the checked customers in one service call. If any
     * checked row is already in the requested state, the whole batch is refused. With newStatus
     * "1", a checked "C01=true" returns the "already effective" message and changes nothing, even
     * if other rows qualify.
     */
    public IPage updateStatus() {
        String[] cusCodes = getRequest().getParameterValues("checkBoxName");
        String newStatus = getRequest().getParameter("newStatus");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo")) {
            // With no selection only a message is stored; the redirect leaves the list in its
            // default view.
            if (cusCodes == null || cusCodes.length == 0) {
                buff.setValue("msg", Lang.as("您未选中任何一个客户，请您先选择一个客户再执行生效或者撤销！"));
                return new RedirectPage(this, "TFrmCusInfo");
            }

            DataSet dataIn = new DataSet();
            for (String cusCode : cusCodes) {
                // Each value is "Code=Final" as produced by the list's checkbox; arr[1] is "true"
                // or "false".
                String[] arr = cusCode.split("=");
                if ("true".equals(arr[1]) && "1".equals(newStatus)) {
                    buff.setValue("msg", Lang.as("不允许重复生效已生效的客户资料！"));
                    return new RedirectPage(this, "TFrmCusInfo");
                }
                if ("false".equals(arr[1]) && "0".equals(newStatus)) {
                    buff.setValue("msg", Lang.as("不允许重复撤销未生效的客户资料！"));
                    return new RedirectPage(this, "TFrmCusInfo");
                }

                dataIn.append().setValue("Code_", arr[0]).setValue("Final_", "1".equals(newStatus));
            }

            // 批量调用接口执行生效/取消操作
            ServiceSign svr;
            // All checked customers go in one dataset, so the service applies the change to the
            // whole batch in one call.
            svr = CrmServices.TAppCusInfo.update_CusInfo.callLocal(this, dataIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                // Both outcomes redirect with submit=true so the list reruns the search instead of
                // showing the default view.
                return new RedirectPage(this, "TFrmCusInfo?submit=true");
            }

            if ("1".equals(newStatus))
                buff.setValue("msg", Lang.as("执行生效操作成功！"));
            else
                buff.setValue("msg", Lang.as("执行撤销操作成功！"));
        }

        return new RedirectPage(this, "TFrmCusInfo?submit=true");
    }

    public IPage registResbusiness() throws CusNotFindException, DataQueryException {
        // Lists the salesmen responsible for one customer. The customer code is read through the
        // page buffer, so deleteSales, which writes to the same buffer key and redirects here
        // without parameters, returns to the same customer and its message is shown.
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("责任业务主要用于设置指定的业务人员管理客户，便于业务上的分类和管理"));

        // 其它相关地址
        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url1 = section1.addUrl();
        url1.setName(Lang.as("主责业务统计"));
        url1.setSite("TSchCurrentSale04");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.registResbusiness")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCusInfo.modify?code=" + cusCode, Lang.as("修改客户资料"));
            header.setPageTitle(Lang.as("设置授权和主责业务"));

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            // The add button passes the customer code on to appendSales, which reads it into its
            // own buffer.
            footer.addButton(Lang.as("增加"), String.format("TFrmCusInfo.appendSales?code=%s", cusCode));

            ServiceSign svr;
            svr = PdmServices.SvrCusSales.download.callLocal(this, DataRow.of("CusCode", cusCode));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            // An empty list only sets a notice; the grid or chunk is still built, just without
            // rows.
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("该客户当前还没有责任业务！"));
            }
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                var style4 = chunk.defaultStyle();
                var style5 = new SsrChunkStyleCommon();
                var headBlock = new VuiBlock310101(chunk);
                headBlock.slot0(style4.getNumber("", "Level_"));
                headBlock.slot1(style5.getCustomString("", "SalesName_", () -> {
                    UIUrl url = new UIUrl();
                    url.setText(dataOut.getString("SalesName_"));
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("SalesCode_"));
                    return url.toString();
                }));
                headBlock.slot2(style5.getCustomString("", "status_", () -> {
                    UIUrl url = new UIUrl();
                    url.setText(Lang.as("删除"));
                    url.setHintMsg(Lang.as("是否确认删除？"));
                    url.setSite("TFrmCusInfo.deleteSales");
                    url.putParam("salesCode", dataOut.getString("SalesCode_"));
                    url.putParam("cusCode", dataOut.getString("CusCode_"));
                    return url.toString();
                }));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(style5.getCustomRowString(Lang.as("状态"), "Status_", () -> {
                    // Authorised status is coloured green and stopped status red; any other status
                    // keeps the default style.
                    var cusStatus = dataOut.getEnum("Status_", Cussales.CusSalesStatus.class);
                    var cssStyle = "";
                    if (CusSalesStatus.已授权 == cusStatus)
                        cssStyle = "color: green;display: inline-block;";
                    else if (CusSalesStatus.已停用 == cusStatus)
                        cssStyle = "color: red;display: inline-block;";
                    UISpan span = new UISpan();
                    span.setText(cusStatus.name());
                    span.setCssStyle(cssStyle);
                    return span.toString();
                }));
                // Source_ is numeric and is shown through the CusSalesSource value list.
                block3.slot1(style4.getNumber("", "Source_").toList(CusSalesSource.values()));

                var block4 = new VuiBlock2101(chunk);
                block4.slot0(style4.getString(Lang.as("更新人员"), "UpdateName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("UpdateUser_"));
                    return url.getUrl();
                }));
                block4.slot1(style4.getString("", "UpdateDate_"));

                var block5 = new VuiBlock2101(chunk);
                block5.slot0(style4.getString(Lang.as("建档人员"), "AppName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("AppUser_"));
                    return url.getUrl();
                }));
                block5.slot1(style4.getString("", "AppDate_"));
            } else {
                // On PC the rows go into a configurable grid with its own template id, loaded with
                // the user's column settings at the end.
                var grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");
                grid.dataSet(dataOut);
                var defaultStyle = grid.defaultStyle();
                var style2 = new SsrGridStyleCommon();

                grid.addBlock(defaultStyle.getString(Lang.as("层级"), "Level_", 4));
                grid.addBlock(defaultStyle.getNumber(Lang.as("类型"), "Source_", 5).toList(CusSalesSource.values()));
                grid.addBlock(defaultStyle.getString(Lang.as("账号"), "SalesName_", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("SalesCode_"));
                    return url.getUrl();
                }));
                grid.addBlock(style2.getCustomString(Lang.as("状态"), "Status_", () -> {
                    var cusStatus = dataOut.getEnum("Status_", Cussales.CusSalesStatus.class);
                    var cssStyle = "";
                    if (CusSalesStatus.已授权 == cusStatus)
                        cssStyle = "color: white;background-color: green;display: inline-block;";
                    else if (CusSalesStatus.已停用 == cusStatus)
                        cssStyle = "color: white;background-color: red;display: inline-block;";
                    var span = new UISpan();
                    span.setText(cusStatus.name());
                    span.setCssStyle(cssStyle);
                    return span.toString();
                }, 5));
                grid.addBlock(defaultStyle.getString(Lang.as("更新人员"), "UpdateName", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("UpdateUser_"));
                    return url.getUrl();
                }));
                grid.addBlock(defaultStyle.getDatetime(Lang.as("更新日期"), "UpdateDate_"));
                grid.addBlock(defaultStyle.getString(Lang.as("建档人员"), "AppName", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("AppUser_"));
                    return url.getUrl();
                }));
                grid.addBlock(defaultStyle.getDatetime(Lang.as("建档日期"), "AppDate_"));
                // The delete link asks for confirmation and sends salesman and customer codes to
                // deleteSales.
                grid.addBlock(style2.getCustomString(Lang.as("操作"), "opear", () -> {
                    UIUrl url = new UIUrl();
                    url.setText(Lang.as("删除"));
                    url.setHintMsg(Lang.as("是否确认删除？"));
                    url.setSite("TFrmCusInfo.deleteSales");
                    url.putParam("salesCode", dataOut.getString("SalesCode_"));
                    url.putParam("cusCode", dataOut.getString("CusCode_"));
                    return url.toString();
                }, 2));
                grid.loadConfig(this);
            }
            // Messages left by deleteSales under this buffer key are shown once here.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage appendSales() throws WorkingException {
        // Adds one responsible salesman to a customer. The proposed level is one above the highest
        // of the request's "level" and the existing Level_ values: with levels 1 and 2 on file the
        // form shows 3. After a successful save the level is advanced again so several salesmen
        // can be entered in a row.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.addLeftMenu("TFrmCusInfo.registResbusiness", Lang.as("设置责任业务"));
        header.setPageTitle(Lang.as("增加责任业务"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("增加责任业务"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.appendSales")) {
            // registResbusiness links here with code=…, which is kept in this page's buffer for
            // the follow-up post.
            String cusCode = jspPage.getValue(buff, "code");
            ServiceSign cusSales = PdmServices.SvrCusSales.download.callLocal(this, DataRow.of("CusCode", cusCode));
            if (cusSales.isFail()) {
                return jspPage.setMessage(cusSales.message());
            }

            DataSet ds = cusSales.dataOut();
            // A missing or non-numeric level parameter counts as 0, so the scan below decides.
            int level = Utils.strToIntDef(getRequest().getParameter("level"), 0);

            // The cursor is reset before scanning so every existing row is compared.
            ds.first();
            while (ds.fetch()) {
                if (ds.getInt("Level_") > level)
                    level = ds.getInt("Level_");
            }

            // 表单部份
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusInfo.appendSales");
            form.setId("appendSales");

            StringField fdLevel = new StringField(form, Lang.as("层级"), "Level_");
            fdLevel.setShowStar(true);
            form.current().setValue(fdLevel.getField(), level + 1);

            CodeNameField fdSalesCode = new CodeNameField(form, Lang.as("业务人员"), "SalesCode_");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            fdSalesCode.setReadonly(true);

            StringField fdRemark = new StringField(form, Lang.as("备注"), "Remark_");
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // Without "opera" the request is just opening the form, so nothing is validated or
            // saved.
            if (getRequest().getParameter("opera") == null)
                return jspPage;

            // The salesman code is read from the raw request parameter, not from the form row.
            String salesCode = getRequest().getParameter("SalesCode_");
            String remark = fdRemark.getString();
            level = fdLevel.getInt();
            // Checks run in order: level 0, then an empty salesman, then a salesman already on the
            // list (found with ds.locate). The first hit returns the form with its message.
            if (level == 0) {
                jspPage.setMessage(Lang.as("业务人员的层级不能为空！"));
                return jspPage;
            } else if (Utils.isEmpty(salesCode)) {
                jspPage.setMessage(Lang.as("业务人员不能为空，请您选择一个业务人员！"));
                return jspPage;
            } else if (ds.locate("SalesCode_", salesCode)) {
                jspPage.setMessage(Lang.as("您已添加过该业务人员，无需重复添加！"));
                return jspPage;
            }

            DataSet dataIn = new DataSet();
            // Head status_ 1 is sent with the new row; Source_ marks it as added by a salesman.
            dataIn.head().setValue("status_", 1);
            dataIn.append().setValue("CusCode_", cusCode).setValue("Level_", level).setValue("SalesCode_", salesCode)
                    .setValue("Source_", CusSalesSource.业务人员).setValue("Remark_", remark);

            ServiceSign svr = PdmServices.SvrCusSales.append.callLocal(this, dataIn);
            if (!svr.isFail()) {
                // Only after a successful save is the level field bumped, so a failed save keeps
                // the entered level.
                form.current().setValue(fdLevel.getField(), level + 1);
                jspPage.setMessage(Lang.as("业务人员添加成功，您可以继续添加或返回！"));
            } else {
                return jspPage.setMessage(svr.message());
            }
        }
        return jspPage;
    }

    public IPage deleteSales() throws WorkingException {
        // Deletes one salesman link and returns to the list. The message goes into the
        // registResbusiness buffer and is HTML-escaped because that page renders it as markup.
        String salesCode = getRequest().getParameter("salesCode");
        String cusCode = getRequest().getParameter("cusCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.registResbusiness")) {
            ServiceSign svr = PdmServices.SvrCusSales.delete.callLocal(this,
                    DataRow.of("CusCode_", cusCode, "SalesCode_", salesCode));
            if (svr.isFail()) {
                buff.setValue("msg", escapeHtml(svr.message()));
                return new RedirectPage(this, "TFrmCusInfo.registResbusiness");
            }
            buff.setValue("msg", String.format(Lang.as("责任业务%s删除成功！"), escapeHtml(salesCode)));
        }
        return new RedirectPage(this, "TFrmCusInfo.registResbusiness");
    }

    public IPage append() throws WorkingException, ServiceExecuteException, DataValidateException, UserNotFindException {
        // Add-customer page. It renders the template form, then on a submit fills system fields,
        // splits the area path and validates. It then geocodes, calls Append (possibly replaced by
        // plugins) and redirects to modify() with the new code. A duplicate-customer failure goes
        // to the confirmation page instead.
        var page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("增加客户资料"));
        var toolbar = page.getToolBar(this);
        UISheetHelp uiSheetHelp = new UISheetHelp(toolbar);
        uiSheetHelp.addLine(
                Lang.as("带 * 号的栏位为必填项，关键栏位有给出相应的说明，如有疑问请点击栏位后面的问号按钮"));

        UISheetUrl uiSheetUrl = new UISheetUrl(toolbar);
        UrlRecord url = uiSheetUrl.addUrl();
        url.setName(Lang.as("信用额度设置"));
        url.setSite("TFrmCusCreditLimit");

        url = uiSheetUrl.addUrl();
        url.setName(Lang.as("未下单客户榜"));
        url.setSite("TSchDistributor_5");

        url = uiSheetUrl.addUrl();
        url.setName(Lang.as("销售客户统计"));
        url.setSite("TSchCurrentSale05");


        // When business-center mode is on and this corp is a child corp, the page only shows the
        // message; customers must be added from the business centre.
        if (EnableBusiCenterMode.isOn(this) && new CompanyGroupInfo(this).isChildCorp()) {
            // 若业务中心启用且登录的是分公司，提示
            return page.setMessage(Lang.as("添加客户请登录业务中心账号"));
        }

        // The current user must be in the cache; their mobile is sent as sales_phone_ with the new
        // customer.
        UserInfoEntity userinfo = userList.get(getUserCode())
                .orElseThrow(() -> new UserNotFindException(getUserCode()));
        // Uses the list's buffer so the category chosen in execute (objType) is inherited by the
        // new customer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo")) {
            page.addScriptFile("js/area/BaseArea.js");
            page.addScriptFile("js/base/TFrmCusInfo_modify-2.js");
            page.addScriptCode(html -> html.print("page_main();"));
            // Without insert rights the message is left for the list page and the user is sent
            // back there.
            if (!SecurityPolice.check(this, "sell.base.manage", "insert")) {
                buff.setValue("msg", Lang.as("您没有增加权限，请您与管理员联系！"));
                return new RedirectPage(this, "TFrmCusInfo");
            }
            // 加载省份地区数组
            BaseArea baseArea = Application.getBean(this, BaseArea.class);
            CompanyGroupInfo group = new CompanyGroupInfo(this);

            // Defaults for a new customer: tax rate 0, discount 1, opening receivable 0, price
            // level 1.
            DataRow row = new DataRow();
            row.setValue("TaxRate_", 0);
            row.setValue("Discount_", 1);
            row.setValue("InitAmount_", 0);
            row.setValue("OutUPLevel_", 1);
            VuiForm ssrform = new VuiForm(page.getPageContent(), new TFrmCusInfo_html().append());

            row.setValue("Currency_", currencyRate.getDefaultCurrency(this));// 默认币别
            // NotGroup is true when this corp is not a group parent.
            row.setValue("NotGroup", !group.isGroupCorp());// 不是父公司为true

            ssrform.strict(false);
            // The province list is emitted by the 省份 block's HTML hook from BaseArea's first
            // level.
            ssrform.onGetHtml("省份", ssr -> {
                // 组织省份
                for (String str : baseArea.getBaseArea("Area1_")) {
                    ssr.toList(str);
                }
            });
            // downloadArea is called with the form and row here and again after each failed
            // submit, each time with the row being shown.
            baseArea.downloadArea(ssrform, row, baseArea);
            ssrform.dataRow(row);

            ssrform.onGetHtml("货运方式", ssr -> {
                ssr.toMap("searchIcon", ditengOss.getCommonFile("images/searchIocn.png"));
            });

            ssrform.onGetHtml(Lang.as("区域设置"), ssr -> {
                ssr.toMap("searchIcon", ditengOss.getCommonFile("images/searchIocn.png"));
            });

            // 工具类选择
            ssrform.onGetHtml("客户类别", ssr -> {
                ssr.toMap("searchIcon", ditengOss.getCommonFile("images/searchIocn.png"));
            });
            // 工具类选择
            ssrform.onGetHtml("所属部门", ssr -> {
                ssr.toMap("searchIcon", ditengOss.getCommonFile("images/searchIocn.png"));
            });
            // 日期工具类选择
            ssrform.onGetHtml("加盟时间", ssr -> {
                ssr.toMap("dateIcon", ditengOss.getCommonFile("images/dateIocn.png"));
            });

            // 取价设置
            ssrform.onGetHtml("取价设置", ssr -> {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("0", Lang.as("出厂价"));
                map.put("1", Lang.as("批发价"));
                map.put("2", Lang.as("零售价"));
                map.put("3", Lang.as("进货价"));
                // Only for the corp whose number is this literal does the price list gain option
                // "4"; excelAppend applies the same corp test to level 4 on import.
                if ("131033".equals(getCorpNo())) {
                    map.put("4", "会员价");
                }
                ssr.toMap(map);
            });

            // 收款类别
            ssrform.onGetHtml("收款类别", ssr -> {
                ssr.toMap(Map.of("0", Lang.as("月结"), "1", Lang.as("现金")));
            });
            // 币别
            ssrform.onGetHtml("币别", ssr -> {
                ssr.toMap(currencyRate.getCurrencyMap(this));
            });

            // The template's blocks are shown in this order; 币别 is added only when the currency
            // menu is ordered.
            ssrform.addColumn("客户简称", "客户全称", "所属部门", "主要联系人", "手机号码", "电话号码", "电子邮箱",
                    "省份", "城市", "县区", "街道", "详细地址", "区域设置", "折扣率", "客户类别", "传真号码",
                    "货运方式", "取价设置", "期初应收账款", "ERP客户代码", "ERP业务代码", "集团代码", "备注",
                    "月结天数", "请款日", "税号", "税率", "发票地址", "共用客户代码", "库存托管账套", "销货取上次交易价", "允许代收其它客户款项");
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                ssrform.addColumn("币别");
            }

            // Plugins add their own columns before the quote-control checkbox and before readAll,
            // so their fields are read with the rest.
            var pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmCusInfo_append.class);
            for (var plugin : pluginsList) {
                plugin.append_addColumn(this, ssrform);
            }
            SsrFormStyleDefault defaultStyle = ssrform.defaultStyle();
            ssrform.addColumn(Lang.as("必须报价并受报价控制"))
                    .addBlock(
                            defaultStyle.getBoolean(Lang.as("必须报价并受报价控制"), "EnableQuoteControl_")
            );

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", "append"));

            // True only when the request carries "opera", so a first visit just returns the empty
            // form.
            if (ssrform.readAll(getRequest(), "opera")) {
                DataRow form = ssrform.dataRow();
                form.setValue("SalesMode_", 0);
                form.setValue("VineCorp_", "");
                // Checkbox values arrive as "1" or "true" depending on the control; both become
                // true and anything else false.
                form.setValue("GetLastUP_", "1".equals(form.getString("GetLastUP_")) || "true".equals(form.getString("GetLastUP_")));
                form.setValue("PayForFast_", "1".equals(form.getString("PayForFast_")) || "true".equals(form.getString("PayForFast_")));
                // An empty buffered objType falls back to "1001".
                String objType = page.getValue(buff, "objType");
                form.setValue("ObjType_", "".equals(objType) ? "1001" : objType);

                // 拆分省市区街道（省—市—区—街道）
                String area = form.getString("area");
                if (StringUtils.isNotEmpty(area)) {
                    // The area path is split on a single backslash (the regex "\\\\").
                    // "广东\深圳\南山\粤海" fills Area1_ to Area4_. A single segment sets nothing, because
                    // Area1_ and Area2_ are written only when there are at least two parts.
                    String[] address = area.split("\\\\");
                    if (address.length > 1) {
                        form.setValue("Area1_", address[0]);
                        form.setValue("Area2_", address[1]);
                    }
                    if (address.length > 2) {
                        form.setValue("Area3_", address[2]);
                    }
                    if (address.length > 3) {
                        form.setValue("Area4_", address[3]);
                    }
                }
                baseArea.downloadArea(ssrform, form, baseArea);

                // Each failed check returns the page with the posted values still in the form, so
                // nothing typed is lost.
                if ("".equals(form.getString("ShortName_"))) {
                    page.setMessage(Lang.as("客户简称不能为空！"));
                    baseArea.downloadArea(ssrform, form, baseArea);
                    return page;
                }

                if ("".equals(form.getString("Name_"))) {
                    return page.setMessage(Lang.as("客户全称不能为空！"));
                }

                // Plugin checks run only after the built-in name checks; the first plugin
                // returning false stops the save, and it sets its own message.
                for (var plugin : pluginsList) {
                    if (!plugin.append_verifyPost(this, ssrform, page)) {
                        return page;
                    }
                }

                // The geocoder gets the five area parts joined without separators, for example
                // "广东深圳南山粤海科技园1号".
                String address = form.getString("Area1_") + form.getString("Area2_") + form.getString("Area3_")
                        + form.getString("Area4_") + form.getString("Area5_");

                // 地址解析为经纬度
                if (!Utils.isEmpty(address)) {
                    // Geocoding is best effort: a failed call, an empty result or a location
                    // without a comma leaves Longitude_ and Latitude_ unset and the save goes on.
                    ServiceSign svr = PApiServices.SvrGeocode.execute
                            .callRemote(new PApiToken(this), DataRow.of("address_", address));
                    if (!svr.isFail() && !svr.dataOut().eof()) {
                        String position = svr.dataOut().getString("location_");
                        if (position.contains(",")) {
                            // The location text is "longitude,latitude", so "113.93,22.53" gives
                            // Longitude_ 113.93 and Latitude_ 22.53.
                            String[] positionArr = position.split(",");
                            form.setValue("Longitude_", positionArr[0]);
                            form.setValue("Latitude_", positionArr[1]);
                        }
                    }
                }

                // Asks Append to refuse customers that look like duplicates; the failure then
                // carries ExistsRepeatCus in its head.
                form.setValue("ValidateRepeatCus", true);
                form.setValue("sales_phone_", userinfo.getMobile_());
                // Each plugin receives the service chosen so far and may return a replacement, so
                // with several plugins the last one's choice is called.
                ServiceSign sign = CrmServices.TAppCusInfo.Append;
                for (var plugin : pluginsList) {
                    sign = plugin.append_getService(sign);
                }
                ServiceSign svr = sign.callLocal(this, form);

                if (svr.isFail()) {
                    DataRow headOut = svr.dataOut().head();
                    if (headOut.hasValue("ExistsRepeatCus")) {
                        // 存在重复的客户资料，跳转至重复客户页面
                        try (MemoryBuffer buffRepeat = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                                form.getString("ShortName_"), "TFrmCusInfo.repeatCus")) {
                            buffRepeat.setExpires(60 * 10);
                            buffRepeat.setValue("cusRecord", form.toString());
                            return new RedirectPage(this, "TFrmCusInfo.repeatCus")
                                    .put("shortName", form.getString("ShortName_"));
                        }
                    }
                    page.setMessage(svr.message());
                    baseArea.downloadArea(ssrform, form, baseArea);
                    return page;
                }

                // The new customer's code comes back in the response head and is passed to
                // modify() for editing.
                String newCusCode = svr.dataOut().head().getString("Code_");
                return new RedirectPage(this, String.format("TFrmCusInfo.modify?code=%s", newCusCode));

            }
            return page;
        }
    }

    /**
     * Extension points for adding a customer. append_addColumn runs while the form is built,
     * append_verifyPost after the built-in name checks on submit, and append_getService just
     * before the call; each plugin in turn can swap the ServiceSign that will be called.
     */
    public interface Plugin_TFrmCusInfo_append extends Plugin {

        // 在增加客户档案时，增加自己要的信息
        void append_addColumn(IHandle context, VuiForm ssr) throws ServiceExecuteException;

        // 提交前校验，返回 false 时中止保存
        boolean append_verifyPost(IHandle context, VuiForm ssr, AbstractPage page);

        // 提交至服务接口时，加入自己的接口处理类
        ServiceSign append_getService(ServiceSign sign);
    }

    // 重复客户
    public IPage repeatCus() throws WorkingException {
        // Confirmation page for a possibly duplicate new customer. The pending record comes from
        // the buffer append() wrote under this short name; when it has expired the page just says
        // so. Pressing add resubmits the record with the duplicate check disabled; otherwise
        // existing customers with the same province, city and county are listed.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("重复客户确认"));

        String shortName = getRequest().getParameter("shortName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), shortName, "TFrmCusInfo.repeatCus")) {
            String cusRecord = jspPage.getValue(buff, "cusRecord");
            if (Utils.isEmpty(cusRecord)) {
                jspPage.setMessage(Lang.as("缓存已失效，请重新新增客户！"));
                return jspPage;
            }
            DataRow record = new DataRow();
            record.setJson(cusRecord);

            String area1 = record.getString("Area1_");
            String area2 = record.getString("Area2_");
            String area3 = record.getString("Area3_");

            // 是否点击过按钮新增(true:不验证重复客户)
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                DataRow headIn = new DataRow();
                headIn.copyValues(record);
                // An empty ValidateRepeatCus turns the duplicate check off, so this second Append
                // can succeed where append() was stopped.
                headIn.setValue("ValidateRepeatCus", "");
                ServiceSign svr = CrmServices.TAppCusInfo.Append.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    // A failed resubmit returns here with the message in the buffer and the same
                    // shortName, so the stored record is still found.
                    return new RedirectPage(this, "TFrmCusInfo.repeatCus").put("shortName", shortName);
                }
                String newCusCode = svr.dataOut().head().getString("Code_");
                return new RedirectPage(this, String.format("TFrmCusInfo.modify?code=%s", newCusCode));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("系统检测到您新增客户【%s】时，录入的省【%s】市【%s】县【%s】已存在于系统其他客户中，请确认！"), shortName, area1, area2, area3);
            section.addLine(Lang.as("确认无误后，您可以点击下方新增按钮，继续新增此客户！"));
            section.addLine(Lang.as("注意：请您于10分钟内确认完毕，超过10分钟后此页面将无法增加，需要重新回到新增页面增加！"));

            UIFooter footer = jspPage.getFooter();
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmCusInfo.repeatCus").putParam("shortName", shortName).putParam("opera", "true");
            footer.addButton(Lang.as("增加"), url.getUrl());

            // Lists existing customers that share the first three area levels so the user can
            // compare before confirming.
            ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this,
                    DataRow.of("Area1_", area1, "Area2_", area2, "Area3_", area3));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "Code_", "ShortName_");
            col1.setShortName("");
            col1.createUrl((row, link) -> {
                link.setSite("CusInfo");
                link.putParam("code", row.getString("Code_"));
                link.putParam("url", this.getClass().getSimpleName() + ".repeatCus");
            });
            StringField col2 = new StringField(grid, Lang.as("省"), "Area1_", 4);
            StringField col3 = new StringField(grid, Lang.as("市"), "Area2_", 4);
            StringField col4 = new StringField(grid, Lang.as("县"), "Area3_", 4);
            StringField col5 = new StringField(grid, Lang.as("街道"), "Area4_", 4);
            StringField col6 = new StringField(grid, Lang.as("详细地址"), "Area5_", 7);

            // Phones get an explicit line layout; on PC the grid shows the fields in creation
            // order.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            }
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public interface Plugin_TFrmCusInfo_modify extends Plugin {
        /**
         * Called per plugin while the edit page is built; the head row carries the wallet flag and
         * amount and the customer's code and name.
         */
        void modify_addLine(IHandle handle, UIPage page, UISheetHelp section, DataRow head);

        /**
         * Called while the edit form is built, after the built-in columns.
         */
        void modify_attachColumn(UIPage page, VuiForm form);

        /**
         * Called on save after geocoding; returning false stops the save and keeps the page.
         */
        boolean modify_checkData(DataRow head, UICustomPage page);

        /**
         * Runs before the code check and may supply the customer code for the given sub-company;
         * an empty Optional keeps the current code.
         */
        Optional<String> modify_getCusInfo(IHandle handle, String subCorpNo) throws DataQueryException;
    }

    public IPage modify() throws WorkingException, UserNotFindException, CusNotFindException, ServiceExecuteException,
            DataQueryException, DataValidateException, CorpNotFindException {
        // Customer edit page. It loads one customer locally or from a sub-company, records it in
        // the view history and works out edit rights from its effective state. It then builds the
        // info sheet, links and template form. On submit it recombines system fields and calls
        // Modify; afterwards it redirects here, and the buffered code brings back the same
        // customer.
        Vine012Upload jspPage = new Vine012Upload(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改客户资料"));
        OurInfoEntity ourinfo = ourInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));
        boolean isCustom = CusMenus.isOrderMenu(this, "TFrmTranOC");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/base/TFrmCusInfo_modify-2.js");
            jspPage.addScriptCode(html -> html.println("responseListenEvent('', 'selectOwner');"));

            // 传入的客户代码
            String cusCode = jspPage.getValue(buff, "code");
            // 分子公司
            String subCorpNo = jspPage.getRequest().getParameter("subCorpNo");

            // Each modify plugin may replace the code; when several return a value, the last one
            // in the list wins.
            for (Plugin_TFrmCusInfo_modify plugins : PluginFactory.getPlugins(this, Plugin_TFrmCusInfo_modify.class)) {
                cusCode = plugins.modify_getCusInfo(this, subCorpNo).orElse(cusCode);
            }

            if (Utils.isEmpty(cusCode)) {
                return jspPage.setMessage(Lang.as("客户代码不允许为空！"));
            }


            boolean fnl = false;
            DataSet ds;
            // Storing the code lets the post-save redirect, which carries no code, reopen the same
            // customer.
            buff.setValue("code", cusCode);
            // Without subCorpNo the customer is read from the current corp; with one it is read
            // from that corp through a remote token, and elseThrow turns a failed call into an
            // exception.
            if (Utils.isEmpty(subCorpNo)) {
                ds = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode))
                        .elseThrow();
            } else {
                ds = CrmServices.TAppCusInfo.Download.callRemote(new RemoteToken(this, subCorpNo), DataRow.of("Code_", cusCode))
                        .elseThrow();
            }
            if (ds.eof()) {
                return jspPage.setMessage(String.format(Lang.as("找不到客户【%s】信息"), escapeHtml(cusCode)));
            }
            fnl = ds.getBoolean("Final_");

            // 追加历史记录
            CrmServices.TAppCusInfo.appendHistory.callLocal(this,
                    DataRow.of("CusCode_", cusCode, "CusName_", ds.getString("ShortName_")));

            boolean enableCusCare = EnableCustomerCare.isOn(this);

            if (cusCode == null)
                return jspPage.setMessage(Lang.as("客户代码不允许为空!"));
            // Only for the corp whose number is this literal does superUser depend on the user;
            // everywhere else it is true. It decides whether a save may change OutUPLevel_ and is
            // passed to pageMain.
            boolean superUser = true;
            if ("152025".equals(getCorpNo())) {
                superUser = this.isSuperUser();
            }
            boolean modifyCompetence = false;
            // Plain update rights decide whether the extra links are added, independently of the
            // edit permission below.
            boolean modifyOther = SecurityPolice.check(this, "sell.base.manage", "update");

            // An effective customer needs both update and finish rights to be edited; a
            // non-effective one needs only update. Without them the page still opens, read-only,
            // with a message.
            if (fnl) {
                if (SecurityPolice.check(this, "sell.base.manage", "update")
                        && SecurityPolice.check(this, "sell.base.manage", "finish")) {
                    modifyCompetence = true;
                } else
                    jspPage.setMessage(Lang.as("该客户已生效，您没有审核与修改权限，所以无法修改，若要修改，请与管理员联系！"));
            } else {
                if (SecurityPolice.check(this, "sell.base.manage", "update")) {
                    modifyCompetence = true;
                } else
                    jspPage.setMessage(Lang.as("您没有修改权限，所以无法修改，若要修改，请与管理员联系！"));
            }

            // Copies the flags into effectively final locals so the script lambda can capture
            // them.
            final boolean modifyCompetence_1 = modifyCompetence;
            final boolean superUser_1 = superUser;
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                // pageMain receives the edit permission, the disabled flag and the superUser flag.
                html.println("pageMain(%s,%s,%s);", modifyCompetence_1, ds.getBoolean("Disable_"), superUser_1);
            });
            String objectType = ds.getString("ObjType_");
            // Shows the object type's name, or the raw code when no ObjectTypeEntity matches.
            String objectName = EntityQuery.findOne(this, ObjectTypeEntity.class, objectType)
                    .map(ObjectTypeEntity::getName_)
                    .orElse(objectType);
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption(Lang.as("基本资料"));
            section.addLine(Lang.as("客户代码：") + ds.getString("Code_"));
            section.addLine(Lang.as("客户分组：") + objectName);
            section.addLine(Lang.as("使用状态：")
                    + (ds.getBoolean("Disable_") ? Lang.as("已停用") : Lang.as("使用中")));
            section.addLine(Lang.as("生效状态：") + (ds.getBoolean("Final_") ? Lang.as("已生效") : Lang.as("未生效")));
            section.addLine(Lang.as("区域专卖：") + ds.getString("SalesArea_"));
            for (Plugin_TFrmCusInfo_modify plugins : PluginFactory.getPlugins(this, Plugin_TFrmCusInfo_modify.class)) {
                plugins.modify_addLine(this, jspPage, section,
                        DataRow.of("CloseWallet_", ds.getString("CloseWallet_"),
                                "cus_code_", cusCode, "cus_name_", ds.getString("Name_"),
                                "WalletAmount_", ds.getString("WalletAmount_")));
            }
            section.addLine(Lang.as("帐套编号：") + ds.getString("VineCorp_"));
            section.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>", Lang.as("建档人员："), ds.getString("AppUser_"),
                    ds.getString("AppName"));
            section.addLine(Lang.as("建档时间：") + ds.getString("AppDate_"));
            section.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>", Lang.as("更新人员："), ds.getString("UpdateUser_"),
                    ds.getString("UpdateName"));
            section.addLine(Lang.as("更新时间：") + ds.getString("UpdateDate_"));

            // 是否允许在当前帐套修改客户
            Boolean enableButton = EnableBusiCenterMode.enableButton(this);
            // 有修改权限、客户未停用且非子公司数据时添加链接
            if (modifyOther && !ds.getBoolean("Disable_") && Utils.isEmpty(subCorpNo)) {
                addLinkUrl(ourinfo, ds, toolbar, enableButton);
            }

            // 省市区设置
            BaseArea baseArea = Application.getBean(this, BaseArea.class);
            VuiForm ssrForm = new VuiForm(jspPage.getPageContent(), new TFrmCusInfo_html().modify());
            CompanyGroupInfo group = new CompanyGroupInfo(this);
            // row is the dataset's current record itself, so the values set below change that
            // record, which the form then shows.
            DataRow row = ds.current();
            row.setValue("code", cusCode);
            row.setValue("subCorpNo", subCorpNo);
            row.setValue("enableCusCare", enableCusCare ? "1" : "0");
            row.setValue("NotGroup", !group.isGroupCorp());
            ssrForm.onGetHtml("客户类别", ssr -> ssr.toMap("searchIcon", ditengOss.getCommonFile("images/searchIocn.png")));
            ssrForm.onGetHtml("货运方式", ssr -> ssr.toMap("searchIcon", ditengOss.getCommonFile("images/searchIocn.png")));
            ssrForm.onGetHtml("所属部门", ssr -> ssr.toMap("searchIcon", ditengOss.getCommonFile("images/searchIocn.png")));
            ssrForm.addColumn("客户简称", "客户全称", "所属部门", "主要联系人", "手机号码", "电话号码", "电子邮箱", "省份", "城市", "县区", "街道");
            // While listing provinces, the customer's stored province is written back into the
            // row, matched by exact text.
            ssrForm.onGetHtml("省份", ssr -> {
                for (String item : baseArea.getBaseArea("Area1_")) {
                    ssr.toList(item);
                    if (item.equals(ds.getString("Area1_"))) {
                        row.setValue("Area1_", item);
                    }
                }
            });
            baseArea.downloadArea(ssrForm, row, baseArea);
            // The price options on the edit form show their number in the label, unlike the add
            // form.
            ssrForm.getBlock("取价设置").ifPresent(block -> {
                block.toMap("0", Lang.as("0:出厂价"));
                block.toMap("1", Lang.as("1:批发价"));
                block.toMap("2", Lang.as("2:零售价"));
                block.toMap("3", Lang.as("3:进货价"));
            });
            ssrForm.addColumn("详细地址");
            ssrForm.addColumn("折扣率", "客户类别", "传真号码", "货运方式", "期初应收账款",
                    "ERP客户代码", "ERP业务代码", "集团代码", "取价设置", "销售方式",
                    "备注", "月结天数", "请款日", "税号", "税率");
            // The drop-ship level field is offered only when the TFrmTranOC order menu is present,
            // filled from the trade-zone ordinal map.
            if (isCustom) {
                ssrForm.addColumn("代发等级");
                ssrForm.onGetHtml("代发等级", ssr -> {
                    Map<String, String> map = new LinkedHashMap<>();
                    for (String key : TradeZoneEnum.ordinals().keySet()) {
                        map.put(key, TradeZoneEnum.ordinals().get(key));
                    }
                    ssr.toMap(map);
                });

            }
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                ssrForm.addColumn("币别");
                ssrForm.onGetHtml("币别", ssr -> ssr.toMap(currencyRate.getCurrencyMap(this)));
            }
            ssrForm.addColumn("发票地址", "共用客户代码", "库存托管账套", "销货取上次交易价", "允许代收其它客户款项", "置顶显示");
            // JoinDate_ is reduced to a plain date before it reaches the form.
            row.setValue("JoinDate_", row.getFastDate("JoinDate_"));
            ssrForm.onGetHtml("销售方式", ssr -> {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("0", Lang.as("0:批发流程"));
                map.put("1", Lang.as("1:零售流程"));
                ssr.toMap(map);
            });
            // The template expects GetLastUP_ as "true"/"false" but PayForFast_ and CusViewTop_ as
            // "1"/"0"; the save path below converts all three back to "1"/"0".
            row.setValue("GetLastUP_", ds.getBoolean("GetLastUP_") ? "true" : "false");
            row.setValue("PayForFast_", ds.getBoolean("PayForFast_") ? "1" : "0");
            row.setValue("CusViewTop_", ds.getBoolean("CusViewTop_") ? "1" : "0");
            ssrForm.strict(false);
            ssrForm.dataRow(row);

            // 附件上传
            MyOss myOss = new MyOss(this);
            // Lists the customer's OSS attachments; the embedded upload posts to uploadFile with
            // the attachment slot and the customer code.
            DataSet partFile = myOss.getFileLinkList(cusCode, true);
            UIFilesList filesList = new UIFilesList(jspPage.getContent(), "TFrmCusInfo.uploadFile",
                    new UrlRecord().setSite("TFrmCusInfo.cusUploadFile").putParam("cusCode", cusCode).getUrl());
            filesList.setFormId("TFrmCusInfo");
            filesList.setPartFile(MultipartFiles.MultipartFileEnum.file4);
            filesList.addHidden("cusCode", cusCode);
            filesList.setDataSet(partFile);
            filesList.getDonwloadUrl().setSite("TFrmCusInfo.downloadFile").putParam("cusCode", cusCode);

            UIFooter footer = jspPage.getFooter();
            // Saving needs edit permission, an active customer and local data; enable and stop
            // need only the first and last.
            if (modifyCompetence && !ds.getBoolean("Disable_") && Utils.isEmpty(subCorpNo)) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", "modify"));
            }
            // One button serves both directions; its label follows the current Disable_ state and
            // enableCus() in the page script does the switch.
            if (modifyCompetence && Utils.isEmpty(subCorpNo)) {
                if (ds.getBoolean("Disable_")) {
                    footer.addButton(Lang.as("启用"), "javascript:enableCus();");
                } else {
                    footer.addButton(Lang.as("停用"), "javascript:enableCus();");
                }
            }

            List<Plugin_TFrmCusInfo_modify> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmCusInfo_modify.class);
            for (Plugin_TFrmCusInfo_modify plugins : pluginsList) {
                plugins.modify_attachColumn(jspPage, ssrForm);
            }

            SsrFormStyleDefault style = ssrForm.defaultStyle();
            // The quote-control checkbox is always added after plugin columns.
            ssrForm.addColumn(Lang.as("必须报价并受报价控制")).addBlock(style.getBoolean(Lang.as("必须报价并受报价控制"), "EnableQuoteControl_"));

            // 判断是否为业务中心&并且取得分子公司
            if (DitengCommon.isServiceCenter(this)) {
                Map<String, String> corpMap = DitengCommon.getCorpMap(this, getCorpNo());
                // 加上业务中心
                corpMap.put(getCorpNo(), Lang.as("业务中心"));
                if (!Utils.isEmpty(subCorpNo) && corpMap.keySet().contains(subCorpNo)) {
                    row.setValue("corp_name_", corpMap.get(subCorpNo));
                } else {
                    ServiceSign serviceSign;
                    serviceSign = CrmServices.TAppCusInfo.getAllCusCorps.callLocal(this, DataRow.of("ShortName_", ds.getString("ShortName_")));
                    if (serviceSign.isFail() || serviceSign.dataOut().eof()) {
                        row.setValue("corp_name_", corpMap.get(getCorpNo()));
                    } else {
                        String corpNames = serviceSign.dataOut().getString("CorpNos_name");
                        String subCorpNos = serviceSign.dataOut().getString("CorpNos");
                        row.setValue("subCorpNos_name", corpNames);
                        row.setValue("sub_corp_no_readonly_", subCorpNos);
                    }
                }
            }

            // Keeps the name before editing as old_name_, so the posted data carries both the old
            // and the new name to Modify.
            row.setValue("old_name_", ds.getString("ShortName_"));

            // True only when the request carries "opera"; the edits below then apply to the posted
            // form row.
            if (ssrForm.readAll(getRequest(), "opera")) {
                if ("".equals(ssrForm.dataRow().getString("ShortName_"))) {
                    baseArea.downloadArea(ssrForm, ssrForm.dataRow(), baseArea);
                    return jspPage.setMessage(Lang.as("客户简称不能为空！"));
                }

                // Saving is refused when the business-center option disallows local edits, even
                // though the form was shown.
                if (!enableButton) {
                    return jspPage.setMessage(Lang.as("修改客户请登录业务中心账号"));
                }
                DataRow headIn = ssrForm.dataRow();
                // OutUPLevel_ follows the form only for superUser and otherwise keeps the stored
                // value. AreaLevel_ and InitAmount_ take the raw request parameter when present.
                // Area5_ falls back to the stored text. Currency falls back to the default when
                // the currency menu is absent. The three flags are sent as "1" or "0".
                headIn.setValue("Code_", cusCode)
                        .setValue("OutUPLevel_",
                                superUser ? ssrForm.dataRow().getInt("OutUPLevel_") : ds.getInt("OutUPLevel_"))
                        .setValue("AreaLevel_", Optional.ofNullable(getRequest().getParameter("AreaLevel_")).orElse(headIn.getString("AreaLevel_")))
                        .setValue("Area5_",
                                headIn.hasValue("Area5_") ? headIn.getString("Area5_") : ds.getString("Area5_"))
                        .setValue("Currency_", CusMenus.isOrderMenu(this, "FrmCurrencyRate")
                                ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this))
                        .setValue("InitAmount_", Optional.ofNullable(getRequest().getParameter("InitAmount_")).orElse(headIn.getString("InitAmount_")))
                        .setValue("GetLastUP_", headIn.getBoolean("GetLastUP_") ? "1" : "0")
                        .setValue("PayForFast_", headIn.getBoolean("PayForFast_") ? "1" : "0")
                        .setValue("CusViewTop_", headIn.getBoolean("CusViewTop_") ? "1" : "0");

                // 这些帐套使用加盟时间字段，所以直接取值
                if ("181029".equals(getCorpNo()) || "131033".equals(getCorpNo())
                        || "222012".equals(getCorpNo())) {
                    headIn.setValue("JoinDate_", headIn.getString("JoinDate"));
                    // 帐套 131033 不取投资金额
                    if (!"131033".equals(getCorpNo())) {
                        headIn.setValue("Investment_", headIn.getString("Investment"));
                    }
                }

                // 将省市区转换成。VINE规则
                String area = headIn.getString("area");
                if (StringUtils.isNotEmpty(area)) {
                    // Same backslash split as append(): at least two parts are needed before
                    // Area1_ and Area2_ are replaced.
                    String[] address = area.split("\\\\");
                    if (address.length > 1) {
                        headIn.setValue("Area1_", address[0]);
                        headIn.setValue("Area2_", address[1]);
                    }
                    if (address.length > 2) {
                        headIn.setValue("Area3_", address[2]);
                    }
                    if (address.length > 3) {
                        headIn.setValue("Area4_", address[3]);
                    }
                }

                // 格式化省市区详细地址
                String address = headIn.getString("Area1_") + headIn.getString("Area2_")
                        + headIn.getString("Area3_") + headIn.getString("Area4_") + headIn.getString("Area5_");
                // 根据地址接口换取经纬度
                if (!Utils.isEmpty(address)) {
                    // Best-effort geocoding as in append(); on any failure the coordinates posted
                    // with the form are sent unchanged.
                    ServiceSign svr = PApiServices.SvrGeocode.execute.callRemote(new PApiToken(this), DataRow.of("address_", address));
                    if (!svr.isFail() && !svr.dataOut().eof()) {
                        String position = svr.dataOut().getString("location_");
                        if (position.contains(",")) {
                            String[] positionArr = position.split(",");
                            headIn.setValue("Longitude_", positionArr[0]);
                            headIn.setValue("Latitude_", positionArr[1]);
                        }
                    }
                }

                // A plugin veto reloads the area selectors from the posted row and returns the
                // page without saving.
                for (Plugin_TFrmCusInfo_modify plugins : pluginsList) {
                    if (!plugins.modify_checkData(headIn, jspPage)) {
                        baseArea.downloadArea(ssrForm, headIn, baseArea);
                        return jspPage;
                    }
                }

                // 集团子公司不能修改
                if (DitengCommon.isServiceCenter(this) && !Utils.isEmpty(subCorpNo)) {
                    return jspPage.setMessage(Lang.as("当前查看的客户为子公司数据，不可修改，如需修改请到业务中心！"));
                }

                ServiceSign svr = CrmServices.TAppCusInfo.Modify.callLocal(this, headIn);
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }

                baseArea.downloadArea(ssrForm, headIn, baseArea);
                // salesMode "1" only adds text to the success message saying the customer was
                // switched to retail.
                String salesMode = getRequest().getParameter("salesMode");
                String msg = String.format(Lang.as("客户【%s】资料修改成功！"), cusCode);
                if ("1".equals(salesMode)) {
                    msg += Lang.as("且已成功转为  零售客户！");
                }
                buff.setValue("msg", msg);
                // Redirecting without a code works because the buffer still holds it, and the
                // message is shown once on the reloaded page.
                return new RedirectPage(this, "TFrmCusInfo.modify");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public interface Plugin_TFrmCusInfo_appendContact extends Plugin {
        /**
         * Lets plugins add their own fields to the new-contact form before the remark field and
         * before readAll.
         */
        void appendContact_addColumn(IHandle handle, UIFormVertical form);
    }

    private void addLinkUrl(OurInfoEntity ourinfo, DataSet ds, UIToolbar toolbar, boolean enableButton) {
        // Fills the customer's link sheets on the edit page. Most links pass Code_. Brand sharing
        // needs a card number, and the industry decides between sales-document links and
        // freight-option links. Access requests need one industry type, and the link-request
        // management link needs an effective customer.
        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url = section1.addUrl();
        url.setName(Lang.as("设置授权和主责业务"));
        url.setSite("TFrmCusInfo.registResbusiness");
        url.putParam("cusCode", ds.getString("Code_"));
        // 登记更多联络人
        UrlRecord url1 = section1.addUrl();
        url1.setName(Lang.as("登记更多联络人"));
        url1.setSite("TFrmCusInfo.registMoreContact");
        url1.putParam("cusCode", ds.getString("Code_"));
        // 有卡号才显示
        if (!"".equals(ds.getString("CardNo_"))) {
            // 品牌授权
            UrlRecord url2 = section1.addUrl();
            url2.setName(Lang.as("设置品牌授权"));
            url2.setSite("TFrmCusInfo.setShareBrand");
            url2.putParam("cardNo", ds.getString("CardNo_"));
        }
        // Outside the FPL industry the sales document links are offered; inside it the
        // freight-option and fleet-leader links are offered instead, and only when local edits are
        // allowed.
        if (MyConfig.getOriginal(serverConfig.getIndustry()) != Original.FPL) {
            UrlRecord url3 = section1.addUrl();
            url3.setName(Lang.as("+新增销售单"));
            url3.setSite("TFrmTranBC.appendHead");
            url3.putParam("code", ds.getString("Code_"));
            UrlRecord url4 = section1.addUrl();
            url4.setName(Lang.as("+新增销售订单"));
            url4.setSite("TFrmTranOD.appendHead");
            url4.putParam("code", ds.getString("Code_"));
        } else {
            if (enableButton) {
                UrlRecord cusOptionUrl = section1.addUrl();
                cusOptionUrl.setName(Lang.as("客户企业参数设置"));
                cusOptionUrl.setSite("FrmCusWebFreightOption.cusOptionDetail");
                cusOptionUrl.putParam("cusCode", ds.getString("Code_"));
                cusOptionUrl.putParam("cusName", ds.getString("Name_"));

                UrlRecord bindPayeeUrl = section1.addUrl();
                bindPayeeUrl.setName(Lang.as("绑定车队长"));
                bindPayeeUrl.setSite("FrmCusBindPayee.cusBindPayee");
                bindPayeeUrl.putParam("cusCode", ds.getString("Code_"));
                bindPayeeUrl.putParam("name", ds.getString("Name_"));
            }
        }
        // 收货地址
        UrlRecord url5 = section1.addUrl();
        url5.setName(Lang.as("收货地址管理"));
        url5.setSite("TFrmCusInfo.searchReceiving");
        url5.putParam("cusCode", ds.getString("Code_"));

        // 设置渠道供应商
        UrlRecord url6 = section1.addUrl();
        url6.setName(Lang.as("设置渠道供应商"));
        url6.setSite("TFrmCusInfo.cusChannel");
        url6.putParam("cusCode", ds.getString("Code_"));
        url6.putParam("cusName", ds.getString("Name_"));

        // 夹带附档
        UrlRecord url9 = section1.addUrl();
        url9.setName(Lang.as("夹带附档"));
        url9.setSite("TFrmCusInfo.cusUploadFile");
        url9.putParam("cusCode", ds.getString("Code_"));

        // 快速收款
        UrlRecord url10 = section1.addUrl();
        url10.setName(Lang.as("快速收款"));
        url10.setSite("TFrmPaidAR.append");
        url10.putParam("code", ds.getString("Code_"));

        // Customer option settings are offered only when local edits are allowed.
        if (enableButton) {
            //客户参数设置
            UrlRecord url11 = section1.addUrl();
            url11.setName(Lang.as("客户参数设置"));
            url11.setSite("TFrmCusInfo.ownerDetail");
            url11.putParam("objCode", ds.getString("Code_"));
        }

        if (CusMenus.isOrderMenu(this, "FrmCusFollowUp")) {
            UrlRecord url7 = section1.addUrl();
            url7.setName(Lang.as("客户跟进记录"));
            url7.setSite("FrmCusFollowUp");
            url7.putParam("cusCode", ds.getString("Code_"));
        }
        // 扩展按钮
        Plugins.attachMenu(this, section1, "modify");
        // The access-request link appears only when this corp's industry code equals the code of
        // that IndustryType constant.
        if (IndustryInfoEntity.IndustryType.物流企业普及版.getCode().equals(ourinfo.getIndustryCode_())) {
            UrlRecord url8 = section1.addUrl();
            url8.setSite("TFrmCusInfo.apply");
            url8.putParam("code", ds.getString("Code_"));
            url8.setName(Lang.as("申请接入"));
        }

        // 与系统有关的按钮
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.setCaption(Lang.as("系统相关"));
        // The link-request page needs an effective customer, so the link is added only when Final_
        // is true.
        if (ds.getBoolean("Final_")) {
            UrlRecord url7 = section2.addUrl();
            url7.setName(Lang.as("互联申请管理"));
            url7.setSite("FrmApplyLink");
            url7.putParam("cusCode", ds.getString("Code_"));
            url7.putParam("mobile", ds.getString("Mobile_"));
        }
        UrlRecord url8 = section2.addUrl();
        url8.setName(Lang.as("查看操作日志"));
        url8.setSite("TSchViewUserLogs");
    }

    /*
     * 生成集团会员卡号
     */
    public IPage createCorpNo() {
        // Creates a group membership card for the customer last opened in modify(), read through
        // the modify buffer. On success the user goes to the card's detail page; on failure the
        // message is left for modify(), with the code repeated in the URL.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo.modify")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code))
                return jspPage.setMessage(Lang.as("客户代码不允许为空！"));
            ServiceSign svr = CrmServices.TAppCusInfo.createCorpNo.callLocal(this, DataRow.of("CusCode_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmCusInfo.modify?code=%s", code));
            } else {
                String linkCard = svr.dataOut().head().getString("LinkCard_");
                // 跳转到集团会员卡查询界面
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmVineLinkReg.detail");
                url.putParam("cardNo", linkCard);
                return new RedirectPage(this, url.getUrl());
            }
        }
    }

    /*
     * 批量启用与停用客户
     */
    public IPage batchStopOrEnable() {
        // Stops or re-enables all checked customers in one call. opera "1" stops and "0" enables,
        // as sent by the list page's submitForm calls. Only the code before "=" of each checkbox
        // value is kept; with no selection just a message is stored.
        String opera = this.getRequest().getParameter("opera");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo")) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选客户，再执行此操作！"));
            } else {
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("NewDisable", opera);
                for (String item : items) {
                    dataIn.append();
                    dataIn.setValue("Code_", item.split("=")[0]);
                }
                // 调用修改的服务
                ServiceSign svr = CrmServices.TAppCusInfo.update_CusInfo_Disable.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", "1".equals(opera) ? Lang.as("批次停用完成！") : Lang.as("批次启用完成！"));
                }
            }
            return new RedirectPage(this, "TFrmCusInfo");
        }
    }

    public IPage stopOrEable() {
        // Toggles one customer. The forbid parameter is inverted: forbid=true sends NewDisable
        // false (enable), and false or a missing parameter sends true (stop). A blank code adds no
        // row, so the service gets an empty list.
        String code = this.getRequest().getParameter("code");
        boolean forbid = !Boolean.parseBoolean(getRequest().getParameter("forbid"));
        // 调用修改的服务
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo.modify")) {
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("NewDisable", forbid);
            if (code != null && !"".equals(code)) {
                dataIn.append().setValue("Code_", code);
            }
            ServiceSign svr = CrmServices.TAppCusInfo.update_CusInfo_Disable.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                if (forbid) {
                    buff.setValue("msg", Lang.as("该客户已成功停用！"));
                } else {
                    buff.setValue("msg", Lang.as("该客户已成功启用！"));
                }
            }
        }
        return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
    }

    public IPage registMoreContact() throws CusNotFindException {
        // Lists a customer's additional contacts. The customer code is kept in this page's buffer,
        // which appendContact, modifyContact and deleteContact also use for their messages.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.setPageTitle(Lang.as("登记更多联络人"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo.registMoreContact")) {
            String cusCode = page.getValue(buff, "cusCode");

            ServiceSign svr = CrmServices.TAppCusContact.download_1.callLocal(this, DataRow.of("CusCode", cusCode));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            StringField col1 = new StringField(grid, Lang.as("姓名"), "Contact_", 4);
            StringField col2 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 6);
            StringField col3 = new StringField(grid, Lang.as("QQ号码"), "QQ_", 5);
            StringField col4 = new StringField(grid, Lang.as("邮箱"), "Email_", 10);
            DateField col5 = new DateField(grid, Lang.as("出生日期"), "Birthday_");
            StringField col6 = new StringField(grid, Lang.as("农历生日"), "InputBirthday_", 4);
            RadioField col7 = new RadioField(grid, Lang.as("提醒类别"), "ReminderType_", 4);
            col7.add(Lang.as("不提醒"), Lang.as("公历提醒"), Lang.as("农历提醒"));
            col7.setAlign("center");

            OperaField opera1 = new OperaField(grid, Lang.as("查看"), 3);
            opera1.setShortName("");
            opera1.setValue(Lang.as("内容"));
            // Both row links carry the customer code and the contact's It_, which modifyContact
            // and deleteContact use to find the row.
            opera1.createUrl((record, url) -> {
                url.setSite("TFrmCusInfo.modifyContact");
                url.putParam("cusCode", cusCode);
                url.putParam("it", record.getString("It_"));
            });
            OperaField opera2 = new OperaField(grid);
            opera2.setShortName("");
            opera2.setValue(Lang.as("删除"));
            opera2.createUrl((record, url) -> {
                url.setSite("TFrmCusInfo.deleteContact");
                url.putParam("cusCode", cusCode);
                url.putParam("it", record.getString("It_"));
            });

            // Phones get an explicit line layout; PC shows columns in creation order.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            UIToolbar toolbar = page.getToolBar(this);
            PageHelp.get(toolbar, "TFrmCusInfo.registMoreContact");
            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("增加"), "TFrmCusInfo.appendContact");
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage appendContact() {
        // Adds a contact to the customer held in the registMoreContact buffer. Without opera the
        // form is only shown. A saved contact is numbered one above the highest existing It_, and
        // the form is cleared for the next entry.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.addLeftMenu("TFrmCusInfo.registMoreContact", Lang.as("登记更多联络人"));
        header.setPageTitle(Lang.as("新增联络人员"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo.registMoreContact")) {
            String cusCode = page.getValue(buff, "cusCode");
            // The code can only come from the buffer or request; an empty one sends the user back
            // to the contact list with a message.
            if ("".equals(cusCode)) {
                buff.setValue("msg", Lang.as("客户代码不允许为空"));
                return new RedirectPage(this, "TFrmCusInfo.registMoreContact");
            }

            UIFormVertical form1 = page.createForm();
            form1.setAction("TFrmCusInfo.appendContact");
            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));

            StringField col2 = new StringField(form1, Lang.as("姓名"), "Contact_");
            col2.setPlaceholder(Lang.as("姓名不允许为空！"));
            col2.setMark(new UIText(form1).setText(Lang.as("姓名不允许为空！")));
            new StringField(form1, Lang.as("手机号码"), "Mobile_");
            new StringField(form1, Lang.as("QQ号码"), "QQ_");
            new StringField(form1, Lang.as("邮箱"), "Email_");
            DateField col6 = new DateField(form1, Lang.as("出生日期"), "Birthday_");
            col6.setPattern("\\d{4}-\\d{2}-\\d{2}");
            col6.setPlaceholder("yyyy-MM-dd");
            StringField col7 = new StringField(form1, Lang.as("农历生日"), "InputBirthday_");
            col7.setPattern("\\d{4}/\\d{2}/\\d{2}");
            col7.setPlaceholder("yyyy/MM/dd");
            OptionField col8 = new OptionField(form1, Lang.as("提醒类别"), "ReminderType_");
            col8.put("0", Lang.as("不提醒"));
            col8.put("1", Lang.as("公历提醒"));
            col8.put("2", Lang.as("农历提醒"));

            // Plugin fields are added before the remark field and before readAll, so they are read
            // and copied into the saved row.
            List<Plugin_TFrmCusInfo_appendContact> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmCusInfo_appendContact.class);
            for (Plugin_TFrmCusInfo_appendContact plugins : pluginsList) {
                plugins.appendContact_addColumn(this, form1);
            }

            new StringField(form1, Lang.as("备注"), "Remark_");
            form1.readAll();

            UIToolbar toolbar = page.getToolBar(this);
            PageHelp.get(toolbar, "TFrmCusInfo.appendContact");

            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return page;
            String contact = col2.getString();
            if ("".equals(contact)) {
                page.setMessage(Lang.as("联系人姓名不允许为空！"));
                return page;
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CusCode", cusCode);
            dataIn.append();
            dataIn.copyRecord(form1.current());
            // The row number is computed by getMaxIt from a fresh download, so contacts 1, 2 and 5
            // give 6.
            dataIn.setValue("It_", getMaxIt(cusCode));
            ServiceSign svr2 = CrmServices.TAppCusContact.append.callLocal(this, dataIn);
            if (svr2.isFail()) {
                return page.setMessage(svr2.message());
            } else {
                page.setMessage(Lang.as("添加成功，您可以继续添加或返回！"));
                // Clearing the form row after success leaves an empty form for the next contact.
                form1.current().clear();
                return page;
            }
        }
    }

    public interface Plugin_TFrmCusInfo_modifyContact extends Plugin {

        /**
         * Called while the edit-contact form is built, after the reminder field and before the
         * remark field.
         */
        void modifyContact_addColumn(IHandle handle, UIFormVertical form);
    }

    // 修改联系资料
    public IPage modifyContact() {
        // Edits one contact found by the request's cusCode and it. The stored row is put into the
        // form first and readAll then lays posted values over it. A save goes to
        // TAppCusContact.modify, and success sends the user back to the contact list with a
        // message.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.addLeftMenu("TFrmCusInfo.registMoreContact", Lang.as("登记更多联络人员"));
        header.setPageTitle(Lang.as("修改联络人员"));

        // The buffer is opened with the user code and the registMoreContact page name, the same
        // parts the contact list uses, so the success message appears there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmCusInfo.registMoreContact" })) {
            // 取出参数
            String cusCode = getRequest().getParameter("cusCode");
            String it = getRequest().getParameter("it");
            // 完成联络人编辑修改后提交
            UIFormVertical form1 = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form1.getId()));
            form1.setAction("TFrmCusInfo.modifyContact");
            new StringField(form1, Lang.as("序"), "It_").setReadonly(true);
            StringField col2 = new StringField(form1, Lang.as("姓名"), "Contact_");
            col2.setPlaceholder(Lang.as("姓名不允许为空！"));
            col2.setMark(new UIText(form1).setText(Lang.as("姓名不允许为空！")));
            // 手机号码
            new StringField(form1, Lang.as("手机号码"), "Mobile_");
            new StringField(form1, Lang.as("QQ号码"), "QQ_");
            new StringField(form1, Lang.as("邮箱"), "Email_");
            DateField col6 = new DateField(form1, Lang.as("出生日期"), "Birthday_");
            col6.setPattern("\\d{4}-\\d{2}-\\d{2}");
            col6.setPlaceholder("yyyy-MM-dd");
            StringField col7 = new StringField(form1, Lang.as("农历生日"), "InputBirthday_");
            col7.setPattern("\\d{4}/\\d{2}/\\d{2}");
            col7.setPlaceholder("yyyy/MM/dd");
            OptionField col8 = new OptionField(form1, Lang.as("提醒类别"), "ReminderType_");
            col8.put("0", Lang.as("不提醒"));
            col8.put("1", Lang.as("公历提醒"));
            col8.put("2", Lang.as("农历提醒"));
            /**
             * 扩展字段插件：TFrmCusInfo_modifyContact
             */
            List<Plugin_TFrmCusInfo_modifyContact> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_TFrmCusInfo_modifyContact.class);
            for (Plugin_TFrmCusInfo_modifyContact plugins : pluginsList) {
                plugins.modifyContact_addColumn(this, form1);
            }
            new StringField(form1, Lang.as("备注"), "Remark_");
            new StringField(form1, "", "cusCode").setHidden(true);
            new StringField(form1, "", "it").setHidden(true);

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmCusInfo.appendContact");

            // 取出单身资料
            DataSet ds = getContactInfo(cusCode, it);
            // Shows the first row the service returned for this customer and number.
            form1.setRecord(ds.current());
            form1.readAll();
            // 点击保存后所触发的事件
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;
            String contact = col2.getString();
            if ("".equals(contact)) {
                jspPage.setMessage(Lang.as("联系人姓名不允许为空！"));
                return jspPage;
            }
            // 保存联络人资料
            DataSet dataIn = new DataSet();
            // The head names the customer and row number; the body row is the edited form record.
            dataIn.head().setValue("CusCode", cusCode).setValue("It_", it);
            dataIn.append().copyRecord(form1.current());
            ServiceSign svr = CrmServices.TAppCusContact.modify.callLocal(this, dataIn);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            } else {
                buff.setValue("msg", Lang.as("修改成功！"));
                return new RedirectPage(this, "TFrmCusInfo.registMoreContact?cusCode=" + cusCode);
            }
        }
    }

    // 删除CRM中联络人
    public IPage deleteContact() {
        String cusCode = getRequest().getParameter("cusCode");
        // Deletes one contact by customer code and It_, then returns to the contact list with the
        // result in its buffer.
        String it = getRequest().getParameter("it");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmCusInfo.registMoreContact" })) {
            ServiceSign svr = CrmServices.TAppCusContact.delete.callLocal(this,
                    DataRow.of("CusCode", cusCode, "It_", it));
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("删除成功！"));
        }
        return new RedirectPage(this, "TFrmCusInfo.registMoreContact?cusCode=" + cusCode);
    }

    // 品牌授权设置
    public IPage setShareBrand() {
        // Shows each brand with an authorisation checkbox for one card number. The number comes
        // through this page's buffer, which saveBrandInfo reads when a box is clicked. Checkbox
        // ids are "brand" plus the row number, so each label's forid points at its own box.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.setPageTitle(Lang.as("设置品牌授权"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmCusInfo.setShareBrand" })) {
            jspPage.addScriptFile("js/base/TFrmCusInfo_setShareBrand.js");
            String cardNo = jspPage.getValue(buff, "cardNo");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                // block114 样式
                html.println(
                        "$('.block114').css({'padding':'0.375em','background-color':'#f8f8f8','border-bottom':'1px solid #bbbbbb'});");
                html.println("$('.block114 span').css({'width':'80%','height':'0.9375em','display':'inline-table'});");
            });
            // 检索授权品牌
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }
            ServiceSign svr = CrmServices.TAppCusShareBrand.getAccredit.callLocal(this,
                    DataRow.of("LinkCard_", cardNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            // Boxes for brands with Accredit_ true start checked.
            for (; dataOut.fetch();) {
                Block114 b114 = new Block114(box);
                b114.getLabel().setText(dataOut.getString("Brand_"));
                b114.getCheckBox().setValue(dataOut.getString("Brand_"));
                if (dataOut.getBoolean("Accredit_")) {
                    b114.getCheckBox().setChecked(true);
                }
                String checkBoxID = "brand" + dataOut.recNo();
                b114.getCheckBox().setId(checkBoxID);
                b114.getLabelBox().setForid(checkBoxID);
                b114.getLabelBox().setText(Lang.as("授权"));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("授权品牌库存分享与品牌基本资料设置一致"));
            section1.addLine(Lang.as("互联卡号：") + cardNo);

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 点击checkBox保存品牌授权
    public void saveBrandInfo() throws IOException {
        // Answers a checkbox click with plain text written to the response, not a page. The card
        // number comes from the setShareBrand buffer, and accredit is true only for the literal
        // "true". An empty card number or brand is answered with a message.
        UICustomPage jspPage = new UICustomPage(this);
        PrintWriter out = getResponse().getWriter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmCusInfo.setShareBrand" })) {
            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                out.print(Lang.as("互联卡号不允许为空！"));
                return;
            }

            String brand = getRequest().getParameter("brand");
            if (Utils.isEmpty(brand)) {
                out.print(Lang.as("品牌不允许为空！"));
                return;
            }

            boolean accredit = "true".equals(getRequest().getParameter("accredit"));
            ServiceSign svr = CrmServices.TAppCusShareBrand.setAccredit.callLocal(this,
                    DataRow.of("CardNo_", cardNo, "Brand_", brand, "Accredit_", accredit));
            if (svr.isFail()) {
                out.print(svr.message());
            } else {
                // The brand is escaped because the script shows the response text in the page.
                out.print(String.format("【%s】 %s！", escapeHtml(brand),
                        accredit ? Lang.as("授权成功") : Lang.as("已取消授权")));
            }
        }
    }

    /**
     * Replaces the five HTML-special characters and turns null into "". For example, a<b&"c"
     * becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        // Used for service messages, user-typed codes and file names that are stored in a buffer
        // or put into a page message.
        if (text == null)
            return "";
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

    // 根据客户代码与序号取出联络人
    private DataSet getContactInfo(String cusCode, String it) {
        // An empty "it" leaves It_ out, so the service returns all of the customer's contacts;
        // modifyContact passes the request's value to pick one. The service result is returned
        // without a failure check.
        DataRow dataIn = new DataRow();
        dataIn.setValue("CusCode", cusCode);
        if (!"".equals(it)) {
            dataIn.setValue("It_", it);
        }
        ServiceSign svr = CrmServices.TAppCusContact.download_1.callLocal(this, dataIn);
        return svr.dataOut();
    }

    /**
     * Returns the next contact number: one more than the highest It_ on file, or 1 when the
     * customer has none. Contacts 1, 2 and 5 give 6.
     */
    private int getMaxIt(String cusCode) {
        // 计算序
        int level = 0;
        ServiceSign svr = CrmServices.TAppCusContact.download_1.callLocal(this, DataRow.of("CusCode", cusCode));
        DataSet ds = svr.dataOut();
        ds.first();
        while (ds.fetch()) {
            if (ds.getInt("It_") > level) {
                level = ds.getInt("It_");
            }
        }

        return level + 1;
    }

    // 其它收货地址管理
    public IPage searchReceiving() {
        // Lists a customer's extra receiving addresses from downloadReceiving. The customer code
        // is kept in the searchReceiving buffer, which the append, modify and delete pages share.
        // Each row links by index_ to the modify and delete actions.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.setPageTitle(Lang.as("收货地址管理"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("用于客户其它收货地址维护"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmCusInfo.appendReceiving");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmCusInfo.searchReceiving" })) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            ServiceSign svr = CrmServices.TAppCusInfo.downloadReceiving.callLocal(this,
                    DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            // With no addresses only a notice is shown and no grid is built.
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("当前客户暂时没有可用的收货地址"));
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new StringField(grid, Lang.as("收货地址"), "address_", 12);
            new StringField(grid, Lang.as("收货人员"), "contact_", 6);
            new StringField(grid, Lang.as("收货电话"), "mobile_", 7);
            OperaField opera1 = new OperaField(grid);
            opera1.setName(Lang.as("查看"));
            opera1.createUrl((record, url) -> {
                url.setSite("TFrmCusInfo.modifyReceiving");
                url.putParam("index", record.getString("index_"));
            });
            OperaField opera2 = new OperaField(grid);
            opera2.setValue(Lang.as("删除"));
            opera2.createUrl((record, url) -> {
                url.setSite("TFrmCusInfo.deleteReceiving");
                url.putParam("index", record.getString("index_"));
            });

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 申请接入
    public IPage apply() throws ServiceExecuteException {
        // Starts an access request for the customer last opened in modify(). If an organisation
        // with the customer's mobile and name is already on the platform, the user is sent back to
        // modify() with a notice. Otherwise the request is read or created and its status decides
        // whether a submit button is shown. The upload form posts ID and contract images to
        // uploadsImg.
        Vine012Upload jspPage = new Vine012Upload(this);
        jspPage.addCssFile("css/FrmJournalism_append.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.setPageTitle(Lang.as("申请接入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("用于帮助客户申请接入"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmCusInfo.apply" });
                MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "TFrmCusInfo.modify" })) {

            String cusCode = jspPage.getValue(buff1, "code");

            // The code is copied into this page's buffer because uploadsImg and updateApplyStatus
            // read it from there.
            buff.setValue("code", cusCode);
            DataSet ds = CrmServices.TAppCusInfo.Download.callLocal(this, new DataRow().setValue("Code_", cusCode))
                    .elseThrow();
            DataSet dataOutElseThrow = CspServer.target(ApiOurInfo.class).queryByMobileAndName(this,
                    new DataRow().setValue("ManagerPhone_", ds.getString("Mobile_")).setValue("Name_", ds.getString("Name_"))
                            .toDataSet());
            if (!dataOutElseThrow.eof()) {
                buff1.setValue("msg", String.format(Lang.as("%s 该客户已接入"), ds.getString("Name_")));
                return new RedirectPage(this, "TFrmCusInfo.modify");
            }
            DataSet svr = CspServer.target(ApiCusApply.class).apply(this,
                    new DataRow().setValue("apply_cus_code_", cusCode).setValue("apply_corp_", getCorpNo()));
            if (svr.isFail()) {
                buff1.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmCusInfo.modify");
            }

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            // A submit button appears only for apply_status_ 0 or 3; any other status shows the
            // pending message instead.
            if (svr.getInt("apply_status_") == 0 || svr.getInt("apply_status_") == 3) {
                footer.addButton(Lang.as("提交"), "TFrmCusInfo.updateApplyStatus");
            } else {
                jspPage.setMessage(Lang.as("已提交申请,请耐心等候"));
            }

            UploadView upload = new UploadView(jspPage.getContent());
            upload.setAction("TFrmCusInfo.uploadsImg");
            new UploadField(upload, Lang.as("证件"), IdFile);
            new UploadField(upload, Lang.as("合同"), ContractFile);
            new ButtonField(upload.getButtons(), Lang.as("上传图片"), "submit", "upload");
            upload.readAll();

            UIGroupBox group = new UIGroupBox(jspPage.getContent());
            group.setCssClass("scrollArea image_block");
            UIImageList idFile = new UIImageList(group, Lang.as("证件"));
            UIImageList contractFile = new UIImageList(group, Lang.as("合同"));
            // Shows the stored ID and contract image URLs; the false argument is passed for both.
            idFile.add(svr.getString("cus_id_file_"), "", false);
            contractFile.add(svr.getString("cus_contract_file_"), "", false);

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * 客户审核流程
     *
     * @return 页面
     */
    public IPage updateApplyStatus() {
        // Submits the access request by sending apply_status_ 1 for the code stored by apply();
        // either way the user goes back to apply() with a buffered message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.apply")) {
            String code = buff.getString("code");
            DataSet svr = CspServer.target(ApiCusApply.class).apply(this, new DataRow()
                    .setValue("apply_cus_code_", code)
                    .setValue("apply_corp_", this.getCorpNo())
                    .setValue("apply_status_", 1));

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmCusInfo.apply");
            }
            buff.setValue("msg", Lang.as("提交成功"));
            return new RedirectPage(this).setUrl("TFrmCusInfo.apply");
        }
    }

    /**
     * Uploads access-request images for the code in the apply buffer. Only non-empty file parts
     * are used, and a request with none is answered with a message. Each file must be JPG or PNG;
     * the first other type throws, and files handled before it stay uploaded. Each image goes to
     * OSS as corp/apply/customer/guid.jpg and its full URL is recorded on the request.
     */
    public IPage uploadsImg() throws Exception {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.apply")) {
            String cusCode = buff.getString("code");
            if (Utils.isEmpty(cusCode)) {
                throw new WorkingException(Lang.as("缓存丢失,请重新操作"));
            }
            //获取文件集合
            List<DiskFileItem> uploadFiles = MultipartFiles.get(this);
            String path = getRequest().getServletContext().getRealPath("uploads"); // 获取本地存储路径
            String filePath = path + "\\"; // 记录临时文件夹的文件路径
            if (!new File(filePath).isDirectory()) { // 判断文件夹是否存在
                new File(filePath).mkdirs(); // 创建文件夹
            }
            int total = 0;
            for (DiskFileItem fileItem : uploadFiles) {
                // Counts file parts that actually carry data; form fields and empty file inputs do
                // not count.
                if (!fileItem.isFormField() && fileItem.getSize() > 0) {
                    total++;
                }
            }
            if (total == 0) {
                buff.setValue("msg", Lang.as("请选择需要上传的文件"));
                return new RedirectPage(this, "TFrmCusInfo.apply?cusCode=" + cusCode);
            }
            for (int i = 0; i < uploadFiles.size(); i++) {
                DiskFileItem fileItem = uploadFiles.get(i);
                if (!fileItem.isFormField())// 如果不是表单内容
                {
                    if (fileItem.getSize() == 0) //跳过未选择文件 进入下个选择框
                    {
                        continue;
                    }
                    //文件后缀 转为小写对比
                    String fileName = fileItem.getName().toLowerCase();
                    if (!FileUtils.verifySuffix(fileName, FileUtils.ImageSuffix.JPG, FileUtils.ImageSuffix.PNG)) {
                        throw new WorkingException(Lang.as("上传失败,请确认上传的文件存在并且类型是图片!"));
                    }
                    // ID and contract images update different fields (cus_id_file_ and
                    // cus_contract_file_) on the request; images in any other slot are skipped.
                    if (fileItem.getFileId() == IdFile) { // 身份证照片
                       String ossFile = String.format("%s/apply/%s/%s.jpg", getCorpNo(), cusCode, Utils.getGuid());
                       MongoOSS.upload(ossFile, fileItem.getInputStream(), null);
                       String url = String.format("%s/%s", ditengOss.host(), ossFile);
                        DataSet svr = CspServer.target(ApiCusApply.class).apply(this, new DataRow()
                                .setValue("apply_cus_code_", cusCode)
                                .setValue("apply_corp_", this.getCorpNo())
                                .setValue("cus_id_file_", url));
                        if (svr.isFail()) {
                            buff.setValue("msg", svr.message());
                            return new RedirectPage(this, "TFrmCusInfo.apply");
                        }
                    } else if (fileItem.getFileId() == ContractFile) { // 合同照片
                        String ossFile = String.format("%s/apply/%s/%s", getCorpNo(), cusCode, Utils.getGuid() + ".jpg");
                        MongoOSS.upload(ossFile, fileItem.getInputStream(), null);
                        String url = String.format("%s/%s", ditengOss.host(), ossFile);
                        DataSet svr = CspServer.target(ApiCusApply.class).apply(this, new DataRow()
                                .setValue("apply_cus_code_", cusCode)
                                .setValue("apply_corp_", this.getCorpNo())
                                .setValue("cus_contract_file_", url));
                        if (svr.isFail()) {
                            buff.setValue("msg", svr.message());
                            return new RedirectPage(this, "TFrmCusInfo.apply");
                        }
                    }
                }
            }
            buff.setValue("msg", Lang.as("图片上传成功！"));
            return new RedirectPage(this, "TFrmCusInfo.apply?cusCode=" + cusCode);
        }
    }

    // 增加附加收货地址
    public IPage appendReceiving() {
        // Adds a receiving address to the customer's Mongo document for this corp. A document is
        // created when none exists; otherwise its existing receiving_ rows are copied first. The
        // new row gets the next index_, a code of the customer code plus five random characters,
        // the form fields, and an address built from the destination and the detail.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.addLeftMenu("TFrmCusInfo.searchReceiving", Lang.as("收货地址管理"));
        header.setPageTitle(Lang.as("增加收货地址"));

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("增加收货地址"));

        final UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setAction("TFrmCusInfo.appendReceiving");
        search.setId("append");
        footer.addButton(Lang.as("保存"),
                String.format("javascript:submitForm('%s')", search.getId()));
        SelectAddressField fdAddress = new SelectAddressField(search, Lang.as("收货地"), "destination_",
                "receive_detail_", "receive_lonlat_");
        fdAddress.setDialog("showQuickSite2Dialog",
                new String[]{"receive_detail_", "", "receive_lonlat_", null, "true", ""});

        StringField fdContact = new StringField(search, Lang.as("收货人员"), "contact_");
        fdContact.setPlaceholder(Lang.as("请输入收货人员"));
        StringField fdMobile = new StringField(search, Lang.as("收货电话"), "mobile_");
        fdMobile.setPlaceholder(Lang.as("请输入收货电话"));
        search.readAll();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.searchReceiving")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode((ios) -> ios.println("page_main();"));
            String cusCode = jspPage.getValue(buff, "cusCode");
            // The code must already be in the searchReceiving buffer, normally put there by the
            // address list page.
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("调用错误，客户代码不允许为空！"));
                return jspPage;
            }

            String submit = this.getRequest().getParameter("opera");
            if (submit != null) {
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getCusInfo());
                mongo.add("where corpNo_='%s'", getCorpNo());
                mongo.add("and cusCode_='%s'", cusCode);
                mongo.open();
                DataSet dataSet = new DataSet();
                if (mongo.eof()) {
                    mongo.append();
                    mongo.setValue("corpNo_", getCorpNo());
                    mongo.setValue("cusCode_", cusCode);
                } else {
                    mongo.edit();
                    if (mongo.current().hasValue("receiving_")) {
                        dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                    }
                }
                dataSet.append();
                // The new row's own index_ is still 0 while the max is taken, so the result is one
                // above the highest existing index, or 1 for the first address.
                dataSet.setValue("index_", dataSet.records().stream().mapToInt(item -> item.getInt("index_")).max().orElse(0) + 1);
                dataSet.setValue("code_", cusCode + Utils.getStrRandom(5));
                dataSet.copyRecord(search.current(), new String[]{});
                // Backslashes are removed from the destination path before the detail is appended:
                // "广东\深圳" plus "科技园1号" gives "广东深圳科技园1号".
                dataSet.setValue("address_", String.format("%s%s", search.current().getString("destination_").replaceAll("\\\\", ""), search.current().getString("receive_detail_")));
                // The whole receiving_ child list is written back, so the document always holds
                // the complete list after post().
                mongo.setChildDataSet("receiving_", dataSet);
                mongo.post();

                buff.setValue("msg", Lang.as("添加成功"));
                return new RedirectPage(this, "TFrmCusInfo.appendReceiving");
            } else {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 修改客户备用地址
    public IPage modifyReceiving() {
        // Edits one receiving address chosen by index_ in the customer's Mongo document. The
        // stored row is put into the form and the posted values are read over it. On save that row
        // is updated, the whole list is written back, and the user is sent back here with a
        // message.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.addLeftMenu("TFrmCusInfo.searchReceiving", Lang.as("收货地址管理"));
        header.setPageTitle(Lang.as("修改收货地址"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改收货地址"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.searchReceiving")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("调用错误，客户代码不允许为空！"));
                return jspPage;
            }
            String index = jspPage.getValue(buff, "index");
            if ("".equals(index)) {
                jspPage.setMessage(Lang.as("收货地址角标不允许为空！"));
                return jspPage;
            }
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            DataSet dataSet = new DataSet();
            if (mongo.eof()) {
                jspPage.setMessage(Lang.as("当前客户暂时没有可用的收货地址"));
                return jspPage;
            } else {
                if (mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                }
            }
            // An index not present in the stored list stops the page with a message, before any
            // form is built.
            if (!dataSet.locate("index_", index)) {
                jspPage.setMessage(Lang.as("找不到收货地址") + escapeHtml(index));
                return jspPage;
            }

            final UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmCusInfo.modifyReceiving");
            search.setId("modify");
            search.setRecord(dataSet.current());

            SelectAddressField fdAddress = new SelectAddressField(search, Lang.as("收货地"), "destination_",
                    "receive_detail_", "receive_lonlat_");
            fdAddress.setDetailReadonly(false);
            fdAddress.setDialog("showQuickSite2Dialog",
                    new String[]{"receive_detail_", "", "receive_lonlat_", null, "true", ""});

            StringField fdContact = new StringField(search, Lang.as("收货人员"), "contact_");
            fdContact.setPlaceholder(Lang.as("请输入收货人员"));
            StringField fdMobile = new StringField(search, Lang.as("收货电话"), "mobile_");
            fdMobile.setPlaceholder(Lang.as("请输入收货电话"));
            search.readAll();


            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode((ios) -> ios.println("page_main();"));
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s')", search.getId()));

            String submit = this.getRequest().getParameter("opera");
            if (submit != null) {
                mongo.edit();
                // The row is located again because the cursor may have moved since the check
                // above; the edited row is then copied from the form.
                if (dataSet.locate("index_", index)) {
                    dataSet.edit();
                    dataSet.copyRecord(search.current(), new String[]{});
                    dataSet.setValue("address_", String.format("%s%s", search.current().getString("destination_").replaceAll("\\\\", ""), search.current().getString("receive_detail_")));
                    mongo.setChildDataSet("receiving_", dataSet);
                    mongo.post();

                    buff.setValue("msg", Lang.as("修改成功"));
                    return new RedirectPage(this, "TFrmCusInfo.modifyReceiving");
                }
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 删除收货地址
    public IPage deleteReceiving() {
        // Removes the address with the given index_ from the stored list and writes the remaining
        // list back, then returns to the address list.
        var jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.searchReceiving")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("调用错误，客户代码不允许为空！"));
                return jspPage;
            }
            String index = jspPage.getValue(buff, "index");
            if ("".equals(index)) {
                jspPage.setMessage(Lang.as("收货地址角标不允许为空！"));
                return jspPage;
            }
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            DataSet dataSet = new DataSet();
            if (mongo.eof()) {
                jspPage.setMessage(Lang.as("当前客户暂时没有可用的收货地址"));
                return jspPage;
            } else {
                if (mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                }
            }
            if (!dataSet.locate("index_", index)) {
                jspPage.setMessage(Lang.as("找不到收货地址") + escapeHtml(index));
                return jspPage;
            }
            mongo.edit();
            dataSet.delete();
            mongo.setChildDataSet("receiving_", dataSet);
            mongo.post();

            buff.setValue("msg", Lang.as("删除成功"));
            return new RedirectPage(this, "TFrmCusInfo.searchReceiving");
        }
    }

    /**
     * Queues an export for the search the list page ran, identified by the service id and export
     * key in its link.
     */
    public IPage export() throws WorkingException {
       return new ExportExcelQueue(this).export("TFrmCusInfo", "TFrmCusInfo.export");
    }

    /**
     * Same queued export, handed to the TFrm172021Export.exportCus target instead.
     */
    public IPage exportCus_172021() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCusInfo", "TFrm172021Export.exportCus");
    }

    // 导入excel
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        // Excel import page. The template depends on the corp (two listed corp numbers get their
        // own), otherwise on whether it is a group parent. The exportTemplate head flag sends the
        // template file; importFile imports each uploaded file through excelAppend. Errors are
        // written into the form as escaped text.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("导入资料"));
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("注：取价设置栏位需填写数字："));
        if (companyGroupInfo.isGroupCorp()) {
            section.addLine(Lang.as("注：需要填写多个所属公司请使用 “,” 隔开"));
        }
        section.addLine(Lang.as("0.出厂价%s1.批发价%s2.零售价%s3.进货价%s4.会员价"), "<br/>", "<br/>", "<br/>", "<br/>");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("objType", getRequest().getParameter("objType"));

        new UIText(form).setText("<p style=\"margin: 1em 0 1em 1em\">" + Lang.as("请选择要上传的excel文件1：") + "</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // These buttons set head fields named by their ids; the "exportTemplate" and "importFile"
        // values are tested below after imp.init.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode((html) -> {
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    showMsg('%s');", Lang.as("系统正在导入您的客户资料..."));
            html.println("});");
            html.println("$(\"#%s\").css('margin-left', '1em');", input.getId());
        });
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            if ("181029".equals(this.getCorpNo()) || "222012".equals(this.getCorpNo()))
                imp.setTemplateId("TFrmCusInfo.importExcel_181029");
            else {
                if (companyGroupInfo.isGroupCorp()) {
                    imp.setTemplateId("TFrmCusInfo.importExcel_group");
                } else {
                    imp.setTemplateId("TFrmCusInfo.importExcel");
                }
            }
            imp.init(this);
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // The template has already been written to the response, so no page is returned.
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                String objType = imp.dataSet().head().getString("objType");
                // No uploaded file rows means nothing was chosen, and only the message is shown.
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dset.fetch()) {
                        @SuppressWarnings("deprecation")
                        DataSet data = imp.readFileData(dset.current());
                        excelAppend(data, form, objType);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column come 0-based from the exception and are shown 1-based, so row 0
            // column 2 reads "第1行第3列".
            new UIText(form).setText("<p>" + escapeHtml(String.format(Lang.as("第%d行第%d列：%s"), (err.getRow() + 1),
                    (err.getCol() + 1), err.getMessage())) + "</p>");
        } catch (Exception e) {
            new UIText(form).setText("<p>" + escapeHtml(e.getMessage()) + "</p>");
        }
        return jspPage;
    }

    // 将excel数据逐行追加为客户资料，并显示导入结果
    @SuppressWarnings("unlikely-arg-type")
    private void excelAppend(DataSet data, UIForm form, String objType)
            throws IllegalArgumentException, SecurityException {
        // Imports one sheet row by row and reports three lists: success, fail and ignore. The
        // buffer is cleared at the start of each call, so resultExport serves the lists of the
        // most recent call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCusInfo.importExcel"})) {
            buff.clear();
            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            msgMap.put("ignore", new ArrayList<>());
            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();
            Map<String, String> currencyMap = currencyRate.getCurrencyMap(this);
            DataSet dataOut = CspServer.target(ApiUserInfo.class).listUsers(this, new DataSet());
            // Maps user code to name; a duplicate code from the user service would make
            // Collectors.toMap throw IllegalStateException.
            Map<String, String> users = dataOut.records().stream()
                    .collect(Collectors.toMap(dataRow -> dataRow.getString("Code_"),
                            dataRow -> dataRow.getString("Name_")));
            for (data.first(); data.fetch(); ) {
                String shortName = data.getString("ShortName_").replaceAll("\u00a0", "").trim();
                // Price level 4 is rejected unless the corp is the one named by this literal.
                if (data.getInt("OutUPLevel_") == 4) {
                    if (!"131033".equals(this.getCorpNo())) {
                        msgMap.get("fail").add(String.format(
                                Lang.as("客户简称 %s，取价不允许为会员价，请修正后再导入！"), shortName));
                        fail.append().copyRecord(data.current());
                        continue;
                    }
                }
                String currency = data.getString("Currency_").replaceAll("\u00a0", "").trim();
                if (Utils.isNotEmpty(currency)) {
                    if (!currencyMap.containsKey(currency)) {
                        msgMap.get("fail")
                                .add(String.format(Lang.as(
                                        "客户简称 %s，币别不存在 %s，请修正后再导入！"), shortName, currency));
                        fail.append().copyRecord(data.current());
                        continue;
                    }
                }
                String name = data.getString("SalesName_").replaceAll("\u00a0", "").trim();
                if (Utils.isNotEmpty(name)) {
                    // The salesman is matched by display name: the first user whose name equals it
                    // supplies SalesCode_, and an unknown name fails the row.
                    if (!(users.containsValue(name))) {
                        msgMap.get("fail").add(String.format(
                                Lang.as("客户简称 %s，主责任务不存在 %s，请修正后再导入！"), shortName, name));
                        fail.append().copyRecord(data.current());
                        continue;
                    }
                    Optional<String> optional = users.entrySet().stream()
                            .filter(item -> item.getValue().equals(name)).map(Map.Entry::getKey).findFirst();
                    if (optional.isEmpty()) {
                        msgMap.get("fail").add(String.format(
                                Lang.as("客户简称 %s，主责任务不存在 %s，请修正后再导入！"), shortName, name));
                        fail.append().copyRecord(data.current());
                        continue;
                    }
                    data.setValue("SalesCode_", optional.get());
                }
                DataRow headIn = new DataRow();
                headIn.copyValues(data.current());
                headIn.setValue("ObjType_", objType)
                        .setValue("SalesMode_", "0").setValue("GetLastUP_", "Y".equals(headIn.getString("GetLastUP_")));
                // Every field of the row is cleaned the same way before the row is sent, so stray
                // spaces do not end up in the customer record.
                List<String> fields = headIn.fields().getItems().stream().map(FieldMeta::code).toList();
                for (String field : fields) {
                    headIn.setValue(field, headIn.getString(field).replaceAll("\u00a0", "").trim());
                }
                ServiceSign svr = CrmServices.TAppCusInfo.Append.callLocal(this, headIn);
                if (svr.isFail()) {
                    // A failure whose message contains the duplicate phrase counts as ignored
                    // rather than failed.
                    if (svr.message().contains(Lang.as("不允许重复"))) {
                        msgMap.get("ignore").add(svr.message());
                        ignore.append().copyRecord(data.current());
                        continue;
                    }
                    fail.append().copyRecord(data.current());
                    msgMap.get("fail").add(String.format(Lang.as("客户简称 %s 导入失败，原因：%s"),
                            data.getString("ShortName_"), svr.message()));
                    continue;
                }
                String msg = String.format(Lang.as("[%s,%s]导入成功！"),
                        svr.dataOut().head().getString("Code_"), headIn.getString("ShortName_"));
                msgMap.get("success").add(msg);
                success.append().copyRecord(data.current());
            }
            // Each list gets a download link for resultExport and a read-only text area with the
            // escaped messages.
            new UIText(form).setText("<p>" + Lang.as("导入成功:") + "<a href='TFrmCusInfo.resultExport?type=success'>"
                    + Lang.as("点击下载导入成功的客户资料") + "</a></p>");
            new UIText(form)
                    .setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>"
                            + getListString(msgMap.get("success")) + "</textarea>");
            new UIText(form).setText("<p>" + Lang.as("导入失败:") + "<a href='TFrmCusInfo.resultExport?type=fail'>"
                    + Lang.as("点击下载导入失败的客户资料") + "</a></p>");
            new UIText(form)
                    .setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>"
                            + getListString(msgMap.get("fail")) + "</textarea>");
            new UIText(form).setText("<p>" + Lang.as("重复导入忽略:") + "<a href='TFrmCusInfo.resultExport?type=ignore'>"
                    + Lang.as("点击下载忽略的客户资料") + "</a></p>");
            new UIText(form)
                    .setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>"
                            + getListString(msgMap.get("ignore")) + "</textarea>");
            // The three row sets are stored as JSON under their list names, which resultExport
            // reads back by the type parameter.
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

    // 下载导入结果
    public void resultExport() throws WriteException, IOException {
        // Sends one list from the last import (type is success, fail or ignore) as an Excel file.
        // An unknown type loads whatever JSON the buffer holds under that name.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCusInfo.importExcel"})) {
            String type = this.getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // The template the import used, chosen as importExcel chooses it, so the columns match.
            if ("181029".equals(this.getCorpNo()) || "222012".equals(this.getCorpNo()))
                imp.setTemplateId("TFrmCusInfo.importExcel_181029");
            else if (new CompanyGroupInfo(this).isGroupCorp())
                imp.setTemplateId("TFrmCusInfo.importExcel_group");
            else
                imp.setTemplateId("TFrmCusInfo.importExcel");
            imp.init(this);
            DataSet dataOut = new DataSet();
            // The stored JSON from the last import is loaded and exported through the template's
            // columns.
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            imp.exportTemplate();
        }
    }

    // 将列表按行拼接成字符串
    private String getListString(List<String> list) {
        // Joins the messages with newlines, escaping each one, so ["a<b", "c"] gives "a&lt;b\nc"
        // for the text area.
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            if (item.length() > 0) {
                item.append("\n").append(escapeHtml(str));
            } else {
                item.append(escapeHtml(str));
            }
        }
        return item.toString();
    }

    // 客户地图
    public IPage hotmap() {
        // Customer map page. It shows the count of active customers, a heat map whose points come
        // from getPositionList, and on non-phone clients a pair of device icons.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader top = jspPage.getHeader();
        top.setPageTitle(Lang.as("客户地图分布"));
        jspPage.addScriptFile("js/hotmap.js");
        jspPage.addScriptCode(html -> {
            html.println("initDeviceIcon('deviceBox');");
        });

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("1、滑动鼠标滚轮可放大和缩小地图页面"));
        section1.addLine(Lang.as("2、对着地图按住鼠标左键滑动可移动地图"));

        CusInfoPosition cusInfo = Application.getBean(this, CusInfoPosition.class);
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption(Lang.as("数据汇总"));
        section2.addLine(String.format(Lang.as("使用中客户数量：%s"), cusInfo.getTotal(this)));

        UIHotMap map = new UIHotMap(jspPage, jspPage.getContent(), "TFrmCusInfo.getPositionList");
        map.setPosition("108.919244,34.539972");

        // 设备标识
        if (!this.getClient().isPhone()) {
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            UIDiv deviceBox = new UIDiv(jspPage.getContent());
            deviceBox.setId("deviceBox");
            boolean isKanban = jspPage.getForm().getClient().isKanban();
            // The kanban client shows the PC icons and other clients the kanban icons; the hover
            // image starts hidden.
            new UIImage(deviceBox).setSrc(isKanban ? imageConfig.Device_Pc()
                    : imageConfig.Device_Kanban());
            new UIImage(deviceBox).setSrc(isKanban ? imageConfig.Device_Pc_Hover()
                    : imageConfig
                    .Device_Kanban_Hover())
                    .setCssStyle("display: none;");
        }
        return jspPage;
    }

    // 获取位置信息
    public IPage getPositionList() {
        // JSON endpoint for the heat map: it returns the position set, or a failed result carrying
        // the exception message.
        JsonPage jspPage = new JsonPage(this);
        CusInfoPosition cusInfo = Application.getBean(this, CusInfoPosition.class);
        try {
            Set<AMapInfo> list = cusInfo.getList(this);
            jspPage.put("list", list);
        } catch (Exception e) {
            return jspPage.setResultMessage(false, e.getMessage());
        }
        return jspPage.setResultMessage(true, "success");
    }

    // 客户logo图片
    public IPage cusLogoImg() {
        // Logo page for the customer last opened in modify(), read from the modify buffer. It
        // posts the upload to uploadsCusLogoImg and shows the current logo with a delete link.
        Vine012Upload jspPage = new Vine012Upload(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TBase", Lang.as("基本资料"));
        header.addLeftMenu("TFrmCusInfo", Lang.as("客户管理"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("客户图片管理"));
        section.addLine(Lang.as("客户Logo上传尺寸为：210*95"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCusInfo.modify"})) {
            String cusCode = jspPage.getValue(buff, "code");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户编号不允许为空"));
                return jspPage;
            }
            header.addLeftMenu("TFrmCusInfo.modify?code=" + cusCode, Lang.as("修改客户资料"));
            header.setPageTitle(Lang.as("上传客户logo"));
            UploadView upload = jspPage.createUploadView(buff);
            upload.setAction("TFrmCusInfo.uploadsCusLogoImg");
            new StringField(upload, Lang.as("商品料号"), "cusCode").setHidden(true);
            new UploadField(upload, Lang.as("客户logo"), 客户logo);
            upload.current().setValue("cusCode", cusCode);
            new ButtonField(upload.getButtons(), Lang.as("上传图片"), "submit", "upload");
            upload.readAll();
            MyOss myOss = new MyOss(this);
            // Only links whose key2 is logoImage are read; the first one is shown as the current
            // logo.
            DataSet cusFile = myOss.getFileLinkList(null, cusCode, null, "logoImage", true);
            if (!cusFile.eof()) {
                UIGroupBox group = new UIGroupBox(jspPage.getContent());
                group.setCssClass("scrollArea");
                UIImageList cusFiles = new UIImageList(group, Lang.as("客户logo"));
                UrlRecord deleteUrl = new UrlRecord();
                deleteUrl.setSite("TFrmCusInfo.deleteCusImg");
                deleteUrl.putParam("cusCode", cusCode);
                deleteUrl.putParam("fileId", cusFile.getString("file_id_"));
                cusFiles.add(cusFile.getString("url_"), deleteUrl.getUrl());
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Replaces a customer's logo. The code comes from the request and a multipart cusCode field
     * overrides it. An existing logo link is removed before the new file is uploaded and linked,
     * so a customer keeps one logo. Any non-empty file sets fileName, which decides the success
     * message.
     */
    public IPage uploadsCusLogoImg() throws Exception {
        String cusCode = getRequest().getParameter("cusCode");
        List<DiskFileItem> uploadFiles = MultipartFiles.get(this.getSession());
        String fileName = "";
        for (DiskFileItem fileItem : uploadFiles) {
            if (fileItem.isFormField()) {
                if ("cusCode".equals(fileItem.getFieldName()))
                    cusCode = new String(fileItem.getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            } else {
                if (fileItem.getSize() > 0) {
                    if ("".equals(cusCode))
                        throw new DataValidateException("cusCode is null");
                    fileName = fileItem.getName().toLowerCase();
                    if (fileItem.getFileId() == 客户logo) {
                        MyOss myOss = new MyOss(this);

                        // The old logo is found by the key1/key2 pair that the new link will also
                        // use.
                        DataSet cusFile = myOss.getFileLinkList(null, cusCode, TFrmCusInfo.class.getSimpleName(), "logoImage");
                        if (!cusFile.eof()) {
                            myOss.deleteLink(cusFile.getString("file_id_"), cusCode, item -> {
                                item.key1(TFrmCusInfo.class.getSimpleName());
                                item.key2("logoImage");
                            });
                        }

                        String fileId = myOss.upload(fileItem);
                        String cusCodeFinal = cusCode;
                        // The new link carries the class name as key1, logoImage as key2 and the
                        // customer code as data0.
                        myOss.appendLink(fileId, cusCode, item -> {
                            item.key1(TFrmCusInfo.class.getSimpleName());
                            item.key2("logoImage");
                            item.data0(cusCodeFinal);
                        });
                    }
                }
            }
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
            if (!"".equals(fileName))
                buff.setValue("msg", Lang.as("图片上传成功！"));
            else
                buff.setValue("msg", Lang.as("请先选择需要上传的图片，并且后缀为.jpg！"));
        }
        String redirect = UrlRecord.builder("TFrmCusInfo.cusLogoImg").put("code", cusCode).build().getUrl();
        return new RedirectPage(this, redirect);
    }

    /**
     * Removes the logo link for the given file and customer, then returns to the logo page with a
     * buffered message.
     */
    public IPage deleteCusImg() throws DataValidateException {
        String cusCode = getRequest().getParameter("cusCode");
        String fileId = getRequest().getParameter("fileId");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
            MyOss myOss = new MyOss(this);
            myOss.deleteLink(fileId, cusCode, item -> {
                item.key1(TFrmCusInfo.class.getSimpleName());
                item.key2("logoImage");
            });
            buff.setValue("msg", Lang.as("该图片已删除！"));
        }
        String redirect = UrlRecord.builder("TFrmCusInfo.cusLogoImg").put("code", cusCode).build().getUrl();
        return new RedirectPage(this, redirect);
    }

    /**
     * Attachment page for a customer held in this page's buffer. It lists the customer's OSS links
     * without logo rows and offers an upload to uploadFile. Each row has a file link, an icon, the
     * size in KB, the upload time, a PC-only download and a delete link.
     */
    public IPage cusUploadFile() {
        Vine012Upload jspPage = new Vine012Upload(this);
        jspPage.addScriptCode(html -> {
            html.println("$('#grid').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: true,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("});");

            html.println("$('.imgGridClass').click(function(event) {");
            html.println("  event.stopPropagation();");
            html.println("});");
        });
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.setPageTitle(Lang.as("附档"));
        this.setName(Lang.as("夹带附档"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusUploadFile")) {
            // 取出客户代码
            String cusCode = jspPage.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码不允许为空"));
                return jspPage;
            }
            {
                // 导入且使用新版的js代码
                jspPage.addScriptFile("js/modifyDocument-7.js");
                // 工具栏
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("查看和上传附档文件"));
                {
                    UploadView upload = jspPage.createUploadView(buff);
                    if (getClient().isPhone()) {
                        upload.setTips(Lang.as("温馨提示：点击上面【选择文件】按钮，出现相机拍照失败时，请先使用手机自带相机拍照，再返回本应用选择刚才拍的图片进行上传。"));
                    }
                    upload.setAction("TFrmCusInfo.uploadFile");
                    new StringField(upload, Lang.as("客户代码"), "cusCode").setHidden(true);
                    new UploadField(upload, Lang.as("附件"), 附件).setMultiple(true);
                    upload.current().setValue("cusCode", cusCode);
                    new ButtonField(upload.getButtons(), Lang.as("上传"), "submit", "upload").setOnclick("updateStatus()");
                    upload.readAll();

                    MyOss myOss = new MyOss(this);
                    DataSet ds = myOss.getFileLinkList(cusCode, true);
                    // Logo links share the customer's link list, so rows with key2 logoImage are
                    // removed before the grid is built.
                    while (ds.fetch()) {
                        String fileType = ds.getString("key2_");
                        if ("logoImage".equals(fileType)) {
                            ds.delete();
                        }
                    }

                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);

                    ItField it = new ItField(grid);
                    StringField col1 = new StringField(grid, Lang.as("文件名"), "name_", 10);
                    col1.setShortName("");
                    col1.createUrl((record, url) -> {
                        // On phones an image has no URL, so tapping it opens the page's image
                        // viewer instead of a new tab.
                        if (getClient().isPhone() && FileIcon.isImage(record.getString("url_"))) {
                            //手机端浏览模式为查看大图
                            url.setSite(null);
                        } else {
                            url.setSite(record.getString("url_"));
                            url.setTarget("_blank");
                        }
                    });
                    StringField fileType = new StringField(grid, Lang.as("文件类型"), "imageBox", 6);
                    fileType.createText((data, html) -> {
                        String imgGridClass = "imgGridClass";
                        String iconString = "<img style='max-height:1.25rem;' src='%s' class='%s'>";
                        // Images get no imgGridClass, so the viewer click handler is not stopped
                        // for them; other file types keep the class.
                        if (FileIcon.isImage(data.getString("url_"))) {
                            imgGridClass = "";
                            if (getClient().isPhone()) {
                                //手机端浏览模式为查看大图
                                iconString = "<img style='height: 2rem;width: auto;' src='%s' class='%s'>";
                            }
                        }
                        String icon = FileIcon.getIcon(data.getString("url_"));
                        html.print(iconString, icon, imgGridClass);
                    });
                    DoubleField col2 = new DoubleField(grid, Lang.as("文件大小"), "size_", 4);
                    // Bytes are shown in KB with up to two decimals: 2048 shows "2KB" and 1536
                    // shows "1.5KB".
                    col2.createText((record, html) -> html.print(Utils.formatFloat("#.##", record.getDouble("size_") / 1024) + "KB"));
                    DateTimeField col3 = new DateTimeField(grid, Lang.as("上传时间"), "create_time_");
                    OperaField opera1 = null;
                    if (!getClient().isPhone()) {
                        opera1 = new OperaField(grid);
                        opera1.setShortName("").setValue(Lang.as("下载"))
                                .createUrl((record, url) -> {
                                    url.setSite("TFrmCusInfo.downloadFile");
                                    url.putParam("fileId", record.getString("file_id_"));
                                    url.putParam("fileName", record.getString("name_"));
                                    url.putParam("cusCode", cusCode);
                                });
                    }
                    OperaField opera2 = null;
                    opera2 = new OperaField(grid);
                    opera2.setShortName("").setValue(Lang.as("删除"))
                            .createUrl((record, url) -> {
                                url.setSite("TFrmCusInfo.deleteFile");
                                url.putParam("fileId", record.getString("file_id_"));
                                url.putParam("fileName", record.getString("name_"));
                                url.putParam("cusCode", cusCode);
                            });
                    if (getClient().isPhone()) {
                        grid.addLine().addItem(it, col1, opera2);
                        grid.addLine().addItem(fileType);
                    }
                    PhoneLine line = grid.addLine().addItem(col2).setTable(true);
                    if (col3 != null) {
                        line.addItem(col3);
                    }
                }
            }
            {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }

        }
        return jspPage;
    }

    /**
     * Stores attachments for a customer. The code comes from the request parameter, then the
     * buffer's "cusCode", and a multipart "cusCode" field overrides both.
     */
    public IPage uploadFile() throws DataValidateException, IOException {
        // The code is resolved before the files are read; a file part arriving with no code throws
        // DataValidateException.
        String cusCode = getRequest().getParameter("cusCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusUploadFile")) {
            cusCode = Utils.isEmpty(cusCode) ? buff.getString("cusCode") : cusCode;
        }
        String fileName = "";
        List<DiskFileItem> uploadFiles = MultipartFiles.get(this);
        for (DiskFileItem fileItem : uploadFiles) {
            if (fileItem.isFormField()) {
                if ("cusCode".equals(fileItem.getFieldName())) {
                    cusCode = new String(fileItem.getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
            } else {
                if (fileItem.getSize() <= 0)
                    continue;
                if (Utils.isEmpty(cusCode)) {
                    throw new DataValidateException(Lang.as("客户代码不能为空"));
                }
                // The name is lower-cased and comparison characters are replaced with spaces, so
                // "a<b=c.txt" becomes "a b c.txt". The name only decides which message is shown.
                fileName = fileItem.getName().toLowerCase().replace("=", " ").replace(">=", " ").replace("<=", " ").replace("<>", " ").replace(">", " ").replace("<", " ");
                if (附件 == fileItem.getFileId()) {
                    MyOss myOss = new MyOss(this);
                    String fileId = myOss.upload(fileItem);
                    String cusCodeFinal = cusCode;
                    // Attachment links carry the class name as key1 and the customer code as
                    // data0, without key2, so cusUploadFile lists them and isLinkedFile finds
                    // them.
                    myOss.appendLink(fileId, cusCode, item -> {
                        item.key1(TFrmCusInfo.class.getSimpleName());
                        item.data0(cusCodeFinal);
                    });
                }
            }
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusUploadFile")) {
            if (!"".equals(fileName))
                buff.setValue("msg", Lang.as("附件上传成功！"));
            else
                buff.setValue("msg", Lang.as("请先选择需要上传的附件！"));
        }
        return new RedirectPage(this, String.format("TFrmCusInfo.cusUploadFile?cusCode=%s", cusCode));
    }

    /**
     * Streams one attachment as a download. The file is sent only if fileId is among this
     * customer's links; otherwise the response has headers but no body. A successful download also
     * increments the file's download counter.
     */
    public IPage downloadFile() throws IOException {
        String fileId = getRequest().getParameter("fileId");
        String fileName = getRequest().getParameter("fileName");
        String cusCode = getRequest().getParameter("cusCode");
        getResponse().reset();
        getResponse().setContentType("application/octet-stream;charset=UTF-8");
        fileName = Utils.encode(fileName, StandardCharsets.UTF_8.name());
        getResponse().addHeader("Content-Disposition", "attachment;filename=" + fileName);
        MyOss myOss = new MyOss(this);
        Optional<GridFSFile> file = isLinkedFile(myOss, fileId, cusCode) ? myOss.findById(fileId) : Optional.empty();
        if (file.isPresent()) {
            myOss.updateDownloadTimes(fileId, cusCode, "*", "*");
            MongoOSS.bucket().downloadToStream(file.get().getId(), getResponse().getOutputStream());
        }
        return null;
    }

    /**
     * True only when both values are given and fileId appears among the customer's linked files.
     */
    private boolean isLinkedFile(MyOss myOss, String fileId, String cusCode) {
        if (Utils.isEmpty(fileId) || Utils.isEmpty(cusCode))
            return false;
        DataSet ds = myOss.getFileLinkList(cusCode, true);
        while (ds.fetch()) {
            if (fileId.equals(ds.getString("file_id_")))
                return true;
        }
        return false;
    }

    /**
     * Unlinks an attachment and returns to the attachment page. The "deleted" message is stored
     * first, and an exception message replaces it if unlinking fails.
     */
    public IPage deleteFile() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusUploadFile")) {
            String fileId = getRequest().getParameter("fileId");
            String fileName = getRequest().getParameter("fileName");
            String cusCode = getRequest().getParameter("cusCode");

            buff.setValue("msg", escapeHtml(fileName) + Lang.as("已删除！"));
            try {
                MyOss myOss = new MyOss(this);
                myOss.deleteLink(fileId, cusCode, item -> {
                    item.key1(TFrmCusInfo.class.getSimpleName());
                });
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
            }
            return new RedirectPage(this, String.format("TFrmCusInfo.cusUploadFile?cusCode=%s", cusCode));
        }
    }

    /**
     * Sends customers to a cloud warehouse corp through QueueSyncCus. With no checked rows every
     * customer except the one whose short name equals the localized "生产客户" is sent, and an empty
     * result throws WorkingException. Rows go in batches of ten with the salesman name filled in.
     */
    public IPage syncToCSM() throws DataException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmCusInfo", Lang.as("客户档案管理"));
        header.setPageTitle(Lang.as("同步客户至云仓"));
        String cusCodes[] = getRequest().getParameterValues("checkBoxName");
        String csmCorpNo = getRequest().getParameter("csmCorpNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo")) {
            List<String> codeList = new ArrayList<>();
            if (cusCodes != null && cusCodes.length > 0) {
                for (String codes : cusCodes) {
                    String[] code = codes.split("=");
                    codeList.add(code[0]);
                }
            }
            // 查找客户资料
            SqlQuery dataCus = EntityMany.open(this, CusInfoEntity.class, (Consumer<SqlWhere>) where -> {
                if (!codeList.isEmpty()) {
                    where.in("Code_", codeList);
                }
                where.neq("ShortName_", Lang.as("生产客户"));
            }).isEmptyThrow(() -> new WorkingException(Lang.as("未查询到客户信息"))).dataSet().setReadonly(false);
            dataCus.head().setValue("CorpNo_", this.getCorpNo());

            DataSet syncDS = new DataSet();

            while (dataCus.fetch()) {
                syncDS.append().copyRecord(dataCus.current());
                syncDS.setValue("SalesName_", userList.getName(dataCus.getString("SalesCode_")));
                // 每满10条或到最后一条时发送一批
                if (syncDS.size() < 10 && dataCus.recNo() != dataCus.size()) {
                    continue;
                }
                syncDS.head().setValue("CorpNo_", this.getCorpNo());
                QueueSyncCus queue = Application.getBean(QueueSyncCus.class);
                queue.pushByType(this, csmCorpNo, syncDS, null);
                syncDS.clear();
            }
            buff.setValue("msg", Lang.as("同步队列发送成功！"));
            return new RedirectPage(this, "TFrmCusInfo");
        }
    }

    /**
     * 客户绑定用户
     */
    public IPage bindCusUser() {
        // Binds the customer held in the modify buffer to the platform user that owns the buffered
        // mobile number. Missing mobile, lookup failure, no user and the service result each leave
        // a message and return to modify() with the code.
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
            String code = page.getValue(buff, "code");
            String mobile = page.getValue(buff, "mobile");
            if (Utils.isEmpty(mobile)) {
                buff.setValue("msg", Lang.as("客户手机号不能为空"));
                return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
            }
            // 查询用户信息
            DataSet dataOut = CspServer.target(ApiUserInfo.class).getUserInfoByMobile(this,
                    DataRow.of("Mobile_", mobile).toDataSet());
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
                return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
            }
            if (dataOut.eof()) {
                buff.setValue("msg", String.format(Lang.as("%s 客户手机号还没有创建用户，请联系管理员创建再绑定"),
                        mobile));
                return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
            }
            // 客户绑定用户
            var userCode = dataOut.getString("Code_");
            ServiceSign svr2 = FplServices.SvrOwnerInfo.updateCusCode.callLocal(this,
                    DataRow.of("cus_code_", code, "owner_user_code_", userCode));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", String.format(Lang.as("客户成功绑定到用户 %s"),
                        userCode));
            }
            return new RedirectPage(this, "TFrmCusInfo.modify")
                    .put("code", code);
        }
    }

    /**
     * Lists a customer's option settings with their current values. Each code_ names a bean: if
     * its first two characters are not both uppercase, the first letter is lower-cased ("AllowX"
     * becomes "allowX", "ABCOpt" stays). That bean, cast to IObjOption, turns the stored value
     * into display text.
     */
    public IPage ownerDetail() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        String objCode = getRequest().getParameter("objCode");

        // 菜单工具栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify?code=" + objCode, Lang.as("客户资料"));
        header.setPageTitle(Lang.as("客户参数设置"));

        // 获取参数清单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.ownerDetail")) {
            ServiceSign svr = FinanceServices.SvrObjOption.searchCusOption.callLocal(this,
                    DataRow.of("obj_code_", objCode, "obj_option_", 0));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // 内容区
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid).setAlign("center");
            StringField name = new StringField(grid, Lang.as("参数描述"), "name_", 30);
            AbstractField valueField = new StringField(grid, Lang.as("当前状态"), "value_", 10).setAlign("center");
            valueField.setShortName("");
            valueField.createText((row, html) -> {
                String value = row.getString("value_");
                String beanName = row.getString("code_");
                // The test reads two characters, so it assumes code_ has at least two.
                if (!beanName.substring(0, 2).toUpperCase().equals(beanName.substring(0, 2))) {
                    beanName = row.getString("code_").substring(0, 1).toLowerCase()
                            + row.getString("code_").substring(1);
                }
                IObjOption cusOption = (IObjOption) Application.getBean(this, beanName);
                html.println(cusOption.getFieldName(value));
            });
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("设置"));
            // The set link passes the object and option codes to ownerModify.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmCusInfo.ownerModify");
                url.putParam("obj_code_", objCode);
                url.putParam("code_", record.getString("code_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, opera);
                grid.addLine().addItem(name, valueField).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Edits one option of one customer. Codes come through this page's buffer; a code with no
     * setting stops with a message. The same bean-name rule as ownerDetail picks the IObjOption,
     * which adds its own input fields. On submit the form record goes to the ownerModify service
     * and the page redirects to itself with a buffered message.
     */
    public IPage ownerModify() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.ownerModify")) {
            String objCode = jspPage.getValue(buff, "obj_code_");
            String code = jspPage.getValue(buff, "code_");

            // 菜单工具栏
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCusInfo.ownerDetail?objCode=" + objCode, Lang.as("客户参数设置"));
            header.setPageTitle(Lang.as("设置"));

            // 查询客户当前参数设置
            ServiceSign svr = FinanceServices.SvrObjOption.searchCusOption.callLocal(this,
                    DataRow.of("obj_code_", objCode, "code_", code));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            if (svr.dataOut().eof()) {
                return jspPage.setMessage(String.format(Lang.as("参数 %s 不存在"), escapeHtml(code)));
            }
            DataRow current = svr.dataOut().current();

            // 表单
            UIFormVertical form = jspPage.createForm();
            form.setRecord(current);
            form.setId("form");
            form.setAction("TFrmCusInfo.ownerModify");
            form.setCssClass("ownerModify");
            String beanName = code;
            if (!beanName.substring(0, 2).toUpperCase().equals(beanName.substring(0, 2))) {
                beanName = code.substring(0, 1).toLowerCase() + code.substring(1);
            }
            new StringField(form, Lang.as("对象代码"), "obj_code_").setHidden(true);
            new StringField(form, Lang.as("参数代码"), "code_").setHidden(true);

            // 字段组
            IObjOption cusOption = (IObjOption) Application.getBean(this, beanName);
            cusOption.setField(form);

            // 页脚
            jspPage.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','ownerModify')", form.getId()));

            // 提交数据
            String sumbit = form.readAll();
            // readAll returns the submit value; a non-empty one means the form was posted and is
            // saved.
            if (!Utils.isEmpty(sumbit)) {
                // 需要修改的数据
                ServiceSign modify = FinanceServices.SvrObjOption.ownerModify.callLocal(this, form.current());
                if (modify.isFail()) {
                    buff.setValue("msg", modify.message());
                } else {
                    buff.setValue("msg", Lang.as("修改成功"));
                }
                return new RedirectPage(this, new UIUrl().setSite("TFrmCusInfo.ownerModify")
                        .putParam("obj_code_", objCode).putParam("code_", code).getHref());
            } else if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            }
        }
        return jspPage;
    }

    // 客户渠道列表
    public IPage cusChannel() {
        // Channel suppliers for one customer. Each row can change its profit allocation, rate and
        // account in place; saveChannel builds a modifyChannel URL from the row's inputs. The
        // header totals the rates per allocation type. Percentage types are stored as fractions
        // and shown times 100, so 0.01 and 0.005 give a deal-amount total of 1.5.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();

        // 设置js函数
        page.addScriptFunction((html) -> {
            html.println(" function saveChannel(selfId,cusCode, it) {");
            html.println("let accCode = $('#' + selfId).closest('tr').find(\"[name='acc_code_']\").val();");
            html.println("let rate = $('#' + selfId).closest('tr').find(\"[name='cost_rate_']\").val();");
            html.println("let type = $('#' + selfId).closest('tr').find(\"[name='profit_allocation_type_']\").val();");
            html.println("location.href = `TFrmCusInfo.modifyChannel?cusCode=${cusCode}&it=${it}&rate=${rate}&type=${type}&accCode=${accCode}`;");
            html.println("}");
        });
        page.addScriptFunction(html -> {
            html.println("function showAccDialog(self){");
            html.println("let accNameId=self && self.id;");
            html.println("let accCodeId=$(`#${accNameId}`).closest('tr').find(\"[name='acc_code_']\").attr('id');");
            html.println("showAccountEditDialog(`${accCodeId},${accNameId}`);");
            html.println("}");
        });
        page.addScriptFunction(html -> {
            html.println("$(function(){");
            html.println("$('[name=profit_allocation_type_]').change(function(){");
            html.println("let type=$(this).val();");
            // The unit text follows the selected allocation type: 元 for the fixed-amount ordinal,
            // % for the others.
            html.println("if(type==%s){", CusChannelEntity.AllocationType.固定金额.ordinal());
            html.println("$(this).closest('tr').find('[role=unit] span').text('元')");
            html.println("}else{");
            html.println("$(this).closest('tr').find('[role=unit] span').text('%')");
            html.println("}");
            html.println("});");
            html.println("});");
        });

        // 工具栏说明
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("设置客户渠道供应商"));

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("订单价：100元"));
        section1.addLine(Lang.as("运单价：80元"));
        section1.addLine(Lang.as("平台费率：10%"));
        section1.addLine(Lang.as("成交额1%：100*1%=1元，每吨可分得1元"));
        section1.addLine(Lang.as("利差1%：(100*(1-10%)-80)*1%元，每吨可分得0.1元"));
        section1.addLine(Lang.as("固定金额：每单固定分得多少钱"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.cusChannel")) {
            // 获取客户的名称和代码
            String cusCode = page.getValue(buff, "cusCode");
            String cusName = page.getValue(buff, "cusName");

            // 菜单工具栏
            header.addLeftMenu("TFrmCusInfo.modify?code=" + cusCode, Lang.as("客户资料"));
            header.setPageTitle(Lang.as("设置渠道供应商"));
            page.addScriptCode((html) -> {
                html.print("trCheck();");
            });
            // 获取客户渠道列表
            ServiceSign svr = AdminServices.SvrCusChannel.search.callLocal(this,
                    DataRow.of("cus_code_", cusCode));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // 合计各个方式的成交额、利差、固定金额
            double sumRate1 = dataOut.records().stream()
                    .filter(channelRow -> channelRow.getInt("profit_allocation_type_") == CusChannelEntity.AllocationType.成交额百分比.ordinal())
                    .mapToDouble(channelRow -> channelRow.getDouble("cost_rate_")).sum();
            double sumRate2 = dataOut.records().stream()
                    .filter(channelRow -> channelRow.getInt("profit_allocation_type_") == CusChannelEntity.AllocationType.利差百分比.ordinal())
                    .mapToDouble(channelRow -> channelRow.getDouble("cost_rate_")).sum();
            double sumRate3 = dataOut.records().stream()
                    .filter(channelRow -> channelRow.getInt("profit_allocation_type_") == CusChannelEntity.AllocationType.固定金额.ordinal())
                    .mapToDouble(channelRow -> channelRow.getDouble("cost_rate_")).sum();

            // 头部
            UIFormHorizontal search = page.createSearch(buff);
            DataRow row = search.current();
            row.setValue("cus_code_", cusCode);
            row.setValue("cus_name_", cusName);
            row.setValue("sum_rate1_", Utils.roundTo(sumRate1 * 100, -4));
            row.setValue("sum_rate2_", Utils.roundTo(sumRate2 * 100, -4));
            row.setValue("sum_rate3_", sumRate3);
            new StringField(search, Lang.as("客户代码"), "cus_code_").setReadonly(true);
            new StringField(search, Lang.as("客户名称"), "cus_name_").setReadonly(true);
            new DoubleField(search, Lang.as("总成交额%"), "sum_rate1_").setReadonly(true);
            new DoubleField(search, Lang.as("总利差%"), "sum_rate2_").setReadonly(true);
            new DoubleField(search, Lang.as("总固定金额"), "sum_rate3_").setReadonly(true);

            // 表格
            UIForm form2 = new UIForm(page.getContent());
            form2.setAction("TFrmCusInfo.cancelChannel");
            form2.setId("form2");

            DataGrid grid = page.createGrid(form2, dataOut);
            // 序号
            ItField it = new ItField(grid);
            // 复选框
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            fdSelect.setAlign("center").setShortName("")
                    .createText((record, html) -> {
                        // The checkbox carries only it_, which cancelChannel sends back as the row
                        // to remove.
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                                htmlAttr(record.getString("it_")));
                    });
            AbstractField col2 = new StringField(grid, Lang.as("简称"), "shortname_", 4);
            AbstractField col4 = new StringField(grid, Lang.as("联系人"), "contact_", 2);
            AbstractField col5 = new StringField(grid, Lang.as("手机号码"), "mobile_", 4);
            // The account code column holds the acc_code_ input that saveChannel reads from the
            // row; the editable name next to it opens the account picker.
            new StringField(grid, Lang.as("会计科目"), "acc_code_").setReadonly(false);
            var accCode = new StringField(grid, Lang.as("会计科目"), "acc_name", 6);
            accCode.setReadonly(false);
            accCode.setOnclick(String.format("showAccDialog(this)"));
            AbstractField col6 = new MyOptionField(grid, Lang.as("利润分配"), "profit_allocation_type_", 4).copyValues(CusChannelEntity.AllocationType.values());
            col6.setAlign("center");
            col6.setReadonly(false);
            AbstractField col7 = new DoubleField(grid, Lang.as("分润数值"), "cost_rate_", 4).setReadonly(false);
            // Percentage types are shown times 100 (0.015 shows 1.5); fixed amounts are shown as
            // stored.
            col7.createText((record, html) -> {
                var profitAllocationType = record.getEnum("profit_allocation_type_", CusChannelEntity.AllocationType.class);
                var costRate = record.getDouble("cost_rate_");
                // 对于成交额和利差进行百分比转换
                if (profitAllocationType != CusChannelEntity.AllocationType.固定金额) {
                    costRate = Utils.roundTo(costRate * 100, -4);
                }
                html.print(String.valueOf(costRate));
            });
            // 单位
            StringField unit = new StringField(grid, Lang.as("单位"), "unit", 2);
            unit.createText((record, html) -> {
                var profitAllocationType = record.getEnum("profit_allocation_type_", CusChannelEntity.AllocationType.class);
                // 固定金额以元为单位，成交额和利差以百分比为单位
                if (profitAllocationType == CusChannelEntity.AllocationType.固定金额) {
                    html.print(Lang.as("元"));
                } else {
                    html.print("%");
                }
            });

            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("保存"));
            opera.createUrl((record, s) -> {
                // 保存当前行的渠道设置
                s.setSite("javascript:saveChannel('tr%s','%s','%s')", record.dataSet().recNo(), jsString(cusCode),
                        jsString(record.getString("it_")));
            });
            // 手机版展示
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col2);
                grid.addLine().addItem(col7, unit).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            // 页脚
            UIFooter footer = page.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("增加"),
                    UrlRecord.builder("TFrmCusInfo.setChannel").put("cusCode", cusCode).put("cusName", cusName).build()
                            .getUrl());
            // The cancel button posts form2, the checked rows, to cancelChannel.
            footer.addButton(Lang.as("取消"), "javascript:submitForm('form2')");

            // 提示信息
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Lists channel suppliers that can be added to the customer held in the cusChannel buffer,
     * filtered by code and name. The checked rows are posted to appendChannel.
     */
    public IPage setChannel() {
        UICustomPage jspPage = new UICustomPage(this);
        // 菜单工具栏
        UIHeader header = jspPage.getHeader();

        // 设置工具栏说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增渠道供应商"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.cusChannel")) {
            // 获取客户的名称和代码
            String cusCode = jspPage.getValue(buff, "cusCode");
            String cusName = jspPage.getValue(buff, "cusName");

            // 菜单工具栏
            header.addLeftMenu("TFrmCusInfo.cusChannel", Lang.as("设置渠道供应商"));
            header.setPageTitle(Lang.as("增加"));
            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
            });

            // 头部
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCusInfo.setChannel");
            search.current().setValue("cus_code_", cusCode);
            search.current().setValue("cus_name_", cusName);
            new StringField(search, Lang.as("客户代码"), "cus_code_").setReadonly(true);
            new StringField(search, Lang.as("客户名称"), "cus_name_").setReadonly(true);
            new StringField(search, Lang.as("供应商代码"), "Code_");
            new StringField(search, Lang.as("供应商名称"), "Name_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 获取所有渠道供应商
            ServiceSign svr = AdminServices.SvrCusChannel.searchChannel.callLocal(this,
                    search.current());
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 表格
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmCusInfo.appendChannel");
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            ItField it = new ItField(grid);
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            fdSelect.setAlign("center").setShortName("")
                    .createText((record, html) -> {
                        // Each value is "customer`supplier`channel" separated by backticks;
                        // appendChannel reads the first two parts.
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                                htmlAttr(cusCode), htmlAttr(record.getString("Code_")),
                                htmlAttr(record.getString("channel_code_")));
                    });
            StringField col1 = new StringField(grid, Lang.as("渠道供应商代码"), "Code_", 4);
            StringField col2 = new StringField(grid, Lang.as("渠道供应商名称"), "Name_", 4);
            col2.setShortName("");
            // 手机版展示
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col2);
                grid.addLine().addItem(col1).setTable(true);
            }
            // 页脚
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("增加"), "javascript:submitForm('form2')");

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Escapes text for an HTML attribute, ampersand first so the later entities are not escaped
     * again: a"b<c becomes a&quot;b&lt;c. Null is returned as null.
     */
    private static String htmlAttr(String value) {
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Escapes text for a single-quoted script string. Backslashes are doubled first, then quotes,
     * angle brackets, ampersand and percent become \x escapes and line breaks become \r and \n, so
     * O'Neil becomes O\x27Neil. Null is returned as null.
     */
    private static String jsString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\x27").replace("\"", "\\x22").replace("<", "\\x3C")
                .replace(">", "\\x3E").replace("&", "\\x26").replace("%", "\\x25").replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    /**
     * Adds the checked suppliers to the customer in one call. The first part of each value becomes
     * cus_code_ and the second, the supplier's Code_, becomes channel_code_. With nothing checked
     * the user returns to the picker with a message.
     */
    public IPage appendChannel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusChannel")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null) {
                buff.setValue("msg", Lang.as("请先勾选供应商"));
                return new RedirectPage(this, "TFrmCusInfo.setChannel");
            }

            // 将供应商信息列表保存到 dataIn DataSet
            DataSet dataIn = new DataSet();
            for (String item : items) {
                String[] strs = item.split("`");
                dataIn.append().setValue("cus_code_", strs[0]).setValue("channel_code_", strs[1]);
            }

            ServiceSign svr = AdminServices.SvrCusChannel.appendCusChannel.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmCusInfo.setChannel");
            } else {
                buff.setValue("msg", Lang.as("新增完成！"));
                return new RedirectPage(this, "TFrmCusInfo.cusChannel");
            }
        }
    }

    /**
     * Removes the checked channel rows of the customer in the cusChannel buffer. Each checkbox
     * value is a plain it_, so splitting on the backtick leaves the whole value as strs[0].
     */
    public IPage cancelChannel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusChannel")) {
            String cusCode = buff.getString("cusCode");

            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null) {
                buff.setValue("msg", Lang.as("请先勾选供应商"));
                return new RedirectPage(this, "TFrmCusInfo.cusChannel");
            }

            // 将供应商信息列表保存到 dataIn DataSet
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("cus_code_", cusCode);
            for (String item : items) {
                String[] strs = item.split("`");
                if (strs.length >= 1) {
                    dataIn.append().setValue("it_", strs[0]);
                }
            }

            ServiceSign svr = AdminServices.SvrCusChannel.cancelCusChannel.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("取消完成！"));
            }
        }

        return new RedirectPage(this, "TFrmCusInfo.cusChannel");
    }

    /**
     * Saves one channel row from the values saveChannel puts in the URL; the rate and type go to
     * the service as received.
     */
    public IPage modifyChannel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusChannel")) {
            String cusCode = getRequest().getParameter("cusCode");
            String it = getRequest().getParameter("it");
            String rate = getRequest().getParameter("rate");
            String type = getRequest().getParameter("type");
            String accCode = getRequest().getParameter("accCode");

            // 准备传递给服务的数据
            DataRow headIn = new DataRow();
            headIn.setValue("cus_code_", cusCode);
            headIn.setValue("it_", it);
            headIn.setValue("cost_rate_", rate);
            headIn.setValue("profit_allocation_type_", type);
            headIn.setValue("acc_code_", accCode);

            ServiceSign svr = AdminServices.SvrCusChannel.modify.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("保存成功！"));
            }
        }
        return new RedirectPage(this, "TFrmCusInfo.cusChannel");
    }

    /**
     * Search-box content: the customers from the view history appear as edit links, and a search
     * field posting to the list page is added only when the history is not empty.
     */
    @Override
    public IPage searchBox() {
        SearchPage page = new SearchPage(this);
        ServiceSign svr = CrmServices.TAppCusInfo.getHistory.callLocal(this);
        DataSet dataSet = svr.dataOut();

        UIUl cusList = new UIUl(page);
        while (dataSet.fetch()) {
            new UIUrl(cusList.addItem())
                    .setSite("TFrmCusInfo.modify")
                    .putParam("code", dataSet.getString("CusCode_"))
                    .setText(dataSet.getString("CusName_"));
        }

        if (dataSet.size() > 0) {
            VuiForm form = new VuiForm(page);
            form.action("TFrmCusInfo");
            form.dataRow(DataRow.of("searchText", ""));
            SsrFormStyleDefault formStyle = form.defaultStyle();
            form.addBlock(formStyle.getSearchTextButton()
                    .field("searchText")
            ).option("_searchTextTitle", "");
        }
        return page;
    }

    /**
     * Hands each function code to the default dispatcher of the base class.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
