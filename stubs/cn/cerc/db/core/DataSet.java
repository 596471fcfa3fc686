// Stand-in for the framework's data set: head row, body rows with a 1-based cursor, state and message, JSON form.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

public class DataSet {
    public static final int STATE_FAIL = 0;
    public static final int STATE_OK = 1;
    private static final Gson GSON = new Gson();
    private final DataRow head = new DataRow();
    private final List<DataRow> records = new ArrayList<>();
    private int recNo = 0;
    // true when the next fetch() stays on recNo instead of moving past it
    private boolean fetchStay = false;
    private int state = STATE_FAIL;
    private String message = "";

    public DataRow head() {
        return head;
    }

    public List<DataRow> records() {
        return records;
    }

    public DataRow current() {
        return recNo >= 1 && recNo <= records.size() ? records.get(recNo - 1) : null;
    }

    public int recNo() {
        return recNo;
    }

    public int size() {
        return records.size();
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public boolean first() {
        recNo = records.isEmpty() ? 0 : 1;
        fetchStay = true;
        return !records.isEmpty();
    }

    public boolean fetch() {
        if (fetchStay)
            fetchStay = false;
        else if (recNo <= records.size())
            recNo++;
        return recNo >= 1 && recNo <= records.size();
    }

    public DataSet append() {
        records.add(new DataRow());
        recNo = records.size();
        fetchStay = false;
        return this;
    }

    public void edit() {
    }

    public void post() {
    }

    /** Removes the current row; the following row becomes current and is the next one fetched. */
    public void delete() {
        records.remove(recNo - 1);
        fetchStay = true;
    }

    public DataSet setValue(String field, Object value) {
        current().setValue(field, value);
        return this;
    }

    public String getString(String field) {
        return current().getString(field);
    }

    public DataSet appendDataSet(DataSet source) {
        for (DataRow row : source.records)
            records.add(new DataRow().copyValues(row));
        first();
        return this;
    }

    public int state() {
        return state;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public boolean isOk() {
        return state > STATE_FAIL;
    }

    public boolean isFail() {
        return !isOk();
    }

    public String message() {
        return message;
    }

    public DataSet setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    public String json() {
        JsonObject json = new JsonObject();
        json.addProperty("state", state);
        json.addProperty("message", message);
        json.add("head", GSON.toJsonTree(plain(head)));
        json.add("body", GSON.toJsonTree(records.stream().map(DataSet::plain).toList()));
        return json.toString();
    }

    public DataSet setJson(String text) {
        JsonObject json = GSON.fromJson(text, JsonObject.class);
        if (json == null)
            return this;
        if (json.has("state"))
            state = json.get("state").getAsInt();
        if (json.has("message"))
            message = json.get("message").getAsString();
        var type = new TypeToken<Map<String, Object>>() {}.getType();
        if (json.has("head"))
            head.items().putAll(GSON.<Map<String, Object>>fromJson(json.get("head"), type));
        if (json.has("body"))
            json.getAsJsonArray("body").forEach(item -> {
                append();
                current().items().putAll(GSON.<Map<String, Object>>fromJson(item, type));
            });
        first();
        return this;
    }

    private static Map<String, Object> plain(DataRow row) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        row.items().forEach((key, value) -> map.put(key, value instanceof Datetime ? value.toString() : value));
        return map;
    }
}
