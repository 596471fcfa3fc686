// Stand-in for the framework's record builder: fills an object from a data row.
package cn.cerc.ui.other;

import cn.cerc.db.core.DataRow;

public interface BuildRecord {
    void build(Object obj, DataRow row);
}
