package com.sytenix.cus.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;

import com.sytenix.cus.queue.QueueSyncCus;
import com.mongodb.client.gridfs.model.GridFSFile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.Vine012Upload;
import site.diteng.common.my.forms.ui.other.UploadView;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.utils.FileIcon;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.sign.FplServices;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * Customer file page: uploads and deletes the customer logo, lists, uploads, downloads and deletes
 * attachments, queues customers for sync to the cloud warehouse, and binds a customer to a user by
 * mobile number.
 */
@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "李四", date = "2024-03-18", main = "张三")
public class TFrmCusInfo extends CustomForm implements SearchBox {
    /**
     * The logo and attachments arrive in different upload slots, and each handler acts only on
     * parts from its own slot.
     */
    private static final MultipartFiles.MultipartFileEnum 客户logo = MultipartFiles.MultipartFileEnum.file3;
    private static final MultipartFiles.MultipartFileEnum 附件 = MultipartFiles.MultipartFileEnum.file4;
    @Autowired
    private UserList userList;

    /**
     * Replaces the customer logo. The result message goes through the "TFrmCusInfo.modify" buffer
     * because the response is a redirect.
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
                    // The code must be known before any file is stored. Empty file parts are
                    // skipped before this check.
                    if ("".equals(cusCode))
                        throw new DataValidateException("cusCode is null");
                    fileName = fileItem.getName().toLowerCase();
                    if (fileItem.getFileId() == 客户logo) {
                        MyOss myOss = new MyOss(this);

                        DataSet cusFile = myOss.getFileLinkList(null, cusCode, TFrmCusInfo.class.getSimpleName(), "logoImage");
                        // Drops the current logo link (the first row returned) before linking the
                        // new file, so the customer keeps a single logo entry.
                        if (!cusFile.eof()) {
                            myOss.deleteLink(cusFile.getString("file_id_"), cusCode, item -> {
                                item.key1(TFrmCusInfo.class.getSimpleName());
                                item.key2("logoImage");
                            });
                        }

                        String fileId = myOss.upload(fileItem);
                        // The lambda needs an effectively final copy, because cusCode is
                        // reassigned in the loop.
                        String cusCodeFinal = cusCode;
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
            // fileName is set by any non-empty file part, not only the logo slot, so an empty name
            // means no file arrived at all.
            if (!"".equals(fileName))
                buff.setValue("msg", Lang.as("图片上传成功！"));
            else
                buff.setValue("msg", Lang.as("请先选择需要上传的图片，并且后缀为.jpg！"));
        }
        String redirect = UrlRecord.builder("TFrmCusInfo.cusLogoImg").put("code", cusCode).build().getUrl();
        return new RedirectPage(this, redirect);
    }

    /**
     * Unlinks the given logo file from the customer. key1 and key2 must match the values used at
     * upload, or the link is not found.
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
     * Attachment page. The customer code is read from the "TFrmCusInfo.cusUploadFile" buffer, and
     * an empty code shows only a message.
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

            // Clicks on non-image icons stop here, so the viewer bound to #grid opens only for
            // image rows. Image icons get no class at 211.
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
                    // Logo links share the customer's link list, so they are removed here and the
                    // grid shows attachments only.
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
                        // On phones an image name gets no link, so tapping it falls through to the
                        // image viewer. Other files open their URL in a new tab.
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
                    // size_ is divided by 1024 for display, e.g. 1536 shows as "1.5KB".
                    col2.createText((record, html) -> html.print(Utils.formatFloat("#.##", record.getDouble("size_") / 1024) + "KB"));
                    DateTimeField col3 = new DateTimeField(grid, Lang.as("上传时间"), "create_time_");
                    OperaField opera1 = null;
                    // Phones get no download column. Delete is always offered.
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
                        grid.addLine().addItem(it, col1, opera1, opera2);
                        grid.addLine().addItem(fileType);
                    }
                    PhoneLine line = grid.addLine().addItem(col2).setTable(true);
                    if (col3 != null) {
                        line.addItem(col3);
                    }
                }
            }
            {
                // The message left by the upload or delete redirect is shown once and then
                // cleared, so a refresh does not repeat it.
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
     * buffer's "tbNo", and a multipart "cusCode" field overrides both.
     */
    public IPage uploadFile() throws DataValidateException, IOException {
        String cusCode = getRequest().getParameter("cusCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusUploadFile")) {
            cusCode = Utils.isEmpty(cusCode) ? buff.getString("tbNo") : cusCode;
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
                // Comparison characters become spaces. "=" is replaced first, so "a>=b" ends up as
                // "a  b". The name is only used to choose the result message.
                fileName = fileItem.getName().toLowerCase().replace("=", " ").replace(">=", " ").replace("<=", " ").replace("<>", " ").replace(">", " ").replace("<", " ");
                if (附件 == fileItem.getFileId()) {
                    MyOss myOss = new MyOss(this);
                    String fileId = myOss.upload(fileItem);
                    String cusCodeFinal = cusCode;
                    myOss.appendLink(fileId, cusCode, item -> {
                        item.key1(TFrmCusInfo.class.getSimpleName());
                        // No key2 is set, which separates attachments from the "logoImage" links.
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

    public IPage downloadFile() throws IOException {
        String fileId = getRequest().getParameter("fileId");
        String fileName = getRequest().getParameter("fileName");
        String cusCode = getRequest().getParameter("cusCode");
        // The response is reset before the download headers are written. The file name is
        // URL-encoded so non-ASCII names survive in Content-Disposition.
        getResponse().reset();
        getResponse().setContentType("application/octet-stream;charset=UTF-8");
        fileName = Utils.encode(fileName, StandardCharsets.UTF_8.name());
        getResponse().addHeader("Content-Disposition", "attachment;filename=" + fileName);
        MyOss myOss = new MyOss(this);
        // A file is served only if its id appears among the given customer's links. Otherwise the
        // headers go out with an empty body.
        Optional<GridFSFile> file = isLinkedFile(myOss, fileId, cusCode) ? myOss.findById(fileId) : Optional.empty();
        if (file.isPresent()) {
            myOss.updateDownloadTimes(fileId, cusCode, "*", "*");
            MongoOSS.bucket().downloadToStream(file.get().getId(), getResponse().getOutputStream());
        }
        // The body has already been written to the response stream, so no page is returned.
        return null;
    }

    private boolean isLinkedFile(MyOss myOss, String fileId, String cusCode) {
        // An empty id or customer code is never treated as linked.
        if (Utils.isEmpty(fileId) || Utils.isEmpty(cusCode))
            return false;
        DataSet ds = myOss.getFileLinkList(cusCode, true);
        while (ds.fetch()) {
            if (fileId.equals(ds.getString("file_id_")))
                return true;
        }
        return false;
    }

    public IPage deleteFile() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusUploadFile")) {
            String fileId = getRequest().getParameter("fileId");
            String fileName = getRequest().getParameter("fileName");
            String cusCode = getRequest().getParameter("cusCode");

            // The success text is set first and is overwritten by the exception message if the
            // unlink fails.
            buff.setValue("msg", fileName + Lang.as("已删除！"));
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

    public IPage syncToCSM() throws DataException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmCusInfo", Lang.as("客户档案管理"));
        header.setPageTitle(Lang.as("同步客户至云仓"));
        // The checkbox values look like "code=..."; only the part before the first "=" is kept,
        // e.g. "C001=x" gives "C001".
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
                // With no codes selected, every customer is synced except those whose short name
                // is "生产客户".
                if (!codeList.isEmpty()) {
                    where.in("Code_", codeList);
                }
                where.neq("ShortName_", Lang.as("生产客户"));
            }).isEmptyThrow(() -> new WorkingException(Lang.as("未查询到客户信息"))).dataSet().setReadonly(false);
            dataCus.head().setValue("CorpNo_", this.getCorpNo());

            DataSet syncDS = new DataSet();

            while (dataCus.fetch()) {
                syncDS.append().copyRecord(dataCus.current());
                // SalesName_ is looked up from the cached user list by SalesCode_.
                syncDS.setValue("SalesName_", userList.getName(dataCus.getString("SalesCode_")));
                // 每满10条或到最后一条时发送一批
                if (syncDS.size() < 10 && dataCus.recNo() != dataCus.size()) {
                    continue;
                }
                syncDS.head().setValue("CorpNo_", this.getCorpNo());
                QueueSyncCus queue = Application.getBean(QueueSyncCus.class);
                queue.pushByType(this, csmCorpNo, syncDS, null);
                // The batch is cleared after each push so the next batch starts empty.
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
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
            String code = page.getValue(buff, "code");
            String mobile = page.getValue(buff, "mobile");
            // A mobile number is required. Every outcome returns to the modify page with its
            // message in the buffer.
            if (Utils.isEmpty(mobile)) {
                buff.setValue("msg", Lang.as("客户手机号不能为空"));
                return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
            }
            // 查询用户信息
            DataSet dataOut = CspServer.target(ApiUserInfo.class).getUserInfoByMobile(this,
                    DataRow.of("Mobile_", mobile).toDataSet());
            // A failed call and a missing user are handled separately: the first shows the
            // server's message, the second asks for a user to be created.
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
            // Binds the customer code to the first matching user's code. The result message
            // reports success or the service error.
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
}
