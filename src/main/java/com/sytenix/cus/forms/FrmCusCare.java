/*
 * Shows and edits customer call records in the CRM module through the SvrCusCare services, with
 * one web form that has three entry points. execute builds a search form whose values persist in a
 * per-user MemoryBuffer, fetches matching records from the history service and lists them as
 * mobile blocks or a desktop grid. append and modify render a vertical form, and they save only
 * when the request carries a non-empty "opera" parameter. Both turn the three call-topic
 * checkboxes into one comma-joined Matter_ text that modify later parses back.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.CrmServices;

/**
 * Registered as a menu form needing the sell.base.manage permission; prototype scope gives each
 * request its own instance, so no page state is shared between calls.
 */
@Webform(module = "Crm", name = "客户关怀记录", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-04-24")
public class FrmCusCare extends CustomForm {

    /**
     * The industry setting read from here decides, in execute, which customer-archive page the
     * toolbar links to.
     */
    @Autowired
    private ServerConfig serverConfig;

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("客户关怀记录"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询与客户的通话记录"));
        UISheetUrl section2 = new UISheetUrl(toolbar);
        // With industry "csm" the link goes to FrmCusSaleInfo; any other value, including null,
        // goes to TFrmCusInfo, because the constant is the receiver of equals.
        if ("csm".equals(serverConfig.getIndustry()))
            section2.addUrl().setSite("FrmCusSaleInfo").setName(Lang.as("云仓客户档案管理"));
        else
            section2.addUrl().setSite("TFrmCusInfo").setName(Lang.as("客户档案管理"));

        // The buffer is keyed by user code and "FrmCusCare", so search values and a pending
        // message outlive the request; try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCare")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmCusCare");

            // searchText
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            // Optional filters start hidden, and only non-phone clients get the selectable display
            // and the "_pc" template; the date range is forced visible either way.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The date inputs are required and must match four-digit year, two-digit month and
            // day, for example 2024-04-01.
            search.addBlock(style.getDateRange(Lang.as("日期"), "Date_From", "Date_To").required(true)
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).display(ViewDisplay.强制显示.ordinal());

            // 每次显示先给一个默认值
            search.dataRow().setValue("Date_From", new Datetime().toMonthBof());
            // These defaults are written before loadConfig and readAll, so each display starts
            // with the first day of the current month through today unless the read replaces them.
            search.dataRow().setValue("Date_To", new FastDate());
            search.addBlock(style
                    .getCodeName(Lang.as("搜索客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()})
                    .placeholder(Lang.as("点击选择获取客户"))).display(display);
            search.addBlock(style.getString(Lang.as("客户电话"), "Mobile_")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            // 查询最近联系记录
            ServiceSign svr = CrmServices.SvrCusCare.history.callLocal(this, search.dataRow());
            // On failure the service message is shown and no list is built, so the buffered "msg"
            // below is neither shown nor cleared on this path.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The layout here is chosen with getClient().isPhone(), while the search template
            // above uses isPhone().
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle
                        .getCustomString("", "CusCode_", () -> {
                                    UIUrl url = new UIUrl(null);
                                    url.setSite("CusInfo");
                                    url.setTarget("_blank");
                                    url.putParam("code", dataOut.getString("CusCode_"));
                                    url.setText(dataOut.getString("CusName_"));
                                    return url.toString();
                                }
                        ));
                block1.slot2(
                        chunkStyle.getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmCusCare.modify");
                            url.putParam("code", dataOut.getString("Code_"));
                            return url.getUrl();
                        }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("手机号码"), "Mobile_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("通话时间"), "AppDate_"));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("通话时长(秒)"), "TalkLength_"));
                block4.slot1(chunkStyle.getRowString(Lang.as("通话摘要"), "Matter_"));
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("备注信息"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // Shows the customer short name taken from CusName_, keyed by CusCode_; the blank
                // short name keeps a compact column title.
                CusField col0 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                col0.setShortName("");
                new StringField(grid, Lang.as("手机号码"), "Mobile_", 4);
                new DateTimeField(grid, Lang.as("通话时间"), "AppDate_");
                new StringField(grid, Lang.as("通话时长(秒)"), "TalkLength_", 4);
                new StringField(grid, Lang.as("通话摘要"), "Matter_", 12);
                new StringField(grid, Lang.as("备注信息"), "Remark_", 10);
                OperaField opera = new OperaField(grid);
                // The callback gets each grid row as ds, so every row links to modify with its own
                // Code_.
                opera.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmCusCare.modify");
                    url.putParam("code", ds.getString("Code_"));
                });
            }

            // Shows a message left in this buffer once and then blanks it, so it does not appear
            // again on the next load.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows a form to log a call with one customer, and saves it as a new record when submitted;
     * cusCode and mobile come from the request or this page's own buffer.
     */
    public IPage append() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCusCare", Lang.as("客户关怀记录"));
        header.setPageTitle(Lang.as("增加"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("点击拨号会自动添加一条客户通话记录。"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCare.append")) {
            jspPage.addScriptFile("js/base/customer/FrmCusCare-1.js");
            String cusCode = jspPage.getValue(buff, "cusCode");
            String mobile = jspPage.getValue(buff, "mobile");
            // A non-empty subCorpNo means the customer belongs to another corporation, so its name
            // is fetched through a remote call instead of the local cache.
            String subCorpNo = jspPage.getRequest().getParameter("subCorpNo");
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmCusCare.append");
            search.setId("append");
            String name;
            if (Utils.isEmpty(subCorpNo)) {
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                // Looks up the short name in the batch entity cache, and getOrDefault supplies a
                // fallback when the code is not found.
                name = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            } else {
                ServiceSign serviceSign = CrmServices.TAppCusInfo.DownloadSingle.callRemote(
                        new RemoteToken(this, subCorpNo),
                        DataRow.of("Code_", cusCode));
                // Stops the page with the service message when the remote download fails;
                // otherwise Name_ is read from the returned head.
                DataValidateException.stopRun(serviceSign.message(), serviceSign.isFail());
                name = serviceSign.dataOut().head().getString("Name_");
            }
            DataRow head = new DataRow();
            head.setValue("CusCode_", cusCode);
            head.setValue("Mobile_", mobile);
            head.setValue("Name_", name);
            // The record is attached before the fields are created, so the read-only name and
            // mobile fields display these looked-up values.
            search.setRecord(head);
            new StringField(search, Lang.as("客户简称"), "Name_").setReadonly(true);
            new StringField(search, Lang.as("手机号码"), "Mobile_").setReadonly(true);

            // 通话事项
            BooleanField fdMatter1 = new BooleanField(search, Lang.as("售前"), "Matter1_");
            fdMatter1.setMark(new UIText().setText(Lang.as("该三个选项为通话事项，请如实选择。")));
            BooleanField fdMatter2 = new BooleanField(search, Lang.as("售后"), "Matter2_");
            BooleanField fdMatter3 = new BooleanField(search, Lang.as("退货"), "Matter3_");
            StringField fdRemark = new StringField(search, Lang.as("备注"), "Remark_");

            // Reads the posted checkbox and remark values into the form; the submit branch below
            // reads them back from the field objects.
            search.readAll();

            // 拨号、历史关怀记录按钮
            footer.addButton(Lang.as("拨号"),
                    String.format("javascript:callPhoneNumber('%s','%s')", jsString(mobile), jsString(search.getId())));
            footer.addButton(Lang.as("历史"), "FrmCusCare");

            // The form is shown without saving unless "opera" is present and non-empty, so a plain
            // link to this page never creates a record.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage; // 非提交时显示表单信息

            // 提交代码
            boolean matter1 = fdMatter1.getBoolean();
            boolean matter2 = fdMatter2.getBoolean();
            boolean matter3 = fdMatter3.getBoolean();
            // At least one topic must be checked; with none, the message is shown and nothing is
            // sent.
            if (matter1 == false && matter2 == false && matter3 == false) {
                jspPage.setMessage(Lang.as("请选择通话事项！"));
                return jspPage;
            }

            // 通话事项
            String matter = "";
            if (matter1 == true && matter2 == false && matter3 == false)
                matter = fdMatter1.getName();
            if (matter1 == true && matter2 == true && matter3 == false)
                matter = fdMatter1.getName() + "，" + fdMatter2.getName();
            if (matter1 == true && matter2 == true && matter3 == true)
                matter = fdMatter1.getName() + "，" + fdMatter2.getName() + "，" + fdMatter3.getName();
            if (matter1 == true && matter3 == true && matter2 == false)
                matter = fdMatter1.getName() + "，" + fdMatter3.getName();

            if (matter2 == true && matter1 == false && matter3 == false)
                matter = fdMatter2.getName();

            if (matter2 == true && matter3 == true && matter1 == false)
                matter = fdMatter2.getName() + "，" + fdMatter3.getName();

            if (matter3 == true && matter1 == false && matter2 == false)
                matter = fdMatter3.getName();

            DataRow headIn2 = new DataRow();
            // New records get a fixed talk length of 59 here, while modify takes the value from
            // the request.
            headIn2.setValue("TalkLength_", 59);
            headIn2.setValue("Mobile_", mobile);
            headIn2.setValue("CusCode_", cusCode);
            headIn2.setValue("Matter_", matter);
            headIn2.setValue("Remark_", fdRemark.getString());

            // Customer code and mobile come from the values read at the start, not from the form,
            // because those two fields are read-only.
            ServiceSign svr2 = CrmServices.SvrCusCare.append.callLocal(this, headIn2);
            if (!svr2.isFail()) {
                jspPage.setMessage(Lang.as("存档成功！"));
                return jspPage;
            }
            jspPage.setMessage(svr2.dataOut().message());
            return jspPage;
        }
    }

    /**
     * Loads one call record by code, ticks the checkboxes from its stored topic text, and saves
     * topic, remark and talk length when submitted.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCusCare", Lang.as("客户关怀记录"));
        header.setPageTitle(Lang.as("修改"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("修改客户通话记录"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCare.modify")) {
            String code = jspPage.getValue(buff, "code");
            // With no code in the request or buffer there is nothing to edit, so an empty page is
            // returned.
            if (Utils.isEmpty(code)) {
                jspPage.setMessage("");
                return jspPage;
            }
            // The history service that drives the list is reused here, filtered by a single Code_,
            // to fetch the record being edited.
            ServiceSign svr = CrmServices.SvrCusCare.history.callLocal(this,
                    DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataRow dataRow = new DataRow();
            // An empty result leaves the row blank, and the form then shows empty fields instead
            // of failing.
            if (!svr.dataOut().eof()) {
                dataRow.copyValues(svr.dataOut().current());
                if (dataRow.hasValue("Matter_")) {
                    String matter = dataRow.getString("Matter_");
                    // Substring checks rebuild the flags from the text that append or modify
                    // stored; for example, "售前，退货" sets Matter1_ and Matter3_ and leaves Matter2_
                    // unset.
                    if (matter.contains("售前"))
                        dataRow.setValue("Matter1_", true);
                    if (matter.contains("售后"))
                        dataRow.setValue("Matter2_", true);
                    if (matter.contains("退货"))
                        dataRow.setValue("Matter3_", true);
                }
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmCusCare.modify");
            search.setId("modify");
            // Unlike append, the fields read from this record's CusName_ rather than Name_, since
            // the history service returns the customer name under that key.
            search.setRecord(dataRow);
            new StringField(search, Lang.as("客户简称"), "CusName_").setReadonly(true);
            new StringField(search, Lang.as("手机号码"), "Mobile_").setReadonly(true);

            // 通话事项
            BooleanField fdMatter1 = new BooleanField(search, Lang.as("售前"), "Matter1_");
            fdMatter1.setMark(new UIText().setText(Lang.as("该三个选项为通话事项，请如实选择。")));
            BooleanField fdMatter2 = new BooleanField(search, Lang.as("售后"), "Matter2_");
            BooleanField fdMatter3 = new BooleanField(search, Lang.as("退货"), "Matter3_");
            StringField fdRemark = new StringField(search, Lang.as("备注"), "Remark_");
            new StringField(search, "通话时长(秒)", "TalkLength_");

            search.readAll();

            // 保存按钮
            footer.addButton(Lang.as("保存"), "javascript:submitForm('modify')");

            // As in append, the update runs only when "opera" is present and non-empty.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage; // 非提交时显示表单信息

            // 提交代码
            boolean matter1 = fdMatter1.getBoolean();
            boolean matter2 = fdMatter2.getBoolean();
            boolean matter3 = fdMatter3.getBoolean();
            if (matter1 == false && matter2 == false && matter3 == false) {
                jspPage.setMessage(Lang.as("请选择通话事项！"));
                return jspPage;
            }

            // 通话事项
            String matter = "";
            if (matter1 == true && matter2 == false && matter3 == false)
                matter = fdMatter1.getName();
            if (matter1 == true && matter2 == true && matter3 == false)
                matter = fdMatter1.getName() + "，" + fdMatter2.getName();
            if (matter1 == true && matter2 == true && matter3 == true)
                matter = fdMatter1.getName() + "，" + fdMatter2.getName() + "，" + fdMatter3.getName();
            if (matter1 == true && matter3 == true && matter2 == false)
                matter = fdMatter1.getName() + "，" + fdMatter3.getName();

            if (matter2 == true && matter1 == false && matter3 == false)
                matter = fdMatter2.getName();

            if (matter2 == true && matter3 == true && matter1 == false)
                matter = fdMatter2.getName() + "，" + fdMatter3.getName();

            if (matter3 == true && matter1 == false && matter2 == false)
                matter = fdMatter3.getName();

            DataRow headIn2 = new DataRow();
            headIn2.setValue("Code_", code);
            // Talk length is taken as the raw request string rather than through a form field, and
            // it is sent to the service as submitted.
            headIn2.setValue("TalkLength_", getRequest().getParameter("TalkLength_"));
            headIn2.setValue("Matter_", matter);
            headIn2.setValue("Remark_", fdRemark.getString());

            // The update is keyed by Code_; the customer and mobile are not sent, so this save
            // does not change them.
            ServiceSign svr2 = CrmServices.SvrCusCare.modify.callLocal(this, headIn2);
            if (!svr2.isFail()) {
                jspPage.setMessage(Lang.as("存档成功！"));
                return jspPage;
            }
            jspPage.setMessage(svr2.dataOut().message());
            return jspPage;
        }
    }

    /**
     * Passes any function id to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    private static String jsString(String value) {
        // String.valueOf turns a null argument into the text "null", so the loop never
        // dereferences null.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }
}
