package com.sytenix.cus.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.jiguang.common.utils.StringUtils;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.services.DitengOss;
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
    private UserList userList;
    @Autowired
    private DitengOss ditengOss;
    @Autowired
    public CurrencyRate currencyRate;

    public IPage append() throws WorkingException, ServiceExecuteException, DataValidateException, UserNotFindException {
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


        // Branch companies under business-center mode get only a message, before the user lookup
        // and the permission check run.
        if (EnableBusiCenterMode.isOn(this) && new CompanyGroupInfo(this).isChildCorp()) {
            // 若业务中心启用且登录的是分公司，提示
            return page.setMessage(Lang.as("添加客户请登录业务中心账号"));
        }

        UserInfoEntity userinfo = userList.get(getUserCode())
                .orElseThrow(() -> new UserNotFindException(getUserCode()));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo")) {
            page.addScriptFile("js/area/BaseArea.js");
            page.addScriptFile("js/base/TFrmCusInfo_modify-2.js");
            page.addScriptCode(html -> html.print("page_main();"));
            // Without insert permission, the message is handed over through the user buffer and
            // the user is redirected to the list page.
            if (!SecurityPolice.check(this, "sell.base.manage", "insert")) {
                buff.setValue("msg", Lang.as("您没有增加权限，请您与管理员联系！"));
                return new RedirectPage(this, "TFrmCusInfo");
            }
            // 加载省份地区数组
            BaseArea baseArea = Application.getBean(this, BaseArea.class);
            CompanyGroupInfo group = new CompanyGroupInfo(this);

            // These are the defaults for a new customer: no tax, a discount factor of 1, no
            // opening receivable, and OutUPLevel_ 1.
            DataRow row = new DataRow();
            row.setValue("TaxRate_", 0);
            row.setValue("Discount_", 1);
            row.setValue("InitAmount_", 0);
            row.setValue("OutUPLevel_", 1);
            VuiForm ssrform = new VuiForm(page.getPageContent(), new TFrmCusInfo_html().append());

            row.setValue("Currency_", currencyRate.getDefaultCurrency(this));// 默认币别
            // NotGroup is true when the company is not the group parent.
            row.setValue("NotGroup", !group.isGroupCorp());// 不是父公司为true

            ssrform.strict(false);
            ssrform.onGetHtml("省份", ssr -> {
                // 组织省份
                for (String str : baseArea.getBaseArea("Area1_")) {
                    ssr.toList(str);
                }
            });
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
                // Only this one company gets the member-price option.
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

            ssrform.addColumn("客户简称", "客户全称", "所属部门", "主要联系人", "手机号码", "电话号码", "电子邮箱",
                    "省份", "城市", "县区", "街道", "详细地址", "区域设置", "折扣率", "客户类别", "传真号码",
                    "货运方式", "取价设置", "期初应收账款", "ERP客户代码", "ERP业务代码", "集团代码", "备注",
                    "月结天数", "请款日", "税号", "税率", "发票地址", "共用客户代码", "库存托管账套", "销货取上次交易价", "允许代收其它客户款项");
            // The currency column is added only when the FrmCurrencyRate menu has been ordered.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                ssrform.addColumn("币别");
            }

            // The plugin list is loaded once and reused for columns, validation and service
            // selection, so every step sees the same plugins.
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

            // The fields are only read, checked and saved when readAll returns true. Otherwise the
            // blank form with its defaults is returned.
            if (ssrform.readAll(getRequest(), "opera")) {
                DataRow form = ssrform.dataRow();
                // A new customer always gets SalesMode_ 0 and an empty VineCorp_, whatever was
                // posted.
                form.setValue("SalesMode_", 0);
                form.setValue("VineCorp_", "");
                // A checkbox may post either "1" or "true". Any other value, including a missing
                // one, is stored as false.
                form.setValue("GetLastUP_", "1".equals(form.getString("GetLastUP_")) || "true".equals(form.getString("GetLastUP_")));
                // Same rule as GetLastUP_: only "1" or "true" counts as true.
                form.setValue("PayForFast_", "1".equals(form.getString("PayForFast_")) || "true".equals(form.getString("PayForFast_")));
                String objType = page.getValue(buff, "objType");
                // An empty objType falls back to "1001".
                form.setValue("ObjType_", "".equals(objType) ? "1001" : objType);

                // 拆分省市区街道（省—市—区—街道）
                String area = form.getString("area");
                if (StringUtils.isNotEmpty(area)) {
                    // The area text arrives as one backslash-separated string, and this regex
                    // matches a single backslash. "A\B\C" sets Area1_=A, Area2_=B and Area3_=C. A
                    // value with no backslash sets no area field at all.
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
                // The area lists are rebuilt from the submitted row, so a redisplayed form keeps
                // the chosen province, city and district.
                baseArea.downloadArea(ssrform, form, baseArea);

                if ("".equals(form.getString("ShortName_"))) {
                    page.setMessage(Lang.as("客户简称不能为空！"));
                    baseArea.downloadArea(ssrform, form, baseArea);
                    return page;
                }

                if ("".equals(form.getString("Name_"))) {
                    return page.setMessage(Lang.as("客户全称不能为空！"));
                }

                for (var plugin : pluginsList) {
                    // The first plugin that returns false stops the save, and later plugins are
                    // not asked.
                    if (!plugin.append_verifyPost(this, ssrform, page)) {
                        return page;
                    }
                }

                // The area parts are joined with no separator before being sent for geocoding.
                String address = form.getString("Area1_") + form.getString("Area2_") + form.getString("Area3_")
                        + form.getString("Area4_") + form.getString("Area5_");

                // 地址解析为经纬度
                if (!Utils.isEmpty(address)) {
                    ServiceSign svr = PApiServices.SvrGeocode.execute
                            .callRemote(new PApiToken(this), DataRow.of("address_", address));
                    if (!svr.isFail() && !svr.dataOut().eof()) {
                        String position = svr.dataOut().getString("location_");
                        if (!Utils.isEmpty(position)) {
                            // location_ is read as "longitude,latitude". A failed or empty geocode
                            // is ignored and the customer is still saved without coordinates.
                            String[] positionArr = position.split(",");
                            form.setValue("Longitude_", positionArr[0]);
                            form.setValue("Latitude_", positionArr[1]);
                        }
                    }
                }

                // A failed save that reports ExistsRepeatCus is sent to the repeat-customer page
                // instead of showing the service message.
                form.setValue("ValidateRepeatCus", true);
                // The current user's mobile number is saved as the sales contact phone.
                form.setValue("sales_phone_", userinfo.getMobile_());
                ServiceSign sign = CrmServices.TAppCusInfo.Append;
                // Each plugin receives the sign chosen by the plugins before it, so the last
                // plugin in the list decides which service saves the record.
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
                            // 60 * 10 = 600.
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

                String newCusCode = svr.dataOut().head().getString("Code_");
                // On success, the user is taken to the modify page of the code the service
                // returned.
                return new RedirectPage(this, String.format("TFrmCusInfo.modify?code=%s", newCusCode));

            }
            return page;
        }
    }

    /**
     * This is the extension point for the append page. Each plugin can add columns, veto the save,
     * or replace the save service.
     */
    public interface Plugin_TFrmCusInfo_append extends Plugin {

        // 在增加客户档案时，增加自己要的信息
        void append_addColumn(IHandle context, VuiForm ssr) throws ServiceExecuteException;

        // 提交前校验，返回 false 时中止保存
        boolean append_verifyPost(IHandle context, VuiForm ssr, AbstractPage page);

        // 提交至服务接口时，加入自己的接口处理类
        ServiceSign append_getService(ServiceSign sign);
    }

}
