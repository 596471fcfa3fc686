// Stand-in for the platform's scrolling pager of phone lists: the framework's pager, page by page.
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.grid.MutiPage;

public class ScrollMutiPage extends MutiPage {
}
