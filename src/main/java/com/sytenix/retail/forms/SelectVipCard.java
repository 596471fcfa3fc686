/*
 * Builds a page for picking one member card of a given customer. It reads the caller's context
 * (title, prior page, customer code, select target) through a per-user buffer, then calls the CRM
 * card search with that customer, a fixed status value and the form's search fields. Results show
 * as cards on phones and as a grid elsewhere. Each row's select link leads to the select target
 * with the card's Code_ as cardNo. A one-shot buffer message is shown once and then cleared.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;

@Webform(module = "my", name = "选择会员", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope("prototype")
public class SelectVipCard extends CustomForm {

    @Override
    public IPage execute() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by user code and form name, so getValue reads what was stored under
        // that key; the try block closes it on every exit, including the early return after a
        // failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectVipCard")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // 创建表头页签
            UIHeader header = jspPage.getHeader();
            String proirPage = jspPage.getValue(buff, "proirPage");
            String selectTitle = jspPage.getValue(buff, "selectTitle"); // 从来源窗口确定当前页面的标题
            header.setPageTitle(selectTitle);
            String cusCode = jspPage.getValue(buff, "cusCode"); // 客户代码
            // stopRun throws when its condition is true, so an empty customer code ends the
            // request here, before any search or link is built from it.
            DataValidateException.stopRun(Lang.as("缓存出错，客户代码不允许为空！"), "".equals(cusCode));
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The header and the toolbar link use the customer's short name from a batch entity
            // cache, looked up by cusCode.
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            jspPage.put("cusName", cusName);

            // 创建页脚按钮
            UIFooter footer = jspPage.getFooter();
            String selectTarget = jspPage.getValue(buff, "selectTarget");
            // The add button opens card entry for the same customer and passes selectTarget on
            // unchanged.
            UrlRecord link = new UrlRecord();
            link.setSite("TFrmVipCard.append");
            link.putParam("cusCode", cusCode);
            link.putParam("selectTarget", selectTarget);
            footer.addButton(Lang.as("增加"), link.getUrl());
            footer.addButton(Lang.as("返回"), proirPage);

            // 添加表单功能块
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("SelectVipCard").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.addBlock(style.getCodeName(Lang.as("经手人员"), "AppUser_", new String[]{DialogConfig.showsalesmanDialog()}).placeholder(Lang.as("请点击获取经手人员")));

            // The default of 500 is set before loadConfig and readAll, so a saved config or a
            // submitted value can still replace it.
            search.dataRow().setValue("MaxRecord_", 500); //设置最大记录数
            search.loadConfig(this);

            search.readAll(this.getRequest(), "submit");
            // 获取表单数据
            DataRow headIn = new DataRow();
            headIn.setValue("CusCode_", cusCode);
            // Status_ is a fixed -2 for the service. The copy below runs after it, so any search
            // field with the same name would overwrite these keys. MaxRecord_ is copied again with
            // the same value.
            headIn.setValue("Status_", -2);
            headIn.setValue("MaxRecord_", search.dataRow().getInt("MaxRecord_"));
            headIn.copyValues(search.dataRow());
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, headIn);
            // On failure the page shows only the service's message, with no results and no
            // toolbar.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 返回数据
            DataSet dataOut = svr.dataOut();

            // Phones get a card layout: a chunk over the result set with a name row, a select
            // action, a phone row and a points row.
            if (this.getClient().isPhone()) {
                // 添加功能块
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // 添加卡片功能块
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(chunkStyle.getIt());
                // The lambda reads dataOut's current record when it is called, not when it is
                // built, so it yields the code of whichever card is being rendered.
                block11.slot1(chunkStyle.getString(Lang.as("会员简称"), "Name_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("VipInfo");
                    urlRecord.putParam("code", dataOut.getString("Code_"));
                    return urlRecord.getUrl();
                }).hideTitle(true));

                block11.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    // The select link is built as target plus "?cardNo=" plus code. For example,
                    // target X and code 8001 give X?cardNo=8001.
                    urlRecord.setSite(String.format("%s?cardNo=%s", selectTarget, dataOut.getString("Code_")));
                    return urlRecord.getUrl();
                }).text(Lang.as("选择")));

                // 添加两行文字功能块
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("手机号码"), "Phone_"));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowNumber(Lang.as("可用分"), "EffectValues_"));


            } else {
                // 显示表格数据
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                AbstractField opera= new OperaField(grid).setShortName("");
                opera.createText((ds, html) -> {
                    // Both parts of the link are escaped before printing into the href. A code
                    // such as a"b prints as a&quot;b, so the quote cannot end the attribute.
                    html.print("<a href=\"%s?cardNo=%s\">选择</a>", escapeHtml(selectTarget),
                            escapeHtml(ds.getString("Code_")));
                });
                // 添加列
                VipField col1 = new VipField(grid, Lang.as("会员名称"), "Code_", "Name_");
                col1.setShortName("");
                new StringField(grid, Lang.as("手机号码"), "Phone_", 6);
                RadioField col2 = new RadioField(grid, Lang.as("状态"), "Status_", 3);
                col2.setAlign("center");
                // The labels are added in the order the field maps Status_ values to text.
                // Changing their order changes which status each label names.
                col2.add(Lang.as("未使用"), Lang.as("已使用"), Lang.as("已停用"));

                RadioField col3 = new RadioField(grid, Lang.as("优惠方式"), "DisAcountType_", 4);
                col3.setAlign("center");
                col3.add(Lang.as("积分优惠"), Lang.as("打折优惠"));

                new DoubleField(grid, Lang.as("打折率"), "Discount_", 3);
                new DoubleField(grid, Lang.as("可用分"), "EffectValues_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("应收账款"), "EndAmount_");
                // Both monthFrom and monthTo are the current year-month, so the receivables link
                // opens only this month's detail for the card.
                col5.createUrl((dr, url) -> {
                    url.setSite("TFrmCheckVipAR.getDetailByCard");
                    url.putParam("monthFrom", new Datetime().getYearMonth());
                    url.putParam("monthTo", new Datetime().getYearMonth());
                    url.putParam("cardNo", dr.getString("Code_"));
                });
            }
            // 生成工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("当前页面用于零售客户组下的会员收款单，应收调整单登记"));
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.setCaption(Lang.as("客户分组"));
            // This links back to the customer's edit page, named with the short name found above.
            UrlRecord url = section1.addUrl();
            url.setName(cusName);
            url.setSite("TFrmCusInfo1.modify");
            url.putParam("code", cusCode);

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("会员管理")).setSite("TFrmCusInfo1");

            // The message is cleared after it is shown, so it appears on one page load only.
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
        // Each function id is passed to the default dispatch.
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five HTML-sensitive characters, and null gives "". For example a"b<c becomes
     * a&quot;b&lt;c.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        // The builder starts at the input length. Each replaced character adds several more, so
        // the builder may grow past that start.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            // A single quote becomes a numeric entity, which also covers attributes quoted with
            // single quotes.
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

}
