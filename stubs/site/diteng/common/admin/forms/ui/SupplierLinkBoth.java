// Stand-in for the platform's partner name column: the short name linked to CusInfo, marked when it has a linked corp.
package site.diteng.common.admin.forms.ui;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.grid.VuiGridColumn;

public class SupplierLinkBoth extends VuiGridColumn {
    private DataSet dataSet = new DataSet();

    public SupplierLinkBoth(String title) {
        super(title, "ShortName_", 4);
    }

    public SupplierLinkBoth setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /** The link carries the head's subCorpNo when the list shows another corp's partners. */
    @Override
    protected String cell() {
        UrlRecord url = new UrlRecord().setSite("CusInfo").putParam("code", dataSet.getString("Code_"));
        if (dataSet.head().hasValue("subCorpNo"))
            url.putParam("subCorpNo", dataSet.head().getString("subCorpNo"));
        String mark = dataSet.getString("VineCorp_").isEmpty() ? ""
                : " <span class=\"linkBoth\">" + Lang.as("互联") + "</span>";
        return "<a href=\"" + HtmlWriter.escape(url.getUrl()) + "\">"
                + HtmlWriter.escape(dataSet.getString("ShortName_")) + "</a>" + mark;
    }
}
