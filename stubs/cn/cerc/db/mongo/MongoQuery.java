// Stand-in for the framework's MongoDB query: "select * from <collection> where a='x' and b>0" as rows; post() saves the row.
package cn.cerc.db.mongo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;

public class MongoQuery extends DataSet {
    private static final Pattern SELECT = Pattern.compile("select\\s+.+?\\s+from\\s+(\\w+)(?:\\s+where\\s+(.*))?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*(=|<>|!=|>=|<=|>|<)\\s*('(.*)'|[-\\d.]+)\\s*",
            Pattern.DOTALL);
    private final IHandle handle;
    private final StringBuilder text = new StringBuilder();
    private MongoCollection<Document> collection;

    public MongoQuery(IHandle handle) {
        this.handle = handle;
    }

    public MongoQuery add(String sql, Object... args) {
        text.append(text.length() > 0 ? " " : "").append(args.length > 0 ? String.format(sql, args) : sql);
        return this;
    }

    public MongoQuery open() {
        Matcher m = SELECT.matcher(text.toString().trim());
        if (!m.matches())
            throw new IllegalArgumentException("not a query: " + text);
        collection = MongoConfig.database().getCollection(m.group(1));
        List<Bson> filters = new ArrayList<>();
        if (m.group(2) != null)
            for (String item : m.group(2).trim().split("(?i)\\s+and\\s+"))
                filters.add(filter(item));
        records().clear();
        for (Document doc : collection.find(filters.isEmpty() ? new Document() : Filters.and(filters))) {
            DataRow row = append().current();
            doc.forEach(row::setValue);
        }
        first();
        return this;
    }

    private static Bson filter(String condition) {
        Matcher m = CONDITION.matcher(condition);
        if (!m.matches())
            throw new IllegalArgumentException("unsupported condition: " + condition);
        String field = m.group(1);
        Object value = m.group(4) != null ? m.group(4).replace("''", "'") : Double.valueOf(m.group(3));
        return switch (m.group(2)) {
            case "=" -> Filters.eq(field, value);
            case ">" -> Filters.gt(field, value);
            case ">=" -> Filters.gte(field, value);
            case "<" -> Filters.lt(field, value);
            case "<=" -> Filters.lte(field, value);
            default -> Filters.ne(field, value);
        };
    }

    /** The values of an array field as a set (empty when the field has none). */
    public Set<Object> assignSet(String field) {
        Object value = getValue(field);
        return value instanceof Collection<?> items ? new LinkedHashSet<>(items) : new LinkedHashSet<>();
    }

    /** An array of sub-documents as a data set. */
    public DataSet getChildDataSet(String field) {
        DataSet dataSet = new DataSet();
        if (getValue(field) instanceof Collection<?> items)
            for (Object item : items)
                if (item instanceof Map<?, ?> map) {
                    DataRow row = dataSet.append().current();
                    map.forEach((key, value) -> row.setValue(key.toString(), value));
                }
        dataSet.first();
        return dataSet;
    }

    public MongoQuery setChildDataSet(String field, DataSet dataSet) {
        List<Document> items = new ArrayList<>();
        for (DataRow row : dataSet)
            items.add(document(row));
        setValue(field, items);
        return this;
    }

    private static Document document(DataRow row) {
        Document doc = new Document();
        row.items().forEach((key, value) -> doc.put(key, value instanceof Datetime ? value.toString()
                : value instanceof Set<?> set ? new ArrayList<>(set) : value instanceof Enum<?> item ? item.ordinal() : value));
        return doc;
    }

    @Override
    public void post() {
        if (collection == null)
            throw new IllegalStateException("not opened: " + text);
        DataRow row = current();
        Document doc = document(row);
        if (doc.get("_id") == null) {
            doc.remove("_id");
            collection.insertOne(doc);
            row.setValue("_id", doc.get("_id"));
        } else
            collection.replaceOne(Filters.eq("_id", doc.get("_id")), doc);
    }
}
