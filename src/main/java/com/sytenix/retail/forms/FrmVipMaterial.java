/*
 * Renders four member-equipment report pages for the current account set: a per-member summary
 * (execute), one member's equipment list (list), the equipment awaiting audit (auditList) and a
 * one-item audit form (audit). Each page restores its inputs from a per-user MemoryBuffer named
 * after the page and builds a row with the corp number plus the search values. It sends that row
 * to a local material service call and binds the returned DataSet to a grid or form. The pages
 * link to each other through URL parameters: the summary sends userCode to list, and list and
 * auditList send userCode and materialId to audit. A "msg" value saved in a page's buffer is shown
 * on that page's next render and then cleared, which is how audit reports success after it
 * redirects.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.DiaoyouServices;

/**
 * Spring's prototype scope makes a new instance each time the bean is requested, so values set
 * with setName and similar calls stay within that instance.
 */
@Webform(module = "Crm", name = "会员装备统计", group = MenuGroupEnum.管理报表)
@Component
@Permission("users")
@Scope("prototype")
public class FrmVipMaterial extends CustomForm {
    // 装备之大类
    private static final List<String> list = new ArrayList<>();

    static {
        // Lang.as runs once here, when the class is initialised, not on each request. list() and
        // auditList() use each resulting string as both the option key and its label, so the
        // category_ value sent to the service is this text.
        list.add(Lang.as("钓竿类"));
        list.add(Lang.as("渔轮类"));
        list.add(Lang.as("浮漂类"));
        list.add(Lang.as("竿包类"));
        list.add(Lang.as("服装类"));
        list.add(Lang.as("配件类"));
        list.add(Lang.as("钓箱类"));
        list.add(Lang.as("装备类"));
        list.add(Lang.as("其他类"));
    }

    /**
     * Summary page with one row per member and that member's equipment count; each row links to
     * list() for that member.
     */
    @Override
    public IPage execute() {
        setName(Lang.as("会员装备统计"));
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("会员装备统计"));

        /* 工具栏 */
        UIToolbar toolbar = jspPage.getToolBar(this);

        /* 帮助 */
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("会员装备统计"));
        section1.addLine(Lang.as("查看当前帐套下所有会员的装备列表"));

        /* 地址栏 */
        UISheetUrl section2 = new UISheetUrl(toolbar);
        // The address bar holds a link to the pending-audit page, in the same "Form.method" form
        // that the grids use for their links.
        section2.addUrl().setName(Lang.as("待审核装备列表")).setSite("FrmVipMaterial.auditList");

        // The buffer key joins the user code with the page name, so each page keeps its own values
        // for each user. Because of try-with-resources, the buffer is closed on the early returns
        // as well.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipMaterial")) {

            /* 查询 */
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipMaterial");

            new StringField(search, Lang.as("查询条件"), "SearchText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // This loads the field values into search.current(). It must come before the
            // copyValues call below, or headIn would be sent without SearchText_.
            search.readAll();

            // shop_no_ limits the query to the current corp; copyValues then adds the search
            // fields to the same row.
            DataRow headIn = DataRow.of("shop_no_", getCorpNo());
            headIn.copyValues(search.current());
            ServiceSign svr = DiaoyouServices.SvrMaterial.getShopMaterials.callLocal(this, headIn);
            // On failure the page shows only the service message and no grid.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            /* 数据 */
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // ItField is created first so that it can be placed at the start of the phone layout
            // below.
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("会员名称"), "Name_", 3);
            StringField col2 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 3);
            StringField col3 = new StringField(grid, Lang.as("装备数量"), "number_", 3);
            OperaField col4 = new OperaField(grid);
            col4.setShortName("");
            // Each row's link passes that row's Code_ as userCode, the key that list() requires.
            col4.createUrl((record, url) -> {
                url.setSite("FrmVipMaterial.list").putParam("userCode", record.getString("Code_"));
            });

            // On phones the columns are grouped into two lines: the number, name and link first,
            // then a small table with the mobile number and the count.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col4);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            // Shows the pending message once and clears it from the buffer, so a refresh does not
            // show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the equipment of the member given by userCode, with filters for category, free text
     * and self-created items.
     */
    public IPage list() {
        setName(Lang.as("会员装备列表"));
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("会员装备列表"));

        /* 工具栏 */
        UIToolbar toolbar = jspPage.getToolBar(this);

        /* 帮助 */
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.setCaption(Lang.as("会员装备说明"));
        section1.addLine(Lang.as("1、装备价格指的是用户装备登记时的价格"));

        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption(Lang.as("积分来源方式"));
        section2.addLine(Lang.as("A、钓友自己登记"));
        section2.addLine(Lang.as("B、扫防伪码登记"));
        section2.addLine(Lang.as("C、用户购买商品下单，商家出库后系统自动登记"));

        // 装备列表
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipMaterial.list")) {
            String userCode = jspPage.getValue(buff, "userCode");
            // With no member code the page shows only this message and builds no search form or
            // grid.
            if (Utils.isEmpty(userCode)) {
                jspPage.setMessage(Lang.as("钓友代码不允许为空"));
                return jspPage;
            }

            /* 查询 */
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipMaterial.list");

            OptionField fdClass = new OptionField(search, Lang.as("选择大类"), "category_");
            // The empty key is the "all categories" choice, so selecting it sends an empty
            // category_.
            fdClass.put("", Lang.as("全部大类"));
            list.forEach(k -> fdClass.put(k, k));
            new StringField(search, Lang.as("查询条件"), "SearchText_");
            // Adds a self_ checkbox whose value goes into headIn with the other search fields.
            new BooleanField(search, Lang.as("只显示自建商品"), "self_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            /* 数据 */
            DataRow headIn = DataRow.of("shop_no_", getCorpNo(), "user_code_", userCode);
            headIn.copyValues(search.current());
            ServiceSign svr = DiaoyouServices.SvrMaterial.listUserMaterials.callLocal(this, headIn);
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("类别"), "category_", 3);
            StringField col2 = new StringField(grid, Lang.as("品名规格"), "part_code_", 12);
            // Builds the name cell from the escaped desc_ and spec_. Example: desc_ "Rod A", spec_
            // "3.6m" and part_code_ "P01" give a link to PartInfo with code=P01, opening in a new
            // tab, followed by the coloured "3.6m".
            col2.createText((record, html) -> {
                String desc = escapeHtml(record.getString("desc_"));
                String spec = escapeHtml(record.getString("spec_"));
                String parCode = record.getString("part_code_");

                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", record.getString("part_code_"));
                url.setTarget("_blank");

                // escapeHtml turns a null spec_ into "", so this test skips the colour wrapper for
                // both null and empty specs.
                if (!"".equals(spec))
                    spec = String.format("<font style=\"color: #203346;\">%s</font>", spec);

                // Rows with no part code get plain text, because there is no PartInfo page to link
                // to.
                if (Utils.isEmpty(parCode))
                    html.println("%s  %s", desc, spec);
                else
                    html.println("<a href=\"%s\" target=\"%s\">%s</a>  %s", escapeHtml(url.getUrl()), url.getTarget(),
                            desc, spec);
            });

            DoubleField col3 = new DoubleField(grid, Lang.as("价格"), "price_", 4);
            BooleanField col4 = new BooleanField(grid, Lang.as("自建"), "self_", 3);
            BooleanField col5 = new BooleanField(grid, Lang.as("审核否"), "final_", 3);
            StringField col6 = new StringField(grid, Lang.as("奖励积分"), "integral_", 3);
            StringField col7 = new StringField(grid, Lang.as("备注"), "remark_", 5);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Only rows with self_ true get a link to audit, carrying user_code_ and UID_ as
            // userCode and materialId; other rows get an empty cell.
            opera.createText((record, html) -> {
                boolean isSelf = record.getBoolean("self_");
                if (isSelf) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmVipMaterial.audit");
                    url.putParam("userCode", record.getString("user_code_"));
                    url.putParam("materialId", record.getString("UID_"));
                    html.print("<a href='%s'>内容</a>", url.getUrl());
                } else {
                    html.print("");
                }
            });

            // On phones the grid uses four lines: number, name and link first, then three
            // two-column tables.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists equipment awaiting audit for all members of the corp, filtered only by category, with
     * member name and mobile added to each row.
     */
    public IPage auditList() {
        setName(Lang.as("待审核装备列表"));
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("待审核装备列表"));

        /* 工具栏 */
        UIToolbar toolbar = jspPage.getToolBar(this);

        /* 帮助 */
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("待审核装备列表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipMaterial.auditList")) {

            /* 查询 */
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipMaterial.auditList");

            OptionField fdClass = new OptionField(search, Lang.as("选择大类"), "category_");
            fdClass.put("", Lang.as("全部大类"));
            list.forEach(k -> fdClass.put(k, k));
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // Unlike list(), no user_code_ is sent, so the result is not limited to one member.
            DataRow headIn = DataRow.of("shop_no_", getCorpNo());
            headIn.copyValues(search.current());
            ServiceSign svr = DiaoyouServices.SvrMaterial.auditList.callLocal(this, headIn);
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("会员名称"), "Name_", 3);
            StringField col2 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 3);
            StringField col3 = new StringField(grid, Lang.as("类别"), "category_", 3);
            StringField col4 = new StringField(grid, Lang.as("品名规格"), "part_code_", 12);
            // Same name-and-spec cell as in list(): plain text when part_code_ is empty, otherwise
            // a PartInfo link.
            col4.createText((record, html) -> {
                String desc = escapeHtml(record.getString("desc_"));
                String spec = escapeHtml(record.getString("spec_"));
                String parCode = record.getString("part_code_");

                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", record.getString("part_code_"));
                url.setTarget("_blank");

                if (!"".equals(spec))
                    spec = String.format("<font style=\"color: #203346;\">%s</font>", spec);

                if (Utils.isEmpty(parCode))
                    html.println("%s  %s", desc, spec);
                else
                    html.println("<a href=\"%s\" target=\"%s\">%s</a>  %s", escapeHtml(url.getUrl()), url.getTarget(),
                            desc, spec);
            });
            BooleanField col5 = new BooleanField(grid, Lang.as("自建"), "self_", 3);
            BooleanField col6 = new BooleanField(grid, Lang.as("审核否"), "final_", 3);
            StringField col7 = new StringField(grid, Lang.as("奖励积分"), "integral_", 3);
            StringField col8 = new StringField(grid, Lang.as("备注"), "remark_", 5);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // As in list(), only self-created rows link to the audit form.
            opera.createText((record, html) -> {
                boolean isSelf = record.getBoolean("self_");
                if (isSelf) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmVipMaterial.audit");
                    url.putParam("userCode", record.getString("user_code_"));
                    url.putParam("materialId", record.getString("UID_"));
                    html.print("<a href='%s'>内容</a>", url.getUrl());
                } else {
                    html.print("");
                }
            });

            // On phones the member name sits next to the audit link, and the other columns follow
            // as two-column tables, with the remark on its own.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Loads one equipment record, shows it read-only except for the reward points, and when the
     * page is posted with opera "save" sends the points to the audit service.
     */
    public IPage audit() {
        setName(Lang.as("确认装备积分"));
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmVipMaterial.auditList", Lang.as("待审核装备列表"));
        header.setPageTitle(Lang.as("确认装备积分"));

        /* 工具栏 */
        UIToolbar toolbar = jspPage.getToolBar(this);

        /* 帮助 */
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("1、修改会员积分并审核是否奖励"));
        section1.addLine(Lang.as("2、装备积分允许最多赠送1000积分"));

        // After saving, the page redirects with no parameters. The checks below pass on that
        // reload only if getValue returns userCode and materialId from this buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipMaterial.audit")) {
            String userCode = jspPage.getValue(buff, "userCode");
            if (Utils.isEmpty(userCode)) {
                jspPage.setMessage(Lang.as("钓友代码不允许为空"));
                return jspPage;
            }

            String materialId = jspPage.getValue(buff, "materialId");
            if (Utils.isEmpty(materialId)) {
                jspPage.setMessage(Lang.as("装备Id不允许为空"));
                return jspPage;
            }

            // The record is looked up by corp, member and UID_ together.
            DataRow headIn = DataRow.of("shop_no_", getCorpNo(), "user_code_", userCode, "UID_", materialId);
            ServiceSign svr = DiaoyouServices.SvrMaterial.detail.callLocal(this, headIn);
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            // The service puts the item in the head row of its result, not in the data rows.
            DataRow row = svr.dataOut().head();

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmVipMaterial.audit");
            // The loaded record is copied into the form row before the fields are declared, so
            // each field starts with the stored value.
            form.current().copyValues(row);

            new StringField(form, Lang.as("类别"), "category_").setReadonly(true);
            new StringField(form, Lang.as("品名"), "desc_").setReadonly(true);
            new StringField(form, Lang.as("规格"), "spec_").setReadonly(true);
            new BooleanField(form, Lang.as("自建"), "self_").setReadonly(true);
            new BooleanField(form, Lang.as("审核否"), "final_").setReadonly(true);
            // integral_ is the only field without setReadonly, so it is the only value the
            // operator can change.
            new StringField(form, Lang.as("奖励积分"), "integral_");
            new StringField(form, Lang.as("备注"), "remark_").setReadonly(true);
            new StringField(form, Lang.as("来源单号"), "order_sn_").setReadonly(true);

            form.readAll();

            // The 'save' argument matches the opera value tested below.
            jspPage.getFooter().addButton(Lang.as("审核"), String.format("javascript:submitForm('%s','save')", form.getId()));

            String opera = getRequest().getParameter("opera");
            // integral_ is read straight from the request, not from form.current(), and is sent as
            // a string. Checking its value is left to the audit service.
            if ("save".equals(opera)) {
                DataRow headIn2 = DataRow.of("shop_no_", getCorpNo(), "user_code_", userCode, "UID_", materialId,
                        "integral_", getRequest().getParameter("integral_"));
                ServiceSign svr2 = DiaoyouServices.SvrMaterial.audit.callLocal(this, headIn2);
                if (svr2.isFail())
                    return jspPage.setMessage(svr2.message());

                // The success message is saved before the redirect, so the reloaded page shows it
                // once and then clears it.
                buff.setValue("msg", Lang.as("修改成功"));
                return new RedirectPage(this, "FrmVipMaterial.audit");
            }


            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;

    }

    /**
     * Passes every funcId on to callDefault; this form handles none itself.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Maps null to an empty string and escapes the five HTML-special characters, so the result is
     * safe inside element text and quoted attributes. For example, a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        // The input length is the starting capacity. Output is never shorter than the input, and
        // the builder grows when entities are added.
        StringBuilder sb = new StringBuilder(text.length());
        // Works on single UTF-16 chars, so surrogate pairs and all other characters fall to the
        // default branch unchanged.
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
