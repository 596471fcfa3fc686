// Stand-in for the platform's area service: the areas under a key, for the page script of the address lists.
package site.diteng.common.crm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class SvrBaseArea extends CustomService {

    /** A row name_ for each item of BaseArea.getBaseArea(head key_), 请选择 first. */
    public boolean getBaseArea() {
        BaseArea base = Application.getBean(this, BaseArea.class);
        for (String name : base.getBaseArea(dataIn().head().getString("key_")))
            dataOut().append().setValue("name_", name);
        return true;
    }
}
