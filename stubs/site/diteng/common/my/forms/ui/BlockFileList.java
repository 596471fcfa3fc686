// Stand-in for the platform's file list block: one line per file (icon, name, size, dates, delete link).
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public class BlockFileList extends UIComponent {

    /** One file: its icon, name, size, dates and the URL that deletes it. */
    public static class FileBlock extends UIComponent {
        private final UIImage product = new UIImage(this);
        private final UISpan fileName = new UISpan(this);
        private final UISpan fileSize = new UISpan(this);
        private final UISpan updateDate = new UISpan(this);
        private final UISpan commitDate = new UISpan(this);
        private String opera;

        FileBlock(UIComponent owner) {
            super(owner);
        }

        public UIImage getProduct() {
            return product;
        }

        public UISpan getFileName() {
            return fileName;
        }

        public UISpan getFileSize() {
            return fileSize;
        }

        public UISpan getUpdateDate() {
            return updateDate;
        }

        public UISpan getCommitDate() {
            return commitDate;
        }

        public void setOpera(String opera) {
            this.opera = opera;
        }

        @Override
        public void output(HtmlWriter html) {
            html.print("<li class=\"fileBlock\">");
            outputChildren(html);
            if (opera != null)
                html.print(" <a href=\"" + HtmlWriter.escape(opera) + "\">" + Lang.as("删除") + "</a>");
            html.println("</li>");
        }
    }

    public BlockFileList(UIComponent owner) {
        super(owner);
    }

    public FileBlock addFileInfo() {
        return new FileBlock(this);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<ul class=\"fileList\">");
        outputChildren(html);
        html.println("</ul>");
    }
}
