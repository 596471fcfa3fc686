/*
 * Renders a picker page listing logistics companies: it reads a page title and a return URL from a
 * per-user buffer, runs a name search through the Search_Logistics service and shows each result
 * with a link that sends the chosen company name back to that URL. The buffer, keyed by the user
 * code and "SelectLogistics", is shared state: the page that opens this one is expected to store
 * selectTitle and selectTarget there first, and may leave a msg that is shown once and then
 * cleared.
 */
package com.sytenix.admin.forms;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.LogisticsServicesConfig;

/**
 * Needs the "users" permission; prototype scope gives each bean lookup its own form instance.
 */
@Permission("users")
@Component
@Scope("prototype")
public class SelectLogistics extends AbstractForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url = section.addUrl();
        url.setName(Lang.as("物流公司资料维护"));
        url.setSite("TFrmLogistics");

        // try-with-resources closes the buffer when the block ends, including on the early return
        // after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectLogistics")) {

            header.setPageTitle(buff.getString("selectTitle"));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("SelectLogistics");

            StringField fdSearchText = new StringField(search, Lang.as("公司名称"), "Name_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // Fills the search fields from the request, so it must run before search.current() is
            // passed to the service as the query.
            search.readAll();
            ServiceSign svr = LogisticsServicesConfig.TAppLogistics.Search_Logistics.callLocal(this, search.current());
            // On failure the service's message replaces the grid and the page returns with no
            // results table.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            String selectTarget = buff.getString("selectTarget");
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Builds one link per row; for a Name_ of "A&B Express" the URL becomes selectTarget +
            // "?logistics=A%26B+Express", because URLEncoder turns & into %26 and a space into +.
            opera.createText((record, items) -> {
                String name = record.getString("Name_");
                items.print("<a href=\"%s?logistics=%s\">选择</a>", selectTarget,
                        URLEncoder.encode(name, StandardCharsets.UTF_8));
            });
            StringField col1 = new StringField(grid, Lang.as("公司名称"), "Name_", 6);
            col1.setShortName("");

            AbstractField col2 = new StringField(grid, Lang.as("电话号码"), "Tel_", 6);

            // 手机访问时将表格按两行排列显示
            if (getClient().isPhone()) {
                // On phones the first line holds sequence, name and select link, and the second
                // shows the phone number as a table row; other clients keep the grid's column
                // layout.
                grid.addLine().addItem(
                        it, col1, opera);
                grid.addLine().addItem(col2)
                        .setTable(true);
            }

            // 显示缓存中的提示消息，显示后清空
            String msg = jspPage.getValue(buff, "msg");
            // Only a non-empty message is shown, and writing "" back ensures it appears on a
            // single visit.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Calls arriving by function name fall through to callDefault, which leaves execute as the
     * page's entry point.
     */
    @Override
    public String _call(String inFunc) throws Exception {
        return super.callDefault(inFunc);
    }

}
