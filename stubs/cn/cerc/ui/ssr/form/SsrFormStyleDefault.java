// Stand-in for the framework's default search form style: makes the blocks the search forms add.
package cn.cerc.ui.ssr.form;

public class SsrFormStyleDefault {

    public VuiFormBlock getSearchTextButton() {
        return new VuiFormBlock(VuiFormBlock.Kind.search, "", "SearchText_");
    }

    public VuiFormBlock getString(String title, String field) {
        return new VuiFormBlock(VuiFormBlock.Kind.string, title, field);
    }

    public VuiFormBlock getDateRange(String title, String fieldFrom, String fieldTo) {
        return new VuiFormBlock(VuiFormBlock.Kind.dateRange, title, fieldFrom, fieldTo);
    }

    public VuiFormBlock getCodeName(String title, String field, String[] dialog) {
        return new VuiFormBlock(VuiFormBlock.Kind.codeName, title, field).dialog(dialog[0]);
    }
}
