/*
 * Shows member integral figures for the current shop: execute lists each member's income, spending
 * and available integral, and list shows one member's integral records. execute calls
 * SvrCollect.loadIntegral and sorts by integral_balance_ descending; each row's operation link
 * opens list with the member's Code_ as userCode, which list requires before calling
 * SvrCollect.list. Both pages send shop_no_ set to the corporation number plus the search values,
 * and each shows a message stored under "msg" in its own buffer, then clears it.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.DiaoyouServices;

/**
 * Prototype scope gives a new instance on each bean lookup, so pages built by one use of the form
 * are not shared.
 */
@Webform(module = "Crm", name = "钓友积分统计", group = MenuGroupEnum.管理报表)
@Component
@Permission("users")
@Scope("prototype")
public class FrmVipIntegral extends CustomForm {

    /**
     * Its constants are the choices of the category_ filter in list, offered after an empty "all"
     * entry.
     */
    enum CollectCategory {
        得到, 使用
    }

    public IPage execute() {
        this.setName(Lang.as("钓友积分统计"));
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("钓友积分统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询最近7天的钓友积分统计"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmVipIntegral")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipIntegral");
            new StringField(search, Lang.as("查询条件"), "SearchText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            // shop_no_ is set first and the search values are copied in after it, so the service
            // always gets the shop along with SearchText_.
            DataRow headIn = DataRow.of("shop_no_", this.getCorpNo());
            headIn.copyValues(search.current());
            ServiceSign svr = DiaoyouServices.SvrCollect.loadIntegral.callLocal(this, headIn);
            if (svr.isFail()) {
                // A failed service call returns at once with its message, so no grid is built.
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // Sorting happens before the grid is created, so members with the largest available
            // integral appear first.
            dataOut.setSort("integral_balance_ desc");

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("会员名称"), "Name_",3);
            StringField col2 = new StringField(grid, Lang.as("手机号码"), "Mobile_",3);
            StringField col3 = new StringField(grid, Lang.as("积分收入"), "integral_income_",3);
            StringField col4 = new StringField(grid, Lang.as("积分消费"), "integral_expend_",3);
            StringField col5 = new StringField(grid, Lang.as("可用积分"), "integral_balance_",3);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // The operation link opens the detail page for this row's member, passing Code_ as
            // userCode.
            opera.createUrl((record, url) -> {
                url.setSite("FrmVipIntegral.list");
                url.putParam("userCode", record.getString("Code_"));
            });

            // Phones show name and operation link on the first line, then two table lines with the
            // remaining figures.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            // The stored message is shown once and then blanked in the buffer, so a reload does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Detail page for one member; it stops with an error message before building the search form
     * when userCode is empty.
     */
    public IPage list() {
        this.setName(Lang.as("钓友积分明细"));
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmVipIntegral", Lang.as("钓友积分统计"));
        header.setPageTitle(Lang.as("钓友积分明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("钓友积分明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmVipIntegral.list")) {
            String userCode = jspPage.getValue(buff, "userCode");
            if (Utils.isEmpty(userCode)) {
                jspPage.setMessage(Lang.as("钓友代码不允许为空"));
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipIntegral.list");
            // The empty key stands for all categories, so choosing it sends an empty category_.
            new OptionField(search, Lang.as("积分类型"), "category_").put("", Lang.as("全部"))
                    .copyValues(CollectCategory.values());
            new StringField(search, Lang.as("查询条件"), "SearchText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The member and shop come first and the search values are copied in after them, so
            // category_ and SearchText_ travel with user_code_ and shop_no_.
            DataRow headIn = DataRow.of("user_code_", userCode, "shop_no_", this.getCorpNo());
            headIn.copyValues(search.current());
            ServiceSign svr = DiaoyouServices.SvrCollect.list.callLocal(this, headIn);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("时间"), "create_time_", 6);
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("备注"), "remark_", 4);
            StringField col3 = new StringField(grid, Lang.as("积分"), "integral_", 4);
            StringField col4 = new StringField(grid, Lang.as("订单"), "order_sn_", 6);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            // Same one-time message handling as execute, but read from this page's own buffer key.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Every function code is passed unchanged to callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
