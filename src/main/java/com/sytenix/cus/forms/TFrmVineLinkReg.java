/*
 * Serves the pages for managing downstream merchants linked through link cards: a filtered list,
 * batch actions on the ticked rows, a per-card detail page and the sub-pages for editing one
 * card's sharing, customer, brand and user settings, plus class authorization and an Excel export.
 * The list page fetches cards from ApiLinkCard2.Download and draws them as phone blocks or a
 * desktop grid. Each row has a checkbox whose value packs CusCode_=CusArea_=CardNo_, and the
 * footer actions appendCusInfo and moveCusArea unpack it. Pages pass state through per-user
 * MemoryBuffers: a "msg" key carries a result across a redirect and is cleared once shown. The
 * buffer keyed "TFrmVineLinkReg.detail" holds the card chosen on the detail page for the pages
 * opened from there.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block114;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.ApiLinkCard2;
import site.diteng.csp.api.CspServer;

/**
 * Menu registration and the "conn.cus.manage" permission apply to every entry point of the class.
 * Prototype scope makes Spring create a new instance each time the bean is requested, so no
 * request state is kept in fields.
 */
@Webform(module = "TLink", name = "下游商家管理", group = MenuGroupEnum.日常操作)
@Permission("conn.cus.manage")
@Component
@Scope("prototype")
@LastModified(main = "张伟", name = "张伟", date = "2024-03-07")
public class TFrmVineLinkReg extends CustomForm {

    @Override
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("下游商家管理"));

        // 底部工具栏
        UIFooter footer = jspPage.getFooter();
        // Select-all targets the same checkbox name used for rows in both layouts, and that name
        // is what appendCusInfo and moveCusArea read with getParameterValues.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("移动所在区域"), "javascript:submitAction('TFrmVineLinkReg.moveCusArea')");
        footer.addButton(Lang.as("加入客户资料"), "javascript:submitAction('TFrmVineLinkReg.appendCusInfo')");

        // Keyed by user and class simple name, which is the same key appendCusInfo, moveCusArea
        // and delLinkCard use to leave a "msg" for this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmVineLinkReg.class.getSimpleName())) {
            jspPage.addScriptFile("js/base/customer/b2b/TFrmVineLinkReg.js");
            // These calls run functions from the script file added just before, so the file has to
            // be registered first.
            jspPage.addScriptCode(html -> {
               html.println("clearNearHidden();");
               html.println("blockCheck();");
            });
            // 搜索
            DataRow current = new DataRow();
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmVineLinkReg");
            SsrFormStyleDefault style = search.defaultStyle();
            search.buffer(buff);
            search.dataRow(current);
            // On phones the detailed filters start hidden behind the search box; on desktop they
            // use the selectable display mode. Each branch also picks its own template id.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            // MaxRecord_ is the row limit sent with the download request; its default of 500 is
            // seeded below.
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getDateRange(Lang.as("激活日期"), "AppDate_From", "AppDate_To")).display(display);
            search.addBlock(style.getString(Lang.as("互联卡号"), "CardNo_")).display(display);
            search.addBlock(style.getString(Lang.as("下游代码"), "CusCode_").autofocus(true)).display(display);
            search.addBlock(style.getString(Lang.as("下游简称"), "CusName")).display(display);
            // getCusArea throws WorkingException when the area list cannot be loaded, so the whole
            // list page fails rather than showing an empty area filter.
            Map<String, String> items = this.getCusArea();
            search.addBlock(style.getString(Lang.as("所属区域"), "CusArea_").toMap(items)).display(display);
            // Seeds a default of "true" before the request is read, so the list starts on
            // effective cards only.
            current.setValue("Final_", "true");
            search.addBlock(style.getString(Lang.as("生效状态"), "Final_")
                    .toMap("true", Lang.as("已生效"))
                    .toMap("false", Lang.as("未生效")))
                    .display(display);
            current.setValue("MaxRecord_", 500);
            search.loadConfig(this);
            // Applies loadConfig first and then reads the submitted fields for this form.
            search.readAll(getRequest(), "submit");

            // 开始读取数据
            current.setValue("OnlySup", true);
            // search.dataRow() is the same row as current, so the filters just read and the
            // OnlySup flag reach the service; a failed call goes through elseThrow with the page.
            DataSet dataOut = CspServer.target(ApiLinkCard2.class).Download(this, search.dataRow()).elseThrow(jspPage);
            // The export object captures the same filter row; its service and key are put on the
            // export link below, so the workbook matches the filters behind the list on screen.
            ServiceExport export = new ServiceExport(this, search.dataRow());
            export.setService(ApiLinkCard2.class);

            // 批量取得下游客户简称
            BatchCache<CusInfoEntity> findBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
            dataOut.forEach(row -> {
                row.setValue("DownCusName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, row.getString("DownCusCode_")));
            });

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            if (this.getClient().isPhone()) {
                // 手机模式
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                // 选框、卡号与操作
                VuiBlock310101 block1 = new VuiBlock310101(chunk);

                // The value is built from dataOut's current row while rows render. For example
                // "C01=A1=LK9": appendCusInfo takes parts one and two, moveCusArea takes the last.
                // The desktop checkbox has to keep the same order.
                block1.slot0(blockStyle.getCheckbox("checkBoxName",
                        () -> String.format("%s=%s=%s", dataOut.getString("CusCode_"), dataOut.getString("CusArea_"), dataOut.getString("CardNo_"))));
                block1.slot1(blockStyle.getString("", "CardNo_"));
                // 操作
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord detailUrl = new UrlRecord();
                    detailUrl.setSite("TFrmVineLinkReg.detail");
                    detailUrl.putParam("cardNo", dataOut.getString("CardNo_"));
                    return detailUrl.getUrl();
                }));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowString(Lang.as("帐套简称"), "CusName"));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // The numeric CardType_ is shown through this four-entry label list; the desktop
                // RadioField lists the same labels in the same order, so the two must change
                // together.
                block2.slot0(blockStyle.getRowNumber(Lang.as("互联类型"), "CardType_").toList(new String[]{
                        Lang.as("蓝卡（标准）"),
                        Lang.as("绿卡（互惠）"),
                        Lang.as("红卡（受控）"),
                        Lang.as("黑卡（备用）")
                }));
                block2.slot1(blockStyle.getRowString(Lang.as("下游帐套"), "CusCode_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowString(Lang.as("下游客户"), "DownCusCode_"));
                // The short name doubles as a second link to the same detail page as the operation
                // slot.
                block3.slot1(blockStyle.getRowString(Lang.as("客户简称"), "DownCusName_").url(() -> {
                    UrlRecord detailUrl = new UrlRecord();
                    detailUrl.setSite("TFrmVineLinkReg.detail");
                    detailUrl.putParam("cardNo", dataOut.getString("CardNo_"));
                    return detailUrl.getUrl();
                }));
            } else {
                // 桌面模式
                DataGrid grid = jspPage.createGrid(form, dataOut);
                // Prints the same CusCode_=CusArea_=CardNo_ value as the phone checkbox, so both
                // layouts feed identical data to the footer actions.
                AbstractField col0 = (new CustomField(grid, Lang.as("选择"), 3))
                        .setAlign("center").setShortName("");
                col0.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s=%s=%s\"/>",
                            record.getString("CusCode_"), record.getString("CusArea_"), record.getString("CardNo_"));
                });
                new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("互联卡号"), "CardNo_", 6);
                col1.setShortName("");
                // Same four card-type labels, in the same order, as the phone list above.
                RadioField col2 = new RadioField(grid, Lang.as("互联类型"), "CardType_", 6);
                col2.add(
                        Lang.as("蓝卡（标准）"),
                        Lang.as("绿卡（互惠）"),
                        Lang.as("红卡（受控）"),
                        Lang.as("黑卡（备用）")
                );
                col2.setAlign("center");
                new StringField(grid, Lang.as("下游帐套"), "CusCode_", 6);
                new StringField(grid, Lang.as("帐套简称"), "CusName", 6);
                new StringField(grid, Lang.as("下游客户"), "DownCusCode_", 6);
                // Shows the DownCusName_ filled in from the batch cache, paired with the
                // DownCusCode_ code.
                new CusField(grid, Lang.as("客户简称"), "DownCusCode_", "DownCusName_");
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // Each row's operation link opens detail() with that row's card number.
                opera.createUrl((record, detailUrl) -> {
                    detailUrl.setSite("TFrmVineLinkReg.detail");
                    detailUrl.putParam("cardNo", record.getString("CardNo_"));
                });
            }

            // 右侧快速选单
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("下游商家管理用于管理下游互联卡的对接和资料分享等操作"));
            section1.addLine(Lang.as("可用于分享品牌，客户，供应商，会员资料"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("激活互联卡"));
            // Activation is a separate form that needs no row selection, so it sits in the toolbar
            // rather than in a row.
            url.setSite("TFrmVineLinkReg.activeCard");

            UrlRecord url3 = section2.addUrl();
            url3.setSite("TFrmVineLinkReg.setShareClass").setName(Lang.as("设置授权大类"));
            // 导出
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            url2.setSite("TFrmVineLinkReg.export").setName(Lang.as(("导出到XLS")));
            // export() is reached through this link; the service name and export key tie it to the
            // ServiceExport built from the current filters.
            url2.putParam("service", export.getService());
            url2.putParam("exportKey", export.getExportKey());

            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates customer records for the ticked merchants through a remote CRM service, then always
     * redirects to the list with a result message. With nothing ticked it only leaves a prompt.
     */
    public IPage appendCusInfo() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmVineLinkReg.class.getSimpleName())) {
            String[] cusCodes = getRequest().getParameterValues("checkBoxName");
            // A request with no ticked boxes has no "checkBoxName" parameter at all, so null is
            // the empty case.
            if (cusCodes == null) {
                buff.setValue("msg", Lang.as("请先选择您要建立客户资料的互联卡！"));
                return new RedirectPage(this, "TFrmVineLinkReg");
            }

            DataSet dataIn = new DataSet();
            String str = "";
            for (String cusCode : cusCodes) {
                // The -1 limit keeps empty parts: "C01==LK9" gives ["C01","","LK9"], so an empty
                // area is sent as "". The length check covers a value with no "=" at all.
                String arr[] = cusCode.split("=", -1);
                String code = arr[0];
                String cusArea = arr.length > 1 ? arr[1] : "";
                // Codes are joined with a full-width comma for the message, leaving one after the
                // last code, e.g. "C01，C02，".
                str += code + "，";
                dataIn.append();
                dataIn.setValue("CusCode_", code);
                dataIn.setValue("CusArea_", cusArea);
            }
            // The call runs under a RemoteToken for the current corp; one row per ticked merchant
            // goes with it. On failure the service's own message goes to the list.
            ServiceSign svr = CrmServices.TAppCusInfo.AppendCusInfoByCusVineCorp.callRemote(new RemoteToken(this, getCorpNo()), dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", String.format(Lang.as("下游商家【%s】已成功建立客户资料！"), str));
            }
        }
        return new RedirectPage(this, "TFrmVineLinkReg");
    }

    /**
     * Works in two requests. The first comes from the list with ticked boxes and stores the card
     * numbers in the buffer. The second is this page's own save, which carries "opera" but no
     * boxes and so reads the numbers back from the buffer.
     */
    public IPage moveCusArea() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", Lang.as("下游商家管理"));
        header.setPageTitle(Lang.as("移动所在区域"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmVineLinkReg.class.getSimpleName())) {
            String[] cardNos = getRequest().getParameterValues("checkBoxName");
            if (cardNos != null) {
                // The count is stored with the cards so the save can loop over exactly this
                // selection. Keys left from a larger earlier selection stay in the buffer but fall
                // past the loop bound.
                buff.setValue("cardNosLength", cardNos.length);
                for (int i = 0; i < cardNos.length; i++) {
                    // Only the last part is kept: "C01=A1=LK9" stores "LK9" as cardNo0. With
                    // split(-1), an empty CardNo_ is stored as "".
                    String arr[] = cardNos[i].split("=", -1);
                    // Takes the last part of the CusCode_=CusArea_=CardNo_ value.
                    buff.setValue("cardNo" + i, arr[arr.length - 1]);
                }
            }
            String submit = getRequest().getParameter("opera");

            // Neither ticked boxes nor a save means the page was opened without a selection, so it
            // sends the user back to the list with a prompt.
            if (cardNos == null && submit == null) {
                buff.setValue("msg", Lang.as("请先选择您要移动的互联卡！"));
                return new RedirectPage(this, "TFrmVineLinkReg");
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmVineLinkReg.moveCusArea");
            search.setId("modify");
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));
            // 区域选择下拉选单
            OptionField fdCusArea = new OptionField(search, Lang.as("区域选择"), "NewCusArea_");
            Map<String, String> items = this.getCusArea();
            for (String key : items.keySet()) {
                fdCusArea.put(key, items.get(key));
            }
            search.readAll();

            // 右侧菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine(Lang.as("批次移动客户所在区域"));
            // Only a save submission carries a non-empty "opera"; the first visit from the list
            // just draws the form.
            if (!"".equals(submit) && submit != null) {
                String cusArea = fdCusArea.getString();
                String str = "";
                // "*" is the all-areas entry getCusArea adds, not a real area, so it cannot be a
                // move target.
                if ("*".equals(cusArea)) {
                    jspPage.setMessage(Lang.as("请先选择一个客户所处区域！"));
                    return jspPage;
                }
                String length = jspPage.getValue(buff, "cardNosLength");
                // An empty count means no selection was ever stored for this user, so there is
                // nothing to move.
                if ("".equals(length)) {
                    buff.setValue("msg", Lang.as("请先选择您要移动的互联卡！"));
                    return new RedirectPage(this, "TFrmVineLinkReg");
                }
                DataSet dataIn = new DataSet();
                // The target area goes once in the head; the body gets one row per stored card,
                // e.g. a count of 2 sends rows for cardNo0 and cardNo1.
                dataIn.head().setValue("NewCusArea_", cusArea);
                for (int i = 0; i < Integer.parseInt(length); i++) {
                    dataIn.append();
                    dataIn.setValue("CardNo_", jspPage.getValue(buff, "cardNo" + i));
                    str += jspPage.getValue(buff, "cardNo" + i) + "，";
                }
                DataSet svr = CspServer.target(ApiLinkCard2.class).UpdateCusArea(this, dataIn);
                // On failure the form stays open with the service message, so the user can choose
                // again without reselecting, because the buffer still holds the cards.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // Success is reported on the list page, through the list buffer's "msg", after the
                // redirect.
                buff.setValue("msg", String.format(Lang.as("您已将下游商家【%s】的所属区域移动到 %s ！"), str, cusArea));
                return new RedirectPage(this, "TFrmVineLinkReg");
            }
        }
        return jspPage;
    }

    /**
     * 互联卡详情
     *
     * @return
     */
    public IPage detail() {
        // Shows one card read-only and offers links to the pages that change it. All of them open
        // the same "TFrmVineLinkReg.detail" buffer, so the card and merchant chosen here follow
        // the user there.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", Lang.as("下游商家管理"));
        header.setPageTitle(Lang.as("互联卡详情"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.detail")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmVineLinkReg.detail");
            search.setId("modify");

            // 开始读取数据
            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }
            // The same download as the list, narrowed to one card; eof after a successful call
            // means the card was not found.
            DataSet dataOut = CspServer.target(ApiLinkCard2.class).Download(this, DataRow.of("CardNo_", cardNo, "OnlySup", true));
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            if (dataOut.eof()) {
                jspPage.setMessage(String.format(Lang.as("未找到此互联卡 %s 的相关信息！"), cardNo));
                return jspPage;
            }
            search.setRecord(dataOut.current());
            StringField col1 = new StringField(search, Lang.as("互联卡号"), "CardNo_");
            col1.setReadonly(true);
            StringField col2 = new StringField(search, Lang.as("连接密码"), "CusPassword_");
            col2.setReadonly(true);
            StringField col3 = new StringField(search, Lang.as("下游帐套"), "CusCode_");
            col3.setReadonly(true);
            StringField col4 = new StringField(search, Lang.as("下游简称"), "CusName");
            col4.setReadonly(true);

            StringField colup = new StringField(search, Lang.as("客户类型"), "CusUPLevel_");
            colup.setReadonly(true);
            // Levels below 3 display as enterprise users and 3 or above as member users; e.g. 2 is
            // enterprise. The same threshold decides below whether the set-customer link appears.
            colup.createText((record, html) -> {
                int level = record.getInt("CusUPLevel_");
                html.println(level < 3 ? Lang.as("企业用户") : Lang.as("会员用户"));
            });

            StringField col5 = new StringField(search, Lang.as("所属区域"), "CusArea_");
            col5.setReadonly(true);
            StringField col6 = new StringField(search, Lang.as("激活日期"), "AccStartDate_");
            col6.createText((record, html) -> {
                // getFastDate renders only the date part of the stored value.
                html.print(record.getFastDate("AccStartDate_").toString());
            });
            col6.setReadonly(true);
            StringField col7 = new StringField(search, Lang.as("失效日期"), "AccEndDate_");
            col7.createText((record, html) -> {
                html.print(record.getFastDate("AccEndDate_").toString());
            });
            col7.setReadonly(true);
            StringField col8 = new StringField(search, Lang.as("客户资料"), "CusDownload_");
            col8.createText((record, html) -> {
                String value = record.getBoolean("CusDownload_") ? Lang.as("已分享") : Lang.as("未分享");
                html.print(value);
            });
            col8.setReadonly(true);
            StringField col9 = new StringField(search, Lang.as("供应商资料"), "SupDownload_");
            col9.createText((record, html) -> {
                String value = record.getBoolean("SupDownload_") ? Lang.as("已分享") : Lang.as("未分享");
                html.print(value);
            });
            col9.setReadonly(true);
            StringField col10 = new StringField(search, Lang.as("会员资料"), "CardDownload_");
            col10.createText((record, html) -> {
                String value = record.getBoolean("CardDownload_") ? Lang.as("已分享") : Lang.as("未分享");
                html.print(value);
            });
            col10.setReadonly(true);
            StringField col11 = new StringField(search, Lang.as("互联状态"), "Final_");
            // Three states: Final_ true is linked; false with an UpSupCode_ is disabled; false
            // with an empty UpSupCode_ is an application still pending.
            col11.createText((record, html) -> {
                if (!record.getBoolean("Final_")) {
                    if (!"".equals(record.getString("UpSupCode_"))) {
                        html.print(Lang.as("停用"));
                    } else {
                        html.print(Lang.as("互联申请中"));
                    }
                } else {
                    html.print(Lang.as("已互联"));
                }
            });
            col11.setReadonly(true);
            StringField col12 = new StringField(search, Lang.as("授权用户"), "SupUserCode_");
            col12.setReadonly(true);
            search.readAll();

            // 右侧菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("仅企业用户允许设置互联客户"));
            section1.addLine(Lang.as("会员用户不允许设置互联客户"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Read from the current record, the one loaded into the form; enterprise-level cards
            // alone get the set-customer link.
            int cusUPLevel = dataOut.getInt("CusUPLevel_");
            if (cusUPLevel < 3) {
                UrlRecord url1 = section2.addUrl();
                url1.setName(Lang.as("设置互联客户"));
                url1.setSite("TFrmVineLinkReg.setCusInfo");
                url1.putParam("cardNo", dataOut.getString("CardNo_"));
            }

            UrlRecord url2 = section2.addUrl();
            url2.setName(Lang.as("设置品牌授权"));
            url2.setSite("TFrmVineLinkReg.setShareBrand");
            url2.putParam("cardNo", dataOut.getString("CardNo_"));

            UrlRecord url3 = section2.addUrl();
            url3.setName(Lang.as("设置资料分享"));
            url3.setSite("TFrmVineLinkReg.share");
            url3.putParam("cardNo", dataOut.getString("CardNo_"));

            UrlRecord url6 = section2.addUrl();
            url6.setName(Lang.as("设置授权用户"));
            url6.setSite("TFrmVineLinkReg.setAuthorization");
            url6.putParam("cardNo", dataOut.getString("CardNo_"));

            // This link and the delete link carry no card number; getdeInfo and delLinkCard take
            // it from the detail buffer filled when this page loaded.
            UrlRecord url4 = section2.addUrl();
            url4.setName(Lang.as("在线采购单月报"));
            url4.setSite("TFrmVineLinkReg.getdeInfo");

            UrlRecord url5 = section2.addUrl();
            url5.setName(Lang.as("删除互联卡"));
            url5.setSite("TFrmVineLinkReg.delLinkCard");

            // 提供管理互联卡命令时传递给下一页面帐套信息
            buff.setValue("cusCode", dataOut.getString("CusCode_"));
            buff.setValue("cusName", dataOut.getString("CusName"));

            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 设置互联卡资料分享
     *
     * @return
     */
    public IPage share() {
        // Edits the three data-sharing switches of the card kept in the detail buffer. A save
        // calls Modify and redirects back here, where the result message is shown once.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", Lang.as("下游商家管理"));
        header.addLeftMenu("TFrmVineLinkReg.detail", Lang.as("互联卡详情"));
        header.setPageTitle(Lang.as("设置资料分享"));

        // 底部工具栏
        UIFooter footer = jspPage.getFooter();

        // Shares the detail buffer, so the card number comes from the detail page or from the
        // "cardNo" its link passes.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.detail")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmVineLinkReg.share");
            search.setId("modify");
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));
            // 开始读取数据
            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }
            DataSet linkData = CspServer.target(ApiLinkCard2.class).Download(this, DataRow.of("CardNo_", cardNo, "OnlySup", true));
            if (linkData.isFail()) {
                jspPage.setMessage(linkData.message());
                return jspPage;
            }
            if (linkData.eof()) {
                jspPage.setMessage(String.format(Lang.as("未找到此互联卡 %s 的相关信息！"), cardNo));
                return jspPage;
            }
            search.setRecord(linkData.current());
            StringField col1 = new StringField(search, Lang.as("互联卡号"), "CardNo_");
            col1.setReadonly(true);

            // Options use the strings "true" and "false", which getBoolean turns back into
            // booleans for the save call.
            OptionField col2 = new OptionField(search, Lang.as("客户资料"), "CusDownload_");
            col2.put("true", Lang.as("已分享"));
            col2.put("false", Lang.as("未分享"));
            OptionField col3 = new OptionField(search, Lang.as("供应商资料"), "SupDownload_");
            col3.put("true", Lang.as("已分享"));
            col3.put("false", Lang.as("未分享"));
            OptionField col4 = new OptionField(search, Lang.as("会员资料"), "CardDownload_");
            col4.put("true", Lang.as("已分享"));
            col4.put("false", Lang.as("未分享"));
            // readAll fills the options from the loaded record or, on a save, from the submitted
            // values, which the save below then reads.
            search.readAll();

            // 右侧菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("对互联卡设置资料分享"));
            section1.addLine(Lang.as("互联卡号：") + cardNo);
            section1.addLine(Lang.as("下游帐套：") + buff.getString("cusCode"));
            section1.addLine(Lang.as("帐套简称：") + buff.getString("cusName"));

            String submit = getRequest().getParameter("opera");
            if (!"".equals(submit) && submit != null) {
                // All three switches are sent on every save, so each one is overwritten even if
                // only one changed.
                DataSet saveSvr = CspServer.target(ApiLinkCard2.class).Modify(this, DataRow.of("CardNo_", cardNo, "CusDownload_", col2.getBoolean(), "SupDownload_", col3.getBoolean(), "CardDownload_", col4.getBoolean()));
                if (saveSvr.isFail()) {
                    buff.setValue("msg", saveSvr.message());
                    // Both outcomes redirect without a card parameter; the reloaded page finds the
                    // card again in the detail buffer.
                    return new RedirectPage(this, "TFrmVineLinkReg.share");
                }
                buff.setValue("msg", Lang.as("资料分享设置成功！"));
                return new RedirectPage(this, "TFrmVineLinkReg.share");
            }

            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 激活下游互联卡
     *
     * @return
     */
    public IPage activeCard() {
        // Activates a card from its number, its password and a downstream customer. It uses no
        // buffer, and success and failure messages appear on this page directly.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", Lang.as("下游商家管理"));
        header.setPageTitle(Lang.as("激活互联卡"));

        // 底部工具栏
        UIFooter footer = jspPage.getFooter();

        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setAction("TFrmVineLinkReg.activeCard");
        search.setId("active");
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));

        StringField col1 = new StringField(search, Lang.as("互联卡号"), "CardNo_");
        col1.setRequired(true);
        col1.setPlaceholder(Lang.as("互联卡号不允许为空！"));
        StringField col2 = new StringField(search, Lang.as("激活密码"), "SupPassword_");
        col2.setRequired(true);
        col2.setPlaceholder(Lang.as("激活密码不允许为空！"));
        CodeNameField col3 = new CodeNameField(search, Lang.as("下游客户"), "DownCusCode_");
        // Read-only, so the customer code can only be filled through the customer dialog.
        col3.setReadonly(true);
        col3.setPlaceholder(Lang.as("点击选择获取客户简称"));
        col3.setDialog(DialogConfig.showCusDialog());

        search.readAll();

        // 右侧菜单
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("互联卡号不允许为空"));
        section1.addLine(Lang.as("激活密码不允许为空"));
        section1.addLine(Lang.as("下游客户不允许为空"));
        section1.addLine(Lang.as("若找不到客户，请您前往批发客户资料维护建立下游的客户信息，再予以激活"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url1 = section2.addUrl();
        url1.setName(Lang.as("客户管理"));
        url1.setSite("TFrmCusInfo");

        String submit = getRequest().getParameter("opera");
        // 开始点击保存按钮逻辑
        if (!"".equals(submit) && submit != null) {
            String cardNo = col1.getString();
            String activePassword = col2.getString();
            String cusCode = col3.getString();

            // Required flags on the fields are repeated here on the server. Checks run card,
            // password, customer, and the first missing value stops the request.
            if (cardNo == null || "".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空"));
                return jspPage;
            }
            if (activePassword == null || "".equals(activePassword)) {
                jspPage.setMessage(Lang.as("激活密码不允许为空"));
                return jspPage;
            }
            if (cusCode == null || "".equals(cusCode)) {
                jspPage.setMessage(Lang.as("下游客户不允许为空"));
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.setValue("CardNo_", cardNo);
            headIn.setValue("SupPassword_", activePassword);
            headIn.setValue("DownCusCode_", cusCode);

            // The password goes as SupPassword_ along with the chosen customer code; a failure
            // message from the service is shown as is.
            DataSet svr = CspServer.target(ApiLinkCard2.class).SupLinkActive(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            jspPage.setMessage(String.format(Lang.as("此互联卡 %s 已成功激活，请放心使用！"), cardNo));
        }
        return jspPage;
    }

    /**
     * 删除互联卡
     *
     * @return
     */
    public IPage delLinkCard() {
        // Removes the link for the card in the detail buffer. Failure returns to detail with the
        // error; success returns to the list with a confirmation.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer cardBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.detail")) {
            String linkCard = jspPage.getValue(cardBuff, "cardNo");
            if ("".equals(linkCard)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }

            // This service keys the card as LinkCard_, not CardNo_ as the other ApiLinkCard2 calls
            // do.
            DataSet svr = CspServer.target(ApiLinkCard2.class).delete(this, DataRow.of("LinkCard_", linkCard));
            if (svr.isFail()) {
                // Written to the detail buffer because detail() reads and clears "msg" from that
                // buffer after the redirect.
                cardBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmVineLinkReg.detail");
            }

            // "TFrmVineLinkReg" equals the class simple name execute() uses for its buffer, so the
            // list page shows this message.
            try (MemoryBuffer msgBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg")) {
                msgBuff.setValue("msg", String.format(Lang.as("已成功解除互联卡 %s 的对接关系"), linkCard));
                return new RedirectPage(this, "TFrmVineLinkReg");
            }
        }
    }

    /**
     * 设置互联卡的下游客户
     *
     * @return
     */
    public IPage setCusInfo() {
        // Sets the downstream customer for the card in the detail buffer, following the same load,
        // save and redirect pattern as share().
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", Lang.as("下游商家管理"));
        header.addLeftMenu("TFrmVineLinkReg.detail", Lang.as("互联卡详情"));
        header.setPageTitle(Lang.as("设置互联客户"));

        // 底部工具栏
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.detail")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmVineLinkReg.setCusInfo");
            search.setId("modify");
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));
            // 开始读取数据
            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }
            DataSet linkData = CspServer.target(ApiLinkCard2.class).Download(this, DataRow.of("CardNo_", cardNo, "OnlySup", true));
            if (linkData.isFail()) {
                jspPage.setMessage(linkData.message());
                return jspPage;
            }
            if (linkData.eof()) {
                jspPage.setMessage(String.format(Lang.as("未找到此互联卡 %s 的相关信息！"), cardNo));
                return jspPage;
            }

            search.setRecord(linkData.current());
            StringField col1 = new StringField(search, Lang.as("互联卡号"), "CardNo_");
            col1.setReadonly(true);
            col1.setPlaceholder(Lang.as("互联卡号不允许为空！"));

            CodeNameField col2 = new CodeNameField(search, Lang.as("下游客户"), "DownCusCode_");
            // Pairs the code with DownCusName_ so the loaded record shows the current customer's
            // name next to its code.
            col2.setNameField("DownCusName_");
            col2.setReadonly(true);
            col2.setPlaceholder(Lang.as("点击选择获取客户简称"));
            col2.setDialog(DialogConfig.showCusDialog());
            search.readAll();

            // 右侧菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("为下游卡号设置下游客户"));
            section1.addLine(Lang.as("互联卡号：") + cardNo);
            section1.addLine(Lang.as("下游帐套：") + buff.getString("cusCode"));
            section1.addLine(Lang.as("帐套简称：") + buff.getString("cusName"));

            String submit = getRequest().getParameter("opera");
            if (!"".equals(submit) && submit != null) {
                String downCusCode = col2.getString();
                // Sends only the code picked through the dialog; the name field is for display
                // only.
                DataSet saveSvr = CspServer.target(ApiLinkCard2.class).SetCusLink(this, DataRow.of("DownCusCode_", downCusCode, "CardNo_", cardNo));
                if (saveSvr.isFail()) {
                    buff.setValue("msg", saveSvr.message());
                    return new RedirectPage(this, "TFrmVineLinkReg.setCusInfo");
                }
                buff.setValue("msg", Lang.as("此卡已成功设置互联客户！"));
                return new RedirectPage(this, "TFrmVineLinkReg.setCusInfo");
            }

            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 查看下游互联客户在线采购单月报
     *
     * @return
     */
    public IPage getdeInfo() {
        // Shows the monthly online purchase-order counts for the card in the detail buffer, over a
        // year-month range that defaults to the current month.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", Lang.as("下游商家管理"));
        header.addLeftMenu("TFrmVineLinkReg.detail", Lang.as("互联卡详情"));
        header.setPageTitle(Lang.as("在线采购单月报"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询下游互联客户在线采购单月报"));

        // 开始读取数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.detail")) {
            String linkCard = jspPage.getValue(buff, "cardNo");
            if ("".equals(linkCard)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }

            // 搜索
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmVineLinkReg.getdeInfo");
            StringField ymfrom = new StringField(search, Lang.as("起始年月"), "YMFrom_");
            // Accepts exactly six digits: four for the year, then two for the month.
            ymfrom.setPattern("\\d{4}\\d{2}");
            ymfrom.setPlaceholder("yyyyMM");
            ymfrom.setRequired(true);
            ymfrom.setDialog(DialogConfig.showYMDialog());
            // Both ends default to the current year-month before readAll, so the range is one
            // month until the user changes it.
            search.current().setValue(ymfrom.getField(), new Datetime().getYearMonth());
            StringField ymto = new StringField(search, Lang.as("截止年月"), "YMTo_");
            ymto.setPattern("\\d{4}\\d{2}");
            ymto.setPlaceholder("yyyyMM");
            ymto.setDialog(DialogConfig.showYMDialog());
            ymto.setRequired(true);
            search.current().setValue(ymto.getField(), new Datetime().getYearMonth());
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            DataRow headIn = new DataRow();
            // Every search field goes to the service, plus the card number under LinkCard_.
            headIn.copyValues(search.current());
            headIn.setValue("LinkCard_", linkCard);

            DataSet dataOut = CspServer.target(ApiLinkCard2.class).getdeInfo(this, headIn);
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("统计年月"), "YM_", 4);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("生效笔数"), "Effect_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("草稿笔数"), "Draft_", 4);

            // 如果是 Phone 时使用以下设置
            if (this.getClient().isPhone()) {
                // 手机模式
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * 对互联卡的品牌授权
     *
     * @return
     */
    public IPage setShareBrand() {
        // Lists every brand with a checkbox, ticked when the card is authorized for it. The page's
        // own script, started by page_main(), handles the checkboxes; this method only draws them.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", Lang.as("下游商家管理"));
        header.addLeftMenu("TFrmVineLinkReg.detail", Lang.as("互联卡详情"));
        header.setPageTitle(Lang.as("设置品牌授权"));

        // Uses its own buffer key rather than the detail one, so the card number comes from the
        // "cardNo" on the detail link or from this buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.setShareBrand")) {
            jspPage.addScriptFile("js/base/TFrmCusInfo_setShareBrand.js");
            String cardNo = jspPage.getValue(buff, "cardNo");
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.println("$('.block114').css({'padding':'0.375em','background-color':'#f8f8f8','border-bottom':'1px solid #bbbbbb'});");
                html.println("$('.block114 span').css({'width':'80%','height':'0.9375em','display':'inline-table'});");
            });
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }

            // Called in-process, with the card passed as LinkCard_.
            ServiceSign svr = CrmServices.TAppCusShareBrand.getAccredit.callLocal(this, DataRow.of("LinkCard_", cardNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 组建一个组别容器，内里加入 Block114
            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            while (dataOut.fetch()) {
                Block114 b114 = new Block114(box);
                b114.getLabel().setText(dataOut.getString("Brand_"));
                b114.getCheckBox().setValue(dataOut.getString("Brand_"));
                if (dataOut.getBoolean("Accredit_")) {
                    b114.getCheckBox().setChecked(true);
                }
                // Checkbox ids are "brand" plus the record number, e.g. brand1, brand2, so each
                // label's forid matches exactly one box.
                String checkBoxID = "brand" + dataOut.recNo();
                b114.getCheckBox().setId(checkBoxID);
                b114.getLabelBox().setForid(checkBoxID);
                b114.getLabelBox().setText(Lang.as("授权"));
            }

            // 右侧快速选单
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("授权品牌库存分享与品牌基本资料设置一致"));
            section1.addLine(Lang.as("互联卡号：") + cardNo);

            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage setShareClass() {
        // Lists the product classes with authorize checkboxes. Authorized classes also get up and
        // down links that call moveClass, which redirects back here with a message.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", Lang.as("下游商家管理"));
        header.setPageTitle(Lang.as("设置授权大类"));

        // 添加右侧快速选单
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("授权下游可见的大类"));
        section1.addLine(Lang.as("大类显示顺序可点击上移与下移链接对大类进行排序"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.setShareClass")) {
            jspPage.addScriptFile("js/TFrmVineLinkReg_setShareClass.js");
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.println("$('.block114').css({'padding':'0.375em','background-color':'#f8f8f8','border-bottom':'1px solid #bbbbbb'});");
                html.println("$('.block114 span').css({'width':'80%','height':'0.9375em','display':'inline-table'});");
                html.println("$('.upDown').css({'padding-left':'0.7em'});");
            });

            // The service takes an empty DataSet, so the class list does not depend on a card.
            ServiceSign svr = CrmServices.TAppCusShareBrand.getClassAccredit.callLocal(this, new DataSet());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            while (dataOut.fetch()) {
                Block114 b114 = new Block114(box);
                b114.getLabel().setText(dataOut.getString("Class1_"));
                b114.getCheckBox().setValue(dataOut.getString("Class1_"));
                if (dataOut.getBoolean("Authorize_")) {
                    b114.getCheckBox().setChecked(true);
                }
                String checkBoxID = "Class" + dataOut.recNo();
                b114.getCheckBox().setId(checkBoxID);
                b114.getLabelBox().setForid(checkBoxID);
                b114.getLabelBox().setText(Lang.as("授权"));

                // Only authorized classes can be reordered; unauthorized ones get the checkbox
                // alone.
                if (dataOut.getBoolean("Authorize_")) {
                    // 上移目标为前一行，首行时为自身
                    int recNo = dataOut.recNo() - 1;
                    if (recNo > 0)
                        recNo--;
                    String moveGroup = dataOut.records().get(recNo).getString("Class1_");
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("TFrmVineLinkReg.moveClass");
                    url1.putParam("tarClass", moveGroup);
                    url1.putParam("srcClass", dataOut.getString("Class1_"));
                    String up = "<a class='upDown' href='" + url1.getUrl() + "'>上移</a>";

                    // 下移目标为后一行，末行时为自身
                    UrlRecord url2 = new UrlRecord();
                    // recNo() used as a 0-based index is already the next row: the third of five
                    // gives index 3, the fourth row. On the last row, 5 equals size and drops to
                    // 4, the row itself.
                    recNo = dataOut.recNo();
                    if (recNo == dataOut.size())
                        recNo--;
                    // The neighbour may be an unauthorized class; the target is picked by position
                    // alone.
                    moveGroup = dataOut.records().get(recNo).getString("Class1_");
                    url2.setSite("TFrmVineLinkReg.moveClass");
                    url2.putParam("tarClass", moveGroup);
                    url2.putParam("srcClass", dataOut.getString("Class1_"));
                    String down = "<a class='upDown' href='" + url2.getUrl() + "'>下移</a>";

                    // Replaces the plain label set above; the links are raw HTML built into the
                    // label text.
                    b114.getLabelBox().setText(Lang.as("授权") + up + down);
                }
            }

            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 保存大类授权设置，结果直接输出到响应
    public void saveClassInfo() throws IOException {
        // Called by the page script and answers with a text body instead of a page. Its content
        // type is plain text, and nosniff tells browsers not to guess another type.
        this.getResponse().setContentType("text/plain;charset=UTF-8");
        this.getResponse().setHeader("X-Content-Type-Options", "nosniff");
        PrintWriter out = this.getResponse().getWriter();
        Map<String, Object> result = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.setShareClass")) {
            String class1 = getRequest().getParameter("class1");
            // The empty case writes a JSON object with "msg"; the other paths write bare message
            // text.
            if ("".equals(class1)) {
                result.put("msg", Lang.as("授权大类不允许为空！"));
                out.print(JsonTool.toJson(result));
                return;
            }
            // Only the exact string "true" authorizes; any other value, or no parameter, removes
            // the authorization.
            boolean accredit = "true".equals(this.getRequest().getParameter("accredit"));

            ServiceSign svr = CrmServices.TAppCusShareBrand.setClassAccredit.callLocal(this, DataRow.of("Class1_", class1, "Accredit_", accredit));
            if (svr.isFail()) {
                out.print(svr.dataOut().message());
            } else {
                out.print(String.format("【%s】 %s！", class1, accredit ? Lang.as("授权成功") : Lang.as("已取消授权")));
            }
        }
    }

    public IPage moveClass() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.setShareClass")) {
            // Both come from links built by setShareClass, which passes the row's own class as
            // srcClass and its neighbour as tarClass.
            String srcClass = this.getRequest().getParameter("srcClass");
            String tarClass = this.getRequest().getParameter("tarClass");
            ServiceSign svr = CrmServices.TAppCusShareBrand.moveClass.callLocal(this, DataRow.of("SrcClass", srcClass, "TarClass", tarClass));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("移动成功！"));
            }
            // Redirects in both cases; setShareClass reads and clears the message from the same
            // buffer key.
            return new RedirectPage(this, "TFrmVineLinkReg.setShareClass");
        }
    }

    /**
     * Queues the workbook rather than building it in this request; the list's export link points
     * here.
     */
    public IPage export() throws WorkingException {
        // 创建队列
        return new ExportExcelQueue(this)
                .headIn("original", Original.CSP.ordinal())
                .export("TFrmVineLinkReg", "TFrmVineLinkReg.export");
    }

    /**
     * Builds the area choices for the list filter and moveCusArea. "*" means all areas, and each
     * area code maps to itself.
     */
    private Map<String, String> getCusArea() throws WorkingException {
        // A TreeMap orders entries by key, so "*" sorts ahead of codes made of letters or digits,
        // and a repeated code gives a single entry.
        Map<String, String> items = new TreeMap<>();

        items.put("*", Lang.as("所有地区"));
        DataSet dataOut = CspServer.target(ApiLinkCard2.class).GetAreaList(this);
        if (dataOut.isFail()) {
            // Thrown rather than returned empty, so the calling page fails with the service
            // message.
            throw new WorkingException(dataOut.message());
        }
        while (dataOut.fetch()) {
            String area = dataOut.getString("Code_");
            // An area whose code is "*" would replace the all-areas label under the same key.
            items.put(area, area);
        }
        return items;
    }

    /**
     * 设置授权用户
     *
     * @return
     */
    public IPage setAuthorization() {
        // Sets the user code and token the card uses, for the card in the detail buffer. It reads
        // through ApiLinkCard2 but saves through ApiLinkCard's updateAuthorization, then redirects
        // back with the result.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", Lang.as("下游商家管理"));
        header.addLeftMenu("TFrmVineLinkReg.detail", Lang.as("下游商家管理明细"));
        header.setPageTitle(Lang.as("设置授权用户"));

        // 底部工具栏
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.detail")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmVineLinkReg.setAuthorization");
            search.setId("modify");
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));
            // 开始读取数据
            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }
            DataSet linkData = CspServer.target(ApiLinkCard2.class).Download(this, DataRow.of("OnlySup", true, "CardNo_", cardNo));
            if (linkData.isFail()) {
                jspPage.setMessage(linkData.message());
                return jspPage;
            }
            if (linkData.eof()) {
                jspPage.setMessage(String.format(Lang.as("未找到此互联卡 %s 的相关信息！"), cardNo));
                return jspPage;
            }
            search.setRecord(linkData.current());

            StringField col1 = new StringField(search, Lang.as("互联卡号"), "CardNo_");
            col1.setReadonly(true);

            // Unlike the other fields these two stay editable; after readAll their values are read
            // from search.current() on save.
            new StringField(search, Lang.as("用户代码"), "SupUserCode_");
            new StringField(search, Lang.as("用户token"), "SupUserToken_");

            search.readAll();

            // 右侧菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("为下游卡号设置授权用户"));
            section1.addLine(Lang.as("互联卡号：") + cardNo);
            // Read from the downloaded row rather than from the detail buffer, as share() and
            // setCusInfo() do.
            section1.addLine(Lang.as("下游帐套：") + linkData.getString("CusCode_"));
            section1.addLine(Lang.as("帐套简称：") + linkData.getString("CusName"));
            section1.addLine(Lang.as("在接入管理中增加账号授权后在设置授权"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("接入授权管理"));
            url1.setSite("FrmAuthorizeToken");

            String submit = getRequest().getParameter("opera");
            if (!"".equals(submit) && submit != null) {
                String supUserCode = search.current().getString("SupUserCode_");
                String supUserToken = search.current().getString("SupUserToken_");
                DataSet saveSvr = CspServer.target(ApiLinkCard.class).updateAuthorization(this, DataRow.of("SupUserCode_", supUserCode, "SupUserToken_", supUserToken, "CardNo_", cardNo));
                if (saveSvr.isFail()) {
                    buff.setValue("msg", saveSvr.message());
                } else {
                    buff.setValue("msg", Lang.as("此卡已成功设置用户授权！"));
                }

                // Redirects in both outcomes; the reload shows the message once and finds the card
                // again in the detail buffer.
                return new RedirectPage(this, "TFrmVineLinkReg.setAuthorization");
            }

            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
