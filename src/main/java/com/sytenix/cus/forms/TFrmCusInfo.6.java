package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIText;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.entity.IndustryInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;

/**
 * Spring builds a new instance per lookup because of the prototype scope, so no state carries
 * between requests.
 */
@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "李大伟", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm implements SearchBox {
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Plugins add extra fields to the new contact form; they are called before readAll so their
     * values are read with the rest.
     */
    public interface Plugin_TFrmCusInfo_appendContact extends Plugin {
        void appendContact_addColumn(IHandle handle, UIFormVertical form);
    }

    /**
     * Builds the customer detail toolbar. Every entry is keyed by Code_ from the current row of
     * ds.
     */
    private void addLinkUrl(OurInfoEntity ourinfo, DataSet ds, UIToolbar toolbar, boolean enableButton) {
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
        // The Original check uses the server's industry, while the apply entry below uses the
        // account's industry code; the two can differ.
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
            // FPL users get the freight option and payee binding entries only when enableButton is
            // set, and never get the sales entries.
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
        if (IndustryInfoEntity.IndustryType.物流企业普及版.getCode().equals(ourinfo.getIndustryCode_())) {
            UrlRecord url8 = section1.addUrl();
            url8.setSite("TFrmCusInfo.apply");
            url8.putParam("code", ds.getString("Code_"));
            url8.setName(Lang.as("申请接入"));
        }

        // 与系统有关的按钮
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.setCaption(Lang.as("系统相关"));
        // The link apply entry is shown only for customers whose Final_ flag is set.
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
        JspPageDialog jspPage = new JspPageDialog(this);
        // The code is read through the buffer of the modify page, and on failure the message is
        // left there for that page to show.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo.modify")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code))
                return jspPage.setMessage(Lang.as("客户代码不允许为空！"));
            ServiceSign svr = CrmServices.TAppCusInfo.createCorpNo.callLocal(this, DataRow.of("CusCode_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmCusInfo.modify?code=%s", code));
            } else {
                // On success the user is sent to the group card detail with the card number from
                // the service head.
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
        String opera = this.getRequest().getParameter("opera");
        // The message goes to the "TFrmCusInfo" buffer so the list page this redirects to can show
        // it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo")) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选客户，再执行此操作！"));
            } else {
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("NewDisable", opera);
                for (String item : items) {
                    dataIn.append();
                    // Each checkbox value may carry extra data after an "=", so only the part
                    // before the first "=" is used as the customer code, e.g. "C001=x" gives
                    // "C001".
                    dataIn.setValue("Code_", item.split("=")[0]);
                }
                // 调用修改的服务
                ServiceSign svr = CrmServices.TAppCusInfo.update_CusInfo_Disable.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    // Only "1" is reported as a stop; any other opera value, even an empty one, is
                    // reported as an enable.
                    buff.setValue("msg", "1".equals(opera) ? Lang.as("批次停用完成！") : Lang.as("批次启用完成！"));
                }
            }
            return new RedirectPage(this, "TFrmCusInfo");
        }
    }

    public IPage stopOrEable() {
        String code = this.getRequest().getParameter("code");
        // The flag is inverted: forbid=true re-enables and anything else stops the customer,
        // including a missing parameter, since Boolean.parseBoolean treats null as false.
        boolean forbid = !Boolean.parseBoolean(getRequest().getParameter("forbid"));
        // 调用修改的服务
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo.modify")) {
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("NewDisable", forbid);
            // With an empty or missing code the service is still called, but with no detail rows.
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
        return new RedirectPage(this, "TFrmCusInfo.modify?code=" + code);
    }

    public IPage registMoreContact() throws CusNotFindException {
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

            // Only phones get this multi-line layout; other clients show the grid's plain columns.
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
            // The message is cleared once shown, so it appears only on the next visit after it was
            // set.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage appendContact() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.addLeftMenu("TFrmCusInfo.registMoreContact", Lang.as("登记更多联络人"));
        header.setPageTitle(Lang.as("新增联络人员"));
        // This shares the "TFrmCusInfo.registMoreContact" buffer with the contact list, so cusCode
        // comes from there and the msg set below is shown on that page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusInfo.registMoreContact")) {
            String cusCode = page.getValue(buff, "cusCode");
            // An empty customer code returns to the contact list with the message, as no contact
            // can be added without it.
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
            // The solar birthday uses dashes and the lunar one slashes, so the two patterns
            // differ.
            col6.setPattern("\\d{4}-\\d{2}-\\d{2}");
            col6.setPlaceholder("yyyy-MM-dd");
            StringField col7 = new StringField(form1, Lang.as("农历生日"), "InputBirthday_");
            col7.setPattern("\\d{4}/\\d{2}/\\d{2}");
            col7.setPlaceholder("yyyy/MM/dd");
            OptionField col8 = new OptionField(form1, Lang.as("提醒类别"), "ReminderType_");
            // These codes follow the order of the radio labels on the contact list: 0 none, 1
            // solar, 2 lunar.
            col8.put("0", Lang.as("不提醒"));
            col8.put("1", Lang.as("公历提醒"));
            col8.put("2", Lang.as("农历提醒"));

            // Plugin fields are placed after the fixed fields and before Remark.
            List<Plugin_TFrmCusInfo_appendContact> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmCusInfo_appendContact.class);
            for (Plugin_TFrmCusInfo_appendContact plugins : pluginsList) {
                plugins.appendContact_addColumn(this, form1);
            }

            new StringField(form1, Lang.as("备注"), "Remark_");
            // readAll must run after every field, plugin fields and Remark included, is added, or
            // those fields are not filled from the request.
            form1.readAll();

            UIToolbar toolbar = page.getToolBar(this);
            PageHelp.get(toolbar, "TFrmCusInfo.appendContact");

            String submit = this.getRequest().getParameter("opera");
            // Without opera the request is a first visit, so only the empty form is returned; the
            // Save button posts opera=append.
            if (submit == null || "".equals(submit))
                return page;
            String contact = col2.getString();
            // The name is the only required field.
            if ("".equals(contact)) {
                page.setMessage(Lang.as("联系人姓名不允许为空！"));
                return page;
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CusCode", cusCode);
            dataIn.append();
            dataIn.copyRecord(form1.current());
            // The line number It_ comes from getMaxIt for this customer, not from the form.
            dataIn.setValue("It_", getMaxIt(cusCode));
            ServiceSign svr2 = CrmServices.TAppCusContact.append.callLocal(this, dataIn);
            if (svr2.isFail()) {
                return page.setMessage(svr2.message());
            } else {
                page.setMessage(Lang.as("添加成功，您可以继续添加或返回！"));
                // The record is cleared after a successful add so the form is empty for the next
                // contact.
                form1.current().clear();
                return page;
            }
        }
    }

}
