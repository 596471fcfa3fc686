// Stand-in for the framework's default card style: slots showing the row number, a link, or a titled value.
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

    public Supplier<String> getIt() {
        return () -> String.valueOf(dataSet.recNo());
    }

    public Supplier<String> getOpera(Supplier<String> url) {
        return () -> "<a href=\"" + HtmlWriter.escape(url.get()) + "\">" + Lang.as("修改") + "</a>";
    }

    public Supplier<String> getRowString(String title, String field) {
        return () -> HtmlWriter.escape(title) + ": " + HtmlWriter.escape(dataSet.getString(field));
    }
}
