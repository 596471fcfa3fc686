// Stand-in for the framework's default grid style: makes the columns the grids add.
package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;

public class SsrGridStyleDefault {

    /** A check box column; readonly(false) makes it an input posting value() under the field name. */
    public static class BooleanColumn extends VuiGridColumn {
        private boolean readonly = true;

        BooleanColumn(String title, String field, int width) {
            super(title, field, width);
        }

        public BooleanColumn readonly(boolean readonly) {
            this.readonly = readonly;
            return this;
        }

        public BooleanColumn allowCheckedAll(boolean allow) {
            return this;
        }

        @Override
        protected String cell() {
            if (readonly)
                return dataSet().getBoolean(field()) ? "✔" : "";
            return "<input type=\"checkbox\" name=\"" + HtmlWriter.escape(field()) + "\" value=\""
                    + HtmlWriter.escape(value()) + "\">";
        }
    }

    public BooleanColumn getBoolean(String title, String field, int width) {
        return new BooleanColumn(title, field, width);
    }

    public VuiGridColumn getIt() {
        return new VuiGridColumn(Lang.as("序"), "It_", 2) {
            @Override
            protected String cell() {
                return String.valueOf(dataSet().recNo());
            }
        };
    }

    public VuiGridColumn getString(String title, String field, int width) {
        return new VuiGridColumn(title, field, width);
    }

    public VuiGridColumn getString(String title, String field) {
        return getString(title, field, 4);
    }

    public VuiGridColumn getNumber(String title, String field, int width) {
        return getString(title, field, width);
    }

    public VuiGridColumn getDouble(String title, String field) {
        return getString(title, field, 4);
    }

    public VuiGridColumn getDatetime(String title, String field) {
        return getString(title, field, 6);
    }

    /** A link (修改) to the URL onCallback("url") makes for the record. */
    public VuiGridColumn getOpera(int width) {
        return new VuiGridColumn(Lang.as("操作"), "Opera_", width).value(() -> Lang.as("修改"));
    }
}
