// Stand-in for the platform's order product picker: the price range of a model product from its option data.
package site.diteng.common.pdm.services;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;

public class SelectProduct_forOrd {

    /** "min-max" of the price field over the option data set (head and rows) of a model product. */
    public static String buildRangePrice(String option, String field) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        if (!Utils.isEmpty(option)) {
            DataSet data = new DataSet().setJson(option);
            List<DataRow> rows = new ArrayList<>(data.records());
            rows.add(data.head());
            for (DataRow row : rows) {
                if (!row.hasValue(field))
                    continue;
                for (String value : row.getString(field).split("-")) {
                    if (value.isBlank())
                        continue;
                    double price = Double.parseDouble(value.trim());
                    min = Math.min(min, price);
                    max = Math.max(max, price);
                }
            }
        }
        if (min > max)
            return "0-0";
        return Utils.formatFloat("0.####", min) + "-" + Utils.formatFloat("0.####", max);
    }
}
