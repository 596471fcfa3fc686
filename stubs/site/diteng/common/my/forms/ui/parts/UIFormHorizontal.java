// Stand-in for the platform's search form: its fields over one record in a row, with buttons that submit it.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import jakarta.servlet.http.HttpServletRequest;

public class UIFormHorizontal extends UIRecordForm {

    public UIFormHorizontal(UIComponent owner) {
        super(owner);
    }

    /** Takes the posted (else buffered) values into the record and gives back the button pressed, if any. */
    public ButtonField readAll() {
        HttpServletRequest request = getRequest();
        ButtonField pressed = null;
        for (UIComponent item : getButtons().getComponents())
            if (item instanceof ButtonField button && button.getField() != null
                    && request.getParameter(button.getField()) != null
                    && (button.getData() == null || button.getData().equals(request.getParameter(button.getField()))))
                pressed = button;
        readFields(this, request, pressed != null);
        return pressed;
    }
}
