// Stand-in for the platform's price history page: lists the corp's price changes (PriceChange) between two dates and keeps the dates for the notice made from them.
package site.diteng.common.pdm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

@Component
@Scope("prototype")
public class TFrmPriceChange extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("历史单价查询"));
        new UISheetUrl(page.getToolBar(this)).addUrl().setName(Lang.as("生成调价通知单")).setSite("TFrmTranPY.append");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPriceChange")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("TFrmPriceChange");
            search.current().setValue("dateFrom", new FastDate().toMonthBof());
            search.current().setValue("dateTo", new FastDate());
            new DateField(search, Lang.as("起始日期"), "dateFrom");
            new DateField(search, Lang.as("截止日期"), "dateTo");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            Datetime dateFrom = search.current().getDatetime("dateFrom");
            Datetime dateTo = search.current().getDatetime("dateTo");
            buff.setValue("dateFrom", dateFrom);
            buff.setValue("dateTo", dateTo);

            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", "PriceChange");
            query.addWhere().eq("CorpNo_", getCorpNo()).gte("UpdateDate_", dateFrom)
                    .lt("UpdateDate_", dateTo.inc(Datetime.DateType.Day, 1)).build();
            query.add("order by UpdateDate_,PartCode_");
            DataGrid grid = page.createGrid(page.getContent(), query.openReadonly());
            new StringField(grid, Lang.as("商品料号"), "PartCode_", 5);
            String[][] prices = { { "InUP_", "进货价" }, { "OutUP_", "出厂价" }, { "OutUP2_", "批发价" }, { "ListUP_", "零售价" } };
            for (String[] price : prices) {
                new DoubleField(grid, Lang.as("原") + Lang.as(price[1]), "Old" + price[0], 3);
                new DoubleField(grid, Lang.as("新") + Lang.as(price[1]), "New" + price[0], 3);
            }
            new DateTimeField(grid, Lang.as("变更时间"), "UpdateDate_", 6);

            String msg = page.getValue(buff, "msg");
            if (!msg.isEmpty()) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }
}
