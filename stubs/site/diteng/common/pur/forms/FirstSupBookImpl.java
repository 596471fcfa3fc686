// Stand-in for the platform's default-supplier page: its phone page and the user's default supplier (set on demand).
package site.diteng.common.pur.forms;

import cn.cerc.mis.core.IPage;

public interface FirstSupBookImpl {
    IPage execute_phone() throws Exception;

    String getAndSetDefaultBook() throws Exception;
}
