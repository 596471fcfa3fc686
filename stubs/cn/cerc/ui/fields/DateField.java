// Stand-in for the framework's date field: shows and edits the date part (yyyy-MM-dd).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.ui.core.UIComponent;

public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected String getDisplay(DataRow row) {
        Object value = row.getValue(getField());
        return value instanceof Datetime datetime ? datetime.toFastDate().toString() : row.getString(getField());
    }

    @Override
    protected String getInputValue(DataRow row) {
        return getValue() != null ? getValue() : getDisplay(row);
    }

    /** The date (yyyy-MM-dd) the form's record holds. */
    public String getDate() {
        return getDisplay(getRecord());
    }
}
