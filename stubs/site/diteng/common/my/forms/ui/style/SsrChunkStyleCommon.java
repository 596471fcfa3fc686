// Stand-in for the platform's common card style: slots whose HTML the page makes, and name and product slots.
package site.diteng.common.my.forms.ui.style;

import java.util.function.Function;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.block.SsrBlockItem;

public class SsrChunkStyleCommon {

    /** A slot that reads the row of the chunk drawing it. */
    private static class RowItem extends SsrBlockItem {
        RowItem(String title, Supplier<String> html) {
            super(title, html, true);
        }

        DataRow row() {
            return dataSet().current();
        }
    }

    private static SsrBlockItem rowItem(String title, Function<DataRow, String> html) {
        RowItem[] item = new RowItem[1];
        item[0] = new RowItem(title, () -> html.apply(item[0].row()));
        return item[0];
    }

    private static String link(String site, String code, String name) {
        return "<a href=\"" + HtmlWriter.escape(new UrlRecord().setSite(site).putParam("code", code).getUrl()) + "\">"
                + HtmlWriter.escape(name) + "</a>";
    }

    /** The customer's name linked to its CusInfo page. */
    public SsrBlockItem getCusField(String title, String codeField, String nameField) {
        return rowItem(title, row -> link("CusInfo", row.getString(codeField), row.getString(nameField)));
    }

    /** The member's name linked to its VipInfo page. */
    public SsrBlockItem getRowVipField(String title, String codeField, String nameField) {
        return rowItem(title, row -> link("VipInfo", row.getString(codeField), row.getString(nameField)));
    }

    public SsrBlockItem getCustomString(String title, String field, Supplier<String> html) {
        return new SsrBlockItem(title, html, true);
    }

    public SsrBlockItem getCustomRowString(String title, String field, Supplier<String> html) {
        return new SsrBlockItem(title, html, true);
    }

    /** The name, marked when the partner has its own linked corp (VineCorp_). */
    public SsrBlockItem getLinkBothField(DataSet dataSet, String title, String field) {
        return new SsrBlockItem(title, () -> {
            String vineCorp = dataSet.getString("VineCorp_");
            String mark = vineCorp.isEmpty() ? "" : " <span class=\"linkBoth\">" + Lang.as("互联") + "</span>";
            return HtmlWriter.escape(dataSet.getString(field)) + mark;
        }, true);
    }

    /** The product's description and specification (Desc_, Spec_). */
    public SsrBlockItem getDescSpecField(DataSet dataSet, String field) {
        return new SsrBlockItem(Lang.as("品名规格"), () -> {
            String spec = dataSet.getString("Spec_");
            return dataSet.getString("Desc_") + (spec.isEmpty() ? "" : "，" + spec);
        }, false);
    }
}
