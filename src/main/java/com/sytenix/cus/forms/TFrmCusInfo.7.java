package com.sytenix.cus.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block114;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.Vine012Upload;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.other.UIImageList;
import site.diteng.common.my.forms.ui.other.UploadView;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;
import site.diteng.csp.api.ApiCusApply;
import site.diteng.csp.api.ApiOurInfo;
import site.diteng.csp.api.CspServer;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm implements SearchBox {

    private static final MultipartFiles.MultipartFileEnum IdFile = MultipartFiles.MultipartFileEnum.file1;

    private static final MultipartFiles.MultipartFileEnum ContractFile = MultipartFiles.MultipartFileEnum.file2;

    public interface Plugin_TFrmCusInfo_modifyContact extends Plugin {

        void modifyContact_addColumn(IHandle handle, UIFormVertical form);
    }

    // 修改联系资料
    public IPage modifyContact() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.addLeftMenu("TFrmCusInfo.registMoreContact", Lang.as("登记更多联络人员"));
        header.setPageTitle(Lang.as("修改联络人员"));

        // The buffer is keyed to the registMoreContact page, so the message stored after saving is
        // shown on that page after the redirect.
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
            // The birthday uses dashes, while the lunar birthday below is free text with slashes.
            // The two patterns differ on purpose.
            col6.setPattern("\\d{4}-\\d{2}-\\d{2}");
            col6.setPlaceholder("yyyy-MM-dd");
            StringField col7 = new StringField(form1, Lang.as("农历生日"), "InputBirthday_");
            col7.setPattern("\\d{4}/\\d{2}/\\d{2}");
            col7.setPlaceholder("yyyy/MM/dd");
            OptionField col8 = new OptionField(form1, Lang.as("提醒类别"), "ReminderType_");
            // The keys 0, 1 and 2 are the values stored in ReminderType_.
            col8.put("0", Lang.as("不提醒"));
            col8.put("1", Lang.as("公历提醒"));
            col8.put("2", Lang.as("农历提醒"));
            /**
             * 扩展字段插件：TFrmCusInfo_modifyContact
             */
            List<Plugin_TFrmCusInfo_modifyContact> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_TFrmCusInfo_modifyContact.class);
            // Plugin columns are added after the reminder field and before the remark. Their
            // values are part of form1.current() and are saved with the row.
            for (Plugin_TFrmCusInfo_modifyContact plugins : pluginsList) {
                plugins.modifyContact_addColumn(this, form1);
            }
            new StringField(form1, Lang.as("备注"), "Remark_");
            // These hidden fields send the customer code and sequence back with the form, so the
            // submit can find the same contact again.
            new StringField(form1, "", "cusCode").setHidden(true);
            new StringField(form1, "", "it").setHidden(true);

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmCusInfo.appendContact");

            // 取出单身资料
            DataSet ds = getContactInfo(cusCode, it);
            // The record must be set before readAll, so that posted values are read over the
            // loaded row. The empty-name check and the save both depend on this.
            form1.setRecord(ds.current());
            form1.readAll();
            // 点击保存后所触发的事件
            String submit = getRequest().getParameter("opera");
            // A request without "opera" only displays the form. Saving runs only on a submit that
            // carries it.
            if (submit == null || "".equals(submit))
                return jspPage;
            String contact = col2.getString();
            if ("".equals(contact)) {
                jspPage.setMessage(Lang.as("联系人姓名不允许为空！"));
                return jspPage;
            }
            // 保存联络人资料
            DataSet dataIn = new DataSet();
            // The head holds the key of the contact. The single body row holds every form field,
            // including any plugin fields.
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
        String it = getRequest().getParameter("it");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmCusInfo.registMoreContact" })) {
            ServiceSign svr = CrmServices.TAppCusContact.delete.callLocal(this,
                    DataRow.of("CusCode", cusCode, "It_", it));
            // The redirect always happens. The buffer carries either the service's failure text or
            // the success message.
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("删除成功！"));
        }
        return new RedirectPage(this, "TFrmCusInfo.registMoreContact?cusCode=" + cusCode);
    }

    // 品牌授权设置
    public IPage setShareBrand() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.setPageTitle(Lang.as("设置品牌授权"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmCusInfo.setShareBrand" })) {
            jspPage.addScriptFile("js/base/TFrmCusInfo_setShareBrand.js");
            // Both this page and saveBrandInfo read the card number from the setShareBrand buffer.
            // The two keys must stay the same.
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
            for (; dataOut.fetch();) {
                Block114 b114 = new Block114(box);
                b114.getLabel().setText(dataOut.getString("Brand_"));
                b114.getCheckBox().setValue(dataOut.getString("Brand_"));
                if (dataOut.getBoolean("Accredit_")) {
                    b114.getCheckBox().setChecked(true);
                }
                // recNo gives each checkbox a distinct id, and the label's forid ties the label to
                // that checkbox.
                String checkBoxID = "brand" + dataOut.recNo();
                b114.getCheckBox().setId(checkBoxID);
                b114.getLabelBox().setForid(checkBoxID);
                b114.getLabelBox().setText(Lang.as("授权"));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("授权品牌库存分享与品牌基本资料设置一致"));
            section1.addLine(Lang.as("互联卡号：") + cardNo);

            // The message is shown once and then cleared, so a reload does not repeat it.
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
        UICustomPage jspPage = new UICustomPage(this);
        // This handler writes its reply directly to the response and returns no page. jspPage is
        // used only to read the buffer.
        PrintWriter out = getResponse().getWriter();
        Map<String, Object> result = new HashMap<String, Object>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmCusInfo.setShareBrand" })) {
            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                out.print(Lang.as("互联卡号不允许为空！"));
                return;
            }

            String brand = getRequest().getParameter("brand");
            if ("".equals(brand)) {
                result.put("msg", Lang.as("互联卡号不允许为空！"));
                out.print(JsonTool.toJson(result));
                return;
            }

            // Only the exact text "true" grants the brand. A missing or any other value revokes
            // it.
            boolean accredit = "true".equals(getRequest().getParameter("accredit"));
            ServiceSign svr = CrmServices.TAppCusShareBrand.setAccredit.callLocal(this,
                    DataRow.of("CardNo_", cardNo, "Brand_", brand, "Accredit_", accredit));
            if (svr.isFail()) {
                out.print(svr.message());
            } else {
                // The brand comes from the request and is echoed into the response, so it is
                // escaped first.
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
        DataRow dataIn = new DataRow();
        dataIn.setValue("CusCode", cusCode);
        // It_ is set only for a non-empty value. A null value still passes this check and is set
        // as null.
        if (!"".equals(it)) {
            dataIn.setValue("It_", it);
        }
        ServiceSign svr = CrmServices.TAppCusContact.download_1.callLocal(this, dataIn);
        return svr.dataOut();
    }

    /**
     * Returns the largest It_ plus one. For example, rows 1, 3 and 2 give 4, and no rows give 1.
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
            // An empty result shows a message and builds no grid.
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
            // Both row links identify the address by index_, not by its position in the grid.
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

            // The customer code comes from the modify page's buffer. It is copied into this page's
            // own buffer under "code".
            String cusCode = jspPage.getValue(buff1, "code");

            buff.setValue("code", cusCode);
            // elseThrow turns a failed lookup into the declared ServiceExecuteException instead of
            // a page message.
            DataSet ds = CrmServices.TAppCusInfo.Download.callLocal(this, new DataRow().setValue("Code_", cusCode))
                    .elseThrow();
            DataSet dataOutElseThrow = CspServer.target(ApiOurInfo.class).queryByMobileAndName(this,
                    new DataRow().setValue("ManagerPhone_", ds.getString("Mobile_")).setValue("Name_", ds.getString("Name_"))
                            .toDataSet());
            // A customer already matched by manager phone and name is not applied again. The
            // message goes back to the modify page.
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
            // Only statuses 0 and 3 get a submit button. Any other status shows the waiting
            // message instead.
            if (svr.getInt("apply_status_") == 0 || svr.getInt("apply_status_") == 3) {
                footer.addButton(Lang.as("提交"), "TFrmCusInfo.updateApplyStatus");
            } else {
                jspPage.setMessage(Lang.as("已提交申请,请耐心等候"));
            }

            UploadView upload = new UploadView(jspPage.getContent());
            upload.setAction("TFrmCusInfo.uploadsImg");
            // The ID image uses file slot file1 and the contract uses file2, through the constants
            // above.
            new UploadField(upload, Lang.as("证件"), IdFile);
            new UploadField(upload, Lang.as("合同"), ContractFile);
            new ButtonField(upload.getButtons(), Lang.as("上传图片"), "submit", "upload");
            upload.readAll();

            UIGroupBox group = new UIGroupBox(jspPage.getContent());
            group.setCssClass("scrollArea image_block");
            UIImageList idFile = new UIImageList(group, Lang.as("证件"));
            UIImageList contractFile = new UIImageList(group, Lang.as("合同"));
            // The images shown are the files already stored on the application record.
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
}
