// Stand-in for the platform's page with file uploads: the common page that also makes upload forms.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.my.forms.ui.other.UploadView;

public class Vine012Upload extends UICustomPage {

    public Vine012Upload(AbstractForm form) {
        super(form);
    }

    public UploadView createUploadView(MemoryBuffer buff) {
        UploadView upload = new UploadView(getContent());
        upload.setBuffer(buff);
        return upload;
    }
}
