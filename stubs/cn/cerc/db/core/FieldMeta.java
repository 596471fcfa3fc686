// Stand-in for the framework's field definition: its code, display name and the text function a view shows.
package cn.cerc.db.core;

import java.util.function.Function;

public class FieldMeta {
    private final String code;
    private String name;
    private Function<DataCell, String> onGetText;

    FieldMeta(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String name() {
        return name;
    }

    public FieldMeta setName(String name) {
        this.name = name;
        return this;
    }

    public FieldMeta onGetText(Function<DataCell, String> onGetText) {
        this.onGetText = onGetText;
        return this;
    }

    Function<DataCell, String> getText() {
        return onGetText;
    }
}
