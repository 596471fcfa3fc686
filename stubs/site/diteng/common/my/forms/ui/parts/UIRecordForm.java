// Stand-in for the platform's record form base: fields over one record, buttons, buffer, and reading the posted values.
package site.diteng.common.my.forms.ui.parts;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.IRecordOwner;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import jakarta.servlet.http.HttpServletRequest;

abstract class UIRecordForm extends UIForm implements IRecordOwner {
    private DataRow record = new DataRow();
    private UIComponent buttons;
    private MemoryBuffer buffer;

    UIRecordForm(UIComponent owner) {
        super(owner);
    }

    @Override
    public DataRow getRecord() {
        return record;
    }

    public DataRow current() {
        return record;
    }

    /** The record shown; none (an empty data set's current row) shows empty fields. */
    public void setRecord(DataRow record) {
        this.record = record != null ? record : new DataRow();
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(MemoryBuffer buffer) {
        this.buffer = buffer;
    }

    public UIComponent getButtons() {
        if (buttons == null)
            buttons = new UIComponent(this);
        return buttons;
    }

    HttpServletRequest getRequest() {
        return findPage().getRequest();
    }

    /** Each field (not a grid's) takes its posted value (kept in the buffer), else the buffered one, else its own. */
    static void readFields(UIRecordForm form, HttpServletRequest request, boolean submitted) {
        readFields(form.getComponents(), form, request, submitted);
    }

    private static void readFields(List<UIComponent> items, UIRecordForm form, HttpServletRequest request,
            boolean submitted) {
        for (UIComponent item : items) {
            if (item instanceof ButtonField)
                continue;
            if (item instanceof AbstractField field && field.getField() != null) {
                String name = field.getField();
                if (request.getParameter(name) != null || submitted) {
                    field.readValue(request, form.record, submitted);
                    if (form.buffer != null && form.record.exists(name))
                        form.buffer.setValue(name, form.record.getValue(name));
                } else if (form.buffer != null && !form.buffer.getString(name).isEmpty())
                    form.record.setValue(name, form.buffer.getString(name));
            }
            if (!(item instanceof IRecordOwner))
                readFields(item.getComponents(), form, request, submitted);
        }
    }
}
