// Stand-in for the framework's column totals: sums the given fields over the rows of a data set.
package cn.cerc.db.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

public class SumRecord {
    private final DataSet dataSet;
    private final Map<String, Double> sums = new LinkedHashMap<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... fields) {
        for (String field : fields)
            sums.put(field, 0d);
        return this;
    }

    public SumRecord run() {
        sums.replaceAll((field, sum) -> 0d);
        for (DataRow row : dataSet)
            sums.replaceAll((field, sum) -> sum + row.getDouble(field));
        return this;
    }

    public double getDouble(String field) {
        return sums.getOrDefault(field, 0d);
    }
}
