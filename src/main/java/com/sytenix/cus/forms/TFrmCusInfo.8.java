package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.DitengOss;
import site.diteng.common.my.utils.FileUtils;
import site.diteng.common.ui.SelectAddressField;
import site.diteng.csp.api.ApiCusApply;
import site.diteng.csp.api.CspServer;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm implements SearchBox {
    private static final MultipartFiles.MultipartFileEnum IdFile = MultipartFiles.MultipartFileEnum.file1;
    private static final MultipartFiles.MultipartFileEnum ContractFile = MultipartFiles.MultipartFileEnum.file2;

    @Autowired
    private DitengOss ditengOss;
    /**
     * 客户审核流程
     *
     * @return 页面
     */
    public IPage updateApplyStatus() {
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
                if (!fileItem.isFormField()) {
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
                    if (fileItem.getFileId() == IdFile) { // 身份证照片
                       String ossFile = String.format("%s/apply/%s/%s.jpg", getCorpNo(), cusCode, Utils.getGuid());
                       MongoOSS.upload(ossFile, fileItem.getInputStream(), null);
                       String url = String.format("%s/%s", ditengOss.host(), ossFile);
                        DataSet svr = CspServer.target(ApiCusApply.class).apply(this, new DataRow()
                                .setValue("apply_cus_code_", cusCode)
                                .setValue("apply_corp_", this.getCorpNo())
                                .setValue("cus_id_file", url));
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
                                .setValue("cus_contract_file", url));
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
                dataSet.setValue("index_", dataSet.recNo());
                dataSet.setValue("code_", cusCode + Utils.getStrRandom(5));
                dataSet.copyRecord(search.current(), new String[]{});
                dataSet.setValue("address_", String.format("%s%s", search.current().getString("destination_").replaceAll("\\\\", ""), search.current().getString("receive_detail_")));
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
            if (!dataSet.locate("index_", index)) {
                jspPage.setMessage(Lang.as("找不到收货地址") + index);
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
                jspPage.setMessage(Lang.as("找不到收货地址") + index);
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

    public IPage export() throws WorkingException {
       return new ExportExcelQueue(this).export("TFrmCusInfo", "TFrmCusInfo.export");
    }

    public IPage exportCus_172021() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCusInfo", "TFrm172021Export.exportCus");
    }
}
