// Stand-in for the framework's default search form style: makes the blocks the search forms add.
package cn.cerc.ui.ssr.form;

public class SsrFormStyleDefault {

    public VuiFormBlock getSearchTextButton() {
        return new VuiFormBlock(VuiFormBlock.Kind.search, "", "SearchText_");
    }

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field);
    }

    public VuiFormBlock getDate(String title, String field) {
        return new VuiFormBlock(VuiFormBlock.Kind.date, title, field).placeholder("yyyy-MM-dd");
    }

    public VuiFormBlock getDateRange(String title, String fieldFrom, String fieldTo) {
        return new VuiFormBlock(VuiFormBlock.Kind.dateRange, title, fieldFrom, fieldTo);
    }

    public VuiFormBlock getBoolean(String title, String field) {
        return new VuiFormBlock(VuiFormBlock.Kind.bool, title, field);
    }

    public VuiFormBlock getHiddenField(String title, String field) {
        return new VuiFormBlock(VuiFormBlock.Kind.hidden, title, field);
    }

    public VuiFormBlock getCodeName(String title, String field, String... dialog) {
        return new VuiFormBlock(VuiFormBlock.Kind.codeName, title, field).dialog(dialog[0]);
    }
}
