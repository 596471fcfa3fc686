// Stand-in for the platform's help documents: a markdown file of the class path, as text or as plain HTML.
package site.diteng.common.my.forms.ui.docs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.HtmlWriter;

@Component
public class MarkdownDoc {

    /** The document at the path ("" when there is none); as HTML, headings are bold and lines break. */
    public String getContext(String path, boolean html) {
        String text;
        try (InputStream in = MarkdownDoc.class.getResourceAsStream(path)) {
            if (in == null)
                return "";
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!html)
            return text;
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\\R")) {
            if (line.isBlank())
                continue;
            if (sb.length() > 0)
                sb.append("<br/>");
            if (line.startsWith("#"))
                sb.append("<strong>").append(HtmlWriter.escape(line.replaceFirst("^#+\\s*", ""))).append("</strong>");
            else
                sb.append(HtmlWriter.escape(line));
        }
        return sb.toString();
    }
}
