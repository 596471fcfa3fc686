// Stand-in for the framework's image: an img element, its source optionally resized by an OSS process.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.other.AliyunOssProcess;

public class UIImage extends UIComponent {
    private String src = "";
    private AliyunOssProcess process;

    public UIImage() {
        super(null);
    }

    public UIImage(UIComponent owner) {
        super(owner);
    }

    public UIImage setSrc(String src) {
        this.src = src == null ? "" : src;
        return this;
    }

    /** The source resized to the given width. */
    public UIImage setSrc(String src, int width) {
        setSrc(src);
        this.process = new AliyunOssProcess().setWidth(width);
        return this;
    }

    public String getSrc() {
        return src;
    }

    public UIImage setProcess(AliyunOssProcess process) {
        this.process = process;
        return this;
    }

    public UIImage setWidth(String width) {
        setCssProperty("width", width);
        return this;
    }

    public UIImage setHeight(String height) {
        setCssProperty("height", height);
        return this;
    }

    public UIImage setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    public UIImage setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    @Override
    public UIImage setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIImage setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UIImage setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        String url = process == null || src.isEmpty() ? src : process.apply(src);
        html.print("<img src=\"" + HtmlWriter.escape(url) + "\"");
        outputAttributes(html);
        html.print(">");
    }
}
