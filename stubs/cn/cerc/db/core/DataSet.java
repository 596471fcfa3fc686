// Stand-in for the framework's data set: head row, body rows with a 1-based cursor, state and message, JSON form.
package cn.cerc.db.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cn.cerc.mis.core.IPage;

public class DataSet implements Iterable<DataRow> {
    public static final int STATE_FAIL = 0;
    public static final int STATE_OK = 1;
    private final DataRow head = new DataRow();
    private final FieldDefs fields = new FieldDefs();
    private final List<DataRow> records = new ArrayList<>();
    private int recNo = 0;
    // true when the next fetch() stays on recNo instead of moving past it
    private boolean fetchStay = false;
    // false until fetch() or next() walks the rows after first(): a set positioned only by append() or locate() is
    // walked from its first row
    private boolean walked = false;
    private int state = STATE_FAIL;
    private String message = "";
    private boolean meta;

    public DataRow head() {
        return head;
    }

    public List<DataRow> records() {
        return records;
    }

    public FieldDefs fields() {
        return fields;
    }

    public FieldMeta fields(String code) {
        return fields.get(code);
    }

    @Override
    public Iterator<DataRow> iterator() {
        return records.iterator();
    }

    public DataRow current() {
        return recNo >= 1 && recNo <= records.size() ? records.get(recNo - 1) : null;
    }

    public int recNo() {
        return recNo;
    }

    public DataSet setRecNo(int recNo) {
        this.recNo = recNo;
        this.fetchStay = false;
        return this;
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
        walked = false;
        return !records.isEmpty();
    }

    public boolean last() {
        recNo = records.size();
        fetchStay = false;
        return !records.isEmpty();
    }

    public boolean fetch() {
        if (!walked && !fetchStay)
            recNo = 0;
        walked = true;
        if (fetchStay)
            fetchStay = false;
        else if (recNo <= records.size())
            recNo++;
        return recNo >= 1 && recNo <= records.size();
    }

    public boolean next() {
        fetchStay = false;
        walked = true;
        if (recNo <= records.size())
            recNo++;
        return recNo <= records.size();
    }

    public DataSet append() {
        records.add(new DataRow(this));
        recNo = records.size();
        fetchStay = false;
        return this;
    }

    /**
     * An empty body in this stub, so the current row is left as it was; the framework's edit()
     * puts the current row into its edit state.
     */
    public void edit() {
    }

    /**
     * An empty body in this stub, so nothing ends the row's append or edit state; the framework's
     * post() does that.
     */
    public void post() {
    }

    /** Removes the current row; the following row becomes current and is the next one fetched. */
    public void delete() {
        if (current() == null)
            return;
        records.remove(recNo - 1);
        fetchStay = true;
    }

    public DataSet clear() {
        records.clear();
        head.clear();
        fields.clear();
        recNo = 0;
        fetchStay = false;
        walked = false;
        return this;
    }

    /** Moves to the first row whose fields ("a;b") hold the given values; stays put when none does. */
    public boolean locate(String fieldCodes, Object... values) {
        String[] codes = fieldCodes.split(";");
        for (int i = 0; i < records.size(); i++) {
            DataRow row = records.get(i);
            boolean found = true;
            for (int j = 0; j < codes.length && found; j++)
                found = DataRow.text(row.getValue(codes[j])).equals(DataRow.text(j < values.length ? values[j] : null));
            if (found) {
                recNo = i + 1;
                fetchStay = false;
                return true;
            }
        }
        return false;
    }

    public DataSet setValue(String field, Object value) {
        current().setValue(field, value);
        return this;
    }

    private DataRow row() {
        DataRow row = current();
        return row != null ? row : new DataRow();
    }

    public Object getValue(String field) {
        return row().getValue(field);
    }

    public String getString(String field) {
        return row().getString(field);
    }

    public int getInt(String field) {
        return row().getInt(field);
    }

    public double getDouble(String field) {
        return row().getDouble(field);
    }

    public boolean getBoolean(String field) {
        return row().getBoolean(field);
    }

    public BigInteger getBigInteger(String field) {
        return row().getBigInteger(field);
    }

    public Datetime getDatetime(String field) {
        return row().getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return row().getFastDate(field);
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return row().getEnum(field, clazz);
    }

    public boolean isNull(String field) {
        return row().isNull(field);
    }

    /** Copies the source's values (all, or only the given fields) into the current row. */
    public DataSet copyRecord(DataRow source, String... fieldCodes) {
        current().copyValues(source, fieldCodes);
        return this;
    }

    public DataSet copyRecord(DataRow source, FieldDefs defs) {
        return copyRecord(source, defs.names().stream().filter(source::exists).toArray(String[]::new));
    }

    public DataSet appendDataSet(DataSet source) {
        for (DataRow row : source.records)
            append().current().copyValues(row);
        first();
        return this;
    }

    /** As appendDataSet, taking over the source's head values too when acceptHead is true. */
    public DataSet appendDataSet(DataSet source, boolean acceptHead) {
        if (acceptHead)
            head.copyValues(source.head);
        return appendDataSet(source);
    }

    /** Sorts the rows by "field [desc], ..."; numbers and dates by value, other values as text. */
    public DataSet setSort(String orderText) {
        Comparator<DataRow> order = null;
        for (String item : orderText.split(",")) {
            String[] words = item.trim().split("\\s+");
            String field = words[0];
            Comparator<DataRow> next = (a, b) -> compare(a.getValue(field), b.getValue(field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1]))
                next = next.reversed();
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null)
            records.sort(order);
        first();
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y)
            return Double.compare(x.doubleValue(), y.doubleValue());
        if (a instanceof Comparable x && b != null && a.getClass() == b.getClass())
            return x.compareTo(b);
        return DataRow.text(a).compareTo(DataRow.text(b));
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public DataSet setOk() {
        return setState(STATE_OK);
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

    public DataSet elseThrow() {
        if (isFail())
            throw new IllegalStateException(message);
        return this;
    }

    public DataSet elseThrow(IPage page) {
        return elseThrow();
    }

    public DataSet disableStorage() {
        return this;
    }

    public DataSet setMeta(boolean meta) {
        this.meta = meta;
        return this;
    }

    /** The current row as a new entity, its fields set from the row's values of the same name. */
    public <T> Optional<T> asEntity(Class<T> clazz) {
        DataRow row = current();
        if (row == null)
            return Optional.empty();
        try {
            T entity = clazz.getDeclaredConstructor().newInstance();
            for (Class<?> type = clazz; type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || !row.exists(field.getName()))
                        continue;
                    field.setAccessible(true);
                    field.set(entity, row.asType(field.getName(), field.getType()));
                }
            }
            return Optional.of(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public String json() {
        JsonObject json = new JsonObject();
        json.addProperty("state", state);
        json.addProperty("message", message);
        if (meta) {
            JsonArray items = new JsonArray();
            for (FieldMeta item : fields.getItems()) {
                JsonObject field = new JsonObject();
                field.addProperty("code", item.code());
                field.addProperty("name", item.name());
                items.add(field);
            }
            json.add("meta", items);
        }
        json.add("head", DataRow.GSON.toJsonTree(DataRow.plain(head)));
        json.add("body", DataRow.GSON.toJsonTree(records.stream().map(DataRow::plain).toList()));
        return json.toString();
    }

    public DataSet setJson(String text) {
        clear();
        JsonObject json = text == null || text.isBlank() ? null : DataRow.GSON.fromJson(text, JsonObject.class);
        if (json == null)
            return this;
        if (json.has("state"))
            state = json.get("state").getAsInt();
        if (json.has("message") && !json.get("message").isJsonNull())
            message = json.get("message").getAsString();
        if (json.has("meta")) {
            meta = true;
            for (JsonElement item : json.getAsJsonArray("meta")) {
                JsonObject field = item.getAsJsonObject();
                JsonElement name = field.get("name");
                fields.add(field.get("code").getAsString()).setName(name == null || name.isJsonNull() ? null : name.getAsString());
            }
        }
        if (json.has("head"))
            DataRow.GSON.<Map<String, Object>>fromJson(json.get("head"), DataRow.MAP_TYPE).forEach(head::setValue);
        if (json.has("body"))
            for (JsonElement item : json.getAsJsonArray("body"))
                DataRow.GSON.<Map<String, Object>>fromJson(item, DataRow.MAP_TYPE).forEach(append().current()::setValue);
        first();
        return this;
    }

    @Override
    public String toString() {
        return json();
    }
}
