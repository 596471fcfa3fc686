// Stand-in for the platform's extended search form style: a block that also carries the search button (and row limit).
package site.diteng.common.my.forms.ui.style;

import cn.cerc.ui.ssr.form.VuiFormBlock;

public class SsrFormStyleExtends {

    public VuiFormBlock getCustomSearchButton(VuiFormBlock block) {
        return block.searchButton(true);
    }

    public VuiFormBlock getCustomSearchButton(VuiFormBlock block, String maxRecordField) {
        return block.searchButton(true).maxRecord(maxRecordField);
    }
}
