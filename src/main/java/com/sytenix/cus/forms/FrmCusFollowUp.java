/*
 * Customer follow-up records move through a list page, an add form, a detail page and three
 * actions (delete an image, delete the record, upload files). Each step calls a CRM or PDM service
 * through callLocal and then renders the page, shows the service message, or redirects. The pages
 * share state through per-user MemoryBuffers keyed by page name. An action writes "msg" into the
 * buffer of the page it redirects to, and that page shows the message once and clears it. The
 * modify buffer holds "uid", so redirects back to "FrmCusFollowUp.modify" need no uid parameter.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.BlockFileList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.UIImageList;
import site.diteng.common.my.forms.ui.other.UploadView;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.FileUpload;
import site.diteng.common.pdm.forms.ImageGather;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;

/**
 * Access requires the "sell.base.manage" permission, and prototype scope makes the container build
 * a new instance on each lookup, so form instances do not share state.
 */
@Webform(module = "Crm", name = "客户跟进记录", group = MenuGroupEnum.选购菜单)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-23")
public class FrmCusFollowUp extends CustomForm {

    /**
     * The same slot both declares the upload field and reads the uploaded file list back in
     * upload(), so the two uses must keep pointing at one enum value.
     */
    private static final MultipartFiles.MultipartFileEnum AttendFile = MultipartFiles.MultipartFileEnum.file1;

    /**
     * Renders the follow-up list. The customer code comes from the "FrmCusFollowUp" buffer,
     * defaults fill the search row, and readAll overlays whatever the user submitted. The search
     * service then receives the whole row, and its dataset becomes mobile blocks or a desktop
     * grid. A failed search returns the page with only the service message. A pending "msg" left
     * by modify or delete is shown once.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();        // 头部
        header.setPageTitle(Lang.as("跟进记录"));
        UIToolbar toolbar = jspPage.getToolBar(this); // 菜单
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as(("维护客户跟进记录")));

        UIFooter footer = jspPage.getFooter();        // 尾部

        // modify() and delete() open a buffer with this same key to leave their success messages,
        // which this method reads near its end.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp")) {
            String cusCode = jspPage.getValue(buff, "cusCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmCusFollowUp");
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);

            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

            // Phone clients keep the customer block hidden by default, and other clients can
            // toggle it. Each client type also gets its own template id, so their saved search
            // layouts stay apart.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 时间信息
            search.addBlock(style.getDateRange(Lang.as("日期"), "DateFrom_", "DateTo_")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).display(ViewDisplay.强制显示.ordinal());

            // The default range is the first to the last day of the current month. readAll below
            // replaces these values when the request carries DateFrom_ or DateTo_.
            search.dataRow().setValue("DateFrom_", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("DateTo_", new FastDate().toMonthEof().getDate());

            search.addBlock(style.getCodeName(Lang.as("客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()}).placeholder(Lang.as("请点击获取客户"))).display(display);

            // The code and its looked-up customer name go into both the buffer and the data row,
            // so the code-name field shows a readable name next to the stored code.
            search.buffer().setValue("CusCode_", cusCode);
            search.buffer().setValue("CusCode__name", EntityQuery.findBatch(this, CusInfoEntity.class).getOrDefault(CusInfoEntity::getName_, cusCode));
            search.dataRow().setValue("CusCode__name", EntityQuery.findBatch(this, CusInfoEntity.class).getOrDefault(CusInfoEntity::getName_, cusCode));
            search.dataRow().setValue("CusCode_", cusCode);
            // Results are capped at 500 rows unless the request submits another MaxRecord_ value.
            search.dataRow().setValue("MaxRecord_", 500);

            // 继承配置
            search.loadConfig(this);

            // 读取用户数据
            search.readAll(getRequest(), "submit", "search");
            // Storing the customer actually searched means the next visit to the list, and the
            // "add" link built below, both start from that customer.
            buff.setValue("cusCode", search.dataRow().getString("CusCode_"));

            // The service receives the full search row: text, date range, customer and row cap.
            ServiceSign svr = CrmServices.SvrCusFollowUp.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 此次搜索结果
            DataSet dataOut = svr.dataOut();
            // 若是移动端
            if (getClient().isPhone()) {
                // Each record becomes a chunk of stacked rows: row number, short name and edit
                // button, then date, content and address on full-width lines.
                VuiChunk chunk = new VuiChunk(jspPage.getContent()); // 创建块对象
                chunk.dataSet(dataOut);                              // 读取数据
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle(); // 获取块样式引用

                VuiBlock310101 block1 = new VuiBlock310101(chunk);   // 添加单行结构
                block1.slot0(chunkStyle.getIt()); // 行号
                block1.slot1(chunkStyle.getRowString(Lang.as("客户简称"), "ShortName_")); // 第1个显示槽为字符串展示
                // The lambda reads UID_ from the dataset's current record at the moment it is
                // called, so each button's link depends on the cursor position when the chunk
                // invokes it.
                block1.slot2(chunkStyle.getOpera(() -> {            // 第2个显示槽为修改按钮
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusFollowUp.modify");
                    url.putParam("uid", dataOut.getString("UID_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);       // 添加占全行字符串展示行
                block2.slot0(chunkStyle.getRowString(Lang.as("创建时间"), "AppDate_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);       // 添加占全行字符串展示行
                block3.slot0(chunkStyle.getRowString(Lang.as("跟进内容"), "Content_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);       // 添加占全行字符串展示行
                block4.slot0(chunkStyle.getRowString(Lang.as("跟进地址"), "Address_"));
            } else {
                // Column widths (6, 14, 10, 6, 2) are relative units within the grid.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");

                ItField it = new ItField(grid);

                // <thead> 内容
                StringField col0 = new StringField(grid, Lang.as("客户简称"), "ShortName_", 6);
                col0.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("跟进内容"), "Content_", 14);
                StringField col3 = new StringField(grid, Lang.as("跟进地址"), "Address_", 10);
                StringField col4 = new StringField(grid, Lang.as("创建时间"), "AppDate_", 6);
                col4.setShortName("");

                OperaField opera = new OperaField(grid);
                opera.setWidth(2);
                opera.setShortName("");
                // Unlike the mobile lambda, this callback receives the row being drawn as
                // `record`, so each edit link carries that row's UID_.
                opera.createUrl((record, url) -> {
                    // 更新按钮
                    url.setSite("FrmCusFollowUp.modify");
                    url.putParam("uid", record.getString("UID_"));
                });
            }

            // "msg" is shown once and then blanked, so refreshing the list does not repeat a stale
            // message.
            String msg = jspPage.getValue(buff, "msg");
            // The "add" link passes the searched customer as cusCode, so append() can pre-select
            // that customer.
            footer.addButton(Lang.as("增加"), "FrmCusFollowUp.append?cusCode=" + search.dataRow().getString("CusCode_"));
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }

        return jspPage;
    }

    /**
     * Builds the add form and, only when the request carries opera=append, posts the entered
     * values to the append service. On success the buffer is cleared and the browser goes to
     * modify with the new UID. On failure the form is redrawn with the service message.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addCssFile("css/FrmCusFollowUp.css");
        jspPage.addScriptFile("js/cus/FrmCusFollowUp-1.js");

        UIHeader header = jspPage.getHeader();        // 头部
        header.addLeftMenu("FrmCusFollowUp", Lang.as("跟进记录"));
        header.setPageTitle(Lang.as("增加"));

        UIToolbar toolbar = jspPage.getToolBar(this); // 菜单
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as(("客户跟进记录登记")));

        UIFooter footer = jspPage.getFooter();        // 尾部

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.append")) {
            // 构建表单
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmCusFollowUp.append");
            form.setId("map-form");
            CodeNameField fdCusCode = new CodeNameField(form, Lang.as("客户名称"), "CusCode_");
            // The customer field is read-only, so a customer can only be chosen through the
            // dialog, which fills both the code and the name.
            fdCusCode.setReadonly(true);
            fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdCusCode.setDialog(DialogConfig.showCusDialog());

            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cusInfos = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Because the fields are filled by script on the client, both values pass through
            // escapeJs before they are placed inside single-quoted JS literals. This page shows
            // the short name, while the list page uses the full name.
            if (!"".equals(cusCode)) {
                jspPage.addScriptCode(html -> {
                    html.println("$('#CusCode_').val('%s');", escapeJs(cusCode));
                    html.println("$('#CusCode__name').val('%s');", escapeJs(cusInfos.getOrDefault(CusInfoEntity::getShortName_, cusCode)));
                });
            }

            TextAreaField fdContent = new TextAreaField(form, Lang.as("跟进内容"), "Content_", 3);
            String content = jspPage.getValue(buff, "Content_");
            if (!"".equals(content)) {
                fdContent.setValue(content);
            }

            TextAreaField fdAddress = new TextAreaField(form, Lang.as("地址"), "Address_");
            fdAddress.setPlaceholder(Lang.as("请点击选择地址"));
            // LngLat_ is passed to the address dialog as a second target, and the hidden field
            // declared below carries the chosen coordinates.
            fdAddress.setDialog("showQuickSiteFullNameDialog", "LngLat_");
            String address = jspPage.getValue(buff, "Address_");
            if (!"".equals(address)) {
                fdAddress.setValue(address);
            }


            // 隐藏字段，储存坐标
            new StringField(form, "LngLat_", "LngLat_").setHidden(true);

            // 获取增加用户点击事件
            String url = String.format("javascript:submitForm('%s', 'append')", form.getId());
            // The button submits "map-form" with operation 'append', which is the value checked
            // below; submitForm is expected from the added script file.
            footer.addButton(Lang.as("下一步"), url);

            // 获取前端提交用户信息
            String opera = getRequest().getParameter("opera");
            // A first visit or any other opera value only renders the form, so nothing is written.
            if (opera == null || !"append".equals(opera)) {
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.setValue("CusCode_", getRequest().getParameter("CusCode_"));
            headIn.setValue("Content_", getRequest().getParameter("Content_"));
            headIn.setValue("Address_", getRequest().getParameter("Address_"));
            // Coordinates travel to the service as Position_, not under the form's field name
            // LngLat_.
            headIn.setValue("Position_", getRequest().getParameter("LngLat_"));

            ServiceSign signIn = CrmServices.SvrCusFollowUp.append.callLocal(this, headIn);
            if (signIn.isFail()) {
                // On failure the customer code and name are pushed back into the read-only inputs
                // so the user does not have to reopen the dialog.
                jspPage.addScriptCode(html -> {
                    html.println("$('#CusCode_').val('%s');", escapeJs(headIn.getString("CusCode_")));
                    html.println("$('#CusCode__name').val('%s');", escapeJs(cusInfos.getOrDefault(CusInfoEntity::getShortName_, headIn.getString("CusCode_"))));
                });
                jspPage.setMessage(signIn.dataOut().message());
            } else {
                // Clearing the buffer means the next add form starts empty instead of showing this
                // record's content and address.
                buff.clear();
                BigInteger uid = signIn.dataOut().head().getBigInteger("UID_");
                return new RedirectPage(this, "FrmCusFollowUp.modify?uid=" + uid);

            }

            return jspPage;
        }
    }

    /**
     * Shows one record and handles its save. The uid comes through the "FrmCusFollowUp.modify"
     * buffer, which is how delImg, delete and upload can redirect back here by page name alone. An
     * empty uid stops the page with an error. Non-save requests show any pending "msg". A
     * successful save moves to the list with a message.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addCssFile("css/FrmCusFollowUp.css");
        jspPage.addScriptFile("js/cus/FrmCusFollowUp-1.js");

        UIHeader header = jspPage.getHeader();        // 头部
        header.addLeftMenu("FrmCusFollowUp", Lang.as("跟进记录"));
        header.setPageTitle(Lang.as("内容"));

        UIToolbar toolbar = jspPage.getToolBar(this); // 菜单
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as(("客户跟进记录详情维护")));

        // On phones the return button goes back to the list page instead of the browser history.
        if (getClient().isPhone()) {
            jspPage.addScriptFunction(html -> {
                html.print("function ReturnBtnClick() {");
                html.print("    window.location.href='FrmCusFollowUp';");
                html.print("    return 1;");
                html.print("}");
            });
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.modify")) {
            String uid = jspPage.getValue(buff, "uid");
            if ("".equals(uid)) {
                jspPage.setMessage(Lang.as("缓存出错，客户跟进记录UID不允许为空!"));
                return jspPage;
            }

            // 根据uid获取此次信息
            ServiceSign svr = CrmServices.SvrCusFollowUp.download.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setId("map-form");
            CodeNameField fdCusName = new CodeNameField(form, Lang.as("客户名称"), "CusCode_");
            // Only the name field is filled from the service result, and the read-only setting
            // stops the customer from being changed here.
            fdCusName.setNameField("CusName_");
            fdCusName.setReadonly(true);
            form.current().setValue("CusName_", dataOut.head().getString("CusName_"));

            TextAreaField fdContent = new TextAreaField(form, Lang.as("跟进内容"), "Content_", 3);
            fdContent.setValue(dataOut.head().getString("Content_"));

            TextAreaField fdAddress = new TextAreaField(form, Lang.as("地址"), "Address_");
            fdAddress.setPlaceholder(Lang.as("请点击选择地址"));
            fdAddress.setDialog("showQuickSiteFullNameDialog", "LngLat_");
            fdAddress.setValue(dataOut.head().getString("Address_"));

            // 隐藏字段，储存坐标
            new StringField(form, "LngLat_", "LngLat_").setValue(dataOut.head().getString("Position_")).setHidden(true);


            // 图片展示模块
            UIGroupBox group = new UIGroupBox(jspPage.getContent());
            group.setCssClass("scrollArea");
            UIImageList imageList = new UIImageList(group, Lang.as("图片"));
            int imgNum = 0;
            // The image scan uses the suffix_ column. Each image gets a delete link to delImg with
            // its file id. For example, rows with suffixes .png, .pdf and .jpg give two images and
            // imgNum = 2.
            while (dataOut.fetch()) {
                String fileType = dataOut.getString("suffix_");
                if (!isImage(fileType)) {
                    continue;
                }
                UrlRecord urlRecord = new UrlRecord();
                urlRecord.setSite("FrmCusFollowUp.delImg");
                urlRecord.putParam("fileId", dataOut.getString("file_id_"));
                imageList.add(dataOut.getString("url_"), urlRecord.getUrl(), true);
                imgNum++;
            }
            // With no images the group also gets the noDataGroup class, leaving the styling of the
            // empty state to the CSS file.
            if (imgNum < 1) {
                group.setCssClass("scrollArea noDataGroup");
            }

            // 文件展示模块
            new UIDiv(group).setText(Lang.as("附件:")).setCssClass("fileTitle");
            UIGroupBox fileBox = new UIGroupBox(group);
            fileBox.setCssClass("fileBox");
            int j = 0;
            // The image loop left the cursor at the end of the dataset, so it is reset before the
            // second scan.
            dataOut.first();
            while (dataOut.fetch()) {
                String fileName = dataOut.getString("FileName_");
                String fileType = dataOut.getString("FileType_");
                // The scan stops at the first non-image file with a non-empty name, so j is only
                // ever 0 or 1. It only decides between the list and the "no attachments" text.
                if (fileName.length() > 0 && !isImage(fileType)) {
                    j++;
                    break;
                }
            }
            if (j == 0) {
                new UIDiv(fileBox).setText(Lang.as("暂无附件!")).setCssClass("noDataDiv");
            } else {
                BlockFileList fileListInfos = new BlockFileList(fileBox);
                dataOut.first();
                while (dataOut.fetch()) {
                    String fileType = dataOut.getString("FileType_");
                    if (isImage(fileType)) {
                        continue;
                    }
                    // The icon is picked by suffix. For example, ".docx" gets the WORD icon and
                    // ".dwg" the CAD icon, while any suffix not listed keeps an empty src.
                    ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                    String src = "";
                    if (".doc".equals(fileType) || ".docx".equals(fileType)) {
                        src = imageConfig.WORD();
                    } else if (".pdf".equals(fileType)) {
                        src = imageConfig.PDF();
                    } else if (".xls".equals(fileType) || ".xlsx".equals(fileType)) {
                        src = imageConfig.EXCEL();
                    } else if (".dwg".equals(fileType)) {
                        src = imageConfig.CAD();
                    }
                    String url = dataOut.getString("FileUrl_");
                    BlockFileList.FileBlock block = fileListInfos.addFileInfo();
                    // Clicking the icon navigates straight to the stored file URL.
                    block.getProduct().setOnclick(String.format("javascript:location.href=\"%s\"", url));
                    block.getProduct().setSrc(src);
                    // Size_ is shown as stored with "kb" appended, and no unit conversion is done.
                    block.getFileSize().setText(dataOut.getString("Size_") + "kb");
                    block.getFileName().setText(dataOut.getString("FileName_"));
                    block.getUpdateDate().setText(Lang.as("最后修改：") + dataOut.getDatetime("FileTime_"));
                    block.getCommitDate().setText(Lang.as("提交时间：") + dataOut.getDatetime("AppDate_"));
                    block.setOpera("FrmCusFollowUp.delImg?fileId=" + dataOut.getString("file_id_"));
                }
            }

            // 底部操作按钮
            UIFooter footer = jspPage.getFooter();
            String url = String.format("javascript:submitForm('%s', 'save')", form.getId());
            footer.addButton(Lang.as("保存"), url);
            // The uid travels as a request parameter, and upload() reads it through its own buffer
            // key.
            footer.addButton(Lang.as("添加图片或附件"), "FrmCusFollowUp.upload?uid=" + uid);
            footer.addButton(Lang.as("删除"), "FrmCusFollowUp.delete?uid=" + uid);

            // 获取前端提交用户信息
            String opera = getRequest().getParameter("opera");
            // Without opera=save the page only displays. A "msg" left by delImg, upload or a
            // failed delete is shown once and cleared.
            if (opera == null || !"save".equals(opera)) {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                return jspPage;
            }
            DataRow headIn = new DataRow();
            headIn.setValue("Content_", getRequest().getParameter("Content_"));
            headIn.setValue("Address_", getRequest().getParameter("Address_"));
            headIn.setValue("Position_", getRequest().getParameter("LngLat_"));
            // UID_ comes from the buffered uid, not from the submitted form, so the save always
            // targets the record this page loaded.
            headIn.setValue("UID_", uid);

            ServiceSign signIn = CrmServices.SvrCusFollowUp.modify.callLocal(this, headIn);
            if (signIn.isFail()) {
                jspPage.setMessage(signIn.dataOut().message());
            } else {
                // The success message is written into the list page's buffer, where execute()
                // shows and clears it after the redirect.
                try (var exeBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp")) {
                    exeBuff.setValue("msg", Lang.as("保存成功!"));
                    return new RedirectPage(this, "FrmCusFollowUp");
                }
            }

            return jspPage;
        }
    }

    /**
     * Deletes one file by id, passing this page's simple class name as OwnerPage_ to scope the
     * delete. Either outcome is left as "msg" in the modify buffer, and the redirect returns to
     * the record whose uid that buffer still holds.
     */
    public IPage delImg() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.modify")) {
            String fileId = getRequest().getParameter("fileId");
            ServiceSign svr = PdmServices.SvrImage.delete.callLocal(this, DataRow.of("FileId_", fileId, "OwnerPage_", FrmCusFollowUp.class.getSimpleName()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "FrmCusFollowUp.modify");
        }
    }

    /**
     * Deletes the record named by the uid parameter. On failure the user goes back to modify with
     * the service message. On success the user goes to the list page with a message in its buffer.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.modify")) {
            String uid = getRequest().getParameter("uid");
            ServiceSign svr = CrmServices.SvrCusFollowUp.delete.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmCusFollowUp.modify");
            } else {
                try (var exeBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp")) {
                    exeBuff.setValue("msg", Lang.as("删除成功!"));
                    return new RedirectPage(this, "FrmCusFollowUp");
                }
            }
        }
    }

    /**
     * Shows a multi-file upload form for the record in the "FrmCusFollowUp.upload" buffer. On
     * submit it stores the files, then registers their ids against that record through the image
     * service. Success returns to modify with a message, and failure stays here with the service
     * message.
     */
    public IPage upload() throws FileUploadException, IOException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();        // 头部
        header.addLeftMenu("FrmCusFollowUp", Lang.as("跟进记录"));
        header.addLeftMenu("FrmCusFollowUp.modify", Lang.as("内容"));
        header.setPageTitle(Lang.as("上传文件"));
        UIToolbar toolbar = jspPage.getToolBar(this); // 菜单
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as(("客户跟进附件上传维护!")));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.upload")) {
            String uid = jspPage.getValue(buff, "uid");
            // Without a uid the uploaded files would have no source record, so the page stops
            // before showing the form.
            if ("".equals(uid)) {
                jspPage.setMessage(Lang.as("来源不允许为空!"));
                return jspPage;
            }

            UploadView upload = new UploadView(jspPage.getContent());
            upload.setAction("FrmCusFollowUp.upload");
            new UploadField(upload, Lang.as("点击选择附件"), AttendFile).setMultiple(true);
            new ButtonField(upload.getButtons(), Lang.as("上传附件"), "submit", "upload");
            upload.readAll();

            FileUpload up = new FileUpload(this);
            up.setUseMyOss(true);
            up.setFieldName("submit");
            // An empty "submit" value marks a first visit, so only the form is returned and
            // nothing is uploaded.
            String opera = up.getValue("submit");
            if (opera == null || "".equals(opera)) {
                return jspPage;
            }

            // Each non-image suffix allowed here has an icon in modify(), and the three image
            // suffixes match isImage, so every uploaded file lands in one of the two lists on that
            // page.
            up.setFileType(".doc", ".docx", ".pdf", ".xls", ".xlsx", ".jpg", ".jpeg", ".png", ".dwg");
            up.upload();

            // The head ties all files to this record (Source_), to the ImageGather.folders entry
            // at index 7, and to this page as owner; delImg passes the same owner name when
            // deleting.
            DataSet headIn = new DataSet();
            headIn.head().setValue("Source_", uid);
            headIn.head().setValue("SrcType_", ImageGather.folders.get(7));
            headIn.head().setValue("OwnerPage_", FrmCusFollowUp.class.getSimpleName());
            List<FileUpload.FileInfo> list = up.getFileList(AttendFile);
            // A null list means no file arrived under the AttendFile slot, so nothing is sent to
            // the service.
            if (list == null) {
                jspPage.setMessage(Lang.as("请选择要上传的文件!"));
                return jspPage;
            }
            for (FileUpload.FileInfo fileInfo : list) {
                // append() adds a body row and moves onto it, so each FileId_ lands in its own
                // row. For example, three files give three rows under one head.
                headIn.append();
                headIn.setValue("FileId_", fileInfo.getFileId());
            }

            ServiceSign svr = PdmServices.SvrImage.append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                try (var modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.modify")) {
                    modifyBuff.setValue("msg", Lang.as("保存成功!"));
                    return new RedirectPage(this, "FrmCusFollowUp.modify");
                }
            }
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    // 转义后可安全放入单引号包围的 JS 字符串中
    /** Only these exact suffixes count as images. */
    private static boolean isImage(String fileType) {
        // The match is case-sensitive and a null suffix gives false, so a ".JPG" file is treated
        // as an attachment rather than an image.
        return ".jpg".equals(fileType) || ".png".equals(fileType) || ".jpeg".equals(fileType);
    }

    /**
     * Prepares text for a single-quoted JS string. Backslashes are doubled first so the escapes
     * added after them are not doubled again. For example, O'Neil becomes O\'Neil, and "<" becomes
     * \x3c so a value cannot close the surrounding script tag. A null input returns null, which
     * String.format then prints as the text "null".
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
    }

}
