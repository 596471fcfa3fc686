// Stand-in for the platform's common grid style: a column whose cell HTML the page makes.
package site.diteng.common.admin.forms.ui;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.grid.VuiGridColumn;

public class SsrGridStyleCommon {

    public VuiGridColumn getCustomString(String title, String field, Supplier<String> html, int width) {
        return new VuiGridColumn(title, field, width) {
            @Override
            protected String cell() {
                return html.get();
            }
        };
    }
}
