// Stand-in for the framework's JSON page: answers the form's request with its items (or the data set) as JSON.
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;

public class JsonPage implements IPage {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(DataRow.class,
                    (JsonSerializer<DataRow>) (src, type, context) -> context.serialize(src.items()))
            .registerTypeHierarchyAdapter(Datetime.class,
                    (JsonSerializer<Datetime>) (src, type, context) -> new JsonPrimitive(src.toString()))
            .create();
    private final AbstractForm form;
    private final Map<String, Object> items = new LinkedHashMap<>();
    private Object data;

    public JsonPage(AbstractForm form) {
        this.form = form;
    }

    public JsonPage put(String key, Object value) {
        items.put(key, value);
        return this;
    }

    public JsonPage setResultMessage(boolean result, String message) {
        items.put("result", result);
        items.put("message", message);
        return this;
    }

    /** Answers this object instead of the items. */
    public JsonPage setData(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public String execute() throws IOException {
        Object value = data != null ? data : items;
        form.getResponse().setContentType("application/json;charset=UTF-8");
        form.getResponse().getWriter().write(value instanceof String text ? text : GSON.toJson(value));
        return null;
    }
}
