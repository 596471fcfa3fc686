// Stand-in for the framework's default card style: slots showing the row number, a link, a check box or a titled value.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;

public class SsrBlockStyleDefault {
    private final DataSet dataSet;

    public SsrBlockStyleDefault(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    private Supplier<String> text(String field) {
        return () -> dataSet.current().getText(field);
    }

    public SsrBlockItem getIt() {
        return new SsrBlockItem("", () -> String.valueOf(dataSet.recNo()), false);
    }

    public SsrBlockItem getString(String title, String field) {
        return new SsrBlockItem(title, text(field), false);
    }

    public SsrBlockItem getRowString(String title, String field) {
        return getString(title, field);
    }

    public SsrBlockItem getNumber(String title, String field) {
        return getString(title, field);
    }

    public SsrBlockItem getRowNumber(String title, String field) {
        return getString(title, field);
    }

    public SsrBlockItem getDouble(String title, String field) {
        return getString(title, field);
    }

    public SsrBlockItem getDatetime(String title, String field) {
        return getString(title, field);
    }

    public SsrBlockItem getBoolean(String title, String field) {
        return new SsrBlockItem(title, () -> dataSet.getBoolean(field) ? "✔" : "", false);
    }

    /** A link (text 修改 unless text() sets another) to the URL made for the current record. */
    public SsrBlockItem getOpera(Supplier<String> url) {
        return new SsrBlockItem("", () -> Lang.as("修改"), false).url(url);
    }

    public SsrBlockItem getCheckbox(String name, Supplier<String> value) {
        return new SsrBlockItem("", () -> checkbox(name, value.get()), true);
    }

    public SsrBlockItem getCheckboxIt(String name, Supplier<String> value) {
        return new SsrBlockItem("", () -> checkbox(name, value.get()) + " " + dataSet.recNo(), true);
    }

    public SsrBlockItem getCheckboxIt(String name, String field) {
        return getCheckboxIt(name, () -> dataSet.getString(field));
    }

    private static String checkbox(String name, String value) {
        return "<input type=\"checkbox\" name=\"" + HtmlWriter.escape(name) + "\" value=\"" + HtmlWriter.escape(value)
                + "\">";
    }
}
