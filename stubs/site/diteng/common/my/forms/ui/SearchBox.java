// Stand-in for the platform's search box of a form: the form answers the quick search box with a page.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IPage;

public interface SearchBox {
    IPage searchBox();
}
