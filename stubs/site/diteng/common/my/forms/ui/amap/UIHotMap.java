// Stand-in for the platform's map of positions: a box that the page script fills from the data URL (JSON list).
package site.diteng.common.my.forms.ui.amap;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.UICustomPage;

public class UIHotMap extends UIComponent {
    private String position = "";

    public UIHotMap(UICustomPage page, UIComponent owner, String dataUrl) {
        super(owner);
        setId("hotmap");
        page.addScriptCode(html -> html.println(String.format("showHotMap('hotmap', '%s', '%s');", dataUrl, position)));
    }

    /** The centre of the map, "longitude,latitude". */
    public void setPosition(String position) {
        this.position = position;
    }

    @Override
    public void output(HtmlWriter html) {
        beginTag(html, "div");
        html.println("</div>");
    }
}
