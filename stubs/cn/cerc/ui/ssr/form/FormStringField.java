// Stand-in for the framework's search form text block: an input, or a select where toMap gives options.
package cn.cerc.ui.ssr.form;

public class FormStringField extends VuiFormBlock {

    FormStringField(String title, String field) {
        super(Kind.string, title, field);
    }
}
