package com.sytenix.cus.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.jiguang.common.utils.StringUtils;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.admin.services.options.corp.EnableCustomerCare;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.Vine012Upload;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.DitengOss;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.ui.TradeZoneEnum;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PApiServices;
import site.diteng.common.sign.PApiToken;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm implements SearchBox {
    @Autowired
    private OurInfoList ourInfoList;

    @Autowired
    private DitengOss ditengOss;

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Plugin hooks for the modify page: they can resolve the customer code, add summary lines, add
     * form columns and veto a save.
     */
    public interface Plugin_TFrmCusInfo_modify extends Plugin {
        void modify_addLine(IHandle handle, UIPage page, UISheetHelp section, DataRow head);

        void modify_attachColumn(UIPage page, VuiForm form);

        boolean modify_checkData(DataRow head, UICustomPage page);

        Optional<String> modify_getCusInfo(IHandle handle, String subCorpNo) throws DataQueryException;
    }

    /**
     * Shows a customer's details for editing and, when the form is posted, validates and saves
     * them, then redirects back here.
     */
    public IPage modify() throws WorkingException, UserNotFindException, CusNotFindException, ServiceExecuteException,
            DataQueryException, DataValidateException, CorpNotFindException {
        Vine012Upload jspPage = new Vine012Upload(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改客户资料"));
        OurInfoEntity ourinfo = ourInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));
        boolean isCustom = CusMenus.isOrderMenu(this, "TFrmTranOC");
        // The buffer is per user and per form, and try-with-resources closes it on every return
        // path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/base/TFrmCusInfo_modify-2.js");
            jspPage.addScriptCode(html -> html.println("responseListenEvent('', 'selectOwner');"));

            // 传入的客户代码
            String cusCode = jspPage.getValue(buff, "code");
            // 分子公司
            String subCorpNo = jspPage.getRequest().getParameter("subCorpNo");

            for (Plugin_TFrmCusInfo_modify plugins : PluginFactory.getPlugins(this, Plugin_TFrmCusInfo_modify.class)) {
                // Every plugin may replace the customer code. An empty Optional keeps the current
                // value, so the last plugin that returns a code wins.
                cusCode = plugins.modify_getCusInfo(this, subCorpNo).orElse(cusCode);
            }

            if (Utils.isEmpty(cusCode)) {
                return jspPage.setMessage(Lang.as("客户代码不允许为空！"));
            }


            boolean fnl = false;
            DataSet ds;
            // The redirect after a successful save passes no code. The value kept here in the
            // user's form buffer is what the reloaded page has to go on.
            buff.setValue("code", cusCode);
            // No sub-company means the local customer; otherwise the record is read from that
            // sub-company through a remote token.
            if (Utils.isEmpty(subCorpNo)) {
                ds = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode))
                        .elseThrow();
            } else {
                ds = CrmServices.TAppCusInfo.Download.callRemote(new RemoteToken(this, subCorpNo), DataRow.of("Code_", cusCode))
                        .elseThrow();
            }
            // No row means the code does not exist in the chosen corp.
            if (ds.eof()) {
                return jspPage.setMessage(String.format(Lang.as("找不到客户【%s】信息"), cusCode));
            }
            fnl = ds.getBoolean("Final_");

            // 追加历史记录
            CrmServices.TAppCusInfo.appendHistory.callLocal(this,
                    DataRow.of("CusCode_", cusCode, "CusName_", ds.getString("ShortName_")));

            boolean enableCusCare = EnableCustomerCare.isOn(this);

            if (cusCode == null)
                return jspPage.setMessage(Lang.as("客户代码不允许为空!"));
            boolean superUser = true;
            // Only in this corp does the super-user flag depend on the user. Everywhere else it
            // stays true, so OutUPLevel_ is always taken from the form.
            if ("152025".equals(getCorpNo())) {
                superUser = this.isSuperUser();
            }
            boolean modifyCompetence = false;
            boolean modifyOther = SecurityPolice.check(this, "sell.base.manage", "update");

            // A customer that has taken effect needs both update and finish rights; a pending one
            // needs only update. Without rights the page still renders with a message, and the
            // save and enable buttons stay hidden.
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

            // Lambdas may only capture effectively final locals, hence these copies.
            final boolean modifyCompetence_1 = modifyCompetence;
            final boolean superUser_1 = superUser;
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                // The argument order (edit right, disabled, super user) must match pageMain in the
                // page script.
                html.println("pageMain(%s,%s,%s);", modifyCompetence_1, ds.getBoolean("Disable_"), superUser_1);
            });
            String objectType = ds.getString("ObjType_");
            // The raw type code is shown when no matching type record exists.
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
            DataRow row = ds.current();
            row.setValue("code", cusCode);
            row.setValue("subCorpNo", subCorpNo);
            row.setValue("enableCusCare", enableCusCare ? "1" : "0");
            row.setValue("NotGroup", !group.isGroupCorp());
            ssrForm.onGetHtml("客户类别", ssr -> ssr.toMap("searchIcon", ditengOss.getCommonFile("images/searchIocn.png")));
            ssrForm.onGetHtml("货运方式", ssr -> ssr.toMap("searchIcon", ditengOss.getCommonFile("images/searchIocn.png")));
            ssrForm.onGetHtml("所属部门", ssr -> ssr.toMap("searchIcon", ditengOss.getCommonFile("images/searchIocn.png")));
            ssrForm.addColumn("客户简称", "客户全称", "所属部门", "主要联系人", "手机号码", "电话号码", "电子邮箱", "省份", "城市", "县区", "街道");
            ssrForm.onGetHtml("省份", ssr -> {
                for (String item : baseArea.getBaseArea("Area1_")) {
                    ssr.toList(item);
                    if (item.equals(ds.getString("Area1_"))) {
                        row.setValue("Area1_", item);
                    }
                }
            });
            baseArea.downloadArea(ssrForm, row, baseArea);
            ssrForm.getBlock("取价设置").ifPresent(block -> {
                // Keys 0 to 3 are the stored price-source values; the labels repeat the key for
                // the user.
                block.toMap("0", Lang.as("0:出厂价"));
                block.toMap("1", Lang.as("1:批发价"));
                block.toMap("2", Lang.as("2:零售价"));
                block.toMap("3", Lang.as("3:进货价"));
            });
            ssrForm.addColumn("详细地址");
            ssrForm.addColumn("折扣率", "客户类别", "传真号码", "货运方式", "期初应收账款",
                    "ERP客户代码", "ERP业务代码", "集团代码", "取价设置", "销售方式",
                    "备注", "月结天数", "请款日", "税号", "税率");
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
            // JoinDate_ is normalized to a date value before it is bound to the form.
            row.setValue("JoinDate_", row.getFastDate("JoinDate_"));
            ssrForm.onGetHtml("销售方式", ssr -> {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("0", Lang.as("0:批发流程"));
                map.put("1", Lang.as("1:零售流程"));
                ssr.toMap(map);
            });
            // GetLastUP_ is rendered as "true"/"false" while the two flags below use "1"/"0". All
            // three are turned back into "1"/"0" before saving.
            row.setValue("GetLastUP_", ds.getBoolean("GetLastUP_") ? "true" : "false");
            row.setValue("PayForFast_", ds.getBoolean("PayForFast_") ? "1" : "0");
            row.setValue("CusViewTop_", ds.getBoolean("CusViewTop_") ? "1" : "0");
            ssrForm.strict(false);
            ssrForm.dataRow(row);

            // 附件上传
            MyOss myOss = new MyOss(this);
            DataSet partFile = myOss.getFileLinkList(cusCode, true);
            UIFilesList filesList = new UIFilesList(jspPage.getContent(), "TFrmCusInfo.uploadFile",
                    new UrlRecord().setSite("TFrmCusInfo.cusUploadFile").putParam("cusCode", cusCode).getUrl());
            filesList.setFormId("TFrmCusInfo");
            filesList.setPartFile(MultipartFiles.MultipartFileEnum.file4);
            filesList.addHidden("cusCode", cusCode);
            filesList.setDataSet(partFile);
            filesList.getDonwloadUrl().setSite("TFrmCusInfo.downloadFile").putParam("cusCode", cusCode);

            UIFooter footer = jspPage.getFooter();
            // Save appears only for an active local customer. Enable and disable share one script
            // handler, and only the label follows Disable_.
            if (modifyCompetence && !ds.getBoolean("Disable_") && Utils.isEmpty(subCorpNo)) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", "modify"));
            }
            if (modifyCompetence && Utils.isEmpty(subCorpNo)) {
                if (ds.getBoolean("Disable_")) {
                    footer.addButton(Lang.as("启用"), "javascript:enableCus();");
                } else {
                    footer.addButton(Lang.as("停用"), "javascript:enableCus();");
                }
            }

            // The list is fetched once and reused for the save checks below.
            List<Plugin_TFrmCusInfo_modify> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmCusInfo_modify.class);
            for (Plugin_TFrmCusInfo_modify plugins : pluginsList) {
                plugins.modify_attachColumn(jspPage, ssrForm);
            }

            SsrFormStyleDefault style = ssrForm.defaultStyle();
            ssrForm.addColumn(Lang.as("必须报价并受报价控制")).addBlock(style.getBoolean(Lang.as("必须报价并受报价控制"), "EnableQuoteControl_"));

            // 判断是否为业务中心&并且取得分子公司
            if (DitengCommon.isServiceCenter(this)) {
                // The service center's own corp number is added, so a customer held locally also
                // resolves to a name.
                Map<String, String> corpMap = DitengCommon.getCorpMap(this, getCorpNo());
                // 加上业务中心
                corpMap.put(getCorpNo(), Lang.as("业务中心"));
                // A known sub-company number is named from the map. Otherwise the corps holding
                // this short name are looked up. On failure or no rows, corp_name_ falls back to
                // the service center's own label.
                if (!Utils.isEmpty(subCorpNo) && corpMap.keySet().contains(subCorpNo)) {
                    row.setValue("corp_name_", corpMap.get(subCorpNo));
                } else {
                    ServiceSign serviceSign;
                    serviceSign = CrmServices.TAppCusInfo.getAllCusCorps.callLocal(this, DataRow.of("ShortName_", ds.getString("ShortName_")));
                    if (serviceSign.isFail() || serviceSign.dataOut().eof()) {
                        row.setValue("corp_name_", corpMap.get(getCorpNo()));
                    }
                    String corpNames = serviceSign.dataOut().getString("CorpNos_name");
                    String subCorpNos = serviceSign.dataOut().getString("CorpNos");
                    row.setValue("subCorpNos_name", corpNames);
                    row.setValue("sub_corp_no_readonly_", subCorpNos);
                }
            }

            // The submitted row carries the short name as it was before editing.
            row.setValue("old_name_", ds.getString("ShortName_"));

            // readAll returns true only for a posted form carrying "opera"; otherwise the page is
            // simply shown.
            if (ssrForm.readAll(getRequest(), "opera")) {
                // The area lists are filled again before returning, otherwise the province, city
                // and district selectors come back empty.
                if ("".equals(ssrForm.dataRow().getString("ShortName_"))) {
                    baseArea.downloadArea(ssrForm, ssrForm.dataRow(), baseArea);
                    return jspPage.setMessage(Lang.as("客户简称不能为空！"));
                }

                // The form still renders when enableButton is false, but submitting is refused
                // here.
                if (!enableButton) {
                    return jspPage.setMessage(Lang.as("修改客户请登录业务中心账号"));
                }
                DataRow headIn = ssrForm.dataRow();
                // OutUPLevel_ comes from the form only for a super user; otherwise the stored
                // level is kept. Area5_ falls back to the stored value when the form omits it.
                // Currency_ comes from the form only when the currency menu is enabled, else the
                // default currency is used. The three flags are sent as "1"/"0".
                headIn.setValue("Code_", cusCode)
                        .setValue("OutUPLevel_",
                                superUser ? ssrForm.dataRow().getInt("OutUPLevel_") : ds.getInt("OutUPLevel_"))
                        .setValue("AreaLevel_", getRequest().getParameter("AreaLevel_"))
                        .setValue("Area5_",
                                headIn.hasValue("Area5_") ? headIn.getString("Area5_") : ds.getString("Area5_"))
                        .setValue("Currency_", CusMenus.isOrderMenu(this, "FrmCurrencyRate")
                                ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this))
                        .setValue("InitAmount_", getRequest().getParameter("InitAmount_"))
                        .setValue("GetLastUP_", headIn.getBoolean("GetLastUP_") ? "1" : "0")
                        .setValue("PayForFast_", headIn.getBoolean("PayForFast_") ? "1" : "0")
                        .setValue("CusViewTop_", headIn.getBoolean("CusViewTop_") ? "1" : "0");

                // 这些帐套使用加盟时间字段，所以直接取值
                if ("181029".equals(getCorpNo()) || "131033".equals(getCorpNo())
                        || "222012".equals(getCorpNo())) {
                    // These corps store the join date directly; corp 131033 does not take the
                    // investment amount.
                    headIn.setValue("JoinDate_", headIn.getString("JoinDate"));
                    // 帐套 131033 不取投资金额
                    if (!"131033".equals(getCorpNo())) {
                        headIn.setValue("Investment_", headIn.getString("Investment"));
                    }
                }

                // 将省市区转换成。VINE规则
                String area = headIn.getString("area");
                if (StringUtils.isNotEmpty(area)) {
                    // The pattern "\\\\" is the regex for one literal backslash. "A\B\C" sets
                    // Area1_=A, Area2_=B and Area3_=C. A value with no backslash sets nothing,
                    // because Area1_ and Area2_ are only written once there are at least two
                    // parts.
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
                    ServiceSign svr = PApiServices.SvrGeocode.execute.callRemote(new PApiToken(this), DataRow.of("address_", address));
                    // If geocoding fails or returns no row, the coordinates are left as submitted
                    // and the save still goes ahead.
                    if (!svr.isFail() && !svr.dataOut().eof()) {
                        String position = svr.dataOut().getString("location_");
                        if (!Utils.isEmpty(position)) {
                            // location_ is read as "longitude,latitude". "116.40,39.90" gives
                            // Longitude_=116.40 and Latitude_=39.90.
                            String[] positionArr = position.split(",");
                            headIn.setValue("Longitude_", positionArr[0]);
                            headIn.setValue("Latitude_", positionArr[1]);
                        }
                    }
                }

                for (Plugin_TFrmCusInfo_modify plugins : pluginsList) {
                    // The first plugin that rejects the data stops the save; the plugin is
                    // expected to put its message on the page. The area lists are reloaded so the
                    // returned form still has its dropdowns.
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
                String salesMode = getRequest().getParameter("salesMode");
                String msg = String.format(Lang.as("客户【%s】资料修改成功！"), cusCode);
                // A salesMode of "1" means the customer was switched to the retail flow.
                if ("1".equals(salesMode)) {
                    msg += Lang.as("且已成功转为  零售客户！");
                }
                // The message travels through the buffer because the redirect starts a new
                // request. It is shown and cleared further down, so it appears only once.
                buff.setValue("msg", msg);
                return new RedirectPage(this, "TFrmCusInfo.modify");
            }

            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared right after it is shown, so a plain reload does not repeat
            // it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

}
