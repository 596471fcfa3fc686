package com.sytenix.cus.forms;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusChannelEntity;
import site.diteng.common.crm.other.option.IObjOption;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.MyOptionField;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;

/**
 * Pages for per-customer option settings and for a customer's channel suppliers. Each page keeps
 * its request values and messages in a per-user MemoryBuffer.
 */
@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm implements SearchBox {

    /**
     * Lists a customer's options with their current value. Each value is rendered by the
     * IObjOption bean named after the option's code_.
     */
    public IPage ownerDetail() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        String objCode = getRequest().getParameter("objCode");

        // 菜单工具栏
        UIHeader header = jspPage.getHeader();
        // objCode is taken straight from the request. Every link and service call on this page
        // depends on it.
        header.addLeftMenu("TFrmCusInfo.modify?code=" + objCode, Lang.as("客户资料"));
        header.setPageTitle(Lang.as("客户参数设置"));

        // 获取参数清单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.ownerDetail")) {
            // Lists all options for the object, which is why no code_ is given here.
            ServiceSign svr = FinanceServices.SvrObjOption.searchCusOption.callLocal(this,
                    DataRow.of("obj_code_", objCode, "obj_option_", 0));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // 内容区
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid).setAlign("center");
            StringField name = new StringField(grid, Lang.as("参数描述"), "name_", 30);
            AbstractField valueField = new StringField(grid, Lang.as("当前状态"), "value_", 10).setAlign("center");
            valueField.setShortName("");
            valueField.createText((row, html) -> {
                String value = row.getString("value_");
                String beanName = row.getString("code_");
                // A bean name is derived from code_ the way Spring names beans by default. If the
                // first two characters differ from their upper-case form, only the first is
                // lower-cased, so "CusOption" becomes "cusOption" while "ABOption" stays as is.
                // code_ must have at least two characters or substring throws.
                if (!beanName.substring(0, 2).toUpperCase().equals(beanName.substring(0, 2))) {
                    beanName = row.getString("code_").substring(0, 1).toLowerCase()
                            + row.getString("code_").substring(1);
                }
                IObjOption cusOption = (IObjOption) Application.getBean(this, beanName);
                html.println(cusOption.getFieldName(value));
            });
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("设置"));
            opera.createUrl((UIPage, url) -> {
                url.setSite("TFrmCusInfo.ownerModify");
                url.putParam("obj_code_", objCode);
                url.putParam("code_", UIPage.getString("code_"));
            });
            // Only phones get an explicit row layout. Other clients use the grid's default
            // columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, opera);
                grid.addLine().addItem(name, valueField).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Shows and saves one option of one customer. The IObjOption bean for code_ adds its own
     * fields to the form.
     */
    public IPage ownerModify() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.ownerModify")) {
            String objCode = jspPage.getValue(buff, "obj_code_");
            String code = jspPage.getValue(buff, "code_");

            // 菜单工具栏
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCusInfo.ownerDetail?objCode=" + objCode, Lang.as("客户参数设置"));
            header.setPageTitle(Lang.as("设置"));

            // 查询客户当前参数设置
            ServiceSign svr = FinanceServices.SvrObjOption.searchCusOption.callLocal(this,
                    DataRow.of("obj_code_", objCode, "code_", code));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            // The lookup succeeded but found no option with this code, so nothing can be edited.
            if (svr.dataOut().eof()) {
                return jspPage.setMessage(String.format(Lang.as("参数 %s 不存在"), code));
            }
            DataRow current = svr.dataOut().current();

            // 表单
            UIFormVertical form = jspPage.createForm();
            form.setRecord(current);
            form.setId("form");
            form.setAction("TFrmCusInfo.ownerModify");
            form.setCssClass("ownerModify");
            String beanName = code;
            // Same bean-name rule as in ownerDetail, so both pages resolve the same IObjOption for
            // one code_. Keep the two in step.
            if (!beanName.substring(0, 2).toUpperCase().equals(beanName.substring(0, 2))) {
                beanName = code.substring(0, 1).toLowerCase() + code.substring(1);
            }
            new StringField(form, Lang.as("对象代码"), "obj_code_").setHidden(true);
            new StringField(form, Lang.as("参数代码"), "code_").setHidden(true);

            // 字段组
            IObjOption cusOption = (IObjOption) Application.getBean(this, beanName);
            cusOption.setField(form);

            // 页脚
            jspPage.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','ownerModify')", form.getId()));

            // 提交数据
            String sumbit = form.readAll();
            // A non-empty readAll result means the form was posted. In that case the change is
            // saved and the browser is redirected. Otherwise the form is only rendered.
            if (!Utils.isEmpty(sumbit)) {
                // 需要修改的数据
                ServiceSign modify = FinanceServices.SvrObjOption.ownerModify.callLocal(this, form.current());
                if (modify.isFail()) {
                    // The outcome goes into the buffer rather than onto the page, because the
                    // response is a redirect and would drop a page message.
                    buff.setValue("msg", modify.message());
                } else {
                    buff.setValue("msg", Lang.as("修改成功"));
                }
                return new RedirectPage(this, new UIUrl().setSite("TFrmCusInfo.ownerModify")
                        .putParam("objCode", objCode).putParam("code", code).getHref());
            } else if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            }
        }
        return jspPage;
    }

    // 客户渠道列表
    public IPage cusChannel() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();

        // 设置js函数
        page.addScriptFunction((html) -> {
            html.println(" function saveChannel(selfId,cusCode, it) {");
            // Each saveChannel input is looked up in the same table row as the clicked element.
            // The grid holds several rows with the same field names, so a page-wide lookup would
            // pick the wrong row.
            html.println("let accCode = $('#' + selfId).closest('tr').find(\"[name='acc_code_']\").val();");
            html.println("let rate = $('#' + selfId).closest('tr').find(\"[name='cost_rate_']\").val();");
            html.println("let type = $('#' + selfId).closest('tr').find(\"[name='profit_allocation_type_']\").val();");
            html.println("location.href = `TFrmCusInfo.modifyChannel?cusCode=${cusCode}&it=${it}&rate=${rate}&type=${type}&accCode=${accCode}`;");
            html.println("}");
        });
        page.addScriptFunction(html -> {
            html.println("function showAccDialog(self){");
            html.println("let accNameId=self && self.id;");
            html.println("let accCodeId=$(`#${accNameId}`).closest('tr').find(\"[name='acc_code_']\").attr('id');");
            html.println("showAccountEditDialog(`${accCodeId},${accNameId}`);");
            html.println("}");
        });
        page.addScriptFunction(html -> {
            html.println("$(function(){");
            html.println("$('[name=profit_allocation_type_]').change(function(){");
            html.println("let type=$(this).val();");
            // The select posts the enum ordinal, so the unit label switches by comparing against
            // 固定金额's ordinal. Reordering AllocationType changes this comparison and the meaning of
            // stored profit_allocation_type_ values.
            html.println("if(type==%s){", CusChannelEntity.AllocationType.固定金额.ordinal());
            html.println("$(this).closest('tr').find('[role=unit] span').text('元')");
            html.println("}else{");
            html.println("$(this).closest('tr').find('[role=unit] span').text('%')");
            html.println("}");
            html.println("});");
            html.println("});");
        });

        // 工具栏说明
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("设置客户渠道供应商"));

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("订单价：100元"));
        section1.addLine(Lang.as("运单价：80元"));
        section1.addLine(Lang.as("平台费率：10%"));
        section1.addLine(Lang.as("成交额1%：100*1%=1元，每吨可分得1元"));
        // Worked example: (100 × 0.9 − 80) × 1% = 10 × 0.01 = 0.1 yuan.
        section1.addLine(Lang.as("利差1%：(100*(1-10%)-80)*1%元，每吨可分得0.1元"));
        section1.addLine(Lang.as("固定金额：每单固定分得多少钱"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.cusChannel")) {
            // 获取客户的名称和代码
            String cusCode = page.getValue(buff, "cusCode");
            String cusName = page.getValue(buff, "cusName");

            // 菜单工具栏
            header.addLeftMenu("TFrmCusInfo.modify?code=" + cusCode, Lang.as("客户资料"));
            header.setPageTitle(Lang.as("设置渠道供应商"));
            page.addScriptCode((html) -> {
                html.print("trCheck();");
            });
            // 获取客户渠道列表
            ServiceSign svr = AdminServices.SvrCusChannel.search.callLocal(this,
                    DataRow.of("cus_code_", cusCode));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // 合计各个方式的成交额、利差、固定金额
            double sumRate1 = dataOut.records().stream()
                    .filter(channelRow -> channelRow.getInt("profit_allocation_type_") == CusChannelEntity.AllocationType.成交额百分比.ordinal())
                    .mapToDouble(channelRow -> channelRow.getDouble("cost_rate_")).sum();
            double sumRate2 = dataOut.records().stream()
                    .filter(channelRow -> channelRow.getInt("profit_allocation_type_") == CusChannelEntity.AllocationType.利差百分比.ordinal())
                    .mapToDouble(channelRow -> channelRow.getDouble("cost_rate_")).sum();
            double sumRate3 = dataOut.records().stream()
                    .filter(channelRow -> channelRow.getInt("profit_allocation_type_") == CusChannelEntity.AllocationType.固定金额.ordinal())
                    .mapToDouble(channelRow -> channelRow.getDouble("cost_rate_")).sum();

            // 头部
            UIFormHorizontal search = page.createSearch(buff);
            DataRow row = search.current();
            row.setValue("cus_code_", cusCode);
            row.setValue("cus_name_", cusName);
            // Shown as a percent: a stored 0.015 displays as 1.5.
            row.setValue("sum_rate1_", Utils.roundTo(sumRate1 * 100, -4));
            row.setValue("sum_rate2_", Utils.roundTo(sumRate2 * 100, -4));
            // Fixed amounts need no percent conversion.
            row.setValue("sum_rate3_", sumRate3);
            new StringField(search, Lang.as("客户代码"), "cus_code_").setReadonly(true);
            new StringField(search, Lang.as("客户名称"), "cus_name_").setReadonly(true);
            new DoubleField(search, Lang.as("总成交额%"), "sum_rate1_").setReadonly(true);
            new DoubleField(search, Lang.as("总利差%"), "sum_rate2_").setReadonly(true);
            new DoubleField(search, Lang.as("总固定金额"), "sum_rate3_").setReadonly(true);

            // 表格
            UIForm form2 = new UIForm(page.getContent());
            form2.setAction("TFrmCusInfo.cancelChannel");
            form2.setId("form2");

            DataGrid grid = page.createGrid(form2, dataOut);
            // 序号
            ItField it = new ItField(grid);
            // 复选框
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            fdSelect.setAlign("center").setShortName("")
                    .createText((UIPage, html) -> {
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                                htmlAttr(UIPage.getString("it_")));
                    });
            AbstractField col2 = new StringField(grid, Lang.as("简称"), "shortname_", 4);
            AbstractField col4 = new StringField(grid, Lang.as("联系人"), "contact_", 2);
            AbstractField col5 = new StringField(grid, Lang.as("手机号码"), "mobile_", 4);
            new StringField(grid, Lang.as("会计科目"), "acc_code_").setReadonly(false);
            var accCode = new StringField(grid, Lang.as("会计科目"), "acc_name", 6);
            accCode.setReadonly(false);
            accCode.setOnclick(String.format("showAccDialog(this)"));
            AbstractField col6 = new MyOptionField(grid, Lang.as("利润分配"), "profit_allocation_type_", 4).copyValues(CusChannelEntity.AllocationType.values());
            col6.setAlign("center");
            col6.setReadonly(false);
            AbstractField col7 = new DoubleField(grid, Lang.as("分润数值"), "cost_rate_", 4).setReadonly(false);
            col7.createText((record, html) -> {
                var profitAllocationType = record.getEnum("profit_allocation_type_", CusChannelEntity.AllocationType.class);
                var costRate = record.getDouble("cost_rate_");
                // 对于成交额和利差进行百分比转换
                if (profitAllocationType != CusChannelEntity.AllocationType.固定金额) {
                    // Only the two percentage types are scaled. A cost_rate_ of 0.01 shows as 1
                    // with unit "%", while a fixed amount of 5 shows as 5 with unit "元".
                    costRate = Utils.roundTo(costRate * 100, -4);
                }
                html.print(String.valueOf(costRate));
            });
            // 单位
            StringField unit = new StringField(grid, Lang.as("单位"), "unit", 2);
            unit.createText((record, html) -> {
                var profitAllocationType = record.getEnum("profit_allocation_type_", CusChannelEntity.AllocationType.class);
                // 固定金额以元为单位，成交额和利差以百分比为单位
                if (profitAllocationType == CusChannelEntity.AllocationType.固定金额) {
                    html.print(Lang.as("元"));
                } else {
                    html.print("%");
                }
            });

            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("保存"));
            opera.createUrl((record, s) -> {
                // 保存当前行的渠道设置
                s.setSite("javascript:saveChannel('tr%s','%s','%s')", record.dataSet().recNo(), jsString(cusCode),
                        jsString(record.getString("it_")));
            });
            // 手机版展示
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col2);
                grid.addLine().addItem(col7, unit).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            // 页脚
            UIFooter footer = page.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("增加"),
                    UrlRecord.builder("TFrmCusInfo.setChannel").put("cusCode", cusCode).put("cusName", cusName).build()
                            .getUrl());
            // Submits the checked it_ values of form2 to cancelChannel.
            footer.addButton(Lang.as("取消"), "javascript:submitForm('form2')");

            // 提示信息
            String msg = page.getValue(buff, "msg");
            // The message is shown once and then cleared, so a later visit does not repeat it.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Searches channel suppliers and offers the checked ones for adding to the customer named in
     * the shared buffer.
     */
    public IPage setChannel() {
        UICustomPage jspPage = new UICustomPage(this);
        // 菜单工具栏
        UIHeader header = jspPage.getHeader();

        // 设置工具栏说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增渠道供应商"));

        // This uses the same buffer key as cusChannel, so the cusCode and cusName remembered there
        // are read here without being passed again.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.cusChannel")) {
            // 获取客户的名称和代码
            String cusCode = jspPage.getValue(buff, "cusCode");
            String cusName = jspPage.getValue(buff, "cusName");

            // 菜单工具栏
            header.addLeftMenu("TFrmCusInfo.cusChannel", Lang.as("设置渠道供应商"));
            header.setPageTitle(Lang.as("增加"));
            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
            });

            // 头部
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCusInfo.setChannel");
            search.current().setValue("cus_code_", cusCode);
            search.current().setValue("cus_name_", cusName);
            new StringField(search, Lang.as("客户代码"), "cus_code_").setReadonly(true);
            new StringField(search, Lang.as("客户名称"), "cus_name_").setReadonly(true);
            new StringField(search, Lang.as("供应商代码"), "Code_");
            new StringField(search, Lang.as("供应商名称"), "Name_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 获取所有渠道供应商
            ServiceSign svr = AdminServices.SvrCusChannel.searchChannel.callLocal(this,
                    search.current());
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 表格
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmCusInfo.appendChannel");
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            ItField it = new ItField(grid);
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            fdSelect.setAlign("center").setShortName("")
                    .createText((UIPage, html) -> {
                        // Each checkbox carries the customer code, supplier Code_ and
                        // channel_code_ as one value joined by backticks. The submit button posts
                        // this to appendChannel.
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                                htmlAttr(cusCode), htmlAttr(UIPage.getString("Code_")),
                                htmlAttr(UIPage.getString("channel_code_")));
                    });
            StringField col1 = new StringField(grid, Lang.as("渠道供应商代码"), "Code_", 4);
            StringField col2 = new StringField(grid, Lang.as("渠道供应商名称"), "Name_", 4);
            col2.setShortName("");
            // 手机版展示
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col2);
                grid.addLine().addItem(col1).setTable(true);
            }
            // 页脚
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("增加"), "javascript:submitForm('form2')");

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared, as on the channel list.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String htmlAttr(String value) {
        if (value == null)
            return null;
        // & is replaced first so the entities produced by the later replacements are not escaped
        // again. The result is meant for a double-quoted HTML attribute. Null is returned
        // unchanged.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private static String jsString(String value) {
        if (value == null)
            return null;
        // Backslash is escaped first so the backslashes added by later replacements are not
        // doubled. Quotes, angle brackets and & become hex escapes so a value cannot end the
        // single-quoted JS string or close a script tag. % is escaped because the result sits in a
        // javascript: href. Null is returned unchanged.
        return value.replace("\\", "\\\\").replace("'", "\\x27").replace("\"", "\\x22").replace("<", "\\x3C")
                .replace(">", "\\x3E").replace("&", "\\x26").replace("%", "\\x25").replace("\r", "\\r")
                .replace("\n", "\\n");
    }
}
