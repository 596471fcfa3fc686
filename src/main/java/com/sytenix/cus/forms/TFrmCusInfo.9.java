package com.sytenix.cus.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.local.cn.amap.AMapInfo;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import jxl.write.WriteException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.Vine012Upload;
import site.diteng.common.my.forms.ui.amap.UIHotMap;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.UIImageList;
import site.diteng.common.my.forms.ui.other.UploadView;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.sign.CrmServices;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "李小华", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm implements SearchBox {
    // 客户logo(vine012)
    private static final MultipartFiles.MultipartFileEnum 客户logo = MultipartFiles.MultipartFileEnum.file3;
    @Autowired
    private ImageConfig imageConfig;
    @Autowired
    public CurrencyRate currencyRate;

    // 导入excel
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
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
        // Each %s is filled with a line break so the five options 0–4 appear on separate lines.
        // These are the numeric values expected in the price-level column.
        section.addLine(Lang.as("0.出厂价%s1.批发价%s2.零售价%s3.进货价%s4.会员价"), "<br/>", "<br/>", "<br/>", "<br/>");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // objType travels in a hidden field so that it comes back with the upload and can be read
        // at 137.
        form.addHidden("objType", getRequest().getParameter("objType"));

        new UIText(form).setText("<p style=\"margin: 1em 0 1em 1em\">" + Lang.as("请选择要上传的excel文件1：") + "</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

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
            // Corps 181029 and 222012 use their own template. Otherwise group corps get the group
            // template, which matches the multi-company hint shown at 91.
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
            // The buttons at 109 and 112 post their id as a field with the value "true", which
            // tells a template download apart from an import.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // exportTemplate writes the file into the response, so no page is returned.
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                String objType = imp.dataSet().head().getString("objType");
                // An empty dataset means no file was submitted.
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
            // Row and column are shifted by one for display, so getRow() 4 and getCol() 0 appear
            // as 第5行第1列.
            new UIText(form).setText("<p>" + escapeHtml(String.format(Lang.as("第%d行第%d列：%s"), (err.getRow() + 1),
                    (err.getCol() + 1), err.getMessage())) + "</p>");
        } catch (Exception e) {
            // Any other failure, including the toMap exceptions in excelAppend, is shown as
            // escaped text instead of aborting the page.
            new UIText(form).setText("<p>" + escapeHtml(e.getMessage()) + "</p>");
        }
        return jspPage;
    }

    // 将excel数据逐行追加为客户资料，并显示导入结果
    @SuppressWarnings("unlikely-arg-type")
    private void excelAppend(DataSet data, UIForm form, String objType)
            throws IllegalArgumentException, SecurityException {
        // This buffer key must match the one in resultExport, which reads back the "success",
        // "fail" and "ignore" entries written at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCusInfo.importExcel"})) {
            // The buffer is cleared for every file passed in from importExcel, so after a
            // multi-file upload only the last file's three result sets can be downloaded.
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
            // Collectors.toMap throws IllegalStateException on a repeated Code_ and
            // NullPointerException on a null Name_. The whole import then stops and importExcel
            // shows the message as text.
            Map<String, String> users = dataOut.records().stream()
                    .collect(Collectors.toMap(dataRow -> dataRow.getString("Code_"),
                            dataRow -> dataRow.getString("Name_")));
            for (data.first(); data.fetch(); ) {
                // replaceAll removes non-breaking spaces, which are common in Excel cells and
                // which trim() leaves in place because it only strips characters up to U+0020.
                String shortName = data.getString("ShortName_").replaceAll("\u00a0", "").trim();
                // Level 4 is the member price in the list shown at 93. Only corp 131033 may import
                // customers with it.
                if (data.getInt("OutUPLevel_") == 4) {
                    if (!"131033".equals(this.getCorpNo())) {
                        msgMap.get("fail").add(String.format(
                                Lang.as("客户简称 %s，取价不允许为会员价，请修正后再导入！"), shortName));
                        // Each failed, ignored or successful row is copied unchanged into its own
                        // DataSet so it can be re-exported with the import template.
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
                    if (!(users.containsValue(name))) {
                        msgMap.get("fail").add(String.format(
                                Lang.as("客户简称 %s，主责任务不存在 %s，请修正后再导入！"), shortName, name));
                        fail.append().copyRecord(data.current());
                        continue;
                    }
                    // Users are matched by display name, not code. If two users share a name,
                    // whichever comes first in HashMap iteration order supplies SalesCode_.
                    Optional<String> optional = users.entrySet().stream()
                            .filter(item -> item.getValue().equals(name)).map(Map.Entry::getKey).findFirst();
                    if (optional.isEmpty()) {
                        msgMap.get("fail").add(String.format(
                                Lang.as("客户简称 %s，主责任务不存在 %s，请修正后再导入！"), shortName, name));
                        fail.append().copyRecord(data.current());
                        continue;
                    }
                    // SalesCode_ is written into the source row before it is copied at 215, so the
                    // service receives it and the downloaded result rows include it too.
                    data.setValue("SalesCode_", optional.get());
                }
                DataRow headIn = new DataRow();
                headIn.copyValues(data.current());
                // Every imported customer gets SalesMode_ "0". GetLastUP_ becomes true only for
                // the exact cell value "Y", and anything else becomes false.
                headIn.setValue("ObjType_", objType)
                        .setValue("SalesMode_", "0").setValue("GetLastUP_", "Y".equals(headIn.getString("GetLastUP_")));
                // The field list is taken before the loop so that setValue cannot change what is
                // being iterated. Every field is stripped the same way as ShortName_.
                List<String> fields = headIn.fields().getItems().stream().map(FieldMeta::code).toList();
                for (String field : fields) {
                    headIn.setValue(field, headIn.getString(field).replaceAll("\u00a0", "").trim());
                }
                ServiceSign svr = CrmServices.TAppCusInfo.Append.callLocal(this, headIn);
                if (svr.isFail()) {
                    // Duplicates are recognised only by the localized text "不允许重复" inside the
                    // service message. If that wording changes, duplicate rows are counted as
                    // failures instead of being ignored.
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
            // The type parameter in each link names one of the buffer keys set at 254–256.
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
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

    // 下载导入结果
    public void resultExport() throws WriteException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCusInfo.importExcel"})) {
            String type = this.getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmCusInfo.importExcel");
            imp.init(this);
            DataSet dataOut = new DataSet();
            // The stored JSON from the last import is loaded and exported through the plain import
            // template's columns.
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            imp.exportTemplate();
        }
    }

    // 将列表按行拼接成字符串
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            // The newline is added only between items, so a list of 3 messages gives 2 separators
            // and an empty list gives "".
            if (item.length() > 0) {
                item.append("\n").append(escapeHtml(str));
            } else {
                item.append(escapeHtml(str));
            }
        }
        return item.toString();
    }

    // 将文本转换为可在html中显示的字符
    private String escapeHtml(String text) {
        // String.valueOf turns null into "null", so a null exception message is displayed rather
        // than causing a NullPointerException.
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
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

    // 客户地图
    public IPage hotmap() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader top = jspPage.getHeader();
        top.setPageTitle(Lang.as("客户地图分布"));
        jspPage.addScriptFile("js/hotmap.js");
        jspPage.addScriptCode(html -> {
            // initDeviceIcon looks up the element by the id "deviceBox" set at 332, so both must
            // stay the same.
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

        // The map loads its markers from getPositionList.
        UIHotMap map = new UIHotMap(jspPage, jspPage.getContent(), "TFrmCusInfo.getPositionList");
        map.setPosition("108.919244,34.539972");

        // 设备标识
        if (!this.getClient().isPhone()) {
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            UIDiv deviceBox = new UIDiv(jspPage.getContent());
            deviceBox.setId("deviceBox");
            boolean isKanban = jspPage.getForm().getClient().isKanban();
            // The second image is the hover state and starts hidden.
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
        JsonPage jspPage = new JsonPage(this);
        CusInfoPosition cusInfo = Application.getBean(this, CusInfoPosition.class);
        try {
            Set<AMapInfo> list = cusInfo.getList(this);
            jspPage.put("list", list);
        } catch (Exception e) {
            // On failure no list is put, and the error text becomes the result message.
            return jspPage.setResultMessage(false, e.getMessage());
        }
        return jspPage.setResultMessage(true, "success");
    }

    // 客户logo图片
    public IPage cusLogoImg() {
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
            // Without a customer code there is nothing to attach a logo to, so the page stops
            // here.
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户编号不允许为空"));
                return jspPage;
            }
            header.addLeftMenu("TFrmCusInfo.modify?code=" + cusCode, Lang.as("修改客户资料"));
            header.setPageTitle(Lang.as("上传客户logo"));
            UploadView upload = jspPage.createUploadView(buff);
            upload.setAction("TFrmCusInfo.uploadsCusLogoImg");
            // The hidden cusCode field sends the customer code along with the upload to
            // uploadsCusLogoImg.
            new StringField(upload, Lang.as("商品料号"), "cusCode").setHidden(true);
            new UploadField(upload, Lang.as("客户logo"), 客户logo);
            upload.current().setValue("cusCode", cusCode);
            new ButtonField(upload.getButtons(), Lang.as("上传图片"), "submit", "upload");
            upload.readAll();
            MyOss myOss = new MyOss(this);
            // Only the current, first row of the returned links is displayed. Its delete link
            // carries that row's file_id_.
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
                // The message is cleared after being shown, so it appears only once.
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }
}
