package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.base.UISsrBlock;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import java.util.LinkedHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.Cussales;
import site.diteng.common.crm.entity.Cussales.CusSalesSource;
import site.diteng.common.crm.entity.Cussales.CusSalesStatus;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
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
import site.diteng.common.sign.PdmServices;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm implements SearchBox {

    /**
     * Builds the category navigation from rows whose Code_ starts with "1001". Those rows are
     * moved into the link map and removed from dataOut, so whatever is rendered from dataOut
     * afterwards no longer contains them.
     */
    private void addParentList(UICustomPage page, String objType, DataSet dataOut) {
        String urlParent;
        // The parent code drops the last four characters. For example, "100110021003" gives
        // "10011002". A code of four characters or fewer falls back to the root "1001".
        if (objType.length() > 4)
            urlParent = objType.substring(0, objType.length() - 4);
        else
            urlParent = "1001";

        LinkedHashMap<String, String> categoryMap = new LinkedHashMap<>();
        // The "back to parent" link exists only below the root. LinkedHashMap keeps insertion
        // order, so this link renders before the child categories.
        if (objType.length() > 4)
            categoryMap.put(urlParent, Lang.as("返回上级"));
        // 将以1001开头的分类移入分类导航，并从数据集中删除
        while (dataOut.fetch()) {
            if (dataOut.getString("Code_").startsWith("1001")) {
                categoryMap.put(dataOut.getString("Code_"), dataOut.getString("ShortName_"));
                dataOut.delete();
            }
        }

        // Each map entry becomes one link carrying objType=key and submit=updateBuff, labelled
        // with the entry value.
        UISsrBlock block = new UISsrBlock(page.getContent(),
                "                    <div role=\"group\" id=\"category\">\n    ${map.begin}\n    <a style=\"padding-right:1.5em;\"\n        href=\"TFrmCusInfo?objType=${map.key}&submit=updateBuff\">${map.value}</a>\n    ${map.end}\n</div>");

        // 渲染
        block.block().toMap(categoryMap);
    }

    /**
     * Moving a category is handled by TFrmMoveCategory, which is fetched with this form as its
     * context.
     */
    public IPage moveCategory() throws Exception {
        TFrmMoveCategory obj = Application.getBean(this, TFrmMoveCategory.class);
        return obj.execute();
    }

    /**
     * Appending is handled by the same TFrmMoveCategory bean.
     */
    public IPage appendCusObject() {
        TFrmMoveCategory obj = Application.getBean(this, TFrmMoveCategory.class);
        return obj.appendCusObject();
    }

    /**
     * Deleting is handled by the same TFrmMoveCategory bean.
     */
    public IPage deleteCusObject() {
        TFrmMoveCategory obj = Application.getBean(this, TFrmMoveCategory.class);
        return obj.deleteCusObject();
    }

    /**
     * Each checkBoxName value has the form "code=flag", where flag is the customer's current
     * Final_ state ("true" or "false"). If any selected customer is already in the requested
     * state, the whole batch is rejected and nothing is sent.
     */
    public IPage updateStatus() {
        String[] cusCodes = getRequest().getParameterValues("checkBoxName");
        String newStatus = getRequest().getParameter("newStatus");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo")) {
            // An empty or missing selection redirects with a message. The message is stored in the
            // user's "TFrmCusInfo" buffer so the next page load can show it.
            if (cusCodes == null || cusCodes.length == 0) {
                buff.setValue("msg", Lang.as("您未选中任何一个客户，请您先选择一个客户再执行生效或者撤销！"));
                return new RedirectPage(this, "TFrmCusInfo");
            }

            DataSet dataIn = new DataSet();
            for (String cusCode : cusCodes) {
                String[] arr = cusCode.split("=");
                if ("true".equals(arr[1]) && "1".equals(newStatus)) {
                    buff.setValue("msg", Lang.as("不允许重复生效已生效的客户资料！"));
                    return new RedirectPage(this, "TFrmCusInfo");
                }
                if ("false".equals(arr[1]) && "0".equals(newStatus)) {
                    buff.setValue("msg", Lang.as("不允许重复撤销未生效的客户资料！"));
                    return new RedirectPage(this, "TFrmCusInfo");
                }

                // Final_ becomes true only when newStatus is "1". Any other value, not only "0",
                // turns it off.
                dataIn.append().setValue("Code_", arr[0]).setValue("Final_", "1".equals(newStatus));
            }

            // 批量调用接口执行生效/取消操作
            ServiceSign svr;
            // One call updates every selected customer, so one failure reports a single message
            // for the whole batch.
            svr = CrmServices.TAppCusInfo.update_CusInfo.callLocal(this, dataIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmCusInfo?submit=true");
            }

            // Any newStatus other than "1" reports the revoke message.
            if ("1".equals(newStatus))
                buff.setValue("msg", Lang.as("执行生效操作成功！"));
            else
                buff.setValue("msg", Lang.as("执行撤销操作成功！"));
        }

        return new RedirectPage(this, "TFrmCusInfo?submit=true");
    }

    /**
     * Shows the responsible salespeople for one customer. The phone branch renders cards and the
     * other branch renders a grid, with the same fields.
     */
    public IPage registResbusiness() throws CusNotFindException, DataQueryException {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("责任业务主要用于设置指定的业务人员管理客户，便于业务上的分类和管理"));

        // 其它相关地址
        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url1 = section1.addUrl();
        url1.setName(Lang.as("主责业务统计"));
        url1.setSite("TSchCurrentSale04");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.registResbusiness")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCusInfo.modify?code=" + cusCode, Lang.as("修改客户资料"));
            header.setPageTitle(Lang.as("设置授权和主责业务"));

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), String.format("TFrmCusInfo.appendSales?code=%s", cusCode));

            ServiceSign svr;
            svr = PdmServices.SvrCusSales.download.callLocal(this, DataRow.of("CusCode", cusCode));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            // An empty result still renders the layout. Only the notice is added.
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("该客户当前还没有责任业务！"));
            }
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                var style4 = chunk.defaultStyle();
                var style5 = new SsrChunkStyleCommon();
                var headBlock = new VuiBlock310101(chunk);
                headBlock.slot0(style4.getNumber("", "Level_"));
                headBlock.slot1(style5.getCustomString("", "SalesName_", () -> {
                    UIUrl url = new UIUrl();
                    url.setText(dataOut.getString("SalesName_"));
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("SalesCode_"));
                    return url.toString();
                }));
                headBlock.slot2(style5.getCustomString("", "status_", () -> {
                    UIUrl url = new UIUrl();
                    url.setText(Lang.as("删除"));
                    url.setHintMsg(Lang.as("是否确认删除？"));
                    url.setSite("TFrmCusInfo.deleteSales");
                    url.putParam("salesCode", dataOut.getString("SalesCode_"));
                    url.putParam("cusCode", dataOut.getString("CusCode_"));
                    return url.toString();
                }));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(style5.getCustomRowString(Lang.as("状态"), "Status_", () -> {
                    // 已授权 is shown in green and 已停用 in red. Any other status gets no colour.
                    var cusStatus = dataOut.getEnum("Status_", Cussales.CusSalesStatus.class);
                    var cssStyle = "";
                    if (CusSalesStatus.已授权 == cusStatus)
                        cssStyle = "color: green;display: inline-block;";
                    else if (CusSalesStatus.已停用 == cusStatus)
                        cssStyle = "color: red;display: inline-block;";
                    UISpan span = new UISpan();
                    span.setText(cusStatus.name());
                    span.setCssStyle(cssStyle);
                    return span.toString();
                }));
                block3.slot1(style4.getNumber("", "Source_").toList(CusSalesSource.values()));

                var block4 = new VuiBlock2101(chunk);
                block4.slot0(style4.getString(Lang.as("更新人员"), "UpdateName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("UpdateUser_"));
                    return url.getUrl();
                }));
                block4.slot1(style4.getString("", "UpdateDate_"));

                var block5 = new VuiBlock2101(chunk);
                block5.slot0(style4.getString(Lang.as("建档人员"), "AppName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("AppUser_"));
                    return url.getUrl();
                }));
                block5.slot1(style4.getString("", "AppDate_"));
            } else {
                var grid = new VuiGrid(jspPage.getContent());
                // The template id is built from the class name, giving
                // "TFrmCusInfo_execute_grid_pc".
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");
                grid.dataSet(dataOut);
                var defaultStyle = grid.defaultStyle();
                var style2 = new SsrGridStyleCommon();

                grid.addBlock(defaultStyle.getString(Lang.as("层级"), "Level_", 4));
                grid.addBlock(defaultStyle.getNumber(Lang.as("类型"), "Source_", 5).toList(CusSalesSource.values()));
                grid.addBlock(defaultStyle.getString(Lang.as("账号"), "SalesName_", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("SalesCode_"));
                    return url.getUrl();
                }));
                grid.addBlock(style2.getCustomString(Lang.as("状态"), "Status_", () -> {
                    var cusStatus = dataOut.getEnum("Status_", Cussales.CusSalesStatus.class);
                    var cssStyle = "";
                    if (CusSalesStatus.已授权 == cusStatus)
                        cssStyle = "color: white;background-color: green;display: inline-block;";
                    else if (CusSalesStatus.已停用 == cusStatus)
                        cssStyle = "color: white;background-color: red;display: inline-block;";
                    var span = new UISpan();
                    span.setText(cusStatus.name());
                    span.setCssStyle(cssStyle);
                    return span.toString();
                }, 5));
                grid.addBlock(defaultStyle.getString(Lang.as("更新人员"), "UpdateName", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("UpdateUser_"));
                    return url.getUrl();
                }));
                grid.addBlock(defaultStyle.getDatetime(Lang.as("更新日期"), "UpdateDate_"));
                grid.addBlock(defaultStyle.getString(Lang.as("建档人员"), "AppName", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("AppUser_"));
                    return url.getUrl();
                }));
                grid.addBlock(defaultStyle.getDatetime(Lang.as("建档日期"), "AppDate_"));
                grid.addBlock(style2.getCustomString(Lang.as("操作"), "opear", () -> {
                    UIUrl url = new UIUrl();
                    url.setText(Lang.as("删除"));
                    url.setHintMsg(Lang.as("是否确认删除？"));
                    url.setSite("TFrmCusInfo.deleteSales");
                    url.putParam("salesCode", dataOut.getString("SalesCode_"));
                    url.putParam("cusCode", dataOut.getString("CusCode_"));
                    return url.toString();
                }, 2));
                grid.loadConfig(this);
            }
            // This buffer key is the same one deleteSales writes to, so a delete result appears
            // here once after the redirect. It is then cleared so it does not repeat.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds a salesperson to a customer. The first request only renders the form. A request
     * carrying "opera" also validates and saves.
     */
    public IPage appendSales() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.addLeftMenu("TFrmCusInfo.registResbusiness", Lang.as("设置责任业务"));
        header.setPageTitle(Lang.as("增加责任业务"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("增加责任业务"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.appendSales")) {
            String cusCode = jspPage.getValue(buff, "code");
            ServiceSign cusSales = PdmServices.SvrCusSales.download.callLocal(this, DataRow.of("CusCode", cusCode));
            if (cusSales.isFail()) {
                return jspPage.setMessage(cusSales.message());
            }

            DataSet ds = cusSales.dataOut();
            // The proposed level starts from the "level" request parameter, defaulting to 0. It is
            // then raised to the highest existing Level_, and the form offers one more. For
            // example, existing levels 1 and 3 give a suggested level of 4.
            int level = Utils.strToIntDef(getRequest().getParameter("level"), 0);

            ds.first();
            while (ds.fetch()) {
                if (ds.getInt("Level_") > level)
                    level = ds.getInt("Level_");
            }

            // 表单部份
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusInfo.appendSales");
            form.setId("appendSales");

            StringField fdLevel = new StringField(form, Lang.as("层级"), "Level_");
            fdLevel.setShowStar(true);
            // This pre-fills the suggested level. The user may still edit it before saving.
            form.current().setValue(fdLevel.getField(), level + 1);

            CodeNameField fdSalesCode = new CodeNameField(form, Lang.as("业务人员"), "SalesCode_");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            fdSalesCode.setReadonly(true);

            StringField fdRemark = new StringField(form, Lang.as("备注"), "Remark_");
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // Without "opera" this is the initial display, so no validation or save happens.
            if (getRequest().getParameter("opera") == null)
                return jspPage;

            String salesCode = getRequest().getParameter("SalesCode_");
            String remark = fdRemark.getString();
            // The level is re-read from the submitted form. A value of 0 is treated as not filled
            // in.
            level = fdLevel.getInt();
            if (level == 0) {
                jspPage.setMessage(Lang.as("业务人员的层级不能为空！"));
                return jspPage;
            } else if ("".equals(salesCode)) {
                jspPage.setMessage(Lang.as("业务人员不能为空，请您选择一个业务人员！"));
                return jspPage;
            } else if (ds.locate("SalesCode_", salesCode)) {
                jspPage.setMessage(Lang.as("您已添加过该业务人员，无需重复添加！"));
                return jspPage;
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("status_", 1);
            // Source_ is always 业务人员 for entries added through this page.
            dataIn.append().setValue("CusCode_", cusCode).setValue("Level_", level).setValue("SalesCode_", salesCode)
                    .setValue("Source_", CusSalesSource.业务人员).setValue("Remark_", remark);

            ServiceSign svr = PdmServices.SvrCusSales.append.callLocal(this, dataIn);
            if (!svr.isFail()) {
                // After a successful save the level field advances by one. This lets the user add
                // the next salesperson without retyping it.
                form.current().setValue(fdLevel.getField(), level + 1);
                jspPage.setMessage(Lang.as("业务人员添加成功，您可以继续添加或返回！"));
            } else {
                return jspPage.setMessage(svr.message());
            }
        }
        return jspPage;
    }

    /**
     * Removes one salesperson from a customer. The result message goes into the registResbusiness
     * buffer because that page reads and clears it after the redirect.
     */
    public IPage deleteSales() throws WorkingException {
        String salesCode = getRequest().getParameter("salesCode");
        String cusCode = getRequest().getParameter("cusCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.registResbusiness")) {
            ServiceSign svr = PdmServices.SvrCusSales.delete.callLocal(this,
                    DataRow.of("CusCode_", cusCode, "SalesCode_", salesCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmCusInfo.registResbusiness");
            }
            // The success message includes the removed sales code.
            buff.setValue("msg", String.format(Lang.as("责任业务%s删除成功！"), salesCode));
        }
        return new RedirectPage(this, "TFrmCusInfo.registResbusiness");
    }
}
