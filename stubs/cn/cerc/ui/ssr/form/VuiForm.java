// Stand-in for the framework's server-rendered form: search blocks, or template sections, over one data row read from the request.
package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jakarta.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.base.SsrBlock;

public class VuiForm extends UIComponent {
    private static final Pattern DEFINE = Pattern.compile("\\$\\{define\\s+(\\S+?)(\\s[^}]*)?\\}");
    private static final Pattern INPUT = Pattern.compile("<(input|select|textarea)\\b([^>]*)>");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"$]+)\"");
    private final List<VuiFormBlock> blocks = new ArrayList<>();
    private final Map<String, SsrBlock> sections = new LinkedHashMap<>();
    private final Map<String, Consumer<SsrBlock>> handlers = new HashMap<>();
    private final Set<String> columns = new HashSet<>();
    private MemoryBuffer buffer;
    private String action = "";
    private DataRow dataRow = new DataRow();
    private String submitName = "submit";

    public VuiForm(UIComponent owner) {
        super(owner);
    }

    /** A form drawn from a template: ${define name fields="…"} sections, of which addColumn picks the shown ones. */
    public VuiForm(UIComponent owner, String template) {
        super(owner);
        String text = template.replace("<body>", "").replace("</body>", "");
        Matcher matcher = DEFINE.matcher(text);
        String name = null;
        int from = 0;
        while (matcher.find()) {
            if (name != null)
                sections.put(name, new SsrBlock(text.substring(from, matcher.start())));
            name = matcher.group(1);
            from = matcher.end();
        }
        if (name != null)
            sections.put(name, new SsrBlock(text.substring(from)));
    }

    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public MemoryBuffer buffer() {
        return buffer;
    }

    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    public VuiForm strict(boolean strict) {
        return this;
    }

    public VuiForm templateId(String templateId) {
        return this;
    }

    public void loadConfig(IHandle handle) {
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    public VuiFormBlock addBlock(VuiFormBlock block) {
        blocks.add(block);
        return block;
    }

    /** Shows these template sections. */
    public VuiForm addColumn(String... names) {
        columns.addAll(List.of(names));
        return this;
    }

    /** Fills the named section (its map and list) when the form is drawn. */
    public VuiForm onGetHtml(String name, Consumer<SsrBlock> handler) {
        handlers.put(name, handler);
        return this;
    }

    public Optional<SsrBlock> getBlock(String name) {
        return Optional.ofNullable(sections.get(name));
    }

    private boolean shown(String name) {
        return columns.contains(name) || "form.begin".equals(name) || "form.end".equals(name);
    }

    /**
     * True when one of the submit names is posted non-empty. The blocks take posted values (kept in the buffer), else
     * buffered ones; the shown template inputs take posted values on a submit, an unticked box then reads false.
     */
    public boolean readAll(HttpServletRequest request, String... submitNames) {
        boolean submitted = false;
        for (String name : submitNames) {
            String value = request.getParameter(name);
            submitted |= value != null && !value.isEmpty();
        }
        if (submitNames.length > 0)
            this.submitName = submitNames[0];
        for (VuiFormBlock block : blocks)
            block.readValue(request, dataRow, buffer, submitted);
        if (submitted) {
            for (Map.Entry<String, SsrBlock> section : sections.entrySet()) {
                if (!shown(section.getKey()))
                    continue;
                Matcher matcher = INPUT.matcher(section.getValue().text());
                while (matcher.find()) {
                    Matcher name = NAME.matcher(matcher.group(2));
                    if (!name.find())
                        continue;
                    String value = request.getParameter(name.group(1));
                    if (value != null)
                        dataRow.setValue(name.group(1), value);
                    else if (matcher.group(2).contains("type=\"checkbox\""))
                        dataRow.setValue(name.group(1), false);
                }
            }
        }
        return submitted;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!sections.isEmpty()) {
            for (Map.Entry<String, SsrBlock> section : sections.entrySet()) {
                if (!shown(section.getKey()))
                    continue;
                if ("form.end".equals(section.getKey()))
                    for (VuiFormBlock block : blocks)
                        block.output(html, dataRow, submitName);
                Consumer<SsrBlock> handler = handlers.get(section.getKey());
                if (handler != null)
                    handler.accept(section.getValue());
                html.println(section.getValue().html(dataRow));
            }
            return;
        }
        html.println("<form class=\"search\" method=\"post\" action=\"" + HtmlWriter.escape(action) + "\">");
        for (VuiFormBlock block : blocks)
            if (!block.hidden())
                block.output(html, dataRow, submitName);
        if (blocks.stream().anyMatch(VuiFormBlock::hidden)) {
            html.println("<details><summary>" + Lang.as("更多条件") + "</summary>");
            for (VuiFormBlock block : blocks)
                if (block.hidden())
                    block.output(html, dataRow, submitName);
            html.println("</details>");
        }
        html.println("</form>");
    }
}
