// Stand-in for the framework's row counter: counts the rows of a data set per group key.
package cn.cerc.db.other;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

public class CountRecord {
    private final DataSet dataSet;
    private final Map<String, Integer> counts = new LinkedHashMap<>();

    public CountRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public CountRecord run(Function<DataRow, String> groupKey) {
        counts.clear();
        for (DataRow row : dataSet)
            counts.merge(groupKey.apply(row), 1, Integer::sum);
        return this;
    }

    /** The group keys in the order first met. */
    public Iterable<String> getGroups() {
        return counts.keySet();
    }

    public int getCount(String group) {
        return counts.getOrDefault(group, 0);
    }
}
