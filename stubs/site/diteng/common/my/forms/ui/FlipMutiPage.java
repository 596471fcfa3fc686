// Stand-in for the platform's page-number pager of grids: the framework's pager with its page links.
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.grid.MutiPage;

public class FlipMutiPage extends MutiPage {
}
